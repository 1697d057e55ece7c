/*
 * Runs a lines-and-boxes game on a 5×5 grid of blocks bordered by 60 lines, played hot-seat,
 * against a built-in robot, or against a remote opponent reached through a bound
 * ConquerorGameService. DefineScreenSize computes the pixel sizes that BuildBlocks, BuildLines and
 * BoardImage all share, so it must run before them. A touch on BoardImage marks one line through
 * PlayTouch. AnalyseGameChange then awards every block whose four lines are marked, and either
 * grants another move or passes the turn. Game keeps the turn, the per-turn timer, the two Player
 * panels and the end-of-game reporting. Remote moves arrive through the service callbacks and are
 * replayed through the same PlayTouch path, using static state (mGame, mHandlerTimer, the feed
 * flags) that outlives any single activity instance.
 */
package teldetra.conqueror;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import teldetra.interfaces.Callback_ServiceInterface;
import teldetra.service.ConquerorGameService;
import teldetra.tools.TeldetraTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Callback_ServiceInterface so the bound service can deliver login, game-info and
 * play-again responses to the TeldeTraWeb* methods near the end of this class.
 */
public class ConquerorMainActivity extends Activity implements Callback_ServiceInterface
{
	/**
	 * PLAYER_1 and PLAYER_2 serve both as indexes into Game.mPlayers and as the owner stored in
	 * Block.miOwner, so their values must stay 0 and 1.
	 */
	public static final int PLAYER_1	= 0;	
	public static final int PLAYER_2	= 1;
	/**
	 * Marks an unowned block; it matches the -1 default of Block.miOwner.
	 */
	public static final int NONE 		= -1;
	
	//dialogs for result plays
	public static final int GAME_OVER_DLG 		= 101;
	/**
	 * Used both as the options-menu item id and as the request code for the how-to-play screen.
	 */
	public static final int HOW_TO_PLAY_DLG		= 102;
	
	/**
	 * Game modes stored in Game.miGameMode. VS_FRIEND and VS_ONLINE also serve as request codes
	 * when the friend and online screens are launched, so onActivityResult can match their
	 * results.
	 */
	public static final int VS 				= 0;
	public static final int VS_CPU 			= 1;
	public static final int VS_FRIEND 		= 2;
	public static final int VS_ONLINE 		= 3;
	
	/**
	 * Length of swap mode in milliseconds before mHandlerSwap ends it. The robot waits TIMER_SWAP
	 * + 500 = 5500 ms so swap mode has ended before it moves.
	 */
	public static final int	TIMER_SWAP		= 5000;
	
	/**
	 * Static so a running game survives a new activity instance; onCreate resets it when one is
	 * already present.
	 */
	static Game	mGame = null;
	/**
	 * Gate for the service callbacks. It becomes true once the service is connected, and onDestroy
	 * and FinishServiceConn set it back to false so late responses are ignored.
	 */
	static boolean mAllowServerResponse = false;
	/**
	 * Read by onServiceConnected to decide whether the service polls the game feed;
	 * onActivityResult sets it before rebinding.
	 */
	static boolean mGameFeedOn			= false;
	/**
	 * One-shot grace flag. Each turn start sets it true, and the turn timer consumes it to give
	 * the remote player 9 extra seconds once per turn.
	 */
	static boolean mbWaitOnline			= true;
	static String msCountry				= "";
	static boolean mbOnline				= false;
	/**
	 * Turn timer: message 0 is posted with miTurnTime delay at every turn start and removed
	 * whenever a turn ends or the game stops.
	 */
	private static Handler mHandlerTimer = new Handler()
	{
	    @Override
	  	public void handleMessage(Message msg)
	    {
	      try
	      {
	    	  // A message that arrives after the game stopped does nothing, so stale timeouts
	    	  // cannot end a finished game.
	    	  if(mGame.IsGameRunning())
	    	  {
	    		  // On the remote player's first timeout in a turn the deadline is extended
	    		  // instead of ending the game. For example, a 31000 ms turn plus 9000 ms gives
	    		  // the remote side 40 s before the game ends.
	    		  if((mGame.GetMode() == VS_FRIEND || mGame.GetMode() == VS_ONLINE) 
		    		  && mGame.mbIsRunning && (mGame.GetTurn()==mGame.miFriendPlayerActive) && mbWaitOnline == true)
		    	  {
		    		  // Removed first so only one pending timeout exists.
		    		  mHandlerTimer.removeMessages(0);
		    		  //Give the friend some extra time to move.
		    		  mHandlerTimer.sendMessageDelayed(mHandlerTimer.obtainMessage(0), 9000L);
		    		  mbWaitOnline = false;
		    	  }
		    	  else
		    	  {
		    		  // The timeout is handed to an AsyncTask whose onPostExecute calls
		    		  // GameOverByTimeOut on the UI thread.
		    		  AsyncTimeOut lAsyncTimeOut =  new ConquerorMainActivity().new AsyncTimeOut();
		    		  lAsyncTimeOut.execute();
		    	  }
	    	  }
	      }
	      catch(Exception ex)
	      {
	    	  // Errors are reported rather than thrown so the handler keeps running.
	    	  CrashReport.ReportToServer(ex);
	      }
	    }
	};

	/**
	 * Menu buttons that start a game in each mode; CreateBoardGame wires them.
	 */
	ImageView	mNewGameVs			= null;
	ImageView	mNewGameVsCPU		= null;
	ImageView	mNewGameVsOnline	= null;
	ImageView	mNewGameVsQrCode	= null;
	ImageView	mLogoPlayer1		= null;
	
	/**
	 * Layout metrics filled by DefineScreenSize. miDispDensity is a density-scaled unit used for
	 * padding, margins and touch radius.
	 */
	int miDispDensity 			= 0;
	int miDispHeight			= 0;
	int miDispWidth				= 0;
	/**
	 * Width left beside the board, shared in halves by the side panels.
	 */
	int miDispWidthColumn		= 0;
	/**
	 * Thickness in pixels allotted to each line when sizing the board and the line bitmaps;
	 * DefineScreenSize overrides it for medium and xhigh densities.
	 */
	int miLineThin  			= 25;	
	/**
	 * Block width and height in pixels; DefineScreenSize makes them nearly square.
	 */
	int miBlockW  				= 0;
	int miBlockH				= 0;
	/**
	 * Gap between neighbouring blocks; it is also the thickness of each line's hit rectangle.
	 */
	int miSpace					= 15;
	
	BoardImage mBoardView 		= null;
	private TableRow mTbR		= null;
	TableLayout mTableMenu		= null;
	TableLayout mTablePlayer1 	= null;
	TableLayout mTablePlayer2 	= null;
	
	ProgressDialog mWaitingDialog				= null;
	/**
	 * The 25 blocks in row-major order, so index = (row-1)*5 + (column-1). BuildBlocks rebuilds
	 * this list whenever specials are reshuffled.
	 */
	List<Block> mBlocks							= new ArrayList<Block>();
	/**
	 * All 60 lines keyed by tag such as "7C". Blocks hold only tags, so adjacent blocks share the
	 * same Line4Block and one selection marks a side of both.
	 */
	HashMap<String,Line4Block> mLines4Blocks	= new HashMap<String,Line4Block>();
	
	Random mRandInt 			= new Random();

	/**
	 * The launching intent. It also serves as storage for player name and scores between screens:
	 * onActivityResult and the login callback write extras that onResume reads back.
	 */
	Intent mIntent				= null;
	Intent mIntentBkgService	= null;
	
	//service conn.
	private ConquerorGameService mBoundService;
	/**
	 * On connect it registers this activity for callbacks, logs in with a stored key when not yet
	 * online, applies mGameFeedOn and shows the gamer name.
	 */
	private ServiceConnection mConnection = new ServiceConnection() 
	{
	    public void onServiceConnected(ComponentName className, IBinder service) 
	    {
	        mBoundService = ((ConquerorGameService.LocalBinder) service).getService();
	        mBoundService.SetCallBackFunc(ConquerorMainActivity.this);

	        // A stored gamer key triggers a login; the result arrives in TeldeTraWebResponseLogin,
	        // which sets mbOnline.
	        if(mbOnline == false)
	        {
	        	GamerInfo lInfo = mBoundService.GetGamerInfo();
		        if(lInfo != null)
		        {
		        	if(lInfo.msGamerKey.length() > 0)
		        	{
		        		mBoundService.LoginForPlay(lInfo.msGamerKey, true);
		        	}
		        }	
	        }
	        
	        // Only after the service reference is set may callbacks act on responses.
	        mAllowServerResponse = true;
	        if(mGameFeedOn)
	        {
	        	mBoundService.StartGameFeed();
	        }
	        else
	        {
	        	mBoundService.StopGameFeed();
	        }
	        
	        // The name is refreshed only while no match runs, so the panel of a game in progress
	        // is not overwritten.
	        if(mBoundService.GetGamerInfo() != null && (mGame == null || (mGame != null && mGame.mbIsRunning != true)))
	        {
	        	mIntent.putExtra("PLAYER_NAME", mBoundService.GetGamerInfo().msName);
	        	TextView lAntName = (TextView)findViewById(R.id.ant_name_p1);
	        	lAntName.setText(mBoundService.GetGamerInfo().msName);
	        }
	       
	        // Loads the flag for the country received in the COUNTRY extra or from login.
	        mBoundService.LoadFlag(msCountry);
	    }

	    public void onServiceDisconnected(ComponentName className) 
	    {
	        // This is called when the connection with the service has been
	        // unexpectedly disconnected -- that is, its process crashed.
	        mBoundService = null;
	    }
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    // The layout must be set before any findViewById call below.
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.conqueror_unique_view);
	    
	    mbIsTablet = isTabletDevice(this);
	    // Must run before BoardImage is built and before BuildBlocks and BuildLines, because all
	    // three read miBlockW, miBlockH, miLineThin and miSpace.
	    DefineScreenSize();
	    
	    mIntent = getIntent();
	    if(mIntent == null)
	    {
	    	finish();
	    }
	    else
	    {
	    	// ONLINE decides whether the online buttons are shown (see EnableOnlineGames).
	    	msCountry	= mIntent.getStringExtra("COUNTRY");
	    	mbOnline	= mIntent.getBooleanExtra("ONLINE", false);
	    	
	    	//set the volume to e the same volume of the other media
	    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    	// Sound ids used across the class: 0 login, 1 winner, 2 plain conquest, 3 team
	    	// conquest or swap, 4 new game, 5 swap mode, 6 back.
	    	mSoundManager = new SoundManager();
	    	mSoundManager.initSounds(getBaseContext());
	    	mSoundManager.addSound(0, R.raw.teldetra_login);
	    	mSoundManager.addSound(4, R.raw.teldetra_new_game);
	    	mSoundManager.addSound(1, R.raw.winner);
	    	mSoundManager.addSound(2, R.raw.teldetra_simple_colony_conquest);
	    	mSoundManager.addSound(3, R.raw.teldetra_colony_team_conquest);
	    	mSoundManager.addSound(5, R.raw.teldetra_colony_swap);
	    	mSoundManager.addSound(6, R.raw.teldetra_back);

		    mBoardView  = new BoardImage(this);	    
		    mBoardView.setLongClickable(true);
		    // Returning false leaves a long press unconsumed.
		    mBoardView.setOnLongClickListener(new View.OnLongClickListener() 
		    {	
				@Override
				public boolean onLongClick(View arg0) 
				{
					return false;
				}
			});	    
		    
		    // Horizontal space left for the panels. For example, with an 800 px width, miBlockW 72
		    // and miLineThin 25, the board is 72*5 + 25*5 = 485 px, leaving 315 px, so each panel
		    // gets 157.
		    miDispWidthColumn =(miDispWidth-mBoardView.GetBoardSize());
		    
		    TableLayout lTb = (TableLayout) findViewById(R.id.table_board);
		    ViewGroup.LayoutParams lp = lTb.getLayoutParams();
		    // Uses the same formula as BoardImage's layout width so the table fits the board
		    // exactly.
		    lp.width = ((miBlockW*5)+(miLineThin*5));
		    lTb.setLayoutParams(lp);
		    	    
		    mTbR = (TableRow) findViewById(R.id.board_view);
		    // Any placeholder child in the row is replaced by the board view.
		    mTbR.removeAllViews();
		    mTbR.addView(mBoardView);
		    
		    // Blocks and lines are laid out from the same origin and metrics, so their rectangles
		    // line up; both must follow DefineScreenSize.
		    BuildBlocks();
		    BuildLines();
		    
		    mLogoPlayer1 = (ImageView) findViewById(R.id.p1_logo);
		    mLogoPlayer1.setOnClickListener(new View.OnClickListener() 
		    {
				@Override
				public void onClick(View arg0) 
				{
				}
			});
		    		    
		    // A game kept in the static field from an earlier instance is reset: timers cleared,
		    // specials regenerated, lines and scores cleared.
		    if(mGame != null)
		    {
		    	mGame.Reset();
		    }
	    }
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
		// Only ids 102 and 9 are added here; onOptionsItemSelected also handles id 0.
		menu.add(0, HOW_TO_PLAY_DLG, 0, R.string.menu_how_to_play);
		menu.add(0, 9, 1, R.string.menu_exit);
		return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
            case 0:
            {
                try 
            	{
                	mSoundManager.playSound(2);
					Intent viewIntent = 
		            	    new Intent(Intent.ACTION_VIEW,
	            	        Uri.parse("http://www.game-site.example/"));
	            	startActivity(viewIntent);
				} 
            	catch (Exception ex) 
            	{
            		CrashReport.ReportToServer(ex);
				}                
            }
            break;
            case HOW_TO_PLAY_DLG:
            {
            	startActivityForResult(new Intent(this, HowToPlay.class), HOW_TO_PLAY_DLG);
            }
            break;
            case 9:
            {
            	try
            	{
            		mSoundManager.playSound(6);
            		// FinishServiceConn unbinds and clears mBoundService before finish, so
            		// onDestroy does not unbind a second time.
            		FinishServiceConn();
            	}
            	catch (Exception ex) 
            	{
            		CrashReport.ReportToServer(ex);
				}
                // Runs even when the teardown above threw, so the exit item always closes the
                // screen.
                finish();
            }
            break;
            default:
            return false;
        }
        return true;
    }
	
	@Override
    protected void onStart() 
    {
		super.onStart();
	}

	boolean mbIsTablet = false;
	/**
	 * Set while an AsyncPlayRobot is computing, so a second robot task started meanwhile does
	 * nothing.
	 */
	boolean mbIsRobotThinking		= false;
	/**
	 * Two-element counter [step, total]: each robot move adds step (1) to total, and Amateur uses
	 * the parity of total to alternate between its two strategies.
	 */
	List<Integer> miRobotRandom		= new ArrayList<Integer>(2);
	SoundManager mSoundManager	= new SoundManager();
	String msPlayerName 		= new String();
	int miMetricType = 0;
	
	/**
	 * Pixel width of the player-1 name row, measured in onWindowFocusChanged. While it is 0 the
	 * Player constructor skips shrinking names.
	 */
	int miAntNameSize = 0;
	@Override
	protected void onResume()
	{
		try
		{
			// The service is started only once per intent object but bound on every resume.
			if(mIntentBkgService == null)
			{
				mIntentBkgService = new Intent(this, ConquerorGameService.class);
				startService(mIntentBkgService);
			}
			bindService(mIntentBkgService, mConnection, Context.BIND_AUTO_CREATE);
			
			// When a name is present and no game exists, a Player is built only to fill the P1
			// panel with name and stats; the object itself is not kept.
			msPlayerName = mIntent.getStringExtra("PLAYER_NAME");			
			if(mGame == null && (msPlayerName != null && msPlayerName.length() > 0))
			{
				Player lP1 = new Player( PLAYER_1, 
												   msPlayerName,
												   VS_ONLINE,
												   (TextView)findViewById(R.id.ant_name_p1),
												   (TableRow)findViewById(R.id.p1_name_row),
												   (TextView)findViewById(R.id.p1_raking), 
												   (TextView)findViewById(R.id.p1_games), 
												   (TextView)findViewById(R.id.p1_won), 
												   (TextView)findViewById(R.id.p1_strikes),
												   (TextView)findViewById(R.id.p1_score), 
												   mLogoPlayer1, 
												   (ImageView)findViewById(R.id.p1_timer),
												   (ImageView)findViewById(R.id.p1_img_middle)
											      );    
				
				TextView lAntName = (TextView)findViewById(R.id.ant_name_p1);
				lAntName.setText(msPlayerName);
				
				// These extras are written by onActivityResult and TeldeTraWebResponseLogin, so
				// the panel shows the latest known totals.
				int liP = mIntent.getIntExtra("SCORE_PLAYED", 0);
				int liW = mIntent.getIntExtra("SCORE_WON", 0);
				int liS = mIntent.getIntExtra("SCORE_STRIKE", 0);

				// The argument order is won, played, strike.
				lP1.SetScoreBoard(liW, liP, liS, true, "");
			}
			// Panel sizes are recomputed on every resume, after the menu listeners are rebuilt.
			CreateBoardP1();
			CreateBoardGame();
			CreateBoardP2();	
		}
		catch(Exception ex)
		{
			CrashReport.ReportToServer(ex);
		}
	  super.onResume();
	  // TeldeTra tracks visibility; GameOver and GameOverByTimeOut finish the activity instead of
	  // showing a dialog when it reports not visible.
	  TeldeTra.activityResumed();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	    // Both onStop and onPause mark the activity as not visible.
	    TeldeTra.activityPaused();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();	
	    TeldeTra.activityPaused();
	}
	
	@Override
	protected void onDestroy()
	{
		try
		{
			// Cleared first so responses delivered during teardown are ignored.
			mAllowServerResponse = false;
			if(mBoundService != null)
	        {
				// Stops the service's own polling before the service itself is stopped.
				mBoundService.StopAllServices();
	        }
			
			if(mIntentBkgService != null)
			{
				stopService(mIntentBkgService);
				mIntentBkgService = null;
			}
			
			// The menu's Exit has unbound already and cleared mBoundService; a second unbind would
			// throw and skip releasing the sounds.
			if(mConnection != null && mBoundService != null)
			{
	            unbindService(mConnection);
	        }
	        // Cleared unconditionally so no later code uses a stale service.
	        mBoundService  = null; 
	        
	        if(mSoundManager != null)
	        {
	        	// Releases the loaded sounds even when the service was already gone.
	        	mSoundManager.ReleaseSound();
	        }
		}
		catch(Exception ex)
		{
			CrashReport.ReportToServer(ex);
		}
		
		super.onDestroy();
	}
    
	int miMarginTopPlayerView = 10;
	/**
	 * Chooses block size from the display density. Each density subtracts a fixed height allowance
	 * and takes a share of width and height divided by 5 blocks, then the larger side wins.
	 */
	public void DefineScreenSize()
    {
    	DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	miMetricType = metrics.densityDpi;
    	// Density-scaled unit. For example, at high density (density 1.5, 240 dpi) it is (int)(24
    	// + 15 + 0.5) = 39.
    	miDispDensity = (int)(metrics.density*16 + metrics.densityDpi/16 + 0.5);
    	switch(metrics.densityDpi)
    	{
    	case DisplayMetrics.DENSITY_LOW:
    	{
    		miDispHeight = (metrics.heightPixels - 24);
        	miDispWidth = metrics.widthPixels;
    		
        	// The cast applies to the product, then integer division by 5. A 480×800 medium screen
        	// gives (int)(480*0.40)/5 = 38 wide and (int)(768*0.70)/5 = 107 high.
        	miBlockW = (int)(miDispWidth*0.45)/5;
			miBlockH = (int)(miDispHeight*0.75)/5;
    	}
    	break;
    	case DisplayMetrics.DENSITY_MEDIUM:
    	{    		
    		miDispHeight = (metrics.heightPixels - 32);
        	miDispWidth = metrics.widthPixels;
    		
        	miBlockW = (int)(miDispWidth*0.40)/5;
			miBlockH = (int)(miDispHeight*0.70)/5;

    		miLineThin = 15;
			miSpace = 10;

    	}
    	break;
    	case DisplayMetrics.DENSITY_HIGH:
    	{
    		miDispHeight = (metrics.heightPixels - 48);
        	miDispWidth = metrics.widthPixels;
    		
    		miBlockW = (int)(miDispWidth*0.45)/5;
			miBlockH = (int)(miDispHeight*0.80)/5;

    	}
    	break;
    	// This case has no break, so execution continues into the XHIGH case, whose height, block,
    	// line and spacing values replace these.
    	case DisplayMetrics.DENSITY_XXHIGH:
    	{
    		miDispHeight = (metrics.heightPixels - 80);
        	miDispWidth = metrics.widthPixels;
    		
    		miBlockW = (int)(miDispWidth*0.45)/5;
			miBlockH = (int)(miDispHeight*0.80)/5;

    	}
    	case DisplayMetrics.DENSITY_XHIGH:
    	{

    		miDispHeight = (metrics.heightPixels - 64);
        	miDispWidth = metrics.widthPixels;
    		
    		miBlockW = (int)(miDispWidth*0.45)/5;
			miBlockH = (int)(miDispHeight*0.80)/5;

    		miLineThin = 20;
			miSpace = 10;
    	}
    	break;
		default:
		{
			// Other densities use only dpi/16 as the unit and keep the default line and space
			// sizes.
			miDispDensity = (metrics.densityDpi/16);
			miDispHeight = metrics.heightPixels;
	    	miDispWidth = metrics.widthPixels;
			
	    	miBlockW = (int)(miDispWidth*0.45)/5;
			miBlockH = (int)(miDispHeight*0.75)/5;    		
		}
		}    	
    	
    	// Squares the block on its larger side: in the 480×800 medium example both become 107.
    	if(miBlockW > miBlockH)
		{
			miBlockH = miBlockW;
		}
		else
		{
			miBlockW = miBlockH;
		}
    	// Height shrinks by a tenth of the unit. For medium: (int)(107 - 2.6) = 104, so blocks end
    	// up 107×104.
    	miBlockH = (int)(miBlockH - (miDispDensity*0.1));
    }
    
	/**
	 * Returns true only for an xlarge screen layout whose density is medium, high, tv or xhigh;
	 * other densities, and smaller screens, return false.
	 */
	public static boolean isTabletDevice(Context activityContext) 
	{
	    boolean device_large = 
	    ((activityContext.getResources().getConfiguration().screenLayout &
	    Configuration.SCREENLAYOUT_SIZE_MASK) ==
	    Configuration.SCREENLAYOUT_SIZE_XLARGE);
	
		boolean device = false;
		
	    if (device_large) 
		{
	        DisplayMetrics metrics = new DisplayMetrics();
	        // The cast requires an Activity context.
	        Activity activity = (Activity) activityContext;
	        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

	        if(metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
	                            || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
	                            || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
	                            || metrics.densityDpi == DisplayMetrics.DENSITY_TV
	                            || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH)
	        {
	        	device = true;
	        }
	    }
	    return device;
	}
		
	/**
	 * Sizes the player-1 panel to half the side column and full display height, then sets row
	 * margins per density.
	 */
	private void CreateBoardP1()
	{	
		mTablePlayer1 = (TableLayout)findViewById(R.id.table_board_p1); 
		ViewGroup.LayoutParams lLP = mTablePlayer1.getLayoutParams();
		lLP.width = (miDispWidthColumn/2);
		lLP.height = (miDispHeight);
		mTablePlayer1.setLayoutParams(lLP);
		// Padding is a quarter of the density unit on every side.
		mTablePlayer1.setPadding(miDispDensity/4, miDispDensity/4, miDispDensity/4, miDispDensity/4);
		
		ImageView lImgTimer = (ImageView) findViewById(R.id.p1_timer);
		// Resets the timer image to its static green background.
		lImgTimer.setBackgroundResource(R.drawable.timer_green_30);
		
		//Middle for small devices.
		if(miMetricType == DisplayMetrics.DENSITY_XHIGH && miDispHeight < 700)
		{
			// For example, at xhigh (unit 52) with a 640 px height the margin is (int)(64 - 52) =
			// 12.
			miMarginTopPlayerView    = (int) ((miDispHeight*0.10) - miDispDensity);
		}
		//Middle for small devices.
		if(miMetricType == DisplayMetrics.DENSITY_HIGH && miDispHeight > 500)
		{
			miMarginTopPlayerView    = (int) ((miDispHeight*0.11) - miDispDensity);
		}
		//Middle for small devices.
		if(miMetricType == DisplayMetrics.DENSITY_MEDIUM && miDispHeight < 500)
		{
			miMarginTopPlayerView    = 6;
		}
		
		TableRow lLogoRow		    = (TableRow)findViewById(R.id.p1_logo_score_row);
		TableLayout.LayoutParams lLP11 = (TableLayout.LayoutParams)lLogoRow.getLayoutParams();
		// Logo and image rows get the full margin; ranking and timer rows get half.
		lLP11.setMargins(0, miMarginTopPlayerView, 0, 0);
		lLogoRow.setLayoutParams(lLP11);
		
		TableRow lImageRow		    = (TableRow)findViewById(R.id.p1_image_row);
		TableLayout.LayoutParams lLP2 = (TableLayout.LayoutParams)lImageRow.getLayoutParams();
		lLP2.setMargins(0, miMarginTopPlayerView, 0, 0);
		lImageRow.setLayoutParams(lLP2);
		
		TableRow lRakingRow		    = (TableRow)findViewById(R.id.p1_raking_row);
		TableLayout.LayoutParams lLP3 = (TableLayout.LayoutParams)lRakingRow.getLayoutParams();
		lLP3.setMargins(0, (miMarginTopPlayerView/2), 0, 0);
		lRakingRow.setLayoutParams(lLP3);
		
		TableRow lTimerRow		    = (TableRow)findViewById(R.id.p1_timer_row);
		TableLayout.LayoutParams lLP4 = (TableLayout.LayoutParams)lTimerRow.getLayoutParams();
		lLP4.setMargins(0, (miMarginTopPlayerView/2), 0, 0);
		lTimerRow.setLayoutParams(lLP4);
	}
	
	/**
	 * Same layout as CreateBoardP1, but with a local margin and 4 px instead of 6 on small medium
	 * screens.
	 */
	private void CreateBoardP2()
	{
		mTablePlayer2 = (TableLayout)findViewById(R.id.table_board_p2);
		ViewGroup.LayoutParams lLP = mTablePlayer2.getLayoutParams();
		lLP.width = (miDispWidthColumn/2);
		mTablePlayer2.setLayoutParams(lLP);
		
		mTablePlayer2.setPadding(miDispDensity/4, miDispDensity/4, miDispDensity/4, miDispDensity/4);
		
		ImageView lImgTimer = (ImageView) findViewById(R.id.p2_timer);
		lImgTimer.setBackgroundResource(R.drawable.timer_green_30);
						
		int liMarginTopPlayerView = 10;
		
		//Middle for small devices.
		if(miMetricType == DisplayMetrics.DENSITY_XHIGH && miDispHeight < 700)
		{
			liMarginTopPlayerView    = (int) ((miDispHeight*0.10) - miDispDensity);
		}
		//Middle for small devices.
		if(miMetricType == DisplayMetrics.DENSITY_HIGH && miDispHeight > 500)
		{
			liMarginTopPlayerView    = (int) ((miDispHeight*0.11) - miDispDensity);
		}
		//Middle for small devices.
		if(miMetricType == DisplayMetrics.DENSITY_MEDIUM && miDispHeight < 500)
		{
			liMarginTopPlayerView    = 4;
		}
		
		TableRow lLogoRow		    = (TableRow)findViewById(R.id.p2_logo_score_row);
		TableLayout.LayoutParams lLP11 = (TableLayout.LayoutParams)lLogoRow.getLayoutParams();
		lLP11.setMargins(0, liMarginTopPlayerView, 0, 0);
		lLogoRow.setLayoutParams(lLP11);
		
		TableRow lImageRow		    = (TableRow)findViewById(R.id.p2_image_row);
		TableLayout.LayoutParams lLP2 = (TableLayout.LayoutParams)lImageRow.getLayoutParams();
		lLP2.setMargins(0, liMarginTopPlayerView, 0, 0);
		lImageRow.setLayoutParams(lLP2);
		
		TableRow lRakingRow		    = (TableRow)findViewById(R.id.p2_raking_row);
		TableLayout.LayoutParams lLP3 = (TableLayout.LayoutParams)lRakingRow.getLayoutParams();
		lLP3.setMargins(0, (liMarginTopPlayerView/2), 0, 0);
		lRakingRow.setLayoutParams(lLP3);
		
		TableRow lTimerRow		    = (TableRow)findViewById(R.id.p2_timer_row);
		TableLayout.LayoutParams lLP4 = (TableLayout.LayoutParams)lTimerRow.getLayoutParams();
		lLP4.setMargins(0, (liMarginTopPlayerView/2), 0, 0);
		lTimerRow.setLayoutParams(lLP4);
	}
	
	/**
	 * Sizes the menu column and wires the four new-game buttons; the friend and online buttons
	 * hand off to other activities.
	 */
	private void CreateBoardGame()
	{
		mTableMenu  = (TableLayout)findViewById(R.id.table_board_menu_game);
		ViewGroup.LayoutParams lLP = mTableMenu.getLayoutParams();
		lLP.width = (miDispWidthColumn/2);
		mTableMenu.setLayoutParams(lLP);
		
		mNewGameVs	= (ImageView) findViewById(R.id.new_game_vs);
		mNewGameVs.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				// The menu hides and the player-2 panel appears in its place for the match.
				mTableMenu.setVisibility(View.GONE);
					
				mTablePlayer2.setVisibility(View.VISIBLE);
					
				// A fresh Game on every click; NewGame builds both players and gives the first
				// turn to PLAYER_1.
				mGame = new Game(VS);
				mGame.NewGame();		
				mTablePlayer1.invalidate();
			}
		});
		
		mNewGameVsCPU = (ImageView) findViewById(R.id.new_game_vs_cpu);
		mNewGameVsCPU.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				mTableMenu.setVisibility(View.GONE);
				
				mTablePlayer2.setVisibility(View.VISIBLE);
								
				mGame = new Game(VS_CPU);
				mGame.NewGame();
			}
		});
		
		mNewGameVsQrCode = (ImageView) findViewById(R.id.new_game_vs_friend_online);
		mNewGameVsQrCode.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{ 
		        // The service is stopped and unbound before the friend screen opens;
		        // onActivityResult rebinds it when that screen returns.
		        if(mIntentBkgService != null)
				{
					stopService(mIntentBkgService);
					mIntentBkgService = null;
				}
		        
		        if(mConnection != null)
				{
					unbindService(mConnection);
				}

			        try 
		            {
			            Intent lFriendOnline = new Intent(ConquerorMainActivity.this, VsFriendOnline.class);
				        lFriendOnline.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				        // The current specials layout is passed along so both devices play the
				        // same board.
				        lFriendOnline.putExtra("BOARD_GAME", GetBoardSpecials());
				        startActivityForResult(lFriendOnline, VS_FRIEND);
		            } 
		            catch (ActivityNotFoundException excptn) 
		            {
		            	// If the screen cannot be started, the service is restarted and rebound
		            	// right away so this screen keeps working.
		            	CrashReport.ReportToServer(excptn);
			            mIntentBkgService = new Intent(ConquerorMainActivity.this, ConquerorGameService.class);
						startService(mIntentBkgService);
						bindService(mIntentBkgService, mConnection, Context.BIND_AUTO_CREATE);
		            }
			    
			}
		});
		
		mNewGameVsOnline = (ImageView) findViewById(R.id.new_game_vs_online);
		mNewGameVsOnline.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
		        if(mIntentBkgService != null)
				{
					stopService(mIntentBkgService);
					mIntentBkgService = null;
				}
		        
		        if(mConnection != null)
				{
					unbindService(mConnection);
				}

			        try 
		            {
			            Intent lOnline = new Intent(ConquerorMainActivity.this, VsOnline.class);
				        lOnline.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				        lOnline.putExtra("BOARD_GAME", GetBoardSpecials());
				        lOnline.putExtra("COUNTRY", msCountry);
				        // The gamer name is read from the service object still held in
				        // mBoundService.
				        lOnline.putExtra("PLAYER_NAME", mBoundService.GetGamerInfo().msName);
				        startActivityForResult(lOnline, VS_ONLINE);
		            } 
		            catch (ActivityNotFoundException excptn) 
		            {
		            	CrashReport.ReportToServer(excptn);
			            mIntentBkgService = new Intent(ConquerorMainActivity.this, ConquerorGameService.class);
						startService(mIntentBkgService);
						bindService(mIntentBkgService, mConnection, Context.BIND_AUTO_CREATE);
		            }
			    
			}
		});
		
		// Stays 0 unless a density rule applies; the first row then falls back to a 15 px top
		// margin.
		int liMarginTopPlayerView = 0;
		
		//Middle for small devices.
		if(miMetricType == DisplayMetrics.DENSITY_XHIGH && miDispHeight < 700)
		{
			liMarginTopPlayerView    = (int) ((miDispHeight*0.10) - miDispDensity);
		}
		//Middle for small devices.
		if(miMetricType == DisplayMetrics.DENSITY_HIGH && miDispHeight > 500)
		{
			liMarginTopPlayerView    = (int) ((miDispHeight*0.11) - miDispDensity);
		}
		
		TableRow lGameVS		    = (TableRow)findViewById(R.id.new_game_row);
		TableLayout.LayoutParams lLP1 = (TableLayout.LayoutParams)lGameVS.getLayoutParams();
		lLP1.setMargins(0, (liMarginTopPlayerView == 0?15 : liMarginTopPlayerView), 0, 0);
		lGameVS.setLayoutParams(lLP1);
		
		TableRow lGameVSCPU		    = (TableRow)findViewById(R.id.new_game_vs_cpu_row);
		TableLayout.LayoutParams lLP2 = (TableLayout.LayoutParams)lGameVSCPU.getLayoutParams();
		lLP2.setMargins(0, liMarginTopPlayerView, 0, 0);
		lGameVSCPU.setLayoutParams(lLP2);
		
		TableRow lGameVSFriend		    = (TableRow)findViewById(R.id.new_game_vs_friend_row);
		TableLayout.LayoutParams lLP3 = (TableLayout.LayoutParams)lGameVSFriend.getLayoutParams();
		lLP3.setMargins(0, liMarginTopPlayerView, 0, 0);
		lGameVSFriend.setLayoutParams(lLP3);
		
		TableRow lGameVSOnline		    = (TableRow)findViewById(R.id.new_game_vs_online_row);
		TableLayout.LayoutParams lLP4 = (TableLayout.LayoutParams)lGameVSOnline.getLayoutParams();
		lLP4.setMargins(0, liMarginTopPlayerView, 0, 0);
		lGameVSOnline.setLayoutParams(lLP4);
		
		// Applies the online visibility after the buttons exist.
		EnableOnlineGames();
	}

	void EnableOnlineGames()
	{
		// Both remote-play buttons are visible only after a login has set mbOnline.
		mNewGameVsOnline.setVisibility(mbOnline?View.VISIBLE:View.GONE);
		mNewGameVsQrCode.setVisibility(mbOnline?View.VISIBLE:View.GONE);
	}
	
	/**
	 * Match state: turn, mode, players, swap mode and winner. It drives the timers and the panels,
	 * and reads the shared mBlocks and mLines4Blocks.
	 */
	class Game
	{
		public String msGameID 							= "";
		/**
		 * Index of the player to move; -1 means no turn is active.
		 */
		public int miTurn 									= -1;
		private boolean mbIsRunning						= false;
		private boolean mbEnded							= false;
		/**
		 * Turn length in milliseconds used for mHandlerTimer.
		 */
		public int miTurnTime 							= 31000;
		List<Player>	mPlayers						= new ArrayList<Player>();
		/**
		 * -1 in local modes. In remote modes AddOnlineUser sets 0 when the local PLAYER_1 is on
		 * the blue side and 1 when it is on the green side; scoring, drawing and reports map
		 * owners through it.
		 */
		public int miTeamColour						= -1;
		int miWinner = -1;
		int miGameMode = -1;
		/**
		 * Index of the player whose moves come from the remote side. It is 2 (no player) in local
		 * modes and 1 in remote modes; touches are refused while it is that player's turn.
		 */
		int miFriendPlayerActive = 2;
		int miMePlayer = NONE;
		/**
		 * True while the current player may pick an opponent colony to swap.
		 */
		boolean mSwapOn = false;
	
		/**
		 * Ends swap mode once TIMER_SWAP has passed without a pick, stopping the swap sound and
		 * redrawing the normal backgrounds.
		 */
		private final Handler mHandlerSwap = new Handler()
		{
		    @Override
		  	public void handleMessage(Message msg)
		    {
		      try
		      {
		    	mSwapOn = false;
		    	mSoundManager.StopSound(5);
		    	mBoardView.invalidate();
		      }
		      catch(Exception ex)
		      {
		    	  CrashReport.ReportToServer(ex);
		      }
		    }
		  };
		
		public Game(int piGameMode)
		{
			miTurn 				= -1;
			mbIsRunning			= false;
			
			miGameMode			= piGameMode;
		}
	
		/**
		 * Returns the game to its idle state: timers off, new random specials, all lines cleared,
		 * scores zeroed.
		 */
		public void Reset()
		{
			// Re-arms the grace flag so the next turn starts fresh.
			mbWaitOnline = true;
			mHandlerTimer.removeMessages(0);

			miTurn 				= -1;
			mbIsRunning			= false;
			mbEnded				= false;
			
			BuildBlocks();
			
			CleanBoard();
			ClearScore();
		}
		
		boolean IsOneMoreMoveOn = false;
		/**
		 * Gives the same player another move after a block is closed: restarts the timer animation
		 * and the 31 s turn timeout.
		 */
		public void OneMoreMove()
		{
			if(miTurn != -1)
			{
				mPlayers.get(miTurn).StopTurn();
				// Set between StopTurn and StartTurn so the extra move is visible through
				// IsOneMoreMoveOn until SetNextTurn clears it.
				IsOneMoreMoveOn = true;
				mPlayers.get(miTurn).StartTurn();
				mbWaitOnline = true;
				mHandlerTimer.removeMessages(0);
				mHandlerTimer.sendMessageDelayed(mHandlerTimer.obtainMessage(0), miTurnTime);
				// When the robot keeps the turn it is scheduled again.
				if(miTurn == PLAYER_2 && miGameMode == VS_CPU)
				{
					Handler lHandler = new Handler();
					if(!mSwapOn)
					{
						lHandler.post(new Runnable() 
						{
		                    @Override
		                    public void run() 
		                    {
		            			AsyncPlayRobot lAsyncPlayRobot = new AsyncPlayRobot();
		                        lAsyncPlayRobot.execute();
		                    }
		                });
					}
					else
					{//set some delay to wait the specialblock swap trigger
						// If swap mode is active, the robot waits 5500 ms so mHandlerSwap clears
						// swap mode first.
						lHandler.postDelayed(new Runnable() 
						{
		                    @Override
		                    public void run() 
		                    {
		            			AsyncPlayRobot lAsyncPlayRobot = new AsyncPlayRobot();
		                        lAsyncPlayRobot.execute();
		                    }
		                }
		                ,(TIMER_SWAP + 500));
					}
				}
			}
		}
		
		/**
		 * Starts swap mode. Each unowned block of the opponent's team colour starts its swap
		 * animation, and the sound and timeout begin only if at least one exists.
		 */
		public void SwapModeActive(int piTimes)
		{
			int liType = Block.TYPE_SIMPLE;
			if(mGame.GetMode() == VS || mGame.GetMode() == VS_CPU)
			{
				// Locally PLAYER_1 targets TYPE_TEAM_GREEN, the colour BuildBlocks places for
				// player 2, and PLAYER_2 targets blue.
				if(miTurn == PLAYER_1)
				{
					liType = Block.TYPE_TEAM_GREEN;
				}
				else
				{
					liType = Block.TYPE_TEAM_BLUE;
				}
			}
			else
			{
				// Remotely the target depends on the side: the player on the blue side (PLAYER_1
				// with colour 0, or PLAYER_2 with colour 1) targets green; otherwise blue.
				if(mGame.miTurn == PLAYER_1 && mGame.miTeamColour == 0)
				{
					liType = Block.TYPE_TEAM_GREEN;
				}
				else
				{
					if(mGame.miTurn == PLAYER_2 && mGame.miTeamColour != 0)
					{
						liType = Block.TYPE_TEAM_GREEN;
					}
					else
					{
						liType = Block.TYPE_TEAM_BLUE;
					}
				}
			}
			
			Block lBlkAnime = null;
			for(int liFor=0;liFor < mBlocks.size();liFor++)
			{
				lBlkAnime = mBlocks.get(liFor);
				if(lBlkAnime.miOwner == NONE && lBlkAnime.miType == liType)
				{
					lBlkAnime.AnimeBlock4Swap();
					mSwapOn = true;
				}
			}
			
			if(mSwapOn)
			{
				mSoundManager.playSound(5);
				// Swap mode ends on its own after TIMER_SWAP ms if no block is picked; the timeout of
				// an earlier swap is removed first.
				mHandlerSwap.removeMessages(0);
				mHandlerSwap.sendMessageDelayed(mHandlerSwap.obtainMessage(0), TIMER_SWAP);
			}
		}
		
		/**
		 * Applies a swap: the block takes the given type, swap mode ends and the turn passes to
		 * the other player.
		 */
		public void SwapColony(int piLocation, int piType)
		{
			Block lBlk = mBlocks.get(piLocation);
			lBlk.miType = piType;
			mBlocks.set(piLocation, lBlk);			
			mSwapOn = false;
			SetNextTurn((miTurn==PLAYER_1?PLAYER_2:PLAYER_1));
		}
		
		/**
		 * Passing -1 clears the turn only and leaves timers and animations as they are. Any other
		 * value stops the previous player's timer, arms a new timeout, starts the robot or feed as
		 * the mode needs, and then starts the new player's timer.
		 */
		public void SetNextTurn(int piTurn)
		{
			if(piTurn == -1)
			{
				miTurn 				= -1;
			}
			else
			{
				if(miTurn != -1)
				{
					mPlayers.get(miTurn).StopTurn();
				}
				
				// Cleared so IsOneMoreMoveOn reports false for a normal turn change.
				IsOneMoreMoveOn = false;
				
				miTurn = piTurn;
				mbWaitOnline = true;
				mHandlerTimer.removeMessages(0);
				mHandlerTimer.sendMessageDelayed(mHandlerTimer.obtainMessage(0), miTurnTime);
				
				if(miTurn == PLAYER_2 && miGameMode == VS_CPU)
				{
					Handler lHandler = new Handler();
                    lHandler.post(new Runnable() 
                    {
                        @Override
                        public void run() 
                        {
                			AsyncPlayRobot lAsyncPlayRobot = new AsyncPlayRobot();
                            lAsyncPlayRobot.execute();
                        }
                    });
				}
				
				if(miGameMode == VS_FRIEND || miGameMode == VS_ONLINE)
				{
					// In remote modes the service polls for the opponent's moves after each turn
					// change.
					mBoundService.StartGameFeed();
				}
				
				// Runs last so the panel timer starts only after the turn state is fully set.
				mPlayers.get(miTurn).StartTurn();
			}
		}
		
		public int GetTurn()
		{
			return miTurn;
		}
		
		public boolean IsOneMoreMoveOn()
		{
			return IsOneMoreMoveOn;
		}
		
		public void AddScore(int piScore, int piPlayer)
		{
			mPlayers.get(piPlayer).AddScore(piScore);
		}
	
		public int GetMode()
		{
			return miGameMode;
		}
		
		/**
		 * Returns "" unless exactly two players exist, which covers the time before NewGame or
		 * AddOnlineUser has run.
		 */
		public String GetPlayerName()
		{
			if(mPlayers.size() != 2)
			{
				return "";
			}
			
			return mPlayers.get(PLAYER_1).msName;
		}
	
		public String GetOpponentName()
		{
			if(mPlayers.size() != 2)
			{
				return "";
			}
			
			return mPlayers.get(PLAYER_2).msName;
		}
		
		/**
		 * Ends the game when the turn timer runs out: the player to move loses, and every unowned
		 * block goes to the winner with its value added. Example: P1 times out with four free
		 * blocks, one of them green; locally P2 gains 1+1+1+5 = 8.
		 */
		public void GameOverByTimeOut()
		{
			mHandlerTimer.removeMessages(0);
			
			// When the activity is not visible it simply finishes instead of awarding blocks and
			// showing the dialog.
			if(TeldeTra.isActivityVisible())
			{
				if(miTurn == PLAYER_1)
				{
					mPlayers.get(PLAYER_1).SetLoser();
					mPlayers.get(PLAYER_2).SetWinner();
					miWinner = PLAYER_2;
				}
				else
				{
					mPlayers.get(PLAYER_2).SetLoser();
					mPlayers.get(PLAYER_1).SetWinner();
					miWinner = PLAYER_1;
				}	
				
				Block lBlk 			= null;
				Line4Block lB 		= null;
				Line4Block lT 		= null;
				Line4Block lL 		= null;
				Line4Block lR 		= null;
				for(int liFor=0;liFor < mBlocks.size();liFor++)
				{
					lBlk = mBlocks.get(liFor);
					
					if(lBlk.miOwner != PLAYER_1 && lBlk.miOwner != PLAYER_2)
					{					
						// The four sides of a still-free block are drawn as marked so the board
						// looks complete.
						if(lBlk.miOwner == NONE)
						{
							lB = mLines4Blocks.get(lBlk.msLineB);
							lT = mLines4Blocks.get(lBlk.msLineT);
							lL = mLines4Blocks.get(lBlk.msLineL);
							lR = mLines4Blocks.get(lBlk.msLineR);
							lB.mbSelected = true;
							lT.mbSelected = true;
							lL.mbSelected = true;
							lR.mbSelected = true;
							
							mLines4Blocks.put(lB.msTag, lB);
							mLines4Blocks.put(lT.msTag, lT);
							mLines4Blocks.put(lL.msTag, lL);
							mLines4Blocks.put(lR.msTag, lR);
						}
					
						lBlk.miOwner = miWinner;					
						mBlocks.set(liFor, lBlk);										
						// Value is taken from the winner's side, so team colonies score 5 or 3 as
						// in normal play.
						mGame.AddScore(lBlk.GetValue(miWinner), miWinner);
						
						mBoardView.postInvalidate();
						VibrateConqueror(5);
					}
				}
				
				if(mSoundManager != null)
				{
					mSoundManager.playSound(2);
				}
				
				// Passes false so the timeout winner stands even if the loser had more points.
				GameOver(false);
			}
			else
			{
				finish();
			}
		}
		
		/**
		 * Stops timers and panels, decides the winner by score when asked, reports the result to
		 * the service in remote and robot modes, and opens the game-over dialog.
		 */
		public void GameOver(boolean pbSetSetWinner)
		{
			try
			{
				mHandlerTimer.removeMessages(0);
				
				mPlayers.get(PLAYER_1).StopTurn();
				mPlayers.get(PLAYER_2).StopTurn();
				
				mbIsRunning			= false;
				mbEnded				= true;
				
				if(!TeldeTra.isActivityVisible())
				{
					// Nothing is shown while the activity is hidden; it just closes.
					finish();
				}
				else
				{
					if(pbSetSetWinner == true)
					{
						// Decides the winner by score; a tie goes to PLAYER_2, for example 12
						// against 12.
						if(mPlayers.get(PLAYER_1).GetScore() > mPlayers.get(PLAYER_2).GetScore())
						{
							mPlayers.get(PLAYER_2).SetLoser();
							mPlayers.get(PLAYER_1).SetWinner();
							miWinner = PLAYER_1;
						}
						else
						{
							mPlayers.get(PLAYER_1).SetLoser();
							mPlayers.get(PLAYER_2).SetWinner();
							miWinner = PLAYER_2;
						}
					}
					
					if(mBoundService != null && (miGameMode == VS_FRIEND || miGameMode == VS_ONLINE))
					{
						mBoundService.StopGameFeed();					
						String lsWinnerTeam = "";
						// Reports the winning team rather than the local index. With colour 0 the
						// team equals the index; with colour 1 they are swapped. If no winner was
						// set, the string stays empty.
						if(miWinner == PLAYER_1)
						{
							if(mGame.miTeamColour == 0)
							{
								lsWinnerTeam = String.valueOf(PLAYER_1);
							}
							else
							{
								lsWinnerTeam = String.valueOf(PLAYER_2);
							}
						}
						
						if(miWinner == PLAYER_2)
						{
							if(mGame.miTeamColour == 0)
							{
								lsWinnerTeam = String.valueOf(PLAYER_2);
							}
							else
							{
								lsWinnerTeam = String.valueOf(PLAYER_1);
							}
						}
						
						mBoundService.CloseOnlineGame(lsWinnerTeam);
					}
						
					// Stores the robot-mode record as "games@wins@strike". A robot win stores the
					// robot's streak negated; for example, 10 games, 4 wins, and the robot on a
					// 3-game streak give "10@4@-3".
					if(mGame.GetMode() == VS_CPU)
					{
						int liWinner			= mGame.GetWinner();
						int liStrike			= mGame.mPlayers.get(PLAYER_1).miStrike;
						if(liWinner == PLAYER_2)
						{
							liStrike	= (mGame.mPlayers.get(PLAYER_2).miStrike*-1);
						}

						String lsScore = String.format("%s@%s@%s", 
								mGame.mPlayers.get(PLAYER_1).miGames, 
								mGame.mPlayers.get(PLAYER_1).miWins, 
								liStrike);
						mBoundService.GameSetWinnerLocalGame(String.valueOf(liWinner), lsScore, String.valueOf(mGame.GetMode()), "");
					}
						
					// Uses miWinner as an index, so a winner must be decided by this point.
					ShowGameOverDialog(miWinner, mPlayers.get(miWinner).msName);
				}
			}
			catch (Exception ex) 
			{
				CrashReport.ReportToServer(ex);
			}
		}
	
		public int GetWinner()
		{
			return miWinner;
		}
		
		/**
		 * Starts a local game. In robot mode it loads the stored record, rebuilds both players and
		 * their panels, and gives the first turn to PLAYER_1.
		 */
		public void NewGame()
		{
			try
			{
				mHandlerTimer.removeMessages(0);
				
				int liP		= 0;
				int liW		= 0;
				int liC			= 0;
	
				mSoundManager.playSound(4);
				
				CleanBoard();
				
				if(miGameMode == VS_CPU)
				{
					String lsScore			= mBoundService.GetOrCreatedLocalScore4Robot(String.valueOf(miGameMode));
		
					// Parses "played@won@streak"; with fewer than three parts all three stay 0.
					String lsGamesPlayedInfo[] = lsScore.split("@");
					if(lsGamesPlayedInfo.length >= 3)
					{
						liP					= Integer.parseInt(lsGamesPlayedInfo[0]);
						liW					= Integer.parseInt(lsGamesPlayedInfo[1]);
						liC					= Integer.parseInt(lsGamesPlayedInfo[2]);
					}
	
				}
				
				mPlayers.clear();
				
				String lsP1Name = msPlayerName;				
				if(miGameMode == VS)
				{
					// Hot-seat games use fixed names and show "Challenge" in both ranking fields.
					lsP1Name = "Player 1";
					TextView lAntName = (TextView)findViewById(R.id.p1_raking);
					lAntName.setText("Challenge");
					
					lAntName = (TextView)findViewById(R.id.p2_raking);
					lAntName.setText("Challenge");
				}
				
				TextView lAntName = (TextView)findViewById(R.id.ant_name_p1);
				lAntName.setText(lsP1Name);
				Player lP1 = new Player( PLAYER_1, 
												   lsP1Name,
												   miGameMode,
												   (TextView)findViewById(R.id.ant_name_p1),
												   (TableRow)findViewById(R.id.p1_name_row),
												   (TextView)findViewById(R.id.p1_raking), 
												   (TextView)findViewById(R.id.p1_games), 
												   (TextView)findViewById(R.id.p1_won), 
												   (TextView)findViewById(R.id.p1_strikes),
												   (TextView)findViewById(R.id.p1_score), 
												   mLogoPlayer1, 
												   (ImageView)findViewById(R.id.p1_timer),
												   (ImageView)findViewById(R.id.p1_img_middle)
											      );   
				// A negative streak belongs to the robot, so P1's shown streak is clamped to 0.
				lP1.SetScoreBoard(liW, liP, (liC<0?0:liC), true, "");
				mPlayers.add(lP1);
				
				String lsP2Name = "Player 2";
				String lsEqualRnk = "";
				if(miGameMode == VS_CPU)
				{
					lsP2Name = "Mr. Robot";
					// The robot copies the player's rank text; AsyncPlayRobot reads that rank to
					// choose its difficulty.
					lsEqualRnk = lP1.GetRnkText();
				}				
	
				ImageView lImgMiddle = (ImageView) findViewById(R.id.p2_img_middle);
				lImgMiddle.setImageResource(R.drawable.image_p2);
				
				TextView lAntName2 = (TextView)findViewById(R.id.ant_name_p2);
				lAntName2.setText(lsP2Name);
				
				Player lP2 = new Player( PLAYER_2,
												   lsP2Name,
												   miGameMode,
												   (TextView)findViewById(R.id.ant_name_p2),
												   (TableRow)findViewById(R.id.p2_name_row),
												   (TextView)findViewById(R.id.p2_raking), 
												   (TextView)findViewById(R.id.p2_games), 
												   (TextView)findViewById(R.id.p2_won), 
												   (TextView)findViewById(R.id.p2_strikes),
												   (TextView)findViewById(R.id.p2_score), 
												   (ImageView)findViewById(R.id.p2_logo), 
												   (ImageView)findViewById(R.id.p2_timer),
												   (ImageView)findViewById(R.id.p2_img_middle)
												  );   
				// The robot's wins are the player's losses. "10@4@-3" gives P1 4 of 10 with streak
				// 0, and the robot 6 of 10 with streak 3.
				lP2.SetScoreBoard(liP-liW, liP, (liC<0?(liC*-1):0), true, lsEqualRnk);
				mPlayers.add(lP2);
				
				mBoardView.CleanUpTouch();
	
				// No remote player in local modes.
				miFriendPlayerActive	= 2;
				// Set before SetNextTurn because the timer handler ignores timeouts while the game
				// is not running.
				mbIsRunning = true;
				SetNextTurn(PLAYER_1);	
				mbEnded = false;
				mBoardView.invalidate();
			}
			catch (Exception ex) 
			{
				CrashReport.ReportToServer(ex);
			}
		}
		
		/**
		 * Replays with the same players: scores zeroed, new random specials, lines cleared,
		 * PLAYER_1 first. Without two players it falls back to a full NewGame.
		 */
		public void PlayAgain()
		{
			if(mSoundManager != null)
			{
				mSoundManager.playSound(4);
			}
			
			if(mPlayers.size() != 2)
			{
				NewGame();
			}
			else
			{
				mBoardView.CleanUpTouch();
				
				mPlayers.get(PLAYER_1).ClearScore();
				mPlayers.get(PLAYER_2).ClearScore();
				BuildBlocks();
				CleanBoard();
				mbIsRunning = true;
				SetNextTurn(PLAYER_1);
				mbEnded = false;
				mBoardView.invalidate();
			}
		}		
		
		/**
		 * Remote replay: the board specials come from the server, and the player whose team is 0
		 * moves first.
		 */
		public void PlayAgainOnline(String psBoard, int piTurn)
		{
			if(mPlayers.size() != 2)
			{
				NewGame();
			}
			else
			{
				mBoardView.CleanUpTouch();
				
				mPlayers.get(PLAYER_1).ClearScore();
				mPlayers.get(PLAYER_2).ClearScore();
				BuildBlocks();
				mGame.MountBoard4OnlineGame(psBoard, true);
				mbIsRunning = true;
				SetNextTurn(mPlayers.get(PLAYER_1).miTeam==0?PLAYER_1:PLAYER_2);
				mbEnded = false;
				mBoardView.invalidate();
			}
		}		
	
		public boolean IsGameRunning()
		{
			return mbIsRunning;
		}
		
		public boolean IsGameEnd()
		{
			return mbEnded;
		}
		
		/**
		 * Unmarks every line. Re-putting an existing key only replaces a value, which is not a
		 * structural change, so iterating values() stays valid.
		 */
		public void CleanBoard()
		{
			for(Line4Block lLine:mLines4Blocks.values())
			{
				lLine.mbSelected = false;
				mLines4Blocks.put(lLine.msTag, lLine);
			}
		}
		
		/**
		 * Applies a specials string such as "3:P1@17:S@": numbers are 1-based block positions, P1
		 * means blue, P2 green and S swap. With pbClean false, current owners and types stay and
		 * are only overlaid.
		 */
		public void MountBoard4OnlineGame(String psData, boolean pbClean)
		{
			// Any pending turn timeout is dropped while the board is rebuilt.
			mHandlerTimer.removeMessages(0);
			
			Block lBlk 			= null;
			if(pbClean == true)
			{
				CleanBoard();
				
				for(int liFor=0;liFor < mBlocks.size();liFor++)
				{
					lBlk 			= mBlocks.get(liFor);
					lBlk.miType			= Block.TYPE_SIMPLE;
					lBlk.miOwner		= NONE;
					
					mBlocks.set(liFor, lBlk);
				}
			}
			
			String [] AllSpec = psData.split("@");
			for(int liFor=0;liFor < AllSpec.length;liFor++)
			{
				String lsTag = AllSpec[liFor];
				// Empty pieces, such as the one after the trailing "@", are skipped.
				if(lsTag.length() > 0)
				{
					String [] lsBlock = lsTag.split(":");
					lBlk = mBlocks.get((Integer.valueOf(lsBlock[0])-1));
					if(lsBlock[1].compareToIgnoreCase("P1") == 0)
					{
						lBlk.SetType(Block.TYPE_TEAM_BLUE);
					}
					if(lsBlock[1].compareToIgnoreCase("P2") == 0)
					{
						lBlk.SetType(Block.TYPE_TEAM_GREEN);
					}
					if(lsBlock[1].compareToIgnoreCase("S") == 0)
					{
						lBlk.SetType(Block.TYPE_SWAP_SPEC);
					}
					
					mBlocks.set((Integer.valueOf(lsBlock[0])-1), lBlk);
				}
			}		
		}
		
		/**
		 * Sets up a remote match from the server's JSON: "myself" fills player 1 and "opponent"
		 * fills player 2. The start-turn value fixes which side is blue and who moves first.
		 */
		public void AddOnlineUser(String psData, int piStartTurn, int piMode)
		{
			try
			{
				mPlayers.clear();				
				miTeamColour		= -1;
				miGameMode 			= piMode;
				if(miGameMode == VS_FRIEND)
				{
					TextView lAntName = (TextView)findViewById(R.id.p1_raking);
					lAntName.setText("Challenge");
					
					lAntName = (TextView)findViewById(R.id.p2_raking);
					lAntName.setText("Challenge");
				}
				
				TeldetraTools.GetAllJsonAsArray(psData);
				
				String lsP1Name = msPlayerName;
				TextView lAntName1 = (TextView)findViewById(R.id.ant_name_p1);
				lAntName1.setText(lsP1Name);
				
				// Example: start turn 1 gives colour 0, so P1 is team 0 and P2 team 1, and
				// PLAYER_1 moves first. Start turn 0 gives P1 team 1, P2 team 0, and PLAYER_2
				// moves first.
				miTeamColour = piStartTurn==0?1:0;
				Player lP1 = new Player(miTeamColour, 
												   lsP1Name,
												   miGameMode,
												   (TextView)findViewById(R.id.ant_name_p1),
												   (TableRow)findViewById(R.id.p1_name_row),
												   (TextView)findViewById(R.id.p1_raking), 
												   (TextView)findViewById(R.id.p1_games), 
												   (TextView)findViewById(R.id.p1_won), 
												   (TextView)findViewById(R.id.p1_strikes),
												   (TextView)findViewById(R.id.p1_score), 
												   mLogoPlayer1, 
												   (ImageView)findViewById(R.id.p1_timer),
												   (ImageView)findViewById(R.id.p1_img_middle)
											      );   
				
				String lsMe		    = TeldetraTools.GetJsonNodeInfo(psData, "myself");
				int liP				= 0;
				int liW				= 0;
				int liS				= 0;

				try
				{
					liP				= Integer.parseInt(TeldetraTools.GetJsonNodeInfo(lsMe, "games_played"));
					liW				= Integer.parseInt(TeldetraTools.GetJsonNodeInfo(lsMe, "won"));
					liS				= Integer.parseInt(TeldetraTools.GetJsonNodeInfo(lsMe, "cur_strikes"));
				}
				catch(Exception ex)
				{
					// Unparsable stats fall back to 0 games and 0 wins.
					liP				= 0;
					liW				= 0;
				}
				// Ranks are recomputed only online; friend games keep the "Challenge" text set
				// above.
				lP1.SetScoreBoard(liW, liP, liS, piMode==VS_ONLINE, "");
				mPlayers.add(lP1);
				
				String lsOpp		    = TeldetraTools.GetJsonNodeInfo(psData, "opponent");
				String lsP2Name	    = TeldetraTools.GetJsonNodeInfo(lsOpp, "name");
				// Reset so a failed parse does not carry player 1's streak over to the opponent.
				liS = 0;
				try
				{
					liP				= Integer.parseInt(TeldetraTools.GetJsonNodeInfo(lsOpp, "games_played"));
					liW				= Integer.parseInt(TeldetraTools.GetJsonNodeInfo(lsOpp, "won"));
					liS				= Integer.parseInt(TeldetraTools.GetJsonNodeInfo(lsOpp, "cur_strikes"));
				}
				catch(Exception ex)
				{
					liP				= 0;
					liW				= 0;
				}
				Player lP2 = new Player(piStartTurn==1?1:0,
												   lsP2Name,
												   piMode,
												   (TextView)findViewById(R.id.ant_name_p2),
												   (TableRow)findViewById(R.id.p2_name_row),
												   (TextView)findViewById(R.id.p2_raking), 
												   (TextView)findViewById(R.id.p2_games), 
												   (TextView)findViewById(R.id.p2_won), 
												   (TextView)findViewById(R.id.p2_strikes),
												   (TextView)findViewById(R.id.p2_score), 
												   (ImageView)findViewById(R.id.p2_logo), 
												   (ImageView)findViewById(R.id.p2_timer),
												   (ImageView)findViewById(R.id.p2_img_middle)
												  );
				lP2.SetScoreBoard(liW, liP, liS, piMode==VS_ONLINE, "");
				// PLAYER_2 is the remote side, so its turns accept no touches and its moves come
				// from the feed.
				miFriendPlayerActive	= 1;
	
				ImageView lImgMiddle 		= (ImageView) findViewById(R.id.p2_img_middle);
				lImgMiddle.setImageResource(R.drawable.image_p2);
				
				TextView lAntName2 = (TextView)findViewById(R.id.ant_name_p2);
				lAntName2.setText(lsP2Name);

				mPlayers.add(lP2);
				
				mBoardView.CleanUpTouch();
	
				// Marked running before SetNextTurn so the first timeout is honoured.
				mbIsRunning = true;
				mbEnded = false;
				SetNextTurn((piStartTurn==1?PLAYER_1:PLAYER_2));
				mBoardView.invalidate();
			}
			catch(Exception ex)
			{
				CrashReport.ReportToServer(ex);
			}
		}
		
		/**
		 * Replays the remote side's moves. Tags already marked or unknown are skipped, so
		 * receiving the whole move history again is harmless. A changed specials string means the
		 * opponent performed a swap.
		 */
		public void VsFriendAnalyseBoardChanged(String lsLinesPlayed, String psSpecOnBoard)
		{
			try
			{
				JSONArray ljsArray			= new JSONArray(lsLinesPlayed);
				
				for(int liFor=0;liFor < ljsArray.length();liFor++)
				{
					if(ljsArray.isNull(liFor) == false)
					{
						JSONObject ljsData 	= ljsArray.getJSONObject(liFor);
						if(ljsData.has("game_tag"))
						{
							String lsTag = ljsData.getString("game_tag");
							
							Line4Block lLineGame = mLines4Blocks.get(lsTag);
							if(lLineGame == null || lLineGame.mbSelected == true)
							{
								//unknown or already played line, nothing to do
							}
							else
							{
								lLineGame.mbSelected = true;
								// Simulates a tap at the line's centre. Pressure 0.7 times size
								// 0.4 is 0.28, below 1, so the marker radius is miDispDensity/3.
								mBoardView.GetTouch(lLineGame.mRectPosScreen.left + lLineGame.mRectPosScreen.width()/2, lLineGame.mRectPosScreen.top + lLineGame.mRectPosScreen.height()/2, 0.7f, 0.4f);
								// Played as the remote player, so AnalyseGameChange awards blocks
								// to the current turn and does not echo the move back.
								mBoardView.PlayTouch(lLineGame, 
										             mBoardView.mRectPress[0], 
										             mBoardView.mRectPress[1], 
										             mBoardView.mRectPress[2], 
										             mGame.miFriendPlayerActive);
								mBoardView.invalidate();
							}
						}
					}
				}
				
				// The strings are built in block order on both sides, so any difference means a
				// block changed type.
				if(GetBoardSpecials().compareTo(psSpecOnBoard) != 0)
				{
					mGame.MountBoard4OnlineGame(psSpecOnBoard, false);
					mGame.mSwapOn =false;
					mSoundManager.StopSound(1);
					mSoundManager.StopSound(2);
					mSoundManager.StopSound(5);
					mSoundManager.playSound(3);
					// A swap ends the turn, just as SwapColony does locally.
					mGame.SetNextTurn((miTurn==PLAYER_1?PLAYER_2:PLAYER_1));
					mBoardView.invalidate();
				}
			}
			catch(Exception ex)
			{
				CrashReport.ReportToServer(ex);
			}		
		}
		
		public void ClearScore()
		{
			if(mPlayers.size() != 2)
			{
				return;
			}
			
			mPlayers.get(PLAYER_1).ClearScore();
			mPlayers.get(PLAYER_2).ClearScore();
		}
		
		/**
		 * True while at least one block is owned by neither player.
		 */
		public boolean HasBlockToPlay()
		{
			boolean lRet = false;
			Block lBlk 			= null;
			for(int liFor=0;liFor < mBlocks.size();liFor++)
			{
				lBlk = mBlocks.get(liFor);
				if(lBlk.miOwner != PLAYER_1 && lBlk.miOwner != PLAYER_2)
				{
					lRet = true;
					break;
				}
			}
			
			return lRet;
		}
		
		/**
		 * Animates the player who is not on turn; AnimeAntScore animates the one on turn.
		 */
		public void AngryPlayer(int piRes)
		{
			mPlayers.get((miTurn==PLAYER_1?PLAYER_2:PLAYER_1)).AnimeAnt(piRes);
		}

		public void AnimeAntScore(int piRes)
		{
			mPlayers.get(miTurn).AnimeAnt(piRes);
		}
	};
	
	/**
	 * Computes the robot's line off the UI thread and plays it in onPostExecute. A block that can
	 * be closed is taken first; otherwise an Amateur-ranked player faces Amateur, and others face
	 * Intermediate, with Amateur one time in five.
	 */
	private class AsyncPlayRobot extends AsyncTask<Line4Block, Void, Void>
	{
		Line4Block mLineSel = null;
        
        @Override
        protected Void doInBackground(Line4Block... psData)
        {
    		try
    		{
        		if( mbIsRobotThinking == false)
        		{
        			mbIsRobotThinking = true;
        			
        			if(!CloseBlocks())
        			{
        		    	if(mGame.mPlayers.get(PLAYER_1).GetRnkText().compareToIgnoreCase("Amateur") == 0)
        		    	{
        		    		Amateur();
        		    	}
        		    	else
        		    	{
        		    		// nextInt(5) returns 0 to 4, so Amateur runs with probability 1/5.
        		    		if(mRandInt.nextInt(5) == 0)
        		    		{
        		    			Amateur();
        		    		}
        		    		else
        		    		{
        		    			Intermediate();
        		    		}
        		    	}
        			}
        		}
    		}
    		catch(Exception ex)
    		{
    			CrashReport.ReportToServer(ex);
    		}
            
            return null;
        }
        
        @Override
        protected void onPostExecute( Void aVoid ) 
        {
        	// Nothing is played if no line was chosen.
        	if(mLineSel != null)
        	{
				mBoardView.GetTouch(mLineSel.mRectPosScreen.left + mLineSel.mRectPosScreen.width()/2, mLineSel.mRectPosScreen.top + mLineSel.mRectPosScreen.height()/2, 0.7f, 0.4f);
				// The robot always plays as PLAYER_2.
				mBoardView.PlayTouch(mLineSel, 
			              			 mBoardView.mRectPress[0], 
			              			 mBoardView.mRectPress[1], 
			              			 mBoardView.mRectPress[2], PLAYER_2);
				mBoardView.invalidate(); 
        	}
        	// Cleared on the UI thread after the move, so the next turn can start a new
        	// computation.
        	mbIsRobotThinking = false;
        }
        
        /**
         * Weak strategy: on even counter values it tries up to five random blocks with fewer than
         * three marked sides and takes the first free side; otherwise it prefers a side of an
         * untouched block, then any free line.
         */
        private void Amateur()
		{
        	List<Line4Block> lLines	= new ArrayList<Line4Block>();
    		
        	if(miRobotRandom.size() == 0)
        	{
        		miRobotRandom.add(1);
        		miRobotRandom.add(0);
        	}

        	int liCountPerBlk = 0;
        	if(miRobotRandom.get(1) % 2 == 0)
			{
	    		List<Line4Block> lAllLines = new ArrayList<Line4Block>(mLines4Blocks.values());
	    		int liExit = 0;
		    	do
		    	{
	    	    	// Starts from a random line out of the 60, which also decides whether the loop
	    	    	// repeats when no block fits.
	    	    	mLineSel = lAllLines.get(mRandInt.nextInt(60));

	    	    	liCountPerBlk = 0;
		        	Block lBlk = mBlocks.get(mRandInt.nextInt(25));
		        	lLines.clear();
        			lLines.add(mLines4Blocks.get(lBlk.msLineB));
        			lLines.add(mLines4Blocks.get(lBlk.msLineT));
        			lLines.add(mLines4Blocks.get(lBlk.msLineL));
        			lLines.add(mLines4Blocks.get(lBlk.msLineR));

	        		if(lLines.get(0).mbSelected)
	        		{
	        			liCountPerBlk++;        			
	        		}
	        		if(lLines.get(1).mbSelected)
	        		{
	        			liCountPerBlk++;        			
	        		}
	        		if(lLines.get(2).mbSelected)
	        		{
	        			liCountPerBlk++;        			
	        		}
	        		if(lLines.get(3).mbSelected)
	        		{
	        			liCountPerBlk++;        			
	        		}
	        		
	        		if(liCountPerBlk < 3)
	        		{
	        			// Takes the first free side in bottom, top, left, right order. With fewer
	        			// than three sides marked at least two are free, so this never yields
	        			// null.
	        			mLineSel = !lLines.get(0).mbSelected?lLines.get(0):(!lLines.get(1).mbSelected?lLines.get(1):(!lLines.get(2).mbSelected?lLines.get(2):(!lLines.get(3).mbSelected?lLines.get(3):null)));
	        			// Advances the counter so the next Amateur move uses the other strategy.
	        			miRobotRandom.set(1, miRobotRandom.get(1)+miRobotRandom.get(0));
	        			return;
	        		}
	        		
	        		liExit++;
		    	}while(mLineSel.mbSelected == true && liExit < 5);
			}
    		
    		miRobotRandom.set(1, miRobotRandom.get(1)+miRobotRandom.get(0));
    		
        	for(Block lBlk:mBlocks)
        	{
        		liCountPerBlk = 0;
            	lLines.clear();
        		lLines.add(mLines4Blocks.get(lBlk.msLineB));
    			lLines.add(mLines4Blocks.get(lBlk.msLineT));
    			lLines.add(mLines4Blocks.get(lBlk.msLineL));
    			lLines.add(mLines4Blocks.get(lBlk.msLineR));

        		if(lLines.get(0).mbSelected)
        		{
        			liCountPerBlk++;        			
        		}
        		if(lLines.get(1).mbSelected)
        		{
        			liCountPerBlk++;        			
        		}
        		if(lLines.get(2).mbSelected)
        		{
        			liCountPerBlk++;        			
        		}
        		if(lLines.get(3).mbSelected)
        		{
        			liCountPerBlk++;        			
        		}
        		
        		// A block with no sides marked gives a random one of its four sides.
        		if(liCountPerBlk == 0)
        		{
        			mLineSel = lLines.get(mRandInt.nextInt(4));
        			return;
        		}
        		try
				{
					// The pause per scanned block runs on the background thread, so only the
					// robot's move is slowed.
					Thread.sleep(100);
				} 
        		catch (InterruptedException ex)
				{
					CrashReport.ReportToServer(ex);
				}
    		}

    		//No empty block found, pick any free line at random
    		List<Line4Block> lAllLines = new ArrayList<Line4Block>(mLines4Blocks.values());
    		int liExit = 0;
    		do
    		{
	    		// 60 lines: 6 rows of 5 horizontal lines plus 5 rows of 6 vertical lines. The loop
	    		// ends when a free line is found or after 100000 draws.
	    		mLineSel = lAllLines.get(mRandInt.nextInt(60));
	    		
	    		liExit++;
    		}while(mLineSel.mbSelected == true && liExit < 100000);
		}
		
		/**
		 * Careful strategy: it looks for a free side whose marking leaves no block with three
		 * sides, first on up to five random blocks, then on every block in order, and only then
		 * picks a random free line.
		 */
		void Intermediate()
		{
			List<Line4Block> lLines	= new ArrayList<Line4Block>();
			Line4Block lGoodLine 	= null;
			//Pick a line that does not leave a block with 3 sides for the opponent.
			
			if(miRobotRandom.size() == 0)
        	{
        		miRobotRandom.add(1);
        		miRobotRandom.add(0);
        	}
			
	    	int liCountPerBlk	= 0;
	    	
	    	mLineSel = null;
	    	//Try first a few random blocks, then all blocks, then one line random
    		int liExit = 0;
	    	do
	    	{	    	
				liCountPerBlk = 0;
	        	Block lBlk = mBlocks.get(mRandInt.nextInt(25));
	        	lLines.clear();
    			lLines.add(mLines4Blocks.get(lBlk.msLineB));
    			lLines.add(mLines4Blocks.get(lBlk.msLineT));
    			lLines.add(mLines4Blocks.get(lBlk.msLineL));
    			lLines.add(mLines4Blocks.get(lBlk.msLineR));

        		if(lLines.get(0).mbSelected)
        		{
        			liCountPerBlk++;        			
        		}
        		if(lLines.get(1).mbSelected)
        		{
        			liCountPerBlk++;        			
        		}
        		if(lLines.get(2).mbSelected)
        		{
        			liCountPerBlk++;        			
        		}
        		if(lLines.get(3).mbSelected)
        		{
        			liCountPerBlk++;        			
        		}
        		
        		if(liCountPerBlk < 3)
        		{	    		
                	// The random value rotates which side is checked first, so the robot does not
                	// always favour the bottom line.
                	switch(mRandInt.nextInt(3))
                	{
                		case 0:
                			if(!lLines.get(0).mbSelected && !SimulateCloseBlockNextTurn(lLines.get(0)))
	            			{
                				lGoodLine = lLines.get(0);
	            			}
                			else if(!lLines.get(1).mbSelected && !SimulateCloseBlockNextTurn(lLines.get(1)))
	            			{
                				lGoodLine = lLines.get(1);
	            			}
                			else if(!lLines.get(2).mbSelected && !SimulateCloseBlockNextTurn(lLines.get(2)))
	            			{
                				lGoodLine = lLines.get(2);
	            			}
                			else if(!lLines.get(3).mbSelected && !SimulateCloseBlockNextTurn(lLines.get(3)))
	            			{
                				lGoodLine = lLines.get(3);
	            			}
                			else
                			{
                				lGoodLine = null;
                			}
	            			break;
                		case 1:
        			    	if(!lLines.get(1).mbSelected && !SimulateCloseBlockNextTurn(lLines.get(1)))
	            			{
        			    		lGoodLine = lLines.get(1);
	            			}
        			    	else if(!lLines.get(2).mbSelected && !SimulateCloseBlockNextTurn(lLines.get(2)))
	            			{
        			    		lGoodLine = lLines.get(2);
	            			}
        			    	else if(!lLines.get(3).mbSelected && !SimulateCloseBlockNextTurn(lLines.get(3)))
	            			{
        			    		lGoodLine = lLines.get(3);
	            			}
        			    	else if(!lLines.get(0).mbSelected && !SimulateCloseBlockNextTurn(lLines.get(0)))
	            			{
        			    		lGoodLine = lLines.get(0);
	            			}
        			    	else
                			{
                				lGoodLine = null;
                			}
        			    	break;
                		case 2:
        			    	if(!lLines.get(2).mbSelected && !SimulateCloseBlockNextTurn(lLines.get(2)))
	            			{
        			    		lGoodLine = lLines.get(2);
	            			}
        			    	else if(!lLines.get(3).mbSelected && !SimulateCloseBlockNextTurn(lLines.get(3)))
	            			{
        			    		lGoodLine = lLines.get(3);
	            			}
        			    	else if(!lLines.get(0).mbSelected && !SimulateCloseBlockNextTurn(lLines.get(0)))
	            			{
        			    		lGoodLine = lLines.get(0);
	            			}
        			    	else if(!lLines.get(1).mbSelected && !SimulateCloseBlockNextTurn(lLines.get(1)))
	            			{
        			    		lGoodLine = lLines.get(1);
	            			}
                			else
                			{
                				lGoodLine = null;
                			}
            			    break;
                		case 3:
                			if(!lLines.get(3).mbSelected && !SimulateCloseBlockNextTurn(lLines.get(3)))
    		    			{
                				lGoodLine = lLines.get(3);
    		    			}
            			    else if(!lLines.get(0).mbSelected && !SimulateCloseBlockNextTurn(lLines.get(0)))
		            		{
                				lGoodLine = lLines.get(0);
		            		}
            			    else if(!lLines.get(1).mbSelected && !SimulateCloseBlockNextTurn(lLines.get(1)))
		            		{
                				lGoodLine = lLines.get(1);
		            		}
            			    else if(!lLines.get(2).mbSelected && !SimulateCloseBlockNextTurn(lLines.get(2)))
		            		{
                				lGoodLine = lLines.get(2);
		            		}
                			else
                			{
                				lGoodLine = null;
                			}
                			break;
                		default:
                		break;
                	}
                	
                	// The first safe side ends the search and advances the counter.
                	if(lGoodLine != null)
                	{
                		mLineSel = lGoodLine;
                		miRobotRandom.set(1, miRobotRandom.get(1)+miRobotRandom.get(0));
                		return;
                	}
        		}
        		
        		liExit++;
	    	}while(mLineSel == null  && liExit < 5);

	    	miRobotRandom.set(1, miRobotRandom.get(1)+miRobotRandom.get(0));
	    	//Try for line without risk on every block
	    	for(Block lBlk:mBlocks)
	    	{
	    		liCountPerBlk = 0;
	        	lLines.clear();
        		lLines.add(mLines4Blocks.get(lBlk.msLineB));
    			lLines.add(mLines4Blocks.get(lBlk.msLineT));
    			lLines.add(mLines4Blocks.get(lBlk.msLineL));
    			lLines.add(mLines4Blocks.get(lBlk.msLineR));

        		if(lLines.get(0).mbSelected)
        		{
        			liCountPerBlk++;        			
        		}
        		if(lLines.get(1).mbSelected)
        		{
        			liCountPerBlk++;        			
        		}
        		if(lLines.get(2).mbSelected)
        		{
        			liCountPerBlk++;        			
        		}
        		if(lLines.get(3).mbSelected)
        		{
        			liCountPerBlk++;        			
        		}
        		//Try for line without 3
        		if(liCountPerBlk <= 2)
        		{
                	for(int liFor=0;liFor < 4;liFor++)
                	{
                		if(!lLines.get(0).mbSelected && !SimulateCloseBlockNextTurn(lLines.get(0)))
    	    			{
                			lGoodLine = lLines.get(0);
    	    			}
                		else if(!lLines.get(1).mbSelected && !SimulateCloseBlockNextTurn(lLines.get(1)))
    	    			{
                			lGoodLine = lLines.get(1);
    	    			}
                		else if(!lLines.get(2).mbSelected && !SimulateCloseBlockNextTurn(lLines.get(2)))
    	    			{
                			lGoodLine = lLines.get(2);
    	    			}
                		else if(!lLines.get(3).mbSelected && !SimulateCloseBlockNextTurn(lLines.get(3)))
    	    			{
                			lGoodLine = lLines.get(3);
    	    			}
                		else
                		{
                			lGoodLine = null;
                		}
                    	
                    	if(lGoodLine != null)
                    	{
                    		mLineSel = lGoodLine;
                    		miRobotRandom.set(1, miRobotRandom.get(1)+miRobotRandom.get(0));
                    		return;
                    	}                		
                	}
        		}
    			
    			try {Thread.sleep(100);} 
            	catch (InterruptedException ex){CrashReport.ReportToServer(ex);}
	    	}
	    	
	    	// No safe line exists, so a random free line is taken even though it gives the
	    	// opponent a block.
	    	if(mLineSel == null)
	    	{
	    		List<Line4Block> lAllLines = new ArrayList<Line4Block>(mLines4Blocks.values());
	    		liExit = 0;
		    	do
		    	{	    	
	    	    	mLineSel = lAllLines.get(mRandInt.nextInt(60));
		    	    
		    	    liExit++;
		    	}while(mLineSel.mbSelected == true && liExit < 100000);
	    	}
		}
		
			
		/**
		 * Finds the first block with exactly three marked sides and selects its missing side, so
		 * the robot always completes an available block before anything else. Returns false when
		 * no such block exists.
		 */
		private boolean CloseBlocks()
		{
	    	boolean lbRet		= false;
	    	Block lBlk 			= null;
	    	List<Line4Block> lLines	= new ArrayList<Line4Block>();
	    	int liCountPerBlk	= 0;
	    	for(int liFor=0;liFor < mBlocks.size();liFor++)
        	{
	    		liCountPerBlk = 0;
	    		lBlk = mBlocks.get(liFor);
	        	lLines.clear();
        		lLines.add(mLines4Blocks.get(lBlk.msLineB));
    			lLines.add(mLines4Blocks.get(lBlk.msLineT));
    			lLines.add(mLines4Blocks.get(lBlk.msLineL));
    			lLines.add(mLines4Blocks.get(lBlk.msLineR));

        		if(lLines.get(0).mbSelected)
        		{
        			liCountPerBlk++;        			
        		}
        		if(lLines.get(1).mbSelected)
        		{
        			liCountPerBlk++;        			
        		}
        		if(lLines.get(2).mbSelected)
        		{
        			liCountPerBlk++;        			
        		}
        		if(lLines.get(3).mbSelected)
        		{
        			liCountPerBlk++;        			
        		}
        		
        		if(liCountPerBlk == 3)
        		{
        			mLineSel = !lLines.get(0).mbSelected?lLines.get(0):(!lLines.get(1).mbSelected?lLines.get(1):(!lLines.get(2).mbSelected?lLines.get(2):(!lLines.get(3).mbSelected?lLines.get(3):null)));
        			lbRet	 = true;
        			break;
        		}
        		
        		try {Thread.sleep(50);} 
            	catch (InterruptedException ex){CrashReport.ReportToServer(ex);}
	    	}    	
	    	return lbRet;
		}
		
		/**
		 * Marks the candidate in a copy of the line map and reports whether any block would then
		 * have exactly three sides. CloseBlocks ran first and found none, so a three here is
		 * caused by the candidate.
		 */
		private boolean SimulateCloseBlockNextTurn(Line4Block pLine)
		{
			List<Line4Block> lLines	= new ArrayList<Line4Block>();
			// A separate object replaces the entry in the copy, so the real line stays unmarked.
			Line4Block ll4B = new Line4Block();
			ll4B.msTag 			= pLine.msTag;
			ll4B.mbSelected 	= true;
			
			HashMap<String,Line4Block> lNewLines	= new HashMap<String,Line4Block>();
			// The copy shares all other Line4Block objects; only the candidate's entry differs.
			lNewLines.putAll(mLines4Blocks);
			lNewLines.put(ll4B.msTag, ll4B);
			
	    	int liCountPerBlk	= 0;
	    	for(Block lBlk:mBlocks)
        	{
	    		liCountPerBlk = 0;
	        	lLines.clear();
        		lLines.add(lNewLines.get(lBlk.msLineB));
    			lLines.add(lNewLines.get(lBlk.msLineT));
    			lLines.add(lNewLines.get(lBlk.msLineL));
    			lLines.add(lNewLines.get(lBlk.msLineR));

        		if(lLines.get(0).mbSelected)
        		{
        			liCountPerBlk++;        			
        		}
        		if(lLines.get(1).mbSelected)
        		{
        			liCountPerBlk++;        			
        		}
        		if(lLines.get(2).mbSelected)
        		{
        			liCountPerBlk++;        			
        		}
        		if(lLines.get(3).mbSelected)
        		{
        			liCountPerBlk++;        			
        		}
        		
        		if(liCountPerBlk == 3)
        		{
        			return true;
        		}
	    	}    	
	    	return false;
		}
		
	};
	
	/**
	 * A board square. It holds its grid position, the tags of its four sides, owner and type;
	 * BoardImage draws it from bitmaps, and the view is used only for the swap animation.
	 */
	class Block extends ImageView
	{
		/**
		 * Points for closing a block: 1 for a plain or swap block, 5 for a colony of the closer's
		 * own colour, 3 for the opponent's colour.
		 */
		public final static int SCORE_STANDARD 	= 1;
		public final static int SCORE_MIDDLE 	= 3;
		public final static int SCORE_TOP 		= 5;
		
		public static final int STATE_NO_OWNER	= 0;
		public static final int STATE_OWNED     = 1;
	
		public static final int OWNER_PLAYER1	= PLAYER_1;
		public static final int OWNER_PLAYER2	= PLAYER_2;
			
		/**
		 * TYPE_TEAM_BLUE is placed for player 1's side and TYPE_TEAM_GREEN for player 2's;
		 * SWAP_SPEC grants swap mode when closed.
		 */
		public static final int TYPE_SIMPLE    		= 100;
		public static final int TYPE_TEAM_BLUE   	= 101;
		public static final int TYPE_TEAM_GREEN   	= 102;
		public static final int TYPE_SWAP_SPEC   	= 103;
		
		
		
		public int miState				= STATE_NO_OWNER;
		
		/**
		 * Top-left pixel where BoardImage draws this block.
		 */
		public int miPosScrX 			= 0;
		public int miPosScrY 			= 0;
		
		// -1 no owner, 0 player1, 1 player2
		public int miOwner 				= -1;
	
		/**
		 * Tags into mLines4Blocks for the left, right, top and bottom sides, assigned by
		 * BuildBlocks.
		 */
		public String msLineL			= new String();
		public String msLineR			= new String();
		public String msLineT			= new String();
		public String msLineB			= new String();
		
		private int miType    			= TYPE_SIMPLE;
		
		/**
		 * Hit rectangle: the block plus miSpace on the right and bottom.
		 */
		public RectF mRectPosScreen = new RectF();
		
		public Block(Context context)
		{
			super(context);
		}
	
		/**
		 * Score this block gives when closed by piPlayer. Locally a blue block is worth 5 to
		 * PLAYER_1 and 3 to PLAYER_2, and green the reverse. In remote modes the side comes from
		 * miTeamColour instead of the index. Anything else is worth 1.
		 */
		public int GetValue(int piPlayer)
		{
			int liRet = 1;
			//A simple block is worth 1 for all.
			//A team block is worth 5 for its own team and 3 for the other team.
			if(mGame.GetMode() == VS_ONLINE || mGame.GetMode() == VS_FRIEND)
			{
				// This is the player on the blue side.
				if((piPlayer == PLAYER_1 && mGame.miTeamColour == 0) || (piPlayer == PLAYER_2 && mGame.miTeamColour != 0))
				{
					if(miType == TYPE_TEAM_BLUE)
					{
						liRet = SCORE_TOP;
					}
					if(miType == TYPE_TEAM_GREEN)
					{
						liRet = SCORE_MIDDLE;
					}
				}
				else
				{
					if((piPlayer == PLAYER_1 && mGame.miTeamColour == 1) || (piPlayer == PLAYER_2 && mGame.miTeamColour != 1))
					{
						if(miType == TYPE_TEAM_GREEN)
						{
							liRet = SCORE_TOP;
						}
						if(miType == TYPE_TEAM_BLUE)
						{
							liRet = SCORE_MIDDLE;
						}
					}
				}
			}
			else
			{
				//Standard colour.
				if((miType == TYPE_TEAM_BLUE && piPlayer == PLAYER_1) || ((miType == TYPE_TEAM_GREEN && piPlayer == PLAYER_2)))
				{
					liRet = SCORE_TOP;
				}
				else
				{
					if((miType == TYPE_TEAM_BLUE && piPlayer == PLAYER_2) || (miType == TYPE_TEAM_GREEN && piPlayer == PLAYER_1))
					{
						liRet = SCORE_MIDDLE;
					}
				}
			}			
			return liRet;
		}
		
		public void SetType(int piType)
		{
			miType = piType;
		}
		
		public int GetType()
		{
			return miType;
		}
	
		/**
		 * True when the press rectangle overlaps the block; the iterator yields a rectangle only
		 * for a non-empty intersection.
		 */
		public boolean IsIntersection(Rect pPress)
		{
			Region lRgnIntersec  = new Region();
			lRgnIntersec.set(GetRegion());
			lRgnIntersec.op(pPress, Region.Op.INTERSECT);
			
			RegionIterator lRgnIter = new RegionIterator(lRgnIntersec);
			return lRgnIter.next(new Rect());
		}
		
		public Region GetRegion()
		{
			return new Region((int)mRectPosScreen.left, (int)mRectPosScreen.top, (int)mRectPosScreen.right, (int)mRectPosScreen.bottom);
		}
		
		AnimationDrawable mAnimeBlk		= null;
		/**
		 * Restarts the swap animation. The resource must be an animation list, because the
		 * drawable is cast to AnimationDrawable.
		 */
		public void AnimeBlock4Swap()
		{
			if(mAnimeBlk != null &&  mAnimeBlk.isRunning())
			{
				mAnimeBlk.stop();
			}
			
			setImageResource(R.drawable.spin_swap_bkg);
			
			mAnimeBlk = (AnimationDrawable) getDrawable();
			mAnimeBlk.start();
		}
	};
	
	/**
	 * Rebuilds all 25 blocks with positions and side tags, then places 3 blue, 3 green and 2 swap
	 * colonies on random plain blocks. Because the specials are random, every call yields a new
	 * layout.
	 */
	void BuildBlocks()
	{
		mBlocks.clear();
		
		// Board inset: 2/5 of the density unit, or a fixed 20 px at xxhigh density.
		int liHNext		= (int) (miDispDensity/2.5);
		int liWNext		= (int) (miDispDensity/2.5);
		//Border di blocs
		if(miMetricType == DisplayMetrics.DENSITY_XXHIGH)
		{
			liHNext		= 20;
			liWNext		= 20;
		}
		
		int liBlockInitialPos = liWNext;

		int liCountLines = 1;
		for(int li=1; li<=5;li++)
		{
			liWNext = liBlockInitialPos;
			
			for(int lj=1; lj<=5;lj++)
			{
				Block lNewBlock = new Block(this);
				lNewBlock.miPosScrX = liWNext;
				lNewBlock.miPosScrY = liHNext;
				lNewBlock.miState   = Block.STATE_NO_OWNER;
				lNewBlock.SetType(Block.TYPE_SIMPLE);
				
				// Tags are shared with neighbours. Block n has top "nA" in row 1, otherwise
				// "(n-5)C", the bottom of the block above; its left is "nD" in column 1, otherwise
				// "(n-1)B". Block 7 gets T "2C", B "7C", L "6B", R "7B".
				if(li == 1)
				{
					lNewBlock.msLineT = String.valueOf(liCountLines)+"A";
				}
				else
				{
					lNewBlock.msLineT = String.valueOf(liCountLines-5)+"C";
				}
				lNewBlock.msLineB = String.valueOf(liCountLines)+"C";
				lNewBlock.msLineL = String.valueOf(liCountLines-(lj==1?0:1))+(lj==1?"D":"B");
				lNewBlock.msLineR = String.valueOf(liCountLines)+(lj==5?"E":"B");
				
				liCountLines++;
				
				lNewBlock.mRectPosScreen.set(liWNext, liHNext, miBlockW+liWNext+miSpace, miBlockH+liHNext+miSpace);
				mBlocks.add(lNewBlock);
				
				liWNext += (miBlockW+miSpace);
			}
			
			liHNext += (miBlockH + miSpace);
		}
		
		//COLOCANDO BLOCKS TO PLAYER.
		int liRnd = mRandInt.nextInt(25);
		Block lBlock = null;
		for(int liFor=0;liFor < 3;liFor++)
		{
			lBlock = mBlocks.get(liRnd);
			// A pick that is already special repeats the same iteration with a new draw. Since
			// only 8 of 25 blocks become special, the loop always finds a plain one.
			if(lBlock.GetType() != Block.TYPE_SIMPLE)
			{
				liFor--;
			}
			else
			{
				lBlock.SetType(Block.TYPE_TEAM_BLUE);
				mBlocks.set(liRnd, lBlock);
			}
			
			liRnd = mRandInt.nextInt(25);
		}

		//COLOCANDO BLOCKS TO Player2
		liRnd = mRandInt.nextInt(25);
		for(int liFor=0;liFor < 3;liFor++)
		{
			lBlock = mBlocks.get(liRnd);
			if(lBlock.GetType() != Block.TYPE_SIMPLE)
			{
				liFor--;
			}
			else
			{
				lBlock.SetType(Block.TYPE_TEAM_GREEN);
				mBlocks.set(liRnd, lBlock);
			}
			
			liRnd = mRandInt.nextInt(25);
		}
		
		//COLOCANDO BLOCKS TO SWAP
		liRnd = mRandInt.nextInt(25);
		for(int liFor=0;liFor < 2;liFor++)
		{
			lBlock = mBlocks.get(liRnd);
			if(lBlock.GetType() != Block.TYPE_SIMPLE)
			{
				liFor--;
			}
			else
			{
				lBlock.SetType(Block.TYPE_SWAP_SPEC);
				mBlocks.set(liRnd, lBlock);
			}
			
			liRnd = mRandInt.nextInt(24);
		}
	}	
	
	/**
	 * One side between blocks. mbSelected means it has been played; its rectangle is used for hit
	 * testing and drawing.
	 */
	class Line4Block
	{
		public static final int TYPE_VERTICAL	= 1;
		public static final int TYPE_HORIZONTAL = 2;
		
		public boolean mbSelected			 	= false;
		public RectF mRectPosScreen 			= new RectF();
		public int  miClickedByWho		 		= PLAYER_1;
		public int  miType		 				= -1;
		public  String msTag 					= new String();
	
		public boolean IsIntersection(Rect pPress)
		{
			Region lRgnIntersec  = new Region();
			lRgnIntersec.set(GetRegion());
			lRgnIntersec.op(pPress, Region.Op.INTERSECT);
			
			RegionIterator lRgnIter = new RegionIterator(lRgnIntersec);
			return lRgnIter.next(new Rect());
		}
		/**
		 * Compares overlap perimeters. For example, a 10×4 overlap gives 28, which beats an empty
		 * best rectangle of 0, so the line with the larger overlap wins.
		 */
		public boolean IntersectionSizeBiggerThan(Rect prPress, Rect prBestRectAnt)
		{
			Rect lrInterS = IntersectionSize(prPress);
			int liSizeMe = ((lrInterS.width()*2) + (lrInterS.height()*2));
			int liSizeBestRect = ((prBestRectAnt.width()*2) + (prBestRectAnt.height()*2));
			if(liSizeMe > liSizeBestRect)
			    return true;
			else
				return false;
		}
		/**
		 * The bounds of the overlap; an empty region gives an empty rectangle.
		 */
		public Rect IntersectionSize(Rect prPress)
		{
			Region lRgnIntersec  = new Region();
			lRgnIntersec.set(GetRegion());
			lRgnIntersec.op(prPress, Region.Op.INTERSECT);
			return lRgnIntersec.getBounds();
		}
		public Region GetRegion()
		{
			return new Region((int)mRectPosScreen.left, (int)mRectPosScreen.top, (int)mRectPosScreen.right, (int)mRectPosScreen.bottom);
		}
	}
	
	/**
	 * Pairs a clicked flag with a drawable resource id.
	 */
	class LineInfo
	{
		public boolean mbClicked	= false;
		public int mResourceId		= 0;
		
		LineInfo(boolean pClicked, int piRes)
		{
			mbClicked	= pClicked;
			mResourceId	= piRes;
		}
	}
	
	/**
	 * One side of the match. It holds score, games, wins, losses and streak, and keeps the panel
	 * views it updates directly.
	 */
	class Player
	{
		public static final int TEAM_BLUE	= 0;
		public static final int TEAM_GREEN	= 1;
		
		AnimationDrawable mAnimeAnt		= null;
		AnimationDrawable mAnimeTimer	= null;
		ImageView mImgAnt				= null;
		ImageView mTeam					= null;
		/**
		 * 0 blue or 1 green. Local modes pass the player index, so P1 is blue and P2 green; remote
		 * modes pass the team from AddOnlineUser.
		 */
		int miTeam						= -1;
		int miRnk						= 0;
		int miWins						= 0;
		int miGames						= 0;
		int miLosses					= 0;
		int miStrike					= 0;
		int miScore						= 0;
		int miResourceTimerId			= R.drawable.timer_green_30;
		public String msName			= new String();
		int miMode						= -1;
		TableRow mRowName				= null;
		TextView mAntName				= null;
		ImageView mTimer				= null;
		TextView mScore					= null;
		ImageView mLogo					= null;
		TextView mRanking				= null;
		TextView mWon					= null;
		TextView mGames					= null;
		TextView mStrike				= null;
		ImageView mImgPlayer			= null;
		
		public Player(int piTeam, String psName, int piMode, TextView pAntName, TableRow pRowName, TextView pRanking,
				TextView pGames, TextView pWon, TextView pStrike, TextView pScore, ImageView pLogo, ImageView pImgTimer,
				ImageView pImgPlayer)
		{
			mRowName	= pRowName;
			mAntName	= pAntName;
			mTimer		= pImgTimer;
			// The timer stays hidden until StartTurn.
			mTimer.setVisibility(View.INVISIBLE);
			miTeam		= piTeam;
			if(miTeam == TEAM_BLUE)
			{
				miResourceTimerId = R.drawable.timer_green_30;
			}
			else
			{
				miResourceTimerId = R.drawable.timer_green_30;
			}
			mTimer.setBackgroundResource(miResourceTimerId);
			mScore		= pScore;
			mScore.setText(String.valueOf(miScore));
			msName		= psName;
			miMode		= piMode;
			mLogo		= pLogo;
			// Logo and name background follow the team colour.
			if(miTeam == TEAM_BLUE)
			{
				mLogo.setImageResource(R.drawable.p1_logo);
				mRowName.setBackgroundResource(R.drawable.blue_top_name);
			}
			else
			{
				mLogo.setImageResource(R.drawable.p2_logo);
				mRowName.setBackgroundResource(R.drawable.green_top_name);
			}
			mRanking	= pRanking;
			mWon		= pWon;
			mGames		= pGames;
			mStrike		= pStrike;
			mImgPlayer	= pImgPlayer;
			mWon.setText(String.valueOf(miWins));
			mGames.setText(String.valueOf(miGames));
			mStrike.setText(String.valueOf(miStrike));
			
			// getTextSize is in pixels; any size above 16 px is set to 16 sp.
			if(mAntName.getTextSize() > 16)
			{
				mAntName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			}
			//Shrink the name until it fits the row.
			float lfSizeName = mAntName.getPaint().measureText(mAntName.getText().toString());
			if(lfSizeName > miAntNameSize && miAntNameSize > 0)
			{
				mAntName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				lfSizeName = mAntName.getPaint().measureText(mAntName.getText().toString());
				if(lfSizeName > miAntNameSize)
				{
					mAntName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				}
				lfSizeName = mAntName.getPaint().measureText(mAntName.getText().toString());
				if(lfSizeName > miAntNameSize)
				{
					mAntName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
				}
			}
			mAntName.setSingleLine(true);
		}
		
		/**
		 * Loads stats and updates the panel. Losses are played minus won, but never below 0.
		 */
		public void SetScoreBoard(int piWin, int piPlayed, int piStrike, boolean pbChangeRnk, String psFixedRnk)
		{
			miGames		= piPlayed;
			miWins		= piWin;
			miLosses	= (miGames - piWin > 0 ? piPlayed - piWin : 0);
			miStrike	= piStrike;
			mGames.setText(String.valueOf(piPlayed));
			mStrike.setText(String.valueOf(miStrike));
			mWon.setText(String.valueOf(miWins));
			// In robot mode a supplied rank text is copied, so the robot shows the player's rank.
			if(miMode == VS_CPU && psFixedRnk.length() > 0)
			{
				mRanking.setText(psFixedRnk);
			}
			else
			{
				String lsRnk = "Amateur";
				// With pbChangeRnk false the ranking text is left untouched, which keeps
				// "Challenge" in friend games.
				if(pbChangeRnk)
				{
					// Later thresholds override earlier ones. For example, 300 played and 200 won:
					// 200 > 150 gives Advanced, 200 > 195 gives Master, and 300 is not above 1000,
					// so the rank is Master.
					if(piPlayed > 20 && piWin > piPlayed*0.5)
					{
						lsRnk = "Advanced";
					}
					if(piPlayed > 250 && piWin > piPlayed*0.65)
					{
						lsRnk = "Master";
					}
					if(piPlayed > 1000 && piWin > piPlayed*0.8)
					{
						lsRnk = "Guru";
					}
					mRanking.setText(lsRnk);
				}
			}
			mGames.setTypeface(null, Typeface.BOLD);
			mStrike.setTypeface(null, Typeface.BOLD);
			mWon.setTypeface(null, Typeface.BOLD);
			mGames.setGravity(Gravity.RIGHT);
			mStrike.setGravity(Gravity.RIGHT);
			mWon.setGravity(Gravity.RIGHT);
		}
		
		/**
		 * Shows the timer and swaps its static background for the animated one. The background
		 * must be an animation list for the cast to work.
		 */
		public void StartTurn()
		{
			mTimer.setVisibility(View.VISIBLE);
			if(mAnimeTimer != null && mAnimeTimer.isRunning())
			{
				mAnimeTimer.stop();
			}
			mTimer.setBackgroundResource(R.drawable.spin_timer_green);
			mAnimeTimer = (AnimationDrawable) mTimer.getBackground();
			mAnimeTimer.start();
		}
		
		/**
		 * Hides the timer and restores the static background chosen in the constructor.
		 */
		public void StopTurn()
		{
			mTimer.setVisibility(View.INVISIBLE);
			if(mAnimeTimer != null && mAnimeTimer.isRunning())
			{
				mAnimeTimer.stop();
			}
			mTimer.setBackgroundResource(miResourceTimerId);
		}
		
		public String GetRnkText()
		{
			String lsRet = "";
			if(mRanking != null)
			{
				lsRet = mRanking.getText().toString();
			}
			return lsRet;
		}
		
		public void AddScore(int piAdd)
		{
			miScore += piAdd;
			mScore.setText(String.valueOf(miScore));
		}
		
		public int GetScore()
		{
			return miScore;
		}
		
		/**
		 * A loss adds a game and a loss and resets the streak to 0.
		 */
		public void SetLoser()
		{
			miGames++;
			miLosses++;
			miStrike = 0;
			mGames.setText(String.valueOf(miGames));
			mStrike.setText(String.valueOf(miStrike));
		}
		
		/**
		 * A win adds a game, a win and one to the streak.
		 */
		public void SetWinner()
		{
			miWins++;
			miStrike++;
			miGames++;
			mGames.setText(String.valueOf(miGames));
			mWon.setText(String.valueOf(miWins));
			mStrike.setText(String.valueOf(miStrike));
		}
		
		public void ClearScore()
		{
			miScore = 0;
			mScore.setText(String.valueOf(miScore));
		}
		
		/**
		 * Plays an animation resource on the player's image; the resource must be an animation
		 * list.
		 */
		public void AnimeAnt(int piRes)
		{
			if(mAnimeAnt != null && mAnimeAnt.isRunning())
			{
				mAnimeAnt.stop();
			}
			mImgPlayer.setImageResource(piRes);
			mAnimeAnt = (AnimationDrawable) mImgPlayer.getDrawable();
			mAnimeAnt.start();
		}
	}
	
	/**
	 * Builds the 60 lines with the tags BuildBlocks expects: 6 rows of 5 horizontal lines (row 1
	 * "1A" to "5A", then "nC" for the bottom of block n), then 5 rows of 6 vertical lines ("nD" at
	 * the left edge, "nB" between blocks, "nE" at the right edge).
	 */
	void BuildLines()
	{
		int liHNext		= (int) (miDispDensity/2.5);
		int liWNext		= (int) (miDispDensity/2.5);
		if(miMetricType == DisplayMetrics.DENSITY_XXHIGH)
		{
			liHNext		= 20;
			liWNext		= 20;
		}
		// Lines start 4 px above and left of the block grid.
		liHNext -=4;
		int liBlockInitialPos = liHNext;

		int liCountLines = 1;

		for(int li=1; li<=6;li++)
		{
			// Horizontal lines are shifted right by half a line thickness so they sit between the
			// vertical ones.
			liWNext = liBlockInitialPos + miLineThin/2;
			
			for(int lj=1; lj<=5;lj++)
			{
				Line4Block lLineHori = new Line4Block();
				lLineHori.miType = Line4Block.TYPE_HORIZONTAL;
				
				// Row 2 counts 6 to 10, giving "1C" to "5C"; row 6 counts 26 to 30, giving "21C"
				// to "25C".
				lLineHori.msTag = String.valueOf(liCountLines-(li==1?0:5))+(li==1?"A":"C");
				
				// Horizontal hit area: block width plus gap, and miSpace tall.
				lLineHori.mRectPosScreen.set(liWNext, liHNext, miBlockW+liWNext+miSpace, miSpace+liHNext);
				
				mLines4Blocks.put(lLineHori.msTag, lLineHori);
				
				liWNext += (miBlockW + miSpace);
				
				liCountLines++;
			}
			
			liHNext += (miBlockH + miSpace);
		}
		
		liHNext = liBlockInitialPos + miLineThin/2;
		if(miMetricType == DisplayMetrics.DENSITY_XXHIGH)
		{
			liHNext = liBlockInitialPos + 20;
		}
		
		liCountLines = 1;
		for(int li=1; li<=5;li++)
		{
			liWNext = liBlockInitialPos;
			
			for(int lj=1; lj<=6;lj++)
			{
				Line4Block lLineVert = new Line4Block();
				lLineVert.miType = Line4Block.TYPE_VERTICAL;
				
				// Row 1 gives "1D", "1B", "2B", "3B", "4B", "5E". Row 2 starts at count 7 and
				// gives "6D", "6B" … "10E".
				int liCountVertLine4 = (liCountLines-(li==1?0:1));
				if(lj > 1) liCountVertLine4--;
				lLineVert.msTag = String.valueOf(liCountVertLine4)+(lj==1?"D":(lj==6?"E":"B"));
				
				// Vertical hit area: miSpace wide and one block tall.
				lLineVert.mRectPosScreen.set(liWNext, liHNext, miSpace+liWNext, miBlockH+liHNext);
				
				mLines4Blocks.put(lLineVert.msTag, lLineVert);
				
				liWNext += (miBlockW + miSpace);
				
				liCountLines++;
			}
			
			// Jumps the count to the first value of the next row: 7, 12, 17, 22.
			liCountLines = (li*5)+2;
			liHNext += (miBlockH + miSpace);
		}		
	}
	
	/**
	 * Draws blocks, played lines and the last touch marker from the shared collections, and turns
	 * touches into line plays.
	 */
	protected class BoardImage extends ImageView
	{		
		/**
		 * Last pressed point as [x, y, radius], filled by GetTouch.
		 */
		public int[] mRectPress						= new int[3];
		/**
		 * The marker drawn by onDraw; all zeros means none.
		 */
		int[] mLastRectPress						= new int[3];//keep last played.
		
		Paint mPaintP1								= new Paint();
		Paint mPaintP2 								= new Paint();
		Paint mPaintTouch 							= new Paint();
		
		Rect mRect 									= new Rect();
		Rect mPress									= new Rect();
		
		String msLastLineTouched					= new String();		
		
		boolean mbValidTouch 						= false;
		
		int miSizeBoard = 0;
				
		Point mNewPosAnt							= new Point();
		
		Paint mPaintStroke							= new Paint();
		Paint mPaint								= new Paint();
		Activity mContext							= null;
		
		Bitmap mBlkS			= null;
		Bitmap mBlkSwap			= null;
		Bitmap mBlkOwnedBlue1	= null;
		Bitmap mBlkOwnedBlue3	= null;
		Bitmap mBlkOwnedBlue5	= null;
		Bitmap mBlkOwnedGreen1	= null;
		Bitmap mBlkOwnedGreen3	= null;
		Bitmap mBlkOwnedGreen5	= null;
		Bitmap mBlkP1			= null;
		Bitmap mBlkP2			= null;
		Bitmap mBlkSpecial		= null;
		Bitmap mLineVertDown	= null;
		Bitmap mLineHorizRight	= null;
		
		public int GetBoardSize()
		{
			return miSizeBoard;
		}
		
		public Rect GetRect()
		{
			return mRect;
		}
		
		public void CleanUpTouch()
		{
			mLastRectPress[0] = mLastRectPress[1] = mLastRectPress[2] = 0;
		}
		
		/**
		 * Plays a line for piWhoPlay: marks it, remembers the touch for the marker, picks the
		 * marker colour, then lets AnalyseGameChange award blocks and move the turn.
		 */
		public void PlayTouch(Line4Block pLine, int piTouchInfo0, int piTouchInfo1, int piTouchInfo2, int piWhoPlay)
		{
			pLine.mbSelected = true;
			mLines4Blocks.put(pLine.msTag, pLine);
			
			mbValidTouch = true;
			
			msLastLineTouched 			= pLine.msTag;	
			
        	VibrateConqueror(10);
			
			mLastRectPress[0]	= piTouchInfo0;
			mLastRectPress[1]	= piTouchInfo1;
			mLastRectPress[2]	= piTouchInfo2;
			// Remote modes colour by side via miTeamColour; local modes colour by whose turn it
			// is.
			if(mGame.GetMode() == VS_ONLINE || (mGame.GetMode() == VS_FRIEND && mGame.mbIsRunning))
			{
				if((piWhoPlay == PLAYER_1 && mGame.miTeamColour == 0) || (piWhoPlay == PLAYER_2 && mGame.miTeamColour != 0))
				{
					// A copy is taken so later changes to the marker paint leave the player paints
					// untouched.
					mPaintTouch = new Paint(mPaintP1);
				}
				else
				{
					mPaintTouch = new Paint(mPaintP2);
				}
			}
			else
			{
				if(mGame.GetTurn() == PLAYER_1)
				{
					mPaintTouch = new Paint(mPaintP1);
				}
				else
				{
					mPaintTouch = new Paint(mPaintP2);
				}			
			}			
			AnalyseGameChange(pLine);
		}
		
	    /**
	     * Handles a touch and always consumes the event.
	     */
	    @Override
	    public boolean onTouchEvent(MotionEvent event)
	    {
	    	try
	    	{
		    	// With no game, or a game not running, a tap on an idle board draws fresh random
		    	// specials; after a game has ended, taps only clear the touch flag.
		    	if(mGame == null || (mGame != null && mGame.IsGameRunning() != true) || mGame.IsGameEnd() == true)
		    	{
		    		mbValidTouch = false;
		    		if(mGame == null || (mGame != null && mGame.IsGameEnd() != true))
		    		{
		    			GetTouch(event.getX(), event.getY(), event.getPressure(event.getPointerId(0)), event.getSize());
				    	
				    	BuildBlocks();
				    	if(mGame != null)
				    	{
				    		mGame.CleanBoard();
				    	}
				    	invalidate();
		    		}
		    		return true;
		    	}
		    	
		    	// The robot's turn refuses touches.
		    	if(mGame.GetMode() == VS_CPU && mGame.GetTurn() == PLAYER_2 && mGame.mbIsRunning == true)
		    	{
		    		mbValidTouch = false;
		    		return true;
		    	}
		    	
		    	// The remote player's turn refuses touches.
		    	if((mGame.GetMode() == VS_FRIEND || mGame.GetMode() == VS_ONLINE) && mGame.GetTurn()==mGame.miFriendPlayerActive && mGame.mbIsRunning == true)
		    	{
		    		mbValidTouch = false;
		    		return true;
		    	}
		    	
		        // Only the initial press counts, so one tap plays at most one line.
		        if(event.getAction() == MotionEvent.ACTION_DOWN) 
		        {
		        	mbValidTouch = false;
		        	
		        	GetTouch(event.getX(), event.getY(), event.getPressure(event.getPointerId(0)), event.getSize());
		        	
		        	Line4Block lBestLine = null;
		        	Rect lrBestIntersection = new Rect(0, 0, 0, 0);	        	
		        	// During swap mode a tap picks a colony instead of a line: the first unowned
		        	// block under the press with the opponent's colour becomes the mover's colour.
		        	if(mGame.mSwapOn)
		        	{	
		        		int liType = Block.TYPE_SIMPLE;
	        			if(mGame != null && (mGame.GetMode() == VS_FRIEND || mGame.GetMode() == VS_ONLINE))
	        			{
	        				if(mGame.miTurn == PLAYER_1 && mGame.miTeamColour == 0)
	        				{
	        					liType = Block.TYPE_TEAM_GREEN;
	        				}
	        				else
	        				{
	        					if(mGame.miTurn == PLAYER_2 && mGame.miTeamColour != 0)
	        					{
	        						liType = Block.TYPE_TEAM_GREEN;
	        					}
	        					else
	        					{
	        						liType = Block.TYPE_TEAM_BLUE;
	        					}
	        				}
	        			}
	        			else
	        			{
	        				if(mGame.GetTurn() == PLAYER_1)
	        				{
	        					liType = Block.TYPE_TEAM_GREEN;
	        				}
	        				else
	        				{
	        					liType = Block.TYPE_TEAM_BLUE;
	        				}
	        			}
	        			
	        			Block lBlk = null;
			        	for(int liFor=0;liFor < mBlocks.size();liFor++)
			        	{
			        		lBlk = mBlocks.get(liFor);
			        		if(lBlk.miOwner == NONE && lBlk.IsIntersection(mPress))
			        		{			        			
			        			if(lBlk.miType == liType)
			        			{
			        				mSoundManager.StopSound(5);
			        				mSoundManager.playSound(3);
			        				// SwapColony also passes the turn.
			        				mGame.SwapColony(liFor, (liType==Block.TYPE_TEAM_GREEN?Block.TYPE_TEAM_BLUE:Block.TYPE_TEAM_GREEN));
			        				if((mGame.GetMode() == VS_FRIEND || mGame.GetMode() == VS_ONLINE) && mBoundService != null)
			        				{
			        					// Reports the swap with "-1" as the line tag. The turn has
			        					// already moved, so the value sent names the player after
			        					// it, plus the new specials string.
			        					mBoundService.PlayGameVsFriend("-1", String.valueOf((mGame.GetTurn()==0?1:0)), GetBoardSpecials());
			        				}
			        				break;
			        			}
			        		}
			        	}
		    	    }
		        	else
		        	{
		        		// Collects every unplayed line that overlaps the press square.
		        		List<Line4Block> lLinesTouched = new ArrayList<Line4Block>();
		        		for(Line4Block lLine:mLines4Blocks.values())
			        	{
			        		if(lLine.mbSelected == false)
			        		{
			        			if(lLine.IsIntersection(mPress))
			        			{		        				
			        				lLinesTouched.add(lLine);   			        				
			        			}
			        		}
			        	}
			        	
			        	for(Line4Block lLine:lLinesTouched)
			        	{
			        		// Keeps the line with the largest overlap perimeter; a strict
			        		// comparison keeps the earlier one on ties.
			        		if(lLine.IntersectionSizeBiggerThan(mPress, lrBestIntersection))
			        		{
			        			lrBestIntersection = lLine.IntersectionSize(mPress);
				        		lBestLine = lLine;
				        	}
			        	}
			        	if(lBestLine != null)
			        	{
			    			// Local touches are passed as PLAYER_1; in local modes the marker
			    			// colour still follows the turn.
			    			PlayTouch(lBestLine, 
						              mRectPress[0], 
						              mRectPress[1], 
						              mRectPress[2], PLAYER_1);
			        	}
		        	}
		        	
			        invalidate();
		        }
		    }
	        catch(Exception ex)
	        {
	        	CrashReport.ReportToServer(ex);
	        }
	        
	        return true;
	    }

	    /**
	     * Converts a touch into a press square. The radius is miDispDensity/3, scaled by
	     * pressure*size when that is at least 1. For example, with unit 39 and a product of 1.5
	     * the radius is 13*1.5 = 19; the square extends 2 px beyond it.
	     */
	    public void GetTouch(float x, float y, float pressure, float size)
        {
        	int liCurX = (int) x;
    		int liCurY = (int) y;
    	    int liCurWidth = (int)((pressure*size)<1 ? (miDispDensity/3) : (miDispDensity/3*(pressure*size)));
    	    
    	    // Keeps the radius at least 1 px.
    	    if (liCurWidth < 1) 
    	    {
    	    	liCurWidth = 1;
    	    }
    	    
    	    mRectPress[0] = liCurX;
            mRectPress[1] = liCurY;
            mRectPress[2] = liCurWidth;
	    	
	    	mPress.set((liCurX - liCurWidth - 2), (liCurY - liCurWidth - 2), (liCurX + liCurWidth + 2), (liCurY + liCurWidth + 2));
        }
        
	    /**
	     * Draws unowned blocks first (background, with the swap highlight when eligible, then a
	     * centred colony emblem), then owned blocks with a bitmap showing 5, 3 or 1 points, then
	     * played lines, then the last touch circle.
	     */
	    @Override
	    protected void onDraw(Canvas canvas)
	    {	    	
	    	int liType = -1;
	    	for(Block lBlk:mBlocks)
        	{
        		if(lBlk.miOwner != PLAYER_1 && lBlk.miOwner != PLAYER_2)
        		{
        			if(mGame != null && (mGame.GetMode() == VS_FRIEND || mGame.GetMode() == VS_ONLINE))
    				{
    					if(mGame.miTurn == PLAYER_1 && mGame.miTeamColour == 0)
    					{
    						liType = Block.TYPE_TEAM_GREEN;
    					}
    					else
    					{
    						if(mGame.miTurn == PLAYER_2 && mGame.miTeamColour != 0)
    						{
    							liType = Block.TYPE_TEAM_GREEN;
    						}
    						else
    						{
    							liType = Block.TYPE_TEAM_BLUE;
    						}
    					}
    				}
        			else
        			{
        				if(mGame != null)
        				{
		        			if(mGame.miTurn == PLAYER_1)
		    				{
		        				liType = Block.TYPE_TEAM_GREEN;
		    				}
		        			else
		        			{
		        				liType = Block.TYPE_TEAM_BLUE;
		        			}
        				}
        			}
    	        		        	
        			// Highlights the blocks the mover may swap, using the same colour rule as
        			// SwapModeActive.
        			if(mGame!= null && mGame.mSwapOn && lBlk.miType == liType)
        			{
        				canvas.drawBitmap(mBlkSwap, lBlk.miPosScrX, lBlk.miPosScrY, mPaint);
        			}
        			else
        			{
        				canvas.drawBitmap(mBlkS, lBlk.miPosScrX, lBlk.miPosScrY, mPaint);
        			}
        			
        			if(lBlk.GetType() == Block.TYPE_TEAM_BLUE)
	            	{
        				// The emblem is 80% of a block and is centred inside it, offset by
        				// miSpace.
        				canvas.drawBitmap(mBlkP1, 
        						          (lBlk.miPosScrX + miSpace + (miBlockW/2 - mBlkP1.getWidth()/2)), 
        						          (lBlk.miPosScrY + miSpace + (miBlockH/2 - mBlkP1.getHeight()/2)), mPaint);	            		
	            	}
	            	if(lBlk.GetType() == Block.TYPE_TEAM_GREEN)
	            	{
	            		canvas.drawBitmap(mBlkP2, 
						          (lBlk.miPosScrX + miSpace + (miBlockW/2 - mBlkP2.getWidth()/2)), 
						          (lBlk.miPosScrY + miSpace + (miBlockH/2 - mBlkP2.getHeight()/2)), mPaint);
	            	}
	            	if(lBlk.GetType() == Block.TYPE_SWAP_SPEC)
	            	{
	            		canvas.drawBitmap(mBlkSpecial, 
						          (lBlk.miPosScrX + miSpace + (miBlockW/2 - mBlkSpecial.getWidth()/2)), 
						          (lBlk.miPosScrY + miSpace + (miBlockH/2 - mBlkSpecial.getHeight()/2)), mPaint);
	            	}
        		}
        		else
    			{
    				// In remote modes ownership is mapped to a side through miTeamColour, so each
    				// device shows the same colours.
    				if(mGame.GetMode() == VS_FRIEND || mGame.GetMode() == VS_ONLINE)
    				{
    					if((lBlk.miOwner == PLAYER_1 && mGame.miTeamColour == 0) || (lBlk.miOwner == PLAYER_2 && mGame.miTeamColour != 0))
    					{
    						if(lBlk.miType == Block.TYPE_TEAM_BLUE)
         	            	{
    							canvas.drawBitmap(mBlkOwnedBlue5, lBlk.miPosScrX, lBlk.miPosScrY, mPaint);
         	            	}
    						else
    						{
    							if(lBlk.miType == Block.TYPE_TEAM_GREEN)
    							{
    								canvas.drawBitmap(mBlkOwnedBlue3, lBlk.miPosScrX, lBlk.miPosScrY, mPaint);
        	            		}
    							else
    							{
    								canvas.drawBitmap(mBlkOwnedBlue1, lBlk.miPosScrX, lBlk.miPosScrY, mPaint);
    							}
    						}     	            		
    					}
    					
    					if((lBlk.miOwner == PLAYER_1 && mGame.miTeamColour == 1) || (lBlk.miOwner == PLAYER_2 && mGame.miTeamColour != 1))
    					{
    						if(lBlk.miType == Block.TYPE_TEAM_GREEN)
        	            	{
        	            		canvas.drawBitmap(mBlkOwnedGreen5, lBlk.miPosScrX, lBlk.miPosScrY, mPaint);
        	            	}
    						else
    						{
        	            		if(lBlk.miType == Block.TYPE_TEAM_BLUE)
         	            		{
        	            			canvas.drawBitmap(mBlkOwnedGreen3, lBlk.miPosScrX, lBlk.miPosScrY, mPaint);
         	            		}
        	            		else
        	            		{
        	            			canvas.drawBitmap(mBlkOwnedGreen1, lBlk.miPosScrX, lBlk.miPosScrY, mPaint);
        	            		}
    						}
    					}
    				}
    				else
    				{
    					if(lBlk.miOwner == PLAYER_1)
    	            	{
    						if(lBlk.miType == Block.TYPE_TEAM_BLUE)
         	            	{
    							canvas.drawBitmap(mBlkOwnedBlue5, lBlk.miPosScrX, lBlk.miPosScrY, mPaint);
         	            	}
    						else
    						{
        	            		if(lBlk.miType == Block.TYPE_TEAM_GREEN)
         	            		{
        	            			canvas.drawBitmap(mBlkOwnedBlue3, lBlk.miPosScrX, lBlk.miPosScrY, mPaint);
        	            		}
        	            		else
        	            		{
        	            			//Simple block
        	            			canvas.drawBitmap(mBlkOwnedBlue1, lBlk.miPosScrX, lBlk.miPosScrY, mPaint);
        	            		}
    						}
    	            	}
    	            	if(lBlk.miOwner == PLAYER_2)
    	            	{
    	            		if(lBlk.miType == Block.TYPE_TEAM_GREEN)
        	            	{
        	            		canvas.drawBitmap(mBlkOwnedGreen5, lBlk.miPosScrX, lBlk.miPosScrY, mPaint);
        	            	}
    	            		else
    	            		{
        	            		if(lBlk.miType == Block.TYPE_TEAM_BLUE)
         	            		{
        	            			canvas.drawBitmap(mBlkOwnedGreen3, lBlk.miPosScrX, lBlk.miPosScrY, mPaint);
         	            		}
        	            		else
        	            		{
        	            			//Simple block
        	            			canvas.drawBitmap(mBlkOwnedGreen1, lBlk.miPosScrX, lBlk.miPosScrY, mPaint);
        	            		}
    	            		}
    	            	}
    				}
    			}
	        	
        	}
	    	
	    	for(Line4Block lLine:mLines4Blocks.values())
        	{    
	    		// Selected lines are drawn from their rectangle's top-left corner.
	    		if(lLine.miType == Line4Block.TYPE_VERTICAL && lLine.mbSelected == true)
	    		{
	    			canvas.drawBitmap(mLineVertDown, lLine.mRectPosScreen.left, lLine.mRectPosScreen.top, mPaint);
	    		}
	    		
	    		if(lLine.miType == Line4Block.TYPE_HORIZONTAL && lLine.mbSelected == true)
	    		{
	    			canvas.drawBitmap(mLineHorizRight, lLine.mRectPosScreen.left, lLine.mRectPosScreen.top, mPaint);
	    		}
        	}
	    	
	    	if(mGame != null )
		    {
		    	if(mGame.IsGameRunning())
		    	{
		    		//Mark the last touched point
		    		if(mLastRectPress[0] != 0 || mLastRectPress[1] != 0 || mLastRectPress[2] != 0)
		    		{
		    			canvas.drawCircle(mLastRectPress[0], mLastRectPress[1], mLastRectPress[2], mPaintTouch);
		    		}
		    	}
		    }
	      }
	    
		/**
		 * Sizes the view to 5 blocks plus 5 line thicknesses and prescales every bitmap once, so
		 * onDraw only blits.
		 */
		public BoardImage(Activity context)
		{
			super(context);
			try
			{
				mPaintStroke.setStyle(Paint.Style.STROKE);
				mPaintStroke.setStrokeWidth(4);
				
				TableRow.LayoutParams lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		        lp.span = 1;
		        lp.width    = ((miBlockW*5)+(miLineThin*5));
		      	lp.height   = ((miBlockH*5)+(miLineThin*5));
		      	// GetBoardSize returns this width, which onCreate uses to size the side column.
		      	miSizeBoard = lp.width;
		      	
		        setBackgroundResource(R.drawable.background);
		        
		        setLayoutParams(lp);
		    
		        mContext = context;
		        
		        Bitmap bitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.block1));    
		        // Block bitmaps cover a block plus one line thickness.
		        mBlkS = Bitmap.createScaledBitmap(bitmap, (miBlockW+miLineThin), (miBlockH+miLineThin), false); 
		        
		        bitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.swap_block));    
		        mBlkSwap = Bitmap.createScaledBitmap(bitmap, (miBlockW+miLineThin), (miBlockH+miLineThin), false); 
		        
		        bitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.conquer_block_blue1));    
		        mBlkOwnedBlue1 = Bitmap.createScaledBitmap(bitmap, (miBlockW+miLineThin), (miBlockH+miLineThin), false);
		        
		        bitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.conquer_block_blue3));    
		        mBlkOwnedBlue3 = Bitmap.createScaledBitmap(bitmap, (miBlockW+miLineThin), (miBlockH+miLineThin), false);
		        
		        bitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.conquer_block_blue5));    
		        mBlkOwnedBlue5 = Bitmap.createScaledBitmap(bitmap, (miBlockW+miLineThin), (miBlockH+miLineThin), false);
		        
		        bitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.conquer_block_green1));    
		        mBlkOwnedGreen1 = Bitmap.createScaledBitmap(bitmap, (miBlockW+miLineThin), (miBlockH+miLineThin), false);
		        
		        bitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.conquer_block_green3));    
		        mBlkOwnedGreen3 = Bitmap.createScaledBitmap(bitmap, (miBlockW+miLineThin), (miBlockH+miLineThin), false);
		        
		        bitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.conquer_block_green5));    
		        mBlkOwnedGreen5 = Bitmap.createScaledBitmap(bitmap, (miBlockW+miLineThin), (miBlockH+miLineThin), false);
		        
		        bitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.block_player_1));    
		        mBlkP1 = Bitmap.createScaledBitmap(bitmap, (int)(miBlockW*0.80), (int)(miBlockH*0.80), false);
		        
		        bitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.block_player_2));    
		        mBlkP2 = Bitmap.createScaledBitmap(bitmap, (int)(miBlockW*0.80), (int)(miBlockH*0.80), false);
		        
		        bitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.block_special));    
		        mBlkSpecial = Bitmap.createScaledBitmap(bitmap, (int)(miBlockW*0.80), (int)(miBlockH*0.80), false);
		        
		        bitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.vert_ant_d));    
		        // Line bitmap thickness: with miLineThin 25 it is (int)(22.7) + 5 = 27 px.
		        mLineVertDown = Bitmap.createScaledBitmap(bitmap, (int)(miLineThin/1.1)+5, miBlockH, false);
		        
		        bitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.hori_ant_r));    
		        mLineHorizRight = Bitmap.createScaledBitmap(bitmap, miBlockW, (int)(miLineThin/1.1)+5, false);
		        
		        // Translucent blue (alpha 80) and green (alpha 130) markers for the last touch.
		        mPaintP1.setARGB(80, 0, 0, 255);   
		        mPaintP2.setARGB(130, 0, 255, 0);	
		        
		        CleanUpTouch();
			}
			catch(Exception ex)
	        {
	        	CrashReport.ReportToServer(ex);
	        }
	    }
	}
	
	/**
	 * Does no background work; it only defers GameOverByTimeOut to onPostExecute on the UI thread.
	 */
	private class AsyncTimeOut extends AsyncTask<String, Void, Void>
	{
		@Override
		protected Void doInBackground(String... psData)
		{
			return null;
		}
		
        @Override
        protected void onPostExecute( Void aVoid ) 
        {
			mGame.GameOverByTimeOut();
        }
	}
	
	/**
	 * Vibrates for the given number of milliseconds.
	 */
	public void VibrateConqueror(int piViber)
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
     * Settles the move that just marked pLine. Each unowned block whose four sides are marked goes
     * to the player on turn; one line can close two neighbours. The game ends when no free block
     * has a missing side, otherwise the turn passes or stays.
     */
    private void AnalyseGameChange(Line4Block pLine)
    {
    	try
    	{
	    	boolean lbGameOver = true;
	    	Block lBlk 			= null;
	    	Line4Block lB 		= null;
			Line4Block lT 		= null;
			Line4Block lL 		= null;
			Line4Block lR 		= null;
	    	boolean lbCloseBlock = false;
	    	int liSpecSwap = 0;
	    	for(int liFor=0;liFor < mBlocks.size();liFor++)
	    	{
	    		lBlk = mBlocks.get(liFor);
	    		if(lBlk.miOwner == PLAYER_1 || lBlk.miOwner == PLAYER_2)
	    		{
	    			continue;
	    		}
	    		
	    		lB 		= mLines4Blocks.get(lBlk.msLineB);
				lT 		= mLines4Blocks.get(lBlk.msLineT);
				lL 		= mLines4Blocks.get(lBlk.msLineL);
				lR 		= mLines4Blocks.get(lBlk.msLineR);
				
				// A single free block with a missing side means the game continues.
				if(lB.mbSelected == false || lT.mbSelected == false || lL.mbSelected == false || lR.mbSelected == false)
				{
					lbGameOver = false;
				}
				
				if(lB.mbSelected == true && lT.mbSelected == true && lL.mbSelected == true && lR.mbSelected == true)
				{
					// Owner is whoever is on turn, which for replayed remote moves is the remote
					// player.
					lBlk.miOwner = mGame.GetTurn();					
					mBlocks.set(liFor, lBlk);
					mGame.AddScore(lBlk.GetValue(mGame.GetTurn()), mGame.GetTurn());
					if(lBlk.miType == Block.TYPE_SWAP_SPEC)
					{
						// Counts closed swap blocks; any count above 0 starts swap mode after the
						// move.
						liSpecSwap++;
					}
					
					mGame.AnimeAntScore(mGame.GetTurn()==PLAYER_2?R.drawable.spin_p2_score:R.drawable.spin_p1_score);
					lbCloseBlock = true;
					// Team colonies play the team sound; plain and swap blocks play the simple
					// one.
					if(lBlk.miType != Block.TYPE_TEAM_BLUE && lBlk.miType != Block.TYPE_TEAM_GREEN)
					{
						mSoundManager.playSound(2);
					}
					else
					{
						mSoundManager.playSound(3);
					}
				}
	    	}
	    	
	    	if(lbGameOver == true)
	    	{	    		
	    		if((mGame.GetMode() == VS_FRIEND || mGame.GetMode() == VS_ONLINE) && pLine != null)
	    		{
	    			// The turn value sent names the team opposite the local blue/green side.
	    			String lsTurn = String.valueOf((mGame.miTeamColour==0?PLAYER_2:PLAYER_1));
					mBoundService.PlayGameVsFriend(pLine.msTag, lsTurn, "");
	    		}
	    		
				// Passes true so the winner is decided by score.
				mGame.GameOver(true);
			}
			else
			{
				String lsTurn = String.valueOf((mGame.miTeamColour==0?PLAYER_2:PLAYER_1));
				if(lbCloseBlock == false)
				{
					if((mGame.GetMode() == VS_FRIEND || mGame.GetMode() == VS_ONLINE) && pLine != null)
					{
						// Only moves made on this device are sent; replays of the remote player's
						// moves are not echoed back.
						if(mGame.GetTurn() != mGame.miFriendPlayerActive)
						{
							mBoundService.PlayGameVsFriend(pLine.msTag, lsTurn, "");
						}
					}

					// No block closed: the turn passes.
					mGame.SetNextTurn(mGame.GetTurn()==PLAYER_2?PLAYER_1:PLAYER_2);
				}
				else
				{					
					if((mGame.GetMode() == VS_FRIEND || mGame.GetMode() == VS_ONLINE) && pLine != null)
					{
						if(mGame.GetTurn() != mGame.miFriendPlayerActive)
						{
							mBoundService.PlayGameVsFriend(pLine.msTag, lsTurn, "");
						}
					}
					
					if(liSpecSwap > 0)
					{						
						// Started before OneMoreMove so a robot turn sees mSwapOn and waits.
						mGame.SwapModeActive(liSpecSwap);
					}
					
					// Closing a block gives the same player another move.
					mGame.OneMoreMove();		
				}
			}
    	}
		catch(Exception ex)
		{
			CrashReport.ReportToServer(ex);
		}
    }
    
    /**
     * Plays the winner sound only when a local human wins: any hot-seat result, a remote game not
     * won by the remote side, or a robot game won by PLAYER_1.
     */
    void ShowGameOverDialog(int piWinner, String psWinnerName)
    {
    	try
    	{
    		if(mGame.miGameMode == VS)
    		{
    			mSoundManager.playSound(1);
    		}
    		
    		if(mGame.miGameMode == VS_FRIEND || mGame.miGameMode == VS_ONLINE)
    		{
    			if(piWinner != mGame.miFriendPlayerActive)
    			{
    				mSoundManager.playSound(1);
    			}
    		}
    		
    		if(mGame.miGameMode == VS_CPU && piWinner == PLAYER_1)
    		{
    			mSoundManager.playSound(1);
    		}
    		
    		Intent lGameOverDlg = new Intent(this, GameOverDialog.class);
	        lGameOverDlg.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        lGameOverDlg.putExtra("PLAYER", piWinner);
	        lGameOverDlg.putExtra("PLAYER_NAME", psWinnerName);
	        lGameOverDlg.putExtra("GAME_MODE", mGame.GetMode());
	        // Tells the dialog the winning player's team so it can show the right colour.
	        lGameOverDlg.putExtra("WINNER_TEAM", mGame.mPlayers.get(mGame.miWinner).miTeam);
	        startActivityForResult(lGameOverDlg, GAME_OVER_DLG);
    	}
    	catch (ActivityNotFoundException excptn) 
        {
	    	CrashReport.ReportToServer(excptn);
        }
    }
    
    /**
     * Fires 15 s after a remote replay request if no running game has cancelled it: it closes the
     * waiting dialog, returns to the menu, stops polling and resets the game.
     */
    private final Handler mHandlerWaitPlayAgain = new Handler()
	{
	    @Override
	  	public void handleMessage(Message msg)
	    {
	      try
	      {
	    	  //Close waiting dialog.
	    	  if(mWaitingDialog != null)
	    	  {
	    		  mWaitingDialog.dismiss();
	    		  mWaitingDialog = null;
	    	  }

	    	  //return to menu.
	    	  mTableMenu.setVisibility(View.VISIBLE);
	    	  mTablePlayer2.setVisibility(View.GONE);
	    		
	    	  mBoundService.StopGameFeed();
	    	  
	    	  mBoardView.CleanUpTouch();
	    	  mGame.Reset();
	      }
	      catch (Exception ex) 
	      {
	    	  CrashReport.ReportToServer(ex);
	      }
	    }
	};

    /**
     * Starts a remote match on the UI thread. doInBackground only copies the four parameters
     * (players JSON, specials, start turn, mode), and onPostExecute builds the game.
     */
    private class StartGameAsync extends AsyncTask<String, Void, Void>
    {
    	String msData 		= "";
    	String msUserInfo 	= "";
        String msStartTurn 	= "";
        String msVersus 	= "";

        @Override
        protected Void doInBackground(String... psData) 
        {
        	msData 		= psData[0];
    		msUserInfo 	= psData[1];
    		msStartTurn	= psData[2];
    		msVersus	= psData[3];
            return null;
        }

        @Override
        protected void onPostExecute( Void aVoid ) 
        {
        	try
        	{
            	// Created as VS_ONLINE, but AddOnlineUser then sets the real mode from the fourth
            	// parameter.
            	mGame = new Game(VS_ONLINE);        		
    			mGame.MountBoard4OnlineGame(msUserInfo, true);
    			mGame.AddOnlineUser(msData, Integer.parseInt(msStartTurn), Integer.parseInt(msVersus));
        	}
        	catch (Exception ex) 
            {
            	CrashReport.ReportToServer(ex);
            }
        }
    }
    
    /**
     * Handles results from the game-over dialog and from the friend and online screens, then
     * rebinds the service that those screens required stopping.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        
        try
        {
        	// Polling stays off unless a branch below turns it on; onServiceConnected applies the
        	// flag after the rebind at the end.
        	mGameFeedOn = false;
        	if (requestCode == GAME_OVER_DLG) 
            {
        		if(intent != null)
        		{
        			// A missing PLAY_AGAIN extra counts as yes; a null intent falls through to the
        			// menu.
        			boolean lbPlayAgain = intent.getBooleanExtra("PLAY_AGAIN", true);
        			if(lbPlayAgain == true)
        			{
        				if((mGame.GetMode() == VS_FRIEND || mGame.GetMode() == VS_ONLINE))
        				{
        					mGameFeedOn = true;
        					// Remote replay sends a fresh random specials layout and waits for the
        					// server's answer in TeldeTraWebGamePlayAgain.
        					mBoundService.PlayAgainOnlineGame(GetNewBoardSpecials());
        				}
        				else
        				{
        					mGame.PlayAgain();
        				}
        				return;
        			}
        		}
        		
        		mGameFeedOn = false;
        		mTableMenu.setVisibility(View.VISIBLE);
        		mTablePlayer2.setVisibility(View.GONE);
        		
        		// The name and player-1 stats are written into mIntent so onResume can rebuild the
        		// panel from them.
        		mIntent.putExtra("PLAYER_NAME", msPlayerName);
        		
        		if(mGame.mPlayers.size() >= 1)
        		{
        			mIntent.putExtra("SCORE_PLAYED", mGame.mPlayers.get(PLAYER_1).miGames);
	        		mIntent.putExtra("SCORE_WON", mGame.mPlayers.get(PLAYER_1).miWins);
	        		mIntent.putExtra("SCORE_STRIKE", mGame.mPlayers.get(PLAYER_1).miStrike);
        		}
        		
        		if(msPlayerName != null && msPlayerName.length() > 0)
        		{
        			TextView lAntName = (TextView)findViewById(R.id.ant_name_p1);
    	        	lAntName.setText(msPlayerName);
        		}
    			
        		mGame.Reset();
        		mBoardView.postInvalidate();
        		
        		// Tells the server this side declined a replay.
        		if(mGame.GetMode() == VS_FRIEND || mGame.GetMode() == VS_ONLINE)
        		{
        			mBoundService.DontPlayAgainOnlineGame();
        		}
           }
        	
           if (requestCode == VS_FRIEND && (resultCode == 100 || resultCode == 200) && intent != null) 
           {
        	   String lsReady2Play = "";
        	   String lsSpec 	= "";
        	   
        	   // Result 100 (camera) sends start turn 1, so this device is blue and moves first;
        	   // 200 (QR code) sends 0, so the opponent moves first.
        	   if(resultCode == 100)
        	   {
        		   lsReady2Play 	= intent.getStringExtra("PLAY_CAMERA_READY");
        	   	   lsSpec 			= intent.getStringExtra("SPEC_ON_BOARD");
        	   	   mBoundService.StopGameFeed();
        	   }
        	   else
        	   {
        		   lsReady2Play 	= intent.getStringExtra("PLAY_QRCODE_READY");
        	   	   lsSpec 			= intent.getStringExtra("SPEC_ON_BOARD");
        	   }
        	   
        	   // An empty PLAYER_NAME makes onResume skip building the P1 panel from the intent.
        	   mIntent.putExtra("PLAYER_NAME", "");
        	   mTableMenu.setVisibility(View.GONE);
        	   mTablePlayer2.setVisibility(View.VISIBLE);
        	   mTablePlayer2.invalidate();
        	   
        	   final String lsPlayData = lsReady2Play;
        	   final String lsPlaySpec = lsSpec;
        	   
        	    // The posted runnable runs after this callback returns, so the game starts once
        	    // the screen has resumed.
        	    Handler lHandler = new Handler();

        	    // The game starts only if the friend screen returned play data.
        	    if(lsReady2Play != null && lsReady2Play.length() > 0)
        	    {
	        	    lHandler.post(new Runnable() 
	        		{
	        			@Override
	        			public void run() 
	        			{
	        				new StartGameAsync().execute(new String[]{lsPlayData, lsPlaySpec, String.valueOf((resultCode == 100?PLAYER_2:PLAYER_1)), String.valueOf(VS_FRIEND)});
	        			} 
	        		});
        	    }
        		mGameFeedOn = true;   
           }
           
           if(requestCode == VS_ONLINE && resultCode == 300 && intent != null)
           {
        	   final String lsBlueTPlay			= intent.getStringExtra("PLAY_ONLINE_READY_BLUE_TEAM");
        	   final String lsGreenTPlay 		= intent.getStringExtra("PLAY_ONLINE_READY_GREEN_TEAM");
        	   
        	   // Neither team extra means nothing to start.
        	   if(lsBlueTPlay == null && lsGreenTPlay == null)
        	   {
        		   return;
        	   }
   	   	   
        	   mIntent.putExtra("PLAYER_NAME", "");
        	   mTableMenu.setVisibility(View.GONE);
        	   mTablePlayer2.setVisibility(View.VISIBLE);
        	   mTablePlayer2.invalidate();

        	   Handler lHandler = new Handler();
        	   
        	   if(lsBlueTPlay != null)
        	   {
        		   lHandler.post(new Runnable()
       			   {
        			  @Override
        			  public void run() 
        			  {
        				  // The specials come from the "specials_on_board" node of the same JSON;
        				  // blue passes TEAM_BLUE (0) as start turn and green passes TEAM_GREEN
        				  // (1).
        				  new StartGameAsync().execute(new String[]{lsBlueTPlay, TeldetraTools.GetJsonNodeInfo(lsBlueTPlay, "specials_on_board"), String.valueOf(Player.TEAM_BLUE), String.valueOf(VS_ONLINE)});
        		      } 
       			   });
        	   }
        	   else
        	   {
        		   if(lsGreenTPlay != null)
        		   {
        			   lHandler.post(new Runnable() 
        			   {
        				  @Override
        				  public void run() 
        				  {
        					  new StartGameAsync().execute(new String[]{lsGreenTPlay, TeldetraTools.GetJsonNodeInfo(lsGreenTPlay, "specials_on_board"), String.valueOf(Player.TEAM_GREEN), String.valueOf(VS_ONLINE)});
        				  } 
        			   });
        		   }
        	   }
        	   
        	   mGameFeedOn = true;   
           }
           
           // The gamer name is refreshed only when no match runs.
           if(mBoundService != null)
           {
   	        if(mGame == null || (mGame != null && mGame.mbIsRunning != true))
   	        {
   	        	mIntent.putExtra("PLAYER_NAME", mBoundService.GetGamerInfo().msName);
   	        	TextView lAntName = (TextView)findViewById(R.id.ant_name_p1);
   	        	lAntName.setText(mBoundService.GetGamerInfo().msName);
   	        	
   	        	if(mGame != null)
   	        	{
   	        		mGame.Reset();
   	        	}
   	        }
           }
           
           // Every result rebinds the service, since the friend and online buttons stopped and
           // unbound it before launching.
           mIntentBkgService = new Intent(this, ConquerorGameService.class);
			startService(mIntentBkgService);
			bindService(mIntentBkgService, mConnection, Context.BIND_AUTO_CREATE);
        }
        catch (Exception ex) 
        {
        	CrashReport.ReportToServer(ex);
        }
    }

    @Override
    public void TeldeTraWebResponse(String psData) 
    {
    	if(mBoundService != null && !mAllowServerResponse)
    	{
    	}
    }
    
	/**
	 * A response starting with ":01" means success, and the JSON follows those three characters.
	 * It sets country and online state, resets the screen to the menu, and loads the VS_ONLINE
	 * stats into the intent and the P1 panel.
	 */
	@Override
	public void TeldeTraWebResponseLogin(String psData) 
	{
		if(mBoundService != null && mAllowServerResponse)
		{
        	// Three characters or fewer carry no payload.
        	if(psData == null || psData.length() <= 3)
        	{
        		return;
        	}
        	
        	if(psData.substring(0, 3).compareTo(":01") == 0)
        	{
        		msCountry = TeldetraTools.GetJsonNodeInfo(psData.substring(3), "local");
        		mbOnline = true;
        		
        		mGameFeedOn = false;//Force reset of GameFeed.
        		mTableMenu.setVisibility(View.VISIBLE);//Reset to begin.
        		mTablePlayer2.setVisibility(View.GONE);//No player 2 now.
        		
        		List<String> lsAllNodes = TeldetraTools.GetAllJsonAsArray(psData.substring(3));
        		int liP = 0;
        		int liW = 0;
        		int liS = 0;
        		String lsInfo = "";
        		String lsScore = "";
        		for(String lsInfo4Info:lsAllNodes)
        		{
        			// Each node is wrapped in brackets before lookup; the first node whose "mode"
        			// equals VS_ONLINE ("3") supplies the stats.
        			lsInfo = TeldetraTools.GetJsonNodeInfo("["+lsInfo4Info+"]", "mode");
        			if(lsInfo.length() > 0)
        			{
        				if(lsInfo.compareTo(String.valueOf(VS_ONLINE)) == 0)
        				{
        					lsScore = lsInfo4Info;
        					break;
        				}
        			}
        		}
        		
        		lsInfo = TeldetraTools.GetJsonNodeInfo("["+lsScore+"]", "games_played");
        		if(lsInfo.length() > 0)
        		{
        			liP = Integer.valueOf(lsInfo);
        			// Stored in the intent so later resumes show the same totals.
        			mIntent.putExtra("SCORE_PLAYED", liP);
        		}
        		
        		lsInfo = TeldetraTools.GetJsonNodeInfo("["+lsScore+"]", "won");
        		if(lsInfo.length() > 0)
        		{
        			liW = Integer.valueOf(lsInfo);
        			mIntent.putExtra("SCORE_WON", liW);
        		}
        		
        		lsInfo = TeldetraTools.GetJsonNodeInfo("["+lsScore+"]", "cur_strikes");
        		if(lsInfo.length() > 0)
        		{
        			liS = Integer.valueOf(lsInfo);
        			mIntent.putExtra("SCORE_STRIKE", liS);
        		}
        		
        		if(mGame != null )
			    {
        			mGame.Reset();
        			mGame.mPlayers.get(PLAYER_1).SetScoreBoard(liW, liP, liS, true, "");
			    }
        		
        		if(msPlayerName != null && msPlayerName.length() > 0)
        		{
        			TextView lAntName = (TextView)findViewById(R.id.ant_name_p1);
    	        	lAntName.setText(msPlayerName);
        		}
        		mIntent.putExtra("PLAYER_NAME", msPlayerName);
        		
        		mBoardView.postInvalidate();
        		
        		// Login succeeded, so the remote-play buttons appear.
        		EnableOnlineGames();
        	}
		}
	}
	 
    /**
     * Handles polled game state. Status "5" means play is ongoing: a waiting replay starts, or new
     * remote moves are replayed and polling is toggled. Status "6" replays the last moves and ends
     * the game by timeout if blocks remain.
     */
    @Override
    public void TeldeTraWebGameInfo(String psData) 
    {
    	try
    	{
	    	if(mBoundService != null && mAllowServerResponse)
	    	{
	        	if(psData.length() <= 3)
	        	{
	        		return;
	        	}
	        	
	        	if(psData.substring(0, 3).compareTo(":01") == 0)
	        	{
	        		String lsGameInfo = psData.substring(3);
	        		
	        		String lsGameStatus = TeldetraTools.GetJsonNodeInfo(lsGameInfo, "game_status");
	        		String lsGameTurn 	= TeldetraTools.GetJsonNodeInfo(lsGameInfo, "player_turn");
	        		String lsGameSteps  = TeldetraTools.GetJsonNodeInfo(lsGameInfo, "game_conqueror_lines_step");
	        		//game is  being playing
	        		if(lsGameStatus.compareTo("5") == 0 && lsGameTurn.length() > 0)
	        		{
	        			if(mWaitingDialog != null)
		        		{
	        				mWaitingDialog.dismiss();
	        				mWaitingDialog = null;
		        		}	        		
	        			
	        			// A replay accepted while waiting: the new board comes from the server,
	        			// and polling resumes.
	        			if(!mGame.IsGameRunning())
	        			{
	        				mGame.PlayAgainOnline(TeldetraTools.GetJsonNodeInfo(lsGameInfo, "specials_on_board"), Integer.valueOf(lsGameTurn));
		        			mGameFeedOn = true;   
	        			}
	        			else
	        			{
	        				// The game is running, so the replay wait timeout is no longer needed.
	        				mHandlerWaitPlayAgain.removeMessages(0);
	        				
		        			// On the local player's turn no remote moves are expected, so polling
		        			// stops; on the remote turn it restarts if it was off.
		        			if(mGame.GetTurn()!=mGame.miFriendPlayerActive && mGame.mbIsRunning)
		        			{
		        				mBoundService.StopGameFeed();
		        			}
		        			else
		        			{
		        				if(mBoundService.GetGameModeOn() == false && mGame.mbIsRunning)
		        				{
		        					mBoundService.StartGameFeed();
		        				}
		        			}
		        			
        					if(mGame.mbIsRunning)
        					{
        						mGame.VsFriendAnalyseBoardChanged(lsGameSteps, TeldetraTools.GetJsonNodeInfo(lsGameInfo, "specials_on_board"));
        					}
	        			}
	        		}
	        		else
	        		{
	    	        	if(lsGameStatus.compareTo("6") == 0 && lsGameTurn.length() > 0)
	    	        	{
	    	        		if(mGame.IsGameRunning())
	    	        		{
	    		        		mGame.VsFriendAnalyseBoardChanged(lsGameSteps, TeldetraTools.GetJsonNodeInfo(lsGameInfo, "specials_on_board"));
	    		        		
	    		        		// Free blocks remain, so the player on turn loses by timeout.
	    		        		if(mGame.HasBlockToPlay())
	    		        		{
	    		        			mGame.GameOverByTimeOut();
	    		        		}
	    	        		}
	    	        	}
	        		}
	        	}
	    	}
    	}
    	catch(Exception ex)
    	{
    		CrashReport.ReportToServer(ex);
    	}
    }

    /**
     * Detaches the callback first so no response arrives during teardown, then stops and unbinds
     * the service and clears the reference so onDestroy skips it.
     */
    private void FinishServiceConn()
    {
        try
        {
        	mAllowServerResponse = false;
        	if(mBoundService != null)
        	{
			    mBoundService.SetCallBackFunc(null);
		        mBoundService.StopAllServices();
		        
		        if(mIntentBkgService != null)
				{
					stopService(mIntentBkgService);
					mIntentBkgService = null;
				}
		        
		        if(mConnection != null)
				{
					unbindService(mConnection);
				}
		        mBoundService  = null; 
        	}
        }
        catch (Exception ex) 
        {
        	CrashReport.ReportToServer(ex);
        }
    }
    
    /**
     * A ":100" reply to a replay request shows a waiting dialog, polls for the opponent and marks
     * the game stopped, so the next status-5 info runs PlayAgainOnline; mHandlerWaitPlayAgain
     * gives up after 15 s.
     */
    @Override
    public void TeldeTraWebGamePlayAgain(String psData)
    {
    	if(mBoundService != null && mAllowServerResponse)
		{
    	    if(psData.length() > 3)
        	{
    	    	if(psData.substring(0, 4).compareTo(":100") == 0)
        		{
    	    		mWaitingDialog = ProgressDialog.show(this, "",
                            "Waiting for "+mGame.GetOpponentName());
        			mBoundService.StartGameFeed();
        			mGame.mbIsRunning = false;
        			mHandlerWaitPlayAgain.sendMessageDelayed(mHandlerWaitPlayAgain.obtainMessage(0), (15000));
        		}
        	}
		}
    }
    
    /**
     * Encodes the special blocks in index order as 1-based "n:P1@", "n:P2@" or "n:S@". For
     * example, blue at index 0 and swap at index 12 give "1:P1@13:S@". This is the inverse of
     * MountBoard4OnlineGame and is compared as a string to detect swaps.
     */
    public String GetBoardSpecials()
    {
    	String lsRet = "";
    	Block lBlk = null;
    	for(int liFor =0;liFor < mBlocks.size();liFor++)
    	{
    		lBlk = mBlocks.get(liFor);
    		if(lBlk.miType == Block.TYPE_TEAM_BLUE)
    		{
    			lsRet += String.valueOf((liFor+1))+":P1@";
    		}
    		
    		if(lBlk.miType == Block.TYPE_TEAM_GREEN)
    		{
    			lsRet += String.valueOf((liFor+1))+":P2@";
    		}
    		
    		if(lBlk.miType == Block.TYPE_SWAP_SPEC)
    		{
    			lsRet += String.valueOf((liFor+1))+":S@";
    		}
    	}
    	
    	return lsRet;
    }    
    
    //Play again, the new game need have new specials
    public String GetNewBoardSpecials()
    {
    	// Builds a throwaway list with BuildBlocks' placement rules, so the board shown now is not
    	// touched.
    	List<Block> lBlocks = new ArrayList<Block>();
		lBlocks.clear();

		int liCountLines = 1;
		for(int li=1; li<=5;li++)
		{
			for(int lj=1; lj<=5;lj++)
			{
				Block lNewBlock = new Block(this);
				lNewBlock.miState   = Block.STATE_NO_OWNER;
				lNewBlock.SetType(Block.TYPE_SIMPLE);
				
				if(li == 1)
				{
					lNewBlock.msLineT = String.valueOf(liCountLines)+"A";
				}
				else
				{
					lNewBlock.msLineT = String.valueOf(liCountLines-5)+"C";
				}
				lNewBlock.msLineB = String.valueOf(liCountLines)+"C";
				lNewBlock.msLineL = String.valueOf(liCountLines-(lj==1?0:1))+(lj==1?"D":"B");
				lNewBlock.msLineR = String.valueOf(liCountLines)+(lj==5?"E":"B");
				
				liCountLines++;
				
				lBlocks.add(lNewBlock);
			}
		}
    	
    	//COLOCANDO BLOCKS TO PLAYER.
		int liRnd = mRandInt.nextInt(25);
		Block lBlock = null;
		for(int liFor=0;liFor < 3;liFor++)
		{
			lBlock = lBlocks.get(liRnd);
			if(lBlock.GetType() != Block.TYPE_SIMPLE)
			{
				liFor--;
			}
			else
			{
				lBlock.SetType(Block.TYPE_TEAM_BLUE);
				lBlocks.set(liRnd, lBlock);
			}
			
			liRnd = mRandInt.nextInt(25);
		}

		//COLOCANDO BLOCKS TO Player2
		liRnd = mRandInt.nextInt(25);
		for(int liFor=0;liFor < 3;liFor++)
		{
			lBlock = lBlocks.get(liRnd);
			if(lBlock.GetType() != Block.TYPE_SIMPLE)
			{
				liFor--;
			}
			else
			{
				lBlock.SetType(Block.TYPE_TEAM_GREEN);
				lBlocks.set(liRnd, lBlock);
			}
			
			liRnd = mRandInt.nextInt(25);
		}
		
		//COLOCANDO BLOCKS TO SWAP
		liRnd = mRandInt.nextInt(25);
		for(int liFor=0;liFor < 2;liFor++)
		{
			lBlock = lBlocks.get(liRnd);
			if(lBlock.GetType() != Block.TYPE_SIMPLE)
			{
				liFor--;
			}
			else
			{
				lBlock.SetType(Block.TYPE_SWAP_SPEC);
				lBlocks.set(liRnd, lBlock);
			}
			
			liRnd = mRandInt.nextInt(24);
		}
		
		// Encoded the same way as GetBoardSpecials, so the server and MountBoard4OnlineGame read
		// it the same way.
		String lsRet = "";
    	Block lBlk = null;
    	for(int liFor =0;liFor < lBlocks.size();liFor++)
    	{
    		lBlk = lBlocks.get(liFor);
    		if(lBlk.miType == Block.TYPE_TEAM_BLUE)
    		{
    			lsRet += String.valueOf((liFor+1))+":P1@";
    		}
    		
    		if(lBlk.miType == Block.TYPE_TEAM_GREEN)
    		{
    			lsRet += String.valueOf((liFor+1))+":P2@";
    		}
    		
    		if(lBlk.miType == Block.TYPE_SWAP_SPEC)
    		{
    			lsRet += String.valueOf((liFor+1))+":S@";
    		}
    	}
    	
    	return lsRet;
    }
    
    /**
     * The name row has its real width only after layout. It is stored for the Player constructor,
     * and the player-1 name is shrunk to 14 and then 12 sp if it still does not fit.
     */
    @Override
 	public void onWindowFocusChanged(boolean hasFocus) 
 	{
 		super.onWindowFocusChanged(hasFocus);
 		
 		miAntNameSize = ((TableRow)findViewById(R.id.p1_name_row)).getWidth();
 		TextView lAntName = (TextView)findViewById(R.id.ant_name_p1);
 		//Verify the size of the antname for optimal size.
 		float lfSizeName = lAntName.getPaint().measureText(lAntName.getText().toString(),0,lAntName.getText().toString().length());
 		if(lfSizeName > miAntNameSize)
 		{
 			if(miAntNameSize > 0)
 			{
		 		lAntName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		 		lfSizeName = lAntName.getPaint().measureText(lAntName.getText().toString(),0,lAntName.getText().toString().length());
		 		//Verify the size of the antname for optimal size.
		 		if(lfSizeName > miAntNameSize)
		 		{
		 			lAntName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		 		}
 			}
 		}
 	}
}
