/*
 * Shows a login and registration screen while a game service checks the stored player key, then
 * hands control to the main game activity. onCreate starts and binds the service. Once it
 * connects, onServiceConnected registers this activity as the callback and sends a login request
 * with the stored gamer key. Replies come back through TeldeTraWebResponseLogin and
 * TeldeTraWebResponse. A ":-100" login reply reveals the registration fields, and the Play button
 * then sends Registration. Accepted and fallback replies, and onCreate's error path, end in
 * CallGameMainActivity, which stops and unbinds the service, starts the main activity with player
 * extras, and finishes.
 */
package teldetra.login;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import teldetra.conqueror.ConquerorMainActivity;
import teldetra.conqueror.CrashReport;
import teldetra.conqueror.GamerInfo;
import teldetra.conqueror.R;
import teldetra.conqueror.SoundManager;
import teldetra.interfaces.Callback_ServiceInterface;
import teldetra.service.ConquerorGameService;
import teldetra.tools.TeldetraTools;

import java.util.List;

/**
 * Receives service replies through Callback_ServiceInterface. Of its four callbacks, only the two
 * web-response handlers do anything here.
 */
public class ConquerorLogin extends Activity implements Callback_ServiceInterface{

	//ui 
	ImageView mPlay, mShowQrCode, mBackMenu, mPlayAgain,mChallenger;
	TableRow mLoginField1,mLoginField2,mLoginConf;
	static ImageView mWinnerLogo;	
	static TextView mWinnerName;
	EditText  mAntName,mAntPwd;
	
	int miGameMode;
	int miPlayerWinner = -1;
	String mPlayerName = "";
	String   mBoardSpecials = new String();
	String   mTeldeTraSDcardPath = "";
	String  msCountry = "";
	boolean  mbShowQR = false;
	/**
	 * Set true in onServiceConnected and false first thing in onDestroy. While it is false, both
	 * response handlers drop every reply.
	 */
	boolean mAllowServerResponse = false;
	
	Intent mIntentBkgService = null;	
	/**
	 * Filled from the password when Play is tapped, and reset to empty whenever a reply falls back
	 * to "Player 1".
	 */
	String  msRndId4Play = new String();
	String  msUserKeyId = new String();
	/**
	 * Becomes true only on a ":01" reply and is sent as the ONLINE extra.
	 */
	boolean mbOnline = false;
		
	//call constructor on load
	SoundManager mSoundManager = new SoundManager();
    //used to hold transition time
    long mlTimeSpan = 0;
    
    /**
     * A pixel spacing computed in DefineScreenSize; onCreate uses a quarter of it as the top
     * margin for several rows.
     */
    int miDispDensity = 0;
	int miDispHeight = 0;
	int miDispWidth = 0;
	int miMetricType = 0;
	/**
	 * Set after a ":-100" login reply and forwarded as the NEW_USER extra.
	 */
	boolean mbNewUser = false;
	/**
	 * Counts ":-402" replies. Once it reaches 10, the next reply of ten or more characters shows
	 * the removal toasts and resets it to 0.
	 */
	int miUserPwdTried = 0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
        
			// Blur behind the window is requested only below API level 11.
			if (Build.VERSION.SDK_INT < 11) 
				this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			
			setContentView(R.layout.conqueror_login);
			
			// Must run before the margin code below, which reads miDispDensity, miDispHeight and
			// miDispWidth.
			DefineScreenSize();
				
			// The service is started as well as bound, so it keeps running until stopService in
			// CallGameMainActivity or onDestroy, not just while bound.
			if(mIntentBkgService == null){ 	
					mIntentBkgService = new Intent(this, ConquerorGameService.class);
					this.startService(mIntentBkgService);
			}
			// The login request is not sent here, because the binder only arrives later in
			// onServiceConnected.
			bindService(mIntentBkgService, mConnection, Context.BIND_AUTO_CREATE);
			 	
			// Kept so CallGameMainActivity can return it as the result intent.
			mIntent = getIntent();
		
			if(mIntent==null) {
					this.finish();
				}
				else {
					mPlay = (ImageView) findViewById(R.id.play_game_login);
					mAntName = (EditText) findViewById(R.id.login_ant_name);
					mAntPwd = (EditText) findViewById(R.id.login_ant_pwd);
					mlTimeSpan = System.currentTimeMillis();
					
	                mLoginField1 = (TableRow) findViewById(R.id.login_field1); 
	    			mLoginField2 = (TableRow) findViewById(R.id.login_field2);
	    			mLoginConf = (TableRow) findViewById(R.id.login_confirm); 
	    			
					mSoundManager.initSounds(getBaseContext());		 
					mSoundManager.addSound(0, R.raw.teldetra_login);
				
					TableRow 	lLogoR = (TableRow) findViewById(R.id.login_logo_row);
					TableLayout.LayoutParams lLPT = (TableLayout.LayoutParams) lLogoR.getLayoutParams();
					// Example: at high density (density 1.5, 240 dpi), miDispDensity is (int)(24 +
					// 15 + 0.5) = 39, so this top margin is 39/4 = 9 px.
					lLPT.setMargins(0, miDispDensity/4, 0, 0);
					lLogoR.setLayoutParams(lLPT);
					
					TableRow 	lTextTitleR = (TableRow) findViewById(R.id.text_title_row);
					TableLayout.LayoutParams lLPT2 = (TableLayout.LayoutParams) lTextTitleR.getLayoutParams();
					lLPT2.setMargins(0, miDispDensity/4, 0, 0);
					lTextTitleR.setLayoutParams(lLPT2);
					
					TableLayout lTableView = (TableLayout) findViewById(R.id.vs_friend_online_view);					
					LinearLayout.LayoutParams lLP = (LinearLayout.LayoutParams) lTableView.getLayoutParams();
					TableLayout.LayoutParams lLPT3 = (TableLayout.LayoutParams) mLoginConf.getLayoutParams();
					lLPT3.setMargins(0, miDispDensity/4, 0, 0);
					mLoginConf.setLayoutParams(lLPT3);

					// Side margins are 15% of the width, and top and bottom margins 5% of the
					// adjusted height; a 480 px wide screen gets 72 px on each side.
					lLP.setMargins((int)(miDispWidth*.15), (int)(miDispHeight*.05), (int)(miDispWidth*.15), (int)(miDispHeight*.05));
					lTableView.setLayoutParams(lLP);
				    
					// Blocks the UI thread for half a second before onCreate returns.
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {	}
	
				}
		}	catch(Exception e){
		// Any failure during setup launches the main activity offline as "Player 1" with an empty
		// key.
		mbOnline = false;
    	CallGameMainActivity("Player 1", "", "0");
		}
	}
	
	
	@Override
	protected void onPause() {
	        //Stop the bgm when you Pause
		
		// keep the login screen up for at least 4 seconds
		try{
			// Holds the screen until at least 4000 ms have passed since onCreate stamped
			// mlTimeSpan; e.g. pausing 1500 ms in sleeps the remaining 2500 ms on the UI thread.
			// The difference is computed twice, so the second value can be slightly smaller than
			// the one tested.
			if((4000 - (System.currentTimeMillis() - mlTimeSpan)) > 0)
		    	Thread.sleep((4000 - (System.currentTimeMillis() - mlTimeSpan)));
		} catch (InterruptedException e) {	}			
		
		// The sound manager is released and nulled here, so onResume has to rebuild it before
		// playing.
		mSoundManager.StopSound(0);
        mSoundManager.ReleaseSound();
        mSoundManager = null;
	
	    super.onPause();
	}


	@Override
	protected void onResume() {
			// This also blocks the UI thread for half a second on every resume.
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {	}
			
			if (mSoundManager == null){
				mSoundManager = new SoundManager();
				mSoundManager.initSounds(getBaseContext());
				mSoundManager.addSound(0, R.raw.teldetra_login);
			}
		
	     	mSoundManager.playSoundTimes(0, 2);
	     	
			// Attached again on each resume, replacing the earlier listener. mPlay is only
			// assigned in onCreate's branch where an intent is present.
			mPlay.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Both fields are checked after trimming, the name first; whitespace-only
					// input counts as empty.
					if(mAntName.getText().toString().trim().compareTo("")==0){
					   Toast.makeText(ConquerorLogin.this, "Choose a name for your Ant." , Toast.LENGTH_SHORT).show();
					}
					else if(mAntPwd.getText().toString().trim().compareTo("")==0){
						   Toast.makeText(ConquerorLogin.this, "Choose a password for recovery." , Toast.LENGTH_SHORT).show();
					} 
					else{
					   // The user key is kept in msUserKeyId because the ":01" branch of
					   // TeldeTraWebResponse passes it to CheckLoginDB and on to the main activity.
					   msUserKeyId = TeldetraTools.MakeUserKeyID(ConquerorLogin.this, mAntPwd.getText().toString().trim());
					   // The service answers through the callback methods below.
					   mBoundService.Registration(msUserKeyId, mAntName.getText().toString().trim(), TeldetraTools.MakeStringUniqueKey(ConquerorLogin.this));				
					}
				}
			});

		super.onResume();
	}


	@Override
	protected void onDestroy(){
		try{
			// Cleared before teardown so any reply arriving while unbinding is ignored.
			mAllowServerResponse = false;
			// After CallGameMainActivity, mConnection is null, so this path skips a second unbind.
			if(mConnection!=null)
			 unbindService(mConnection); 
		
		 // Also null after CallGameMainActivity, so the service is stopped only once.
		 if(mIntentBkgService!=null){
		 	stopService(mIntentBkgService);
		 	mIntentBkgService = null;
		 }
		 
		 mBoundService = null;
		 
		 if(mSoundManager!=null){
			 mSoundManager.ReleaseSound();
			 mSoundManager = null;
		 }
		}catch(Exception e){CrashReport.ReportToServer(e);}
		
		 super.onDestroy();
	}

	
	/**
	 * Vibrates for piViber milliseconds and ignores any failure, such as a missing vibrator.
	 */
	public void VibrateConqueror(int piViber){		
		 try{	((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(piViber);
		}catch(Exception e){}
	}    
	
	ConquerorGameService mBoundService;
	private ServiceConnection mConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			
			// The cast only works because the service runs in this process and returns its
			// LocalBinder.
			mBoundService = ((ConquerorGameService.LocalBinder)service).getService();
			// The callback and the flag are set before the login request, so its reply passes the
			// gate in the handlers.
			mBoundService.SetCallBackFunc(ConquerorLogin.this);
			mAllowServerResponse = true;
			
			GamerInfo lInfo = mBoundService.GetGamerInfo();
			// Logs in with the key held in the service's GamerInfo.
			mBoundService.LoginForPlay(lInfo.msGamerKey, true);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;		
		}
	};	

	private Intent mIntent;

	@Override
	public void TeldeTraWebResponse(String psData) {
		
		// Replies arriving before binding, or after onDestroy, are discarded.
		if(mBoundService !=null && mAllowServerResponse){ 
		 
			// Only replies of ten or more characters go through the attempt limit and the ":-402"
			// check.
			if(psData.length()>=10){
				
					// Once ten rejected attempts are counted, the screen stays open and the
					// counter restarts.
					if(10-miUserPwdTried<=0){
						Toast.makeText(ConquerorLogin.this, "Ant Removed!", Toast.LENGTH_SHORT).show();
						Toast.makeText(ConquerorLogin.this, "Register a new Ant", Toast.LENGTH_LONG).show();
						miUserPwdTried = 0;
						return;
					}
					// Example: with miUserPwdTried at 3, the toast says 7 attempts remain and the
					// counter becomes 4. The name field is then filled from "ant_name", locked,
					// and the password cleared, without launching.
					if(psData.substring(0, 5).compareTo(":-402")==0){
						if(miUserPwdTried==0)
							Toast.makeText(ConquerorLogin.this, "Device already registered!", Toast.LENGTH_SHORT).show();
						
						Toast.makeText(ConquerorLogin.this, "Ant will be removed after "+String.valueOf(10-miUserPwdTried)+" attempts", Toast.LENGTH_LONG).show();
						miUserPwdTried++;
						
						String lsName = TeldetraTools.GetJsonNodeInfo(psData.substring(5), "ant_name");
						mAntName.setText(lsName);
						mAntPwd.setText("");
						mAntName.setEnabled(false);
						return;
					}
			}
		    
			String lsScore = "";
			
			// On a ":01" reply, the JSON after the code supplies the crash-report switch and the
			// online score entry.
			if(psData.length()>=3 && psData.substring(0, 3).compareTo(":01")==0){
				mBoundService.CheckLoginDB(mAntName.getText().toString(), msUserKeyId);
				
				String lsAcraOn = TeldetraTools.GetJsonNodeInfo(psData.substring(3), "acraon");
			
				// Debuggable builds always turn crash reporting on; other builds follow whether
				// "acraon" is "1".
				if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 )
					 CrashReport.SetReportModeOn(true);
				else
				     CrashReport.SetReportModeOn(lsAcraOn.compareTo("1")==0?true:false);
					
				// Picks the first node whose "mode" equals VS_ONLINE. If none matches, lsScore
				// stays empty.
				List<String> lsAllNodes = TeldetraTools.GetAllJsonAsArray(psData.substring(3));
				
				for (String lsInfo : lsAllNodes) {
					String lsMode = TeldetraTools.GetJsonNodeInfo( "[" + lsInfo + "]", "mode");
					if(lsMode.length()>0 && lsMode.compareTo(String.valueOf(ConquerorMainActivity.VS_ONLINE)) == 0){
						lsScore = lsInfo;
						break;
					}
				}
				mbOnline = true;
			}
			else{ mAntName.setText("Player 1"); msUserKeyId = ""; }
			
			// Runs on both the ":01" and fallback paths; a reply shorter than three characters has
			// no country.
			msCountry = TeldetraTools.GetJsonNodeInfo(psData.length()>=3 ? psData.substring(3) : "", "local");
			CallGameMainActivity(mAntName.getText().toString(), msUserKeyId, lsScore);
		}
	}
	
	@Override
	public void TeldeTraWebResponseLogin(String psData) {
				
		if(mBoundService !=null && mAllowServerResponse){ 
		
			// A ":-100" reply shows the registration fields and waits for Play instead of
			// launching.
			if(psData.length()>=5 && psData.substring(0, 5).compareTo(":-100")==0){	    	       
	    	       DisplayRegistration();
	    	       mbNewUser = true;
			}
			else{
			   
			String lsScore = "";
			// This check needs more than three characters, while TeldeTraWebResponse accepts
			// exactly three.
			if(psData.length()>3 && psData.substring(0, 3).compareTo(":01")==0){
			
				String lsAcraOn = TeldetraTools.GetJsonNodeInfo(psData.substring(3), "acraon");
				
				if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 )
					 CrashReport.SetReportModeOn(true);
				else
				     CrashReport.SetReportModeOn(lsAcraOn.compareTo("1")==0?true:false);
					
				
				mbOnline = true;
				msCountry = TeldetraTools.GetJsonNodeInfo(psData.substring(3), "local");
				
			List<String> lsAllNodes = TeldetraTools.GetAllJsonAsArray(psData.substring(3));
					
			for (String lsInfo : lsAllNodes) {
				String lsMode = TeldetraTools.GetJsonNodeInfo( "[" + lsInfo + "]", "mode");
				
				if(lsMode.length()>0 && lsMode.compareTo(String.valueOf(ConquerorMainActivity.VS_ONLINE)) == 0){
					lsScore = lsInfo;
					break;
					}
				}
			}
			else{
			   mAntName.setText("Player 1");
			   msUserKeyId = "";
			}
			
			// Here the name and key come from the service's GamerInfo, not from the name field.
			CallGameMainActivity(mBoundService.GetGamerInfo().msName, mBoundService.GetGamerInfo().msGamerKey, lsScore);
			
			}
		}
	}

	
	/**
	 * Stops and unbinds the service, then detaches the callback so later replies do not reach this
	 * finishing activity.
	 */
	private void CallGameMainActivity(String psName, String psKey, String psScore) {
		
		if(mIntentBkgService!=null){
		 	stopService(mIntentBkgService);
		 	mIntentBkgService = null;
		 }
		
		 // mBoundService is only set once the service connects, so onCreate's error path may come
		 // here before there is a callback to detach.
		 if(mBoundService!=null)
			 mBoundService.SetCallBackFunc(null);
		 
		 if(mConnection!=null)
				 unbindService(mConnection);
		 	
		 Intent lIntentPlay = new Intent(this, ConquerorMainActivity.class);
		 // Reuses an existing main activity instance by clearing the activities above it, instead
		 // of stacking a new one.
		 lIntentPlay.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		 lIntentPlay.putExtra("PLAYER_NAME", psName);
		 lIntentPlay.putExtra("PLAYER_KEY_ID", psKey);
		 lIntentPlay.putExtra("COUNTRY", msCountry);
		 lIntentPlay.putExtra("ONLINE", mbOnline);
		 lIntentPlay.putExtra("NEW_USER", mbNewUser);
		    
		 // Each score extra is added only when its field is non-empty, and Integer.valueOf throws
		 // on a non-numeric value.
		 String lsInfo = TeldetraTools.GetJsonNodeInfo( "[" + psScore + "]", "games_played");
			if(lsInfo.length()>0)
				lIntentPlay.putExtra("SCORE_PLAYED",Integer.valueOf(lsInfo));
			
			lsInfo = TeldetraTools.GetJsonNodeInfo( "[" + psScore + "]", "won");
			if(lsInfo.length()>0)
				lIntentPlay.putExtra("SCORE_WON", Integer.valueOf(lsInfo));
			
			lsInfo = TeldetraTools.GetJsonNodeInfo( "[" + psScore + "]", "cur_strikes");
			if(lsInfo.length()>0)
				lIntentPlay.putExtra("SCORE_STRIKE", Integer.valueOf(lsInfo));
	
		 	 
		   try {	
			     startActivity(lIntentPlay);
			     } catch (Exception e) { CrashReport.ReportToServer(e); }
			
			    // Nulling the connection makes onDestroy skip its own unbind.
			    mConnection = null;
			    setResult(RESULT_OK, mIntent);
			    this.finish();	
	}

	@Override
	public void TeldeTraWebGameInfo(String psData) {
	}

	@Override
	public void TeldeTraWebGamePlayAgain(String psData) {
	}

	/**
	 * Switches the logo image and shows the registration text and the name, password and confirm
	 * rows.
	 */
	private void DisplayRegistration(){
		
		((ImageView) findViewById(R.id.login_logo)).setImageResource(R.drawable.login_logo_img);
	    ((TextView) findViewById(R.id.login_text)).setVisibility(View.VISIBLE);
	   
	    mLoginField1.setVisibility(View.VISIBLE);
	    mLoginField2.setVisibility(View.VISIBLE);
	    mLoginConf.setVisibility(View.VISIBLE);
	}
	
	private boolean CheckLockPass(){
		return true;
	}
	
	
	/**
	 * For the four named density buckets, miDispDensity is (int)(density*16 + dpi/16 + 0.5). At
	 * medium density (1.0, 160 dpi) that is 26, and the height loses 32 px.
	 */
	public void DefineScreenSize(){
	
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		miMetricType = metrics.densityDpi;
				
		 switch (metrics.densityDpi) { 
		    case DisplayMetrics.DENSITY_MEDIUM :
		    	miDispDensity = (int) (metrics.density * 16.0f + metrics.densityDpi/16 + 0.5);
		    	miDispHeight = metrics.heightPixels-32;
		    	miDispWidth = metrics.widthPixels;
		    	break;
		    case DisplayMetrics.DENSITY_HIGH :
		    	miDispDensity = (int) (metrics.density * 16.0f + metrics.densityDpi/16 + 0.5);
		    	miDispHeight = metrics.heightPixels-48;
		    	miDispWidth = metrics.widthPixels;
		    	break;
		    case DisplayMetrics.DENSITY_LOW :
		    	miDispDensity = (int) (metrics.density * 16.0f + metrics.densityDpi/16 + 0.5);
		    	miDispHeight = metrics.heightPixels-24;
		    	miDispWidth = metrics.widthPixels;
		    	break;
		    case DisplayMetrics.DENSITY_XHIGH :
		    	miDispDensity = (int) (metrics.density * 16.0f + metrics.densityDpi/16 + 0.5);
		    	miDispHeight = metrics.heightPixels-64;
		    	miDispWidth = metrics.widthPixels;
		    	break;
		    // Other buckets use integer dpi/16 and the full height; for example, 480 dpi gives 30.
		    default:
		    	miDispDensity = metrics.densityDpi/16;
		    	miDispHeight = metrics.heightPixels;
		    	miDispWidth = metrics.widthPixels;	    
		 }
	}
	
}
