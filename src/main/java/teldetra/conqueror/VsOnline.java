package teldetra.conqueror;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import teldetra.interfaces.Callback_ServiceInterface;
import teldetra.qrcode.CreateQRCodeAccess;
import teldetra.service.ConquerorGameService;
import teldetra.tools.TeldetraTools;

public class VsOnline extends Activity implements Callback_ServiceInterface
{
	private Intent mIntent;
	int miGameMode, miPlayerWinner = -1;
	String msPlayerName = "";
	TextView mWinnerName;
	TextView mTitle, mPlayerNameMe, mPlayerName2;
	ImageView  mBackMenu, mWinnerLogo, mOpenGame;
	ImageView mPlayerTeamMe, mPlayerTeam2, mPlayAgain, mFlagPlayerMe, mFlagPlayer2;
	String mBoardSpecials = new String(), msCountry = "";
	boolean mAllowServerResponse = false;
	Intent mIntentBkgService = null;
	String msRndId4Play = new String();
	boolean mbWaitingConnection = false, mbBlueTeam = true;
	
	 //**the size of the screen ****//
    int miDispDensity = 0;
    int miDispHeight = 0;
    int miDispWidth = 0;
    int miMetricType = 0;
    //**********************************//
	
	//******the interface with the server//
    private ConquerorGameService mBoundService;
    //********drawables of the OPen Game button//
    AnimationDrawable mAnimeOnline;
    //********************************************//
    
    //******the audio manager******//
    SoundManager mSoundManager = new SoundManager();
    //*****************************//
    
    //***** handler to wait for other player in to the Open Battle ******//
    private final Handler mHandlerTimerWait = new Handler()// re-enables the back and open game buttons//
	{
		public void handleMessage(Message Msg)
		{
			try
			{
				mBackMenu.setVisibility(View.VISIBLE);
				mOpenGame.setClickable(true);
			}
			catch(Exception e)
			{
				CrashReport.ReportToServer(e);
			}
		}
	};
	//******************************************************************//
	
	 //***** handler to wait for other player in to play other game ******//
    private final Handler mHandlerWaitPlayAgain = new Handler()// re-enables the buttons and stops the waiting sound and animation//
	{
		public void handleMessage(Message Msg)
		{
			try
			{
				mBackMenu.setVisibility(View.VISIBLE);
				mOpenGame.setClickable(true);
				
				mSoundManager.StopSound(0);
				mSoundManager.StopSound(1);
				if(mAnimeOnline != null && mAnimeOnline.isRunning() == true)
					mAnimeOnline.stop();
			}
			catch(Exception e)
			{
				CrashReport.ReportToServer(e);
			}
		}
	};
	//******************************************************************//
	
	//******************************************************************//
	 String msStrStartGame = "";
	
	 /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {

        super.onCreate(savedInstanceState);
        //**
        if (Build.VERSION.SDK_INT < 11) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        }
        //**
        setContentView(R.layout.vs_online);// set the main view
        //****get the packge data//
        mIntent = getIntent();
        // With no intent the screen closes right away, and none of the views or sounds are set up.
        if(mIntent == null)
        {
        	finish();
        }
        else
        {
        	mSoundManager.initSounds(getBaseContext());
        	mSoundManager.addSound(0, R.raw.teldetra_back);
        	mSoundManager.addSound(1, R.raw.teldetra_selector);
        	
        	DefineScreenSize(); //* define the screen size *//
        	
        	
        	// Missing extras fall back to a winner of -1 and game mode 3; the string extras can be
        	// null.
        	mBoardSpecials = mIntent.getStringExtra("BOARD_GAME");
        	miPlayerWinner = mIntent.getIntExtra("PLAYER",-1);
        	msPlayerName = mIntent.getStringExtra("PLAYER_NAME");
        	miGameMode = mIntent.getIntExtra("GAME_MODE",3);
        	msCountry = mIntent.getStringExtra("COUNTRY"); 
        	//*****//
        	
        	mBackMenu = (ImageView) findViewById(R.id.back_menu); //* get the link handle to the back menu//
        	mOpenGame = (ImageView) findViewById(R.id.defier); //* get link handler t to the defier button *//
        	mTitle = (TextView) findViewById(R.id.title_online);
        	mTitle.setTypeface(null,Typeface.BOLD);
        	mTitle.setTextSize((float)(mTitle.getTextSize()*0.6));
        	
        	
        	 //******define my player, the attacker//
            mPlayerTeamMe = (ImageView) findViewById(R.id.player_team_color);
            mFlagPlayerMe = (ImageView) findViewById(R.id.player_flag_online);
            mPlayerNameMe = (TextView) findViewById(R.id.player_name_online);
            mPlayerNameMe.setText(msPlayerName);
            //************************//
        	
            //******define the second player//
            mPlayerTeam2 = (ImageView) findViewById(R.id.player2_team_color);
            mFlagPlayer2 = (ImageView) findViewById(R.id.player2_flag_online);
            mPlayerName2 = (TextView) findViewById(R.id.player2_name_online);
            //************************//
            
            TableRow lTitleR = (TableRow) findViewById(R.id.title_online_row);
            TableLayout.LayoutParams lLPT = (TableLayout.LayoutParams)lTitleR.getLayoutParams();
            lLPT.setMargins(0, 0, 0, 0);
            lTitleR.setLayoutParams(lLPT);
            
            TableRow lInfoR = (TableRow)this.findViewById(R.id.online_info_row);
            TableLayout.LayoutParams lLPT2 = (TableLayout.LayoutParams)lInfoR.getLayoutParams();
            lLPT2.setMargins(0,miDispDensity/2,0, 0);
            lInfoR.setLayoutParams(lLPT2);
            
            TableRow lPlayR = (TableRow) this.findViewById(R.id.online_play_row);
            TableLayout.LayoutParams lLPT3 = (TableLayout.LayoutParams)lPlayR.getLayoutParams();
            lLPT3.setMargins(0, miDispDensity/2, 0,0);
            lPlayR.setLayoutParams(lLPT3);
            
            TableRow lOppR = (TableRow) this.findViewById(R.id.online_opponent_row);
            TableLayout.LayoutParams lLPT4 = (TableLayout.LayoutParams)lOppR.getLayoutParams();
            lLPT4.setMargins(0, miDispDensity/4, 0, 0);
            lOppR.setLayoutParams(lLPT4);
            
            TableRow lBackR = (TableRow) this.findViewById(R.id.online_back_row);
            TableLayout.LayoutParams lLPT5 = (TableLayout.LayoutParams)lBackR.getLayoutParams();
            lLPT5.setMargins(0, miDispDensity/4, 0, 0);
            lBackR.setLayoutParams(lLPT5);
            
            TableLayout lTableView = (TableLayout)this.findViewById(R.id.vs_online_view);
            LinearLayout.LayoutParams lLP = (LinearLayout.LayoutParams)lTableView.getLayoutParams();
            // The table is inset by a quarter of the width on each side and 15 percent of the
            // height above and below, so on a 480 by 800 screen that is 120 and 120 pixels.
            lLP.setMargins((int)(miDispWidth*0.25),(int)(miDispHeight*0.15),(int)(miDispWidth*0.25),(int)(miDispHeight*0.15));;
            lTableView.setLayoutParams(lLP);
            
        	// This replaces the 0.6 scaling applied above with a fixed 20 sp.
        	mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        	
        }
    	//***************//
    }
    
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    	// The intent is kept between starts so the service is started once and only bound again on
    	// later onStart calls.
    	if(mIntentBkgService == null)// if the service not connected//
    	{
    		mIntentBkgService = new Intent(VsOnline.this,ConquerorGameService.class);
    		startService(mIntentBkgService);
    	}
    	bindService(mIntentBkgService,mConnection,Context.BIND_AUTO_CREATE);
    }
    
   
    protected void onResume() 
    {
    	//****Set Onclick for the mBackMenu imageview//
    	mBackMenu.setOnClickListener(new View.OnClickListener() 
    	{
			
			@Override
			public void onClick(View v)
			{
				// The back button stops the feed and the wait on the server before the result is
				// set and the connection is released.
				VibrateConqueror(10);// vibrate the user device//
				mSoundManager.playSound(0);
				if(mBoundService != null)
				{
					mBoundService.StopGameFeed();
					mBoundService.StopWait4OnlineGame();
				}
				
				mIntent.putExtra("PLAY_AGAIN", false);
				setResult(RESULT_OK, mIntent);
				FinishServiceConn();
				finish();// terminate the activity//
			}
		});
    	//**********************************************//
    	
    	 //******************************************//
        ViewGroup.LayoutParams lLPT = mOpenGame.getLayoutParams();
        // The open button takes half the screen width and a fifth of the height.
        lLPT.width = (int)(miDispWidth*0.5);
        lLPT.height = (int)(miDispHeight*0.2);
        mOpenGame.setLayoutParams(lLPT);
        //*********************************//
        
        //***** define the onclick for the mOpenGame button//
        mOpenGame.setOnClickListener(new View.OnClickListener() 
    	{
			
			@Override
			public void onClick(View v)
			{
				if(mBoundService != null)
				{
					VibrateConqueror(20);// vibrate the user device//
					AnimeOnline();// animate the battle button//
					
					mSoundManager.playLoopedSound(1);// set looped sound on the lock//
					
					// The 10 second timer shows the back button again and makes the open button
					// clickable. Removing the old message first keeps repeated taps from stacking
					// timers.
					mHandlerTimerWait.removeMessages(0);// define the handler time to wait to other player (10 seconds max//
					mHandlerTimerWait.sendMessageDelayed(mHandlerTimerWait.obtainMessage(0), 10000);
					
					mBackMenu.setVisibility(View.INVISIBLE);
					// The button stays disabled until a timer fires, so one tap opens only one
					// game on the server.
					mOpenGame.setClickable(false); // disable the openbattle button untill the timewaiter is on//
					mBoundService.OpenGameVsOnline(mBoardSpecials, "-1");
					
					// After 30 seconds the waiting sound and spin animation stop as well. A repeated
					// tap removes the earlier message first, so each wait gets its full 30 seconds.
					mHandlerWaitPlayAgain.removeMessages(0);
					mHandlerWaitPlayAgain.sendMessageDelayed(mHandlerWaitPlayAgain.obtainMessage(0), 30000);
				}
			}
		});
    	//**************************************************//
    	
    	//***** internal call pack when the flag is pressed //
    	mFlagPlayerMe.setOnClickListener(new View.OnClickListener()
    	{
			
			@Override
			public void onClick(View v)
			{
				// The country name toast appears only when a country was passed in.
				if(msCountry.trim().length() > 0)
				{
					VibrateConqueror(20);
					Toast.makeText(VsOnline.this, msCountry, Toast.LENGTH_SHORT).show();
				}
				
			}
		});
    	//*************************************************//
    	
    	super.onResume();
    }
    
    @Override
    protected void onStop()
    {
    	
    	mSoundManager.StopSound(0);
		mSoundManager.StopSound(1);
		mSoundManager.ReleaseSound();
		// The sound manager is nulled here and created again by onRestart, so a handler message
		// that arrives while the screen is stopped and calls StopSound is caught and reported.
		mSoundManager = null;
    	
    	super.onStop();
    	
    }
    
    @Override
    protected void onRestart()
    {
    	super.onRestart();
    	mSoundManager = new SoundManager();
    	mSoundManager.initSounds(getBaseContext());
    	mSoundManager.addSound(0, R.raw.teldetra_back);
    	mSoundManager.addSound(1, R.raw.teldetra_selector);
    }
    
    protected void onDestroy()
    {
    	FinishServiceConn();// release the service connection//
    	
    	super.onDestroy();
    	
    }
    
    public Bitmap getBitmapQrCode(int piType, int piSize)
    {
    	Bitmap returnedBitmap = null;
    	// The canvas is a fixed 290 square. The 160 pixel QR code is drawn 5 pixels from the top,
    	// shifted 27 pixels left of center, over a background scaled to 230 by 230.
    	int liW = 290, liH = 290, liQrSize = 160;
    	float lfFontSize = 17;
    	returnedBitmap = Bitmap.createBitmap(liW, liH, Bitmap.Config.ARGB_8888);
        try
        {
    		Canvas canvas = new Canvas(returnedBitmap);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = true;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Decoding with density 240 lets the background be scaled for the device before it is
            // resized to 230 by 230.
            options.inDensity = 240;
    		Bitmap lBkg = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bkg_vs_friend_qr_code,options),230,230,true);
    		
    		//***setup the graphic paama//
            Paint paint = new Paint();
    		paint.setFilterBitmap(true);
    		paint.setAntiAlias(true);
    		paint.setDither(true);
            
    		CreateQRCodeAccess lQR =  new CreateQRCodeAccess(msRndId4Play, this, liQrSize);// create the QR CODE//
    		BitmapDrawable lQRbmp = lQR.GetQrBitmap();

            //***draw the qr code//
            canvas.drawBitmap(lBkg,1.0f,1.0f, paint);
            canvas.drawBitmap(lQRbmp.getBitmap(),liW/2-lQRbmp.getBitmap().getWidth()/2-27, 5, paint);

    		
            Paint lPaint = new Paint (paint);
            lPaint.setTextSize(lfFontSize);
            
        }
        catch(Exception e)
        {
        	CrashReport.ReportToServer(e);
        }
        return returnedBitmap;
    }
    
    //*****animation for vibrating the device//
    public void VibrateConqueror(int piViber)
    {
    	try
    	{
	    	Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	    	v.vibrate(piViber);
    	}
    	catch(Exception e)
    	{
    		CrashReport.ReportToServer(e);
    	}
    }
    //******************************************//
    
    
	@Override
	public void TeldeTraWebResponse(String psData)
	{
		// Only replies that arrive while bound and before a start is accepted are handled; the
		// flag is cleared once a start is accepted so a later reply cannot start the game again.
		if(mBoundService != null && mAllowServerResponse == true)
		{
			mbBlueTeam = false;
			if(psData.length() >= 3)
			{
				// The first three characters are a reply code and the rest is the JSON payload, so
				// ":01{...}" gives code ":01" and data "{...}". A reply of exactly three
				// characters yields an empty payload.
				msStrStartGame = psData.substring(3);// take only the data//
				String lsGameRespCode = psData.substring(0, 3);
				if(lsGameRespCode.compareTo(":01") == 0)// if this the correct respond
				{
					String lsStatus = TeldetraTools.GetJsonNodeInfo(msStrStartGame, "game_status");// get the status//
					// Status "5" means the match has begun. Any other status clears the play id
					// and restarts the feed, so the server keeps being polled.
					if(lsStatus.compareTo("5") == 0)// if the game is started. game started//
					{
						mHandlerTimerWait.removeMessages(0);
						mAllowServerResponse = false;
						// This path is the blue side: it shows the p2 logo for this player and the
						// p1 logo for the opponent, the opposite of TeldeTraWebGameInfo.
						mbBlueTeam = true;
						
						mPlayerTeamMe.setVisibility(View.VISIBLE);
			            mPlayerTeam2.setVisibility(View.VISIBLE);
			            
			            mPlayerTeamMe.setImageResource(R.drawable.p2_logo);
		    			mPlayerTeam2.setImageResource(R.drawable.p1_logo);
						
		    			String lsOpp = TeldetraTools.GetJsonNodeInfo(msStrStartGame, "opponent");
		    			String lsCountry = TeldetraTools.GetJsonNodeInfo(lsOpp,"country").trim();
		    			String lsName = TeldetraTools.GetJsonNodeInfo(lsOpp,"name").trim();
		    			
		    			mPlayerName2.setText(lsName);
		    			
		    			if(lsCountry.length() > 0)
		    				new LoadFlagAsync().execute(lsCountry);
		    			
						// Any pending start message is removed first so a repeated start reply
						// cannot finish the screen twice. The 5 seconds let the player see the
						// opponent's name and flag.
						mHandlerTimerStartGame.removeMessages(0);
						mHandlerTimerStartGame.sendMessageDelayed(mHandlerTimerStartGame.obtainMessage(0), 5000);// start the game after 5 seconds//
						mBackMenu.setVisibility(View.INVISIBLE);
					}
					else// retry//
					{
						msRndId4Play = "";
						mBoundService.StartGameFeed();// start the feed activity//
					}
				}
			}
		}
			
	}

	
	@Override
	public void TeldeTraWebResponseLogin(String psData)
	{
		
	}
	
	@Override
	public void TeldeTraWebGameInfo(String psData) {
		if(mBoundService != null && mAllowServerResponse == true)
		{
			// This needs more than three characters, so unlike TeldeTraWebResponse a bare ":01" is
			// ignored here. There is also no retry branch: a status other than "5" is simply
			// dropped.
			if(psData.length() > 3)
			{
				String lsGameRespCode = psData.substring(0, 3);
				if(lsGameRespCode.compareTo(":01") == 0)// if this the correct responde
				{
					msStrStartGame = psData.substring(3);// take only the data//
					String lsStatus = TeldetraTools.GetJsonNodeInfo(msStrStartGame, "game_status");// get the status//
					if(lsStatus.compareTo("5") == 0)// if the game is started. game started//
					{
						mHandlerTimerWait.removeMessages(0);
						mAllowServerResponse = false;
						// This path is the green side, with the p1 logo for this player;
						// mbBlueTeam decides which result key is returned when the game starts.
						mbBlueTeam = false;
						
						mPlayerTeamMe.setVisibility(View.VISIBLE);
			            mPlayerTeam2.setVisibility(View.VISIBLE);
			            
			            mPlayerTeamMe.setImageResource(R.drawable.p1_logo);
		    			mPlayerTeam2.setImageResource(R.drawable.p2_logo);
						
		    			String lsOpp = TeldetraTools.GetJsonNodeInfo(msStrStartGame, "opponent");
		    			String lsCountry = TeldetraTools.GetJsonNodeInfo(lsOpp,"country").trim();
		    			String lsName = TeldetraTools.GetJsonNodeInfo(lsOpp,"name").trim();
		    			
		    			mPlayerName2.setText(lsName);
		    			
		    			if(lsCountry.length() > 0)
		    				new LoadFlagAsync().execute(lsCountry);
		    			
						mHandlerTimerStartGame.removeMessages(0);
						mHandlerTimerStartGame.sendMessageDelayed(mHandlerTimerStartGame.obtainMessage(0), 5000);// start the game after 5 seconds//
						mBackMenu.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
		
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);
	}

	//*****************handler for starting the game in to other part//
	private Handler mHandlerTimerStartGame = new Handler()// returns the game start data to the caller and closes this screen//
	{
		public void handleMessage(Message Msg)
		{
			try
			{
				// The service connection is dropped before the result is set, so later server
				// replies cannot reach this screen while it closes.
				FinishServiceConn();
				// The caller reads the start data under a key that names the side, so exactly one
				// of the two keys is set.
				if(mbBlueTeam)
					mIntent.putExtra("PLAY_ONLINE_READY_BLUE_TEAM", msStrStartGame);
				else
					mIntent.putExtra("PLAY_ONLINE_READY_GREEN_TEAM", msStrStartGame);
				
				// Result code 300 marks a ready online game; the back button returns RESULT_OK with
				// PLAY_AGAIN false instead.
				setResult(300, mIntent);
				finish();
			}
			catch(Exception e)
			{
				CrashReport.ReportToServer(e);
			}
		}
	};
	//**********************************************************************//

	//*****the service connection inforface//
	private ServiceConnection mConnection = new ServiceConnection() 
    {
    	public void onServiceConnected(ComponentName className, IBinder iservice) 
    	{
    		mBoundService = ((ConquerorGameService.LocalBinder)iservice).getService();
    		mBoundService.SetCallBackFunc(VsOnline.this);// set the call back for getting data from the service//
    		// Server replies are accepted only from this point on; FinishServiceConn turns them
    		// off again.
    		mAllowServerResponse = true;
            if(mBoundService.GetFlag() != null)
            {
            	// The flag is scaled to about 1.3 by 0.7 of miDispDensity; with miDispDensity 38
            	// that is 49 by 26 pixels.
            	mFlagPlayerMe.setImageBitmap(Bitmap.createScaledBitmap(mBoundService.GetFlag(),(int)(miDispDensity*1.3),(int)(miDispDensity*0.7),false));// assign the default flag to the I flag
            }
    		
    	}

    	public void onServiceDisconnected(ComponentName className) 
    	{
    		mBoundService = null;
    	}
    };
	
	
	@Override
	public void TeldeTraWebGamePlayAgain(String psData) {
		
		
	}
	private void FinishServiceConn()
	{
		mAllowServerResponse = false;
		// This runs from both the back button and onDestroy; the body runs once onStart has started
		// and bound the service, connected yet or not, and mConnection and mBoundService are nulled
		// afterwards, so a second call does nothing.
		if(mConnection != null && mIntentBkgService != null)
		{
			if(mIntentBkgService != null)// if the service was started//
	    	{
				// The service started in onStart is stopped here, not only unbound, so it does not
				// outlive this screen.
				stopService(mIntentBkgService);
				mIntentBkgService = null;
	    	}
			if(mConnection != null)// unbind the service
				unbindService(mConnection);
			mConnection = null;
			mBoundService = null;
		}
	}
	
	//***** animation of the define battle button when waiting for other player//
	public void AnimeOnline()
	{
		if(mAnimeOnline != null && mAnimeOnline.isRunning() == true)
    		mAnimeOnline.stop();
		
		mOpenGame.setImageResource(R.drawable.spin_vs_online);
		mAnimeOnline = (AnimationDrawable)mOpenGame.getDrawable();
		
		mAnimeOnline.start();
	}
	//***************************************************************//
	
	
	//*****defining the the screen of the device *******//
    public void DefineScreenSize()
    {
    	//** 
    	DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	 miMetricType = metrics.densityDpi;
    	switch(metrics.densityDpi)
    	{
    		case DisplayMetrics.DENSITY_HIGH:// HVGA large screen//
	    		// For the named densities this gives density times 16 plus dpi divided by 16; at
	    		// 240 dpi that is 1.5*16 + 15 + 0.5, so 39. The height drops a fixed strip, here
	    		// 48 pixels.
	    		miDispDensity = (int) (metrics.density * 16 + (metrics.densityDpi/16) + 0.5);//  for large screen//
	    		miDispHeight = metrics.heightPixels - 48;
	    		miDispWidth = metrics.widthPixels;// get the size of the screen//
	    		break;
    		case DisplayMetrics.DENSITY_LOW:// HVGA small screen//
	    		miDispDensity = (int) (metrics.density * 16 + (metrics.densityDpi/16) + 0.5);//  for small screen//
	    		miDispHeight = metrics.heightPixels - 24;
	    		miDispWidth = metrics.widthPixels;// get the size of the screen//
	    		break;
    		case DisplayMetrics.DENSITY_MEDIUM:// HVGA normal screen//
	    		miDispDensity = (int) (metrics.density * 16 + (metrics.densityDpi/16) + 0.5);//  for normal screen//
	    		miDispHeight = metrics.heightPixels - 32;
	    		miDispWidth = metrics.widthPixels;// get the size of the screen//
	    		break;
    		case DisplayMetrics.DENSITY_XHIGH:// HVGA for epic screens//
	    		miDispDensity = (int) (metrics.density * 16 + (metrics.densityDpi/16) + 0.5);;//* for epic screen//
	    		miDispHeight = metrics.heightPixels - 64;
	    		miDispWidth = metrics.widthPixels;// get the size of the screen//
	    		break;
    		default:
	    		// Other densities use only dpi divided by 16 and the full height, so at 320 dpi
	    		// this is 20.
	    		miDispDensity = metrics.densityDpi/16;//*for splited screen text//
	    		miDispHeight = metrics.heightPixels;
	    		miDispWidth = metrics.widthPixels;// get the size of the screen//
	    		break;
    	}
    	//**************************//
    }
    //*************************************************//
    
    
    class LoadFlagAsync extends AsyncTask<String, Void, Void>
    {
    	Bitmap mCountryFlagP2 = null;
		@Override
		protected Void doInBackground(String... Urls)
		{
			try
			{
				// Only the first argument is used. On failure the flag stays null and the
				// opponent's flag is left unchanged.
				mCountryFlagP2 = TeldetraTools.LoadFlagFromServer(Urls[0]);
			}
			catch(Exception e)
			{
				CrashReport.ReportToServer(e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void Result)
		{
			if(mCountryFlagP2 != null)
        		mFlagPlayer2.setImageBitmap(Bitmap.createScaledBitmap(mCountryFlagP2,(int)(miDispDensity*1.3),(int)(miDispDensity*0.7),false));// assign the opponent flag
		}
    }
    
}
