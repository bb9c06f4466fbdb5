/*
 * Drives the start menu through its Play, Help and Close buttons and through options items that
 * use the same ids. It reads the intents the menu starts and the exit dialog it shows. Play sends
 * the game the Play button's id as command, the checked radio's id as playmode, and restore 0.
 */
package com.milavio.ababab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Window;
import android.widget.RadioGroup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AbababMenuActivityTest {
	private AbababMenuActivity menu;

	@Before
	public void startMenu() {
		menu = Robolectric.buildActivity(AbababMenuActivity.class).setup().get();
	}

	private Intent next() {
		return shadowOf(menu).getNextStartedActivity();
	}

	/**
	 * Fires the options item with this id through the window's panel. The call returns false,
	 * failing the assert, when no item has that id.
	 */
	private void optionsItem(int id) {
		assertTrue(menu.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0));
	}

	@Test
	public void playStartsTheGameWithTheCheckedMode() {
		((RadioGroup) menu.findViewById(R.id.rdgPlayModes)).check(R.id.radModeTwin);
		menu.findViewById(R.id.cmdPlay).performClick();
		Intent play = next();
		assertEquals(AbababActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(R.id.cmdPlay, play.getIntExtra("command", 0));
		assertEquals(R.id.radModeTwin, play.getIntExtra("playmode", 0));
		// The default of -1 makes a missing restore extra fail instead of passing as 0.
		assertEquals(0, play.getIntExtra("restore", -1));

		((RadioGroup) menu.findViewById(R.id.rdgPlayModes)).clearCheck();
		optionsItem(R.id.cmdPlay);
		play = next();
		assertEquals(AbababActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(-1, play.getIntExtra("playmode", 0));
	}

	@Test
	public void helpOpensTheHelpScreen() {
		menu.findViewById(R.id.cmdHelp).performClick();
		assertEquals(AbababHelpActivity.class.getName(), next().getComponent().getClassName());
		optionsItem(R.id.cmdHelp);
		assertEquals(AbababHelpActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void closeAsksAndOnlyYesFinishes() {
		menu.findViewById(R.id.cmdClose).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.ask_exit), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The button's handling is posted to the main looper, so the looper is drained before
		// checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(menu.isFinishing());

		optionsItem(R.id.cmdClose);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(menu.isFinishing());
	}
}
