package teldetra.conqueror;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

/**
 * Shows the how-to-play page inside margins sized from the screen, with one back button. That
 * button plays sound 0 and finishes with RESULT_OK on the starting intent. DefineScreenSize must
 * run in onCreate before the margins are set. The sound is loaded in onCreate and released in
 * onDestroy.
 */
public class HowToPlay extends Activity
{
    private Intent      mIntent;
    ImageView           mLogoWinner;
    static TextView     mWinnerName;
    static ImageView    mWinnerLogo;
    ImageView           mBackMenu;
    ImageView           mPlayAgain;
    SoundManager        mSoundManager;
       
    int     miPlayerWinner = -1;
    int     miWinnerTeam = -1;
    int     miGameMode;
    String  mPlayerName = "";
    int     miDispDensity = 0;
    int     miDispHeight = 0;
    int     miDispWidth = 0;
    int     miMetricType = 0;
    
    public HowToPlay()
    {
        // Created in the constructor so onCreate can load sounds into it; onDestroy sets it to
        // null.
        mSoundManager = new SoundManager();
    }
        
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {     
        super.onCreate(savedInstanceState);
        setContentView(R.layout.how_to_play);
        mIntent = getIntent();
        if ( null == mIntent )
        {
            finish();
        }
        else
        {
            // Fills the size fields the margin code below reads.
            DefineScreenSize();
            mSoundManager.initSounds(getBaseContext());
            mSoundManager.addSound(0, R.raw.teldetra_back);

            mBackMenu       = (ImageView)findViewById(R.id.back_menu);
            TableLayout     lTableView = (TableLayout)findViewById(R.id.how_to_play_view);
            LinearLayout.LayoutParams lLP = (LinearLayout.LayoutParams)lTableView.getLayoutParams();
            // 10% of the width on each side and 5% of the height above and below; a 1080 px wide
            // screen gets 108 px per side.
            lLP.setMargins((int)(miDispWidth*0.1), (int)(miDispHeight*0.05), (int)(miDispWidth*0.1), (int)(miDispHeight*0.05));
            lTableView.setLayoutParams(lLP);            
        }
    }
       
    @Override
    protected void onResume()
    {       
        // Set on each resume, replacing any earlier listener.
        mBackMenu.setOnClickListener(new View.OnClickListener() 
        {            
            @Override
            public void onClick(View v) 
            {      
                // The null check covers a click after onDestroy has cleared the sound manager.
                if ( mSoundManager != null ){ mSoundManager.playSound(0); }
                setResult(RESULT_OK, mIntent);
                finish();
            }
        });
        
        super.onResume();
    }
    
    @Override
    protected void onStop()
    {
        // Marks the intent with "Stop" = "0" whenever the screen stops.
        mIntent.putExtra("Stop", "0");        
        super.onStop();
    }
    
    @Override
    protected void onDestroy()
    {
        // Stops sound 0 before releasing, then clears the field the back listener checks.
        mSoundManager.StopSound(0);
        mSoundManager.ReleaseSound();
        mSoundManager = null;
        super.onDestroy();
    }
    
    /**
     * The unit is density * 16 + densityDpi / 16 plus 0.5, truncated, and the height loses 24, 32,
     * 48 or 64 px for the low to xhigh buckets; low (0.75, 120 dpi) gives 12 + 7 + 0.5 = 19.5, a
     * unit of 19. There is no xxhigh case here, so 480 dpi takes the default: a unit of 480 / 16 =
     * 30 and the full height.
     */
    public void DefineScreenSize()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        miMetricType = metrics.densityDpi;
        switch (metrics.densityDpi)
        {
            case DisplayMetrics.DENSITY_LOW:
                miDispDensity = (int)(metrics.density * 16 + (metrics.densityDpi / 16) + .5);
                miDispHeight = metrics.heightPixels - 24;
                miDispWidth = metrics.widthPixels ;
                break;
                
            case DisplayMetrics.DENSITY_MEDIUM:
                miDispDensity = (int)(metrics.density * 16 + (metrics.densityDpi / 16) + .5);
                miDispHeight = metrics.heightPixels - 32;
                miDispWidth = metrics.widthPixels ;
                break;
                
            case DisplayMetrics.DENSITY_HIGH:
                miDispDensity = (int)(metrics.density * 16 + (metrics.densityDpi / 16) + .5);
                miDispHeight = metrics.heightPixels - 48;            
                miDispWidth = metrics.widthPixels ;
                break;
                
            case DisplayMetrics.DENSITY_XHIGH:
                miDispDensity = (int)(metrics.density * 16 + (metrics.densityDpi / 16) + .5);
                miDispHeight = metrics.heightPixels - 64;            
                miDispWidth = metrics.widthPixels ;
                break;
                
            default:
                miDispDensity = metrics.densityDpi / 16;
                miDispHeight = metrics.heightPixels ;
                miDispWidth = metrics.widthPixels ;
                break;
        }
    }
}
