/*
 * Runs the screen where two players start an online game by QR code, through a bound
 * ConquerorGameService. The hosting player makes a random id, builds a QR bitmap on a background
 * thread and asks the service to open a game. When the service answers ":01", the QR is shown and
 * the game feed starts. The other player scans the code with an external scanner app and connects
 * through the service. Service callbacks drive the game logic only while mAllowServerResponse is
 * set, which happens on bind and is cleared by FinishServiceConn. When game info reports status
 * "5", the activity returns the players' data with result code 100 for the host or 200 for the
 * scanner, then finishes.
 */
package teldetra.conqueror;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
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

/**
 * Implements the service callback interface, so the service can report web responses here once
 * SetCallBackFunc registers this activity.
 */
public class VsFriendOnline extends Activity implements Callback_ServiceInterface{

	//Global Variables
	int miPlayerWinner=-1;
	/**
	 * Read from the "PLAYER_NAME" extra; it stays null if the extra is absent.
	 */
	String mPlayerName="";
	/**
	 * Board layout from the "BOARD_GAME" extra, passed unchanged to OpenGameVsFriend when hosting.
	 */
	String mBoardSpecials = new String ( );
	int miGameMode;

	//Local Variables
	boolean mbShowQR=false;
	/**
	 * Gate for service callbacks: set in onServiceConnected and cleared by FinishServiceConn and
	 * on game start, so late responses are ignored.
	 */
	boolean mAllowServerResponse=false;
	/**
	 * Null until onStart creates it. FinishServiceConn stops the service and resets this to null,
	 * so a later onStart starts the service again.
	 */
	Intent mIntentBkgService = null;
	/**
	 * Id encoded in the QR image and sent to the service when hosting. It is cleared once the QR
	 * is on screen.
	 */
	String msRndId4Play  = new String( );
	/**
	 * True only on the hosting device. It chooses the result code and side order in
	 * TeldeTraWebGameInfo.
	 */
	boolean mbWaitingConnection = false;
	ProgressDialog mWaitingDialog;
    /**
     * Written by the background builder thread and read on the UI thread in TeldeTraWebResponse.
     */
    Bitmap mQrImg;
    
    /*Variables for Screen Size*/
	int miDispDensity = 0;
    int miDispHeight = 0;         
    int miDispWidth = 0;    
    int miMetricType =0;
    
	//List VIEWS
	TableLayout mTableView;
    static TextView mWinnerName;
    TextView mTitle;
    
    ImageView mBackMenu;
    ImageView mQrCodeOpt;
    ImageView mChallenger;
    ImageView mShowQrCode;
    ImageView mPlayAgain;
    static ImageView mWinnerLogo;
    private Intent mIntent;
    
    //Connection variables
    private ConquerorGameService mBoundService;
    
    SoundManager mSoundManager = new SoundManager ( ); 
    
    @Override
	protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		
		//Blur behind the window on older versions
		if (Build.VERSION.SDK_INT < 11)
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		// DefineScreenSize must run before the margin code below, because every margin is derived
		// from the measured screen.
		setContentView(R.layout.vs_friend_online);
		mIntent = getIntent();

		// Read information in intent
		if(mIntent==null)
		{
			finish();
		}
		else
		{
			DefineScreenSize();
			mSoundManager.initSounds(getBaseContext ( ) );
            mSoundManager.addSound( 0, R.raw.teldetra_back );
			
			mBoardSpecials = mIntent.getStringExtra("BOARD_GAME");
			miPlayerWinner = mIntent.getIntExtra("PLAYER",-1);
			mPlayerName = mIntent.getStringExtra("PLAYER_NAME");
			miGameMode = mIntent.getIntExtra("GAME_MODE",0);
			
			mBackMenu = (ImageView)findViewById(R.id.back_menu);
			mQrCodeOpt = (ImageView)findViewById(R.id.defier);
			mChallenger = (ImageView)findViewById(R.id.challenger);
			mShowQrCode = (ImageView)findViewById(R.id.qrcode_view);
			mTitle = (TextView)findViewById(R.id.title_friend_online);
			mTitle.setTypeface(null, Typeface.BOLD);
			mTitle.setTextSize((float)(mTitle.getTextSize()*0.6));
			TableRow lTitleR = (TableRow)findViewById(R.id.title_friend_online_row);
			android.widget.TableLayout.LayoutParams lLPT = (android.widget.TableLayout.LayoutParams)lTitleR.getLayoutParams();
			lLPT.setMargins(0,5, 0, 0);
            lTitleR.setLayoutParams(lLPT);

			TableRow lDefierR = (TableRow)findViewById(R.id.defier_row);
			android.widget.TableLayout.LayoutParams lLPT2 = (android.widget.TableLayout.LayoutParams)lDefierR.getLayoutParams();
			// Example: on a medium-density screen miDispDensity is 26, so the top margin is 26/6 =
			// 4 px.
			lLPT2.setMargins(0,miDispDensity/6,0,0);
			lDefierR.setLayoutParams(lLPT2);
			
			TableRow lBackR = (TableRow)findViewById(R.id.back_menu_row);
			android.widget.TableLayout.LayoutParams lLPT3 = (android.widget.TableLayout.LayoutParams)lBackR.getLayoutParams();
			lLPT3.setMargins(0,miDispDensity/6,0,0);
			lBackR.setLayoutParams(lLPT3);
			
			mTableView = (TableLayout)findViewById(R.id.vs_friend_online_view);
			LinearLayout.LayoutParams lLP = (LinearLayout.LayoutParams)mTableView.getLayoutParams();
			// Example: on a 480x800 medium-density screen the usable height is 768, giving side
			// margins of 120 and top and bottom margins of (int)(768*0.15) = 115.
			lLP.setMargins((int)(miDispWidth*0.25), (int)(miDispHeight*0.15), (int)(miDispWidth*0.25), (int)(miDispHeight*0.15));
			mTableView.setLayoutParams(lLP);
			
			mTitle.setTextSize( TypedValue.COMPLEX_UNIT_SP, 20);
		}
	}
    
    /**
     * Starts the service only once per connection lifetime so it outlives the binding, then binds
     * on every start. BIND_AUTO_CREATE creates the service if needed.
     */
    @Override
    protected void onStart ( )
    {
        super.onStart();
        if(mIntentBkgService==null)
        {
        mIntentBkgService = new Intent(this, ConquerorGameService.class);  
        startService(mIntentBkgService);
        }
        bindService(mIntentBkgService, mConnection, Context.BIND_AUTO_CREATE);
    }

	/**
	 * Listeners and button sizes are set again on each resume. The sizes depend on the screen
	 * values filled in onCreate.
	 */
	@Override
	protected void onResume() 
	{

		//Listener of back
		mBackMenu.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
			VibrateConqueror(10);
			if(mSoundManager!=null)
				mSoundManager.playSound(0);
			// In QR mode, back returns to the host/scan choice and tells the service to stop
			// feeding and waiting. Otherwise, it leaves the screen with PLAY_AGAIN false.
			if(mbShowQR)
			{
				mbShowQR=false;
				TableRow lRow = (TableRow)findViewById(R.id.qr_code_view_row);
				lRow.setVisibility(View.GONE);

				lRow = (TableRow)findViewById(R.id.defier_row);
				lRow.setVisibility(View.VISIBLE);
				mTitle.setText("Challenge a Friend");
				
				if(mBoundService!=null)
				{
					mBoundService.StopGameFeed();
					mBoundService.StopWait4OnlineGame();
				}
			}
			else
			{
				//Stop status call
				if(mBoundService!=null)
					mBoundService.StopGameFeed();
					
				//Send back information
				mIntent.putExtra("PLAY_AGAIN",false);
				VsFriendOnline.this.setResult(RESULT_OK,mIntent);
				FinishServiceConn ( );
				VsFriendOnline.this.finish();
			}
			}
		});

		android.view.ViewGroup.LayoutParams lLPT = mQrCodeOpt.getLayoutParams();
		// Example: with width 480 and height 768, each option button is 72 by 268 px.
		lLPT.width=  (int)(miDispWidth*0.3/2);
		lLPT.height=  (int)(miDispHeight*0.7/2);
		mQrCodeOpt.setLayoutParams( lLPT);

		mQrCodeOpt.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
			if(mBoundService!=null)
			{
			VibrateConqueror(20);
			// Marks this device as the host. TeldeTraWebGameInfo uses this flag to choose the
			// result code and side order.
			mbWaitingConnection = true;
			msRndId4Play = TeldetraTools.MakeRandomID();
            mWaitingDialog=ProgressDialog.show(VsFriendOnline.this, "", "Building Conqueror Game");
            mQrImg = null;
        	  // The bitmap is built off the UI thread. TeldeTraWebResponse reads mQrImg and waits
        	  // briefly if the thread has not finished yet.
        	  Thread bkgrUp = new Thread(new Runnable() {
        		  public void run() {
        			  mQrImg =  getBitmapQrCode ();
        		      	}
        		  });
        		  bkgrUp.start();
				// The reply comes back asynchronously through TeldeTraWebResponse, which dismisses
				// the progress dialog.
				mBoundService.OpenGameVsFriend(mBoardSpecials, msRndId4Play );
					
			}
			}
		});

		android.view.ViewGroup.LayoutParams lLPT2 = mChallenger.getLayoutParams();
		lLPT2.width=  (int)(miDispWidth*0.3/2);
		lLPT2.height=  (int)(miDispHeight*0.7/2);
		mChallenger.setLayoutParams( lLPT2);

		mChallenger.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
			// Scanner QRCode
			VibrateConqueror(20);
			mbWaitingConnection = false;
			// Asks an external zxing scanner to read a QR code. The result arrives in
			// onActivityResult with request code 0.
			Intent lIntentSec = new Intent("com.google.zxing.client.android.SCAN");
			lIntentSec.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
			lIntentSec.putExtra("SCAN_MODE", "QR_CODE_MODE");
			try
			{
				startActivityForResult(lIntentSec,0);
			}
			catch(ActivityNotFoundException anfe)
			{
			// Reached when no app handles the scan intent.
			showDialogDownloadQr();
			}
			}
		});


		super.onResume();
	}
	
	/**
	 * Offers to open the scanner's market page. Yes launches the market URI and, if no market app
	 * exists, reports the error and shows a toast. No does nothing.
	 */
	void showDialogDownloadQr() {
	    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
	    {
	        @Override
	        public void onClick(DialogInterface dialog, int which) 
	        {
	            switch (which)
	            {
	            case DialogInterface.BUTTON_POSITIVE:
	                //Yes button clicked
	            	Uri uri = Uri.parse("market://details?id=" + "com.google.zxing.client.android");
	            	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            	try {
	            	    startActivity(intent);
	            	} catch  (ActivityNotFoundException e) 
	            	{
	            		CrashReport.ReportToServer(e);
	            		Toast.makeText(VsFriendOnline.this, "Android Market is not accessible; QrCode Scanner not installed", Toast.LENGTH_SHORT).show();
	            	}
	                break;

	            case DialogInterface.BUTTON_NEGATIVE:
	                //No button clicked
	                break;
	            }
	        }
	    };

	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("Would you like to download an awesome free QRCode Reader?").setPositiveButton("Yes, please!", dialogClickListener)
	        .setNegativeButton("No, thanks.", dialogClickListener).show();
	}
	
    //onStop function
    @Override
    protected void onStop ( )
    {
    	// Releases sounds and nulls the manager. Click handlers check for null, so taps after a
    	// stop play no sound.
    	if(mSoundManager!=null)
    	{
    	mSoundManager.StopSound(0);
    	mSoundManager.ReleaseSound ( );
    	mSoundManager = null;
    	}
    	
           super.onStop();
    }
    
    @Override
    protected void onDestroy() 
    {
    	// Unbinds and stops the service if the screen closes any other way. FinishServiceConn does
    	// nothing more when already unbound.
    	FinishServiceConn ( );
    	super.onDestroy();
    }

    
    /**
     * Draws the QR code onto a 230x230 scaled background and returns it. It runs on the builder
     * thread. On any exception it returns a blank 290x290 bitmap instead.
     */
    public Bitmap getBitmapQrCode ( )
    {
        Bitmap returnedBitmap =null;

        int liW = 290;
        int liH = 290;
        int liQrSize = 160;
        
    	// Blank bitmap returned if the QR image can't be built
    	returnedBitmap = Bitmap.createBitmap(liW,liH, Bitmap.Config.ARGB_8888);

    	//Read bitmap background
        try {
           	BitmapFactory.Options options = new BitmapFactory.Options();
        	   options.inScaled = true;
        	   options.inDither = false;
        	   options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        	   options.inDensity  = 240;
               BitmapDrawable lBitmapBkg  = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.bkg_vs_friend_qr_code,options));	            
        	   Bitmap lScaledBkg = Bitmap.createScaledBitmap(lBitmapBkg.getBitmap(), 230, 230, true);

        	   Canvas canvas = new Canvas(lScaledBkg);
        	   Paint paint = new Paint();
        	   paint.setFilterBitmap(true);
        	   paint.setAntiAlias(true);
        	   paint.setDither(true);
        	   
        	    CreateQRCodeAccess lQR = new CreateQRCodeAccess(msRndId4Play, this,liQrSize );
        	    BitmapDrawable lQRbmp = lQR.GetQrBitmap ( );
        	    
        	   
        	    int liQRcodeSpace = liW/2;
        	    // Horizontal position is half of liW minus half the QR width minus 30. Example: a
        	    // 160 px wide QR gives 145 - 80 - 30 = 35.
        	    int liQRcodeSpacePos =liQRcodeSpace-(lQRbmp.getBitmap().getWidth()/2)-30;
        	    canvas.drawBitmap(lQRbmp.getBitmap(), liQRcodeSpacePos, 5, paint);
        	    returnedBitmap = lScaledBkg;
        } 
        catch (Exception ex)
        {
        	CrashReport.ReportToServer(ex);
        }
        return returnedBitmap;
    }
    
	/**
	 * Vibrates for the given number of milliseconds. Failures are reported to the crash server
	 * instead of being thrown.
	 */
	public void VibrateConqueror (int piViber )
	{
		try
		{
	        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	        v.vibrate(piViber);	
		}
		catch(Exception ex)
		{
			CrashReport.ReportToServer(ex);
		}
	}
	
    /**
     * Answer to OpenGameVsFriend. The progress dialog is dismissed first, even when the response
     * is otherwise ignored.
     */
    @Override
	public void TeldeTraWebResponse(String psData) 
    {
    	
    	if(mWaitingDialog!=null)
    	{
    		mWaitingDialog.dismiss();
    		mWaitingDialog = null;
    	}
    	
    	if(mBoundService!=null && mAllowServerResponse)
    	{
        	// A ":01" prefix marks success. Any other reply leaves the host/scan choice on screen.
        	if(psData.length()>=3 && psData.substring(0, 3).compareTo(":01")==0)
        	{
        		mbShowQR = true;
        		
              	// Waits once for 500 ms for the builder thread. If the bitmap is still missing, it
              	// returns without showing the QR row or starting the feed.
              	if(mQrImg==null)
            	{
            		try {
    					Thread.sleep(500);
    					if(mQrImg==null)
    					{
    						return;
    					}
    				} catch (InterruptedException e) {
    					CrashReport.ReportToServer(e);
    				}
            	}
        		
        		TableRow lRow = (TableRow)findViewById(R.id.qr_code_view_row);
        		lRow.setVisibility(View.VISIBLE);

        		lRow = (TableRow)findViewById(R.id.defier_row);
        		lRow.setVisibility(View.GONE);

        		mShowQrCode.setClickable(false);
        		// Shown as a square of 40% of the usable height. Example: 768 px gives 307 px.
        		mShowQrCode.setImageBitmap(Bitmap.createScaledBitmap(mQrImg, (int)(miDispHeight*0.4), (int)(miDispHeight*0.4), true));	//Change the image

            	mTitle.setText("Waiting for Friend");
            	lRow = (TableRow)findViewById(R.id.qr_code_view_row); //qr_code_view_row
            	android.widget.TableLayout.LayoutParams lLPT2 = (android.widget.TableLayout.LayoutParams)lRow.getLayoutParams();
        		lLPT2.setMargins(0,miDispDensity/2,0,0);
        		lRow.setLayoutParams(lLPT2);
                msRndId4Play  = "";
        		// From here on, game state arrives through TeldeTraWebGameInfo.
        		mBoundService.StartGameFeed();
        	}
    	}
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
    	super.onActivityResult(requestCode, resultCode, intent);

    	// Request code 0 is the scanner launched from the challenger button. Other results are
    	// ignored.
    	if(requestCode==0)
    	{
    		if (resultCode == RESULT_OK) 
    		{
    			String contents = intent.getStringExtra("SCAN_RESULT");

    			if(contents!=null && contents.length()>0)
    			{
                	// A non-empty scan without the game prefix is dropped silently. Only an empty
                	// scan shows the toast.
                	if(mBoundService!=null && IsQrCodeConquerorGame(contents))
                	{
                		// Registers this activity again before connecting, so the connect reply
                		// reaches these callbacks.
                		mBoundService.SetCallBackFunc(this);
                		mBoundService.ConnectGameVsFriend(CleanUpQrCode(contents));
                	}
    			}
    			else
    			{
    				Toast.makeText(this, "Invalid Game Code.", Toast.LENGTH_SHORT).show();
    			}
    		} 
    	}
    }
    
    /**
     * Accepts only strings of at least 20 characters whose first 19 match "TeldeTraConqueror:<" in
     * any letter case. The length check runs first, so substring(0, 19) cannot throw on a short
     * scan.
     */
    private boolean IsQrCodeConquerorGame (String psQr )
    {
    	boolean lbAccept = false;
    	if(psQr.length()>=20)
    	{
    		if(psQr.substring(0, 19).compareToIgnoreCase("TeldeTraConqueror:<")==0)
    		{
    				lbAccept = true;
    		}
    	}
    	return lbAccept;
    }

    /**
     * Takes the payload out of a scanned code: drops the 19-character "TeldeTraConqueror:<" prefix
     * and the last character. Example: "TeldeTraConqueror:<abc>" gives "abc". Inputs under 20
     * characters give "".
     */
    private String CleanUpQrCode (String psQr )
    {
    	String lsRet="";
    	if(psQr.length()<20)
    	{
    		lsRet = "";
    	}
    	else
    	{
    		// Strip the prefix and the closing character
    		lsRet = psQr.substring(19);
    		lsRet =lsRet.substring(0,lsRet.length()-1);
    	}
    	return lsRet;
    }
    
	/**
	 * No-op; required by the callback interface.
	 */
	@Override
	public void TeldeTraWebResponseLogin(String psData) 
	{
		
	}

	/**
	 * Polled game state from the feed. Its data needs more than three characters here, while
	 * TeldeTraWebResponse accepts exactly three.
	 */
	@Override
	public void TeldeTraWebGameInfo(String psData) 
	{
    	if(mBoundService!=null && mAllowServerResponse)
    	{
        	if(psData.length()>3 && psData.substring(0, 3).compareTo(":01")==0)
        	{
        		 String lsDataClean = psData.substring(3);
        		 String lsStatus = TeldetraTools.GetJsonNodeInfo(lsDataClean, "game_status");
        		 // On status "5", the connection is closed before finishing, so no later feed
        		 // callback acts on this activity.
        		 if(lsStatus.compareTo("5")==0) //Online: both players ready
        		 {
        			// Cleared before the result is built, so a repeated status "5" callback cannot
        			// set the result twice.
        			mAllowServerResponse=false;
        			FinishServiceConn ( );
     	    	String lsMyself = TeldetraTools.GetJsonNodeInfo(lsDataClean, "myself");
    	    	String lsOpp = TeldetraTools.GetJsonNodeInfo(lsDataClean, "opponent");
    	    	String lsSpec = TeldetraTools.GetJsonNodeInfo(lsDataClean, "specials_on_board");
    	    	mIntent.putExtra("SPEC_ON_BOARD", lsSpec);
    	    	String lsOk = lsDataClean;
    	    	// The player who scanned the code (mbWaitingConnection false) gets myself and
    	    	// opponent swapped and result code 200. The player who showed the code keeps the
    	    	// server data and gets 100.
    	    	if(!mbWaitingConnection)
    	    	{
    	    	// Swap sides for the player who scanned the code
    	    	lsOk ="[{\"myself\":"+lsOpp+"},{\"opponent\":"+lsMyself+"}]";
        		mIntent.putExtra("PLAY_QRCODE_READY", lsOk);
                setResult(200, mIntent); 	
    	    	}
    	    	else
    	    	{
            		mIntent.putExtra("PLAY_CAMERA_READY", lsOk);
                    setResult(100, mIntent); 	    	
    	    	}
                finish();  	
        		 }
        	}
    	}
	}
	
	/**
	 * Can be called more than once: after the first call mBoundService is null, so later calls
	 * only clear the flag. It closes the dialog, stops the started service, unbinds and drops the
	 * service reference.
	 */
	private void FinishServiceConn ( )
	{
		mAllowServerResponse=false;
		if(mConnection!=null && mBoundService!=null)
		{
			if(mWaitingDialog!=null)
			{
				mWaitingDialog.dismiss();
				mWaitingDialog = null;
			}
			if(mIntentBkgService!=null)
			{
				stopService(mIntentBkgService);
				mIntentBkgService=null;
			}
			if(mConnection!=null)
			unbindService(mConnection);
			mBoundService =null;
			
		}
	}

	@Override
	public void TeldeTraWebGamePlayAgain(String psData) 
	{
		
	}
	
    /**
     * On connect, keeps the local service object, registers this activity for callbacks and opens
     * the response gate.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, 
                IBinder service) {
            // Connection with the service established: keep the local
            // service object and register this activity for its callbacks.
            mBoundService = ((ConquerorGameService.LocalBinder)service).getService();

            mBoundService.SetCallBackFunc(VsFriendOnline.this);
            mAllowServerResponse=true;
        }

        // Callbacks still check mBoundService, so nothing acts on a lost connection even though
        // the gate stays open.
        public void onServiceDisconnected(ComponentName className) {
            // Connection with the service was lost.
        	mBoundService = null;
        }
	};
    
    /**
     * Fills the screen fields from the display metrics. For the four named densities it computes
     * density*16 + dpi/16 + 0.5, truncated, and subtracts a height that grows with density. Other
     * densities use dpi/16 and the full height.
     */
    public void DefineScreenSize ( )
    {
    	DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	miMetricType = metrics.densityDpi;
    	switch ( metrics.densityDpi)
		{
		case DisplayMetrics.DENSITY_LOW:
		{
			// Example: low density (0.75 and 120 dpi) gives 12 + 7 + 0.5 = 19.5, truncated to 19.
			miDispDensity =(int)( metrics.density*16+metrics.densityDpi/16+0.5);
			miDispHeight = metrics.heightPixels-24;
			miDispWidth = metrics.widthPixels;
			break;
		}

		case DisplayMetrics.DENSITY_MEDIUM:
		{
			miDispDensity =(int)( metrics.density*16+metrics.densityDpi/16+0.5);
			miDispHeight = metrics.heightPixels-32;
			miDispWidth = metrics.widthPixels;
			break;
		}
		case DisplayMetrics.DENSITY_HIGH:
		{
			// Example: high density (1.5 and 240 dpi) gives 24 + 15 + 0.5 = 39.5, truncated to 39.
			// The height loses 48 px.
			miDispDensity =(int)( metrics.density*16+metrics.densityDpi/16+0.5);
			miDispHeight = metrics.heightPixels-48;
			miDispWidth = metrics.widthPixels;
			break;
		}
		case DisplayMetrics.DENSITY_XHIGH:
		{
			miDispDensity =(int)( metrics.density*16+metrics.densityDpi/16+0.5);
			miDispHeight = metrics.heightPixels-64;
			miDispWidth = metrics.widthPixels;
			break;
		}
		default:
		{
			// Integer division. Example: 480 dpi gives 30.
			miDispDensity = (metrics.densityDpi)/16;
			miDispHeight = metrics.heightPixels;
			miDispWidth = metrics.widthPixels;
			break;
		}
		}
    }
}
