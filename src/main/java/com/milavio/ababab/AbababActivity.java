/*
 * Runs the play screen: it hosts an AbababImage view, passes it the command and play mode from the
 * launching intent, and sends options-menu choices either to the view or to the help screen. Sound
 * is on exactly when the MediaPlayer field mp is non-null, and every clip goes through PlaySound.
 * The sound flag and the view's state are saved to the activity's private preferences in onPause
 * and read back in onCreate. The player is released on pause and recreated on resume.
 */
package com.milavio.ababab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

public class AbababActivity extends Activity {
	protected AbababImage abababview;
	/**
	 * Null means sound is off; a non-null player means sound is on, and the same instance is reset
	 * and reused for every clip.
	 */
	protected MediaPlayer mp;
	protected Handler h2;
	static String PREFS_NAME = "ababab_setting";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		int restoreFlag=0;
		
		super.onCreate(savedInstanceState);

		// Inflate our UI from its XML layout description.
		setContentView(R.layout.activity_ababab);
		
		// Recupero le impostazioni
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		
		// Carico l'audio se lo richiede l'utente
		if (settings.getInt("sound", 1)==1) 
			mp = new MediaPlayer();
		else
			mp = null;
		
		abababview = (AbababImage) findViewById(R.id.fullscreen_content);
		
		// Ripristino la playlist (se salvata)
		abababview.Restore(settings);
		
		// Leggo l'intent
		Intent intent = getIntent();
		int cmd_id = intent.getIntExtra("command", 0);
		int mode_id = intent.getIntExtra("playmode", 0);
		restoreFlag = intent.getIntExtra("restore", 0);
		boolean restore = (restoreFlag == 1);
		   
		// Runs after Restore, so the command sees any saved state; missing extras default to 0,
		// and restore is true only when the extra is exactly 1, matching the 1 or 0 that
		// AbababMenuActivity writes.
		abababview.ExecuteCommand(cmd_id, mode_id, restore);
		abababview.invalidate();
	}


	public void onPause() {
		super.onPause();
		
		// Salvo le impostazioni
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
	    // Must be written before the player is released below, or it would always store 0 and
	    // sound would come back off after every pause.
	    editor.putInt("sound", (mp != null) ? 1 : 0);
		editor.commit();
		
		// Salvo la playlist
		AbababImage view = (AbababImage) findViewById(R.id.fullscreen_content);
		view.Store(settings);
		
		// Scarico l'audio
		if (mp != null)
		{
			// The native player is freed while the screen is hidden; onResume builds a new one if
			// the stored flag is 1.
			mp.release();
			mp = null;
		}
	}

	public void onResume() {
		super.onResume();
		
		// onPause released the player: sound comes back if it was on when the screen paused
		if (mp == null && getPreferences(MODE_PRIVATE).getInt("sound", 1) == 1)
			mp = new MediaPlayer();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ababab_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mnuSound = menu.findItem(R.id.mnuSound);
		
		if (mnuSound!=null) {
			if (mp!=null) {
				// While sound is on, a clip plays every time the menu is prepared, and the icon
				// always shows the current state.
				PlaySound(R.raw.teu);
				mnuSound.setIcon(R.drawable._ic_menu_sound);
			}
			else
				mnuSound.setIcon(R.drawable._ic_menu_nosound);
		}
		return true;
	}
	
	/**
	 * Toggle sound on/off
	 */
	public void ToggleSound() {
		
		if (mp == null)
			mp = new MediaPlayer();
		else {
			mp.release();
			mp = null;
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int cmd_id;
		boolean handled = true;
		
		// Every selection plays a click first; with sound off, PlaySound ends without playing
		// anything.
		PlaySound(R.raw.tick);
		
		cmd_id = item.getItemId();
		
		switch (cmd_id) 
		{
		case R.id.cmdHelp:
		case R.id.mnuHelp:
			Intent helpIntent = new Intent(this, AbababHelpActivity.class);
			startActivity(helpIntent);
			break;

		case R.id.mnuMenu:
			finish();
			break;
			
		case R.id.mnuAddPin:
		case R.id.mnuRemovePin:
			abababview.ExecuteCommand(cmd_id, 0, false);
			break;
			
		// The play-mode items reuse the radio-button ids from the menu screen, so the view gets
		// the same command and mode pair that an intent from AbababMenuActivity carries.
		case R.id.mnuClassic:
			abababview.ExecuteCommand(R.id.cmdPlay, R.id.radModeClassic, false);
			break;
	
		case R.id.mnuEasy:
			abababview.ExecuteCommand(R.id.cmdPlay, R.id.radModeEasy, false);
			break;
			
		case R.id.mnuSuperEasy:
			abababview.ExecuteCommand(R.id.cmdPlay, R.id.radModeSuperEasy, false);
			break;
	
		case R.id.mnuTwin:
			abababview.ExecuteCommand(R.id.cmdPlay, R.id.radModeTwin, false);
			break;
			
		case R.id.mnuIncredible:
			abababview.ExecuteCommand(R.id.cmdPlay, R.id.radModeIncredible, false);
			break;
			
		case R.id.mnuSound:
			// The toggle runs first so the icon and the clip match the new state: turning sound on
			// plays teu, and turning it off plays nothing.
			this.ToggleSound();
			if (item!=null) {
				if (mp!=null) {
					PlaySound(R.raw.teu);
					item.setIcon(R.drawable._ic_menu_sound);
				}
				else
					item.setIcon(R.drawable._ic_menu_nosound);
			}
			break;
		
		default:
			handled = false;
			break;
		}

		return handled;
	}

	public void ShowToast(int idMessage) {
		CharSequence Message;
		int duration;
		
		// Ottengo il messaggio dalla stringa
		Message = getResources().getText(idMessage);
		
		duration = Toast.LENGTH_SHORT;
		Context context = getApplicationContext();
		
		Toast toast = Toast.makeText(context, Message, duration);
		toast.show();
	}
	
	public void ShowMessage(int idMessage) {
		CharSequence Message;
		
		// Ottengo il messaggio dalla stringa
		Message = getResources().getText(idMessage);
		
		// The text comes from a string resource id, the title is a fixed string, and the dialog is
		// built with no buttons.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		 
        // Setting Dialog Title
        alertDialog.setTitle("ABABAB");
 
        // Setting Dialog Message
        alertDialog.setMessage(Message);
 
        // Setting Icon to Dialog
        alertDialog.setIcon(R.drawable.ababab);
 
        // Showing Alert Message
        alertDialog.show();
	}
	
	public void PlaySound(int iSound) {
		AssetFileDescriptor afd = null;
		try {
		      // Raw resources are stored inside the package, so the player gets the descriptor
		      // plus the clip's offset and length rather than a path.
		      afd = getResources().openRawResourceFd(iSound);
		      // reset puts the reused player back in the idle state that setDataSource needs; when
		      // mp is null this throws, and the catch ends the call silently.
		      mp.reset();
		      mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		      afd.close();
		      mp.prepare();
		      mp.start();
		    } catch (Exception e) {
		    	// Sound off (mp null) or playback failure: ignored, but the descriptor is closed
		    	try { if (afd != null) afd.close(); } catch (Exception e2) { }
		    }
	}

}
