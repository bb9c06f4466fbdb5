/*
 * Shows the help page: a WebView loads an HTML file from the app's www assets folder, named by the
 * helpfile string resource, and choosing any options-menu item closes the screen.
 */
package com.milavio.ababab;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

public class AbababHelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ababab_help);
		
		WebView webHelp = (WebView) findViewById(R.id.webHelp);
		webHelp.loadUrl("file:///android_asset/www/" + getResources().getString(R.string.helpfile));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_ababab_help, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return true;
	}


}
