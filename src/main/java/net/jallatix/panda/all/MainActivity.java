/*
 * Hosts the character screen. onCreate builds the fullscreen layout with ads, adds the engine's
 * PaintView, and routes its touches and five buttons to the Engine; the tip button opens a rating
 * dialog instead. onResume sends audio to the speaker, keeps the screen bright with a wake lock,
 * and restarts the engine and the touch mapping, and onPause undoes these steps. The dialogs and
 * the options menu open store pages through view intents.
 */
package net.jallatix.panda.all;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorrovik.bee.lib.SoundMan;
import com.dorrovik.bee.lib.SpeakerHelper;

public class MainActivity extends Activity {

	/**
	 * Ids dispatched by onCreateDialog.
	 */
	private final int DLG_RATEME = 1;
	private final int DLG_UPGRADE = 2;
	private final int DLG_CHIKEN = 3;

	/**
	 * One engine per activity; it owns the PaintView and the recorder.
	 */
	private Engine mEngine = new Engine();
	private PowerManager.WakeLock mWL = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
	
		// Runs after setContentView because the helper looks up R.id.AdsView in the layout.
		AdsHelper.createAdWhirl(this);
		SoundMan.getMan().initialize(this);
		LinearLayout bgV = (LinearLayout) findViewById(R.id.BgLayout);
		// This first getPView call creates the view; the touch listener below receives the same
		// instance.
		bgV.addView(mEngine.getPView(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mEngine.getPView(this).setOnTouchListener(new View.OnTouchListener() {		
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {				
				// The engine's result decides whether the view consumes the touch.
				return mEngine.onTouchEvent(event);
			}
		});
		
		Button btnDance = (Button) findViewById(R.id.btnDance);
		btnDance.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View   v) {
				mEngine.onBtnDancePressed();		
			}
		});
		
		
		
		Button btnEat = (Button) findViewById(R.id.btnEat);
		btnEat.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View   v) {
				mEngine.onBtnEatPressed();
			}
		});
		
		Button btnSleep = (Button) findViewById(R.id.btnSleep);
		btnSleep.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View   v) {
				mEngine.onBtnSleepPressed();		
			}
		});
		
		Button btnTip = (Button) findViewById(R.id.btnTip);
		btnTip.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View   v) {
				// Shows the rating dialog rather than calling the engine.
				showDialog(DLG_RATEME);
			}
		});
		
		Button btnKick = (Button) findViewById(R.id.btnKick);
		btnKick.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View   v) {
				mEngine.onBtnKickPressed();		
			}
		});
		
		Button btnBone = (Button) findViewById(R.id.btnBone);
		btnBone.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View   v) {
				mEngine.onBtnBonePressed();
			}
		});
		
	}

	@Override
	public void onResume(){
		super.onResume();
		
		// Turns the speaker on and binds the volume keys to the music stream while the screen is
		// visible; onPause restores the speaker through recover.
		SpeakerHelper.get(this).turnSpeakerOn();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
				
		// A new bright-screen wake lock is taken on each resume. onUserLeaveHint or onPause
		// releases it, and nulling it there stops a second release.
		mWL = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
		mWL.acquire(); 
		
		// Engine startup relies on the view built in onCreate. EventMapper reads the display size
		// here, so its scale factors follow the current screen.
		mEngine.startup();
		EventMapper.startup(this);
	}

	@Override 
	protected void onUserLeaveHint(){
		// Releases the lock as soon as the user navigates away, before onPause runs.
		if ( mWL != null){
			mWL.release();
			mWL = null;
		}
	}

	@Override
	public void onPause(){
		if ( mWL != null){
			mWL.release();
			mWL = null;
		}

		// Stops recording and destroys playback; onResume starts them again through startup.
		mEngine.destroy();
		SpeakerHelper.get(this).recover();
		
		super.onPause();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Each known id builds one dialog; an unknown id returns null.
		switch(id) {
	
		case DLG_CHIKEN:
			dialog = new AlertDialog.Builder(this)					
			.setTitle("Talking transformers will bring you much joy.")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// startActivity throws if no app handles the market scheme. The exception is
					// ignored, so the tap only closes the dialog.
					try{
					Uri uri = Uri.parse("market://details?id=com.lily.times.trans.free");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					} catch (Exception e){
					}
				}
			})
			.setNegativeButton("Later", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {

					
				}
			})				
			.setCancelable(true)
			.create();			
			break;
		case DLG_RATEME:
			dialog = new AlertDialog.Builder(this)					
			.setTitle("If you like me, please rate me five stars.")
			.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try{
					// Uses the Java package of this class as the store id.
					Uri uri = Uri.parse("market://details?id=" + MainActivity.class.getPackage().getName());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					} catch (Exception e){
					}
				}
			})
			.setNegativeButton("Later", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {

					
				}
			})				
			.setCancelable(true)
			.create();			
			break;
		case DLG_UPGRADE:
			dialog = new AlertDialog.Builder(this)					
			.setTitle("Do you want extra animation and no ads in Talking Panda?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try{
					Uri uri = Uri.parse("market://details?id=net.jallatix.panda.pro");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					} catch (Exception e){
					}
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {

					
				}
			})				
			.setCancelable(true)
			.create();			
			break;
			
		}
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.option, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Only the upgrade item is handled and reported as true; all other items return false.
		boolean rtn = false;

		int id = item.getItemId();
		switch(id){
		case R.id.menu_upgrade:
			try {
				Uri uri = Uri.parse("market://search?q=pname:net.jallatix.panda.pro");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);				
			} catch ( Exception e ){
			}
			
			rtn = true;
			break;
		}

		return rtn;
	}	

}
