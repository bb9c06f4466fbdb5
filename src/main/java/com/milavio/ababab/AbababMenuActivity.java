/*
 * Runs the start screen: button clicks and options-menu items both go through ExecuteCommand, with
 * the play mode taken from the checked radio button. Play starts AbababActivity with the command,
 * mode and restore flag as int extras, and help opens AbababHelpActivity. Close and the back key
 * both ask for confirmation before finishing.
 */
package com.milavio.ababab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;

public class AbababMenuActivity extends Activity {
	/**
	 * Set while a command runs so that a nested call is ignored; it is cleared on both the normal
	 * path and the exception path.
	 */
	boolean bInExecuteCommand=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ababab_menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_ababab_menu, menu);
		return true;
	}
	
	public void DoCommand(View view) {
		int cmd_id = view.getId();
		RadioGroup rdg = (RadioGroup) findViewById(R.id.rdgPlayModes);
		
		// getCheckedRadioButtonId returns -1 when no mode is checked, and that value is passed on
		// unchanged.
		int mode_id = rdg.getCheckedRadioButtonId();
		ExecuteCommand(cmd_id, mode_id, false);
	}

	public void ExecuteCommand(int cmd_id, int mode_id, boolean bRestore) {
		
		if (!bInExecuteCommand) {
				try {
					bInExecuteCommand=true;
					
					switch (cmd_id) 
					{
					case R.id.cmdPlay:
						Intent playIntent = new Intent(this, AbababActivity.class);
						playIntent.putExtra("command", cmd_id);
						playIntent.putExtra("playmode", mode_id);
						// The boolean is sent as 1 or 0 because AbababActivity treats only 1 as
						// restore.
						playIntent.putExtra("restore", bRestore ? 1 : 0);
						startActivity(playIntent);
						break;					
					case R.id.cmdHelp:
							Intent helpIntent = new Intent(this, AbababHelpActivity.class);
							startActivity(helpIntent);
							break;
						
					case R.id.cmdClose:
						// Goes through onBackPressed, so closing asks the same exit question as
						// the back key.
						onBackPressed();
						break;
					default:
						break;
					}
					bInExecuteCommand = false;
				} catch (Exception e) {
					bInExecuteCommand=false;
				}
			}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		RadioGroup rdg = (RadioGroup) findViewById(R.id.rdgPlayModes);
		int mode_id = rdg.getCheckedRadioButtonId();
		ExecuteCommand(item.getItemId(), mode_id, false);
		return true;
	}
	
	@Override
	public void onBackPressed() {
	    // Prepare our alert dialog
	    AlertDialog.Builder dialog = new AlertDialog.Builder(this)
	        .setMessage(R.string.ask_exit)
	        .setCancelable(false)
	        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
	            @Override
	            public void onClick(DialogInterface dialog, int id){
	                finish();
	            }
	        })
	        .setNegativeButton(R.string.no, null);
	    dialog.show();
	}


}
