/*
 * Opens the help screen with the intent the menu's Help button started. It checks that the web
 * view loaded the packaged asset page named by the helpfile string, that the page exists with its
 * heading, and that the options panel closes the screen.
 */
package com.milavio.ababab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Window;
import android.webkit.WebView;
import java.io.InputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbababHelpActivityTest {
	private AbababHelpActivity help;

	@Before
	public void openHelpFromTheMenu() {
		AbababMenuActivity menu = Robolectric.buildActivity(AbababMenuActivity.class).setup().get();
		menu.findViewById(R.id.cmdHelp).performClick();
		Intent started = shadowOf(menu).getNextStartedActivity();
		help = Robolectric.buildActivity(AbababHelpActivity.class, started).setup().get();
	}

	@Test
	public void loadsThePackedHelpPage() throws Exception {
		String page = help.getString(R.string.helpfile);
		WebView web = (WebView) help.findViewById(R.id.webHelp);
		// The page name comes from a string resource, so the URL and the asset path are both built
		// from it.
		assertEquals("file:///android_asset/www/" + page, shadowOf(web).getLastLoadedUrl());
		try (InputStream in = help.getAssets().open("www/" + page)) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<h1>ABABAB</h1>"));
		}
	}

	@Test
	public void itsMenuItemClosesIt() {
		// The call returns true only if an item with id 0 in the options panel handled it.
		assertTrue(help.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 0, 0));
		assertTrue(help.isFinishing());
	}
}
