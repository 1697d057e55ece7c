package teldetra.conqueror;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * Shows the end-of-game screen. It displays a blue or green winner banner, the winner's name and
 * two buttons, and returns PLAY_AGAIN true or false on the starting intent with RESULT_OK.
 * DefineScreenSize turns the display metrics into a pixel unit and a usable height. onCreate uses
 * them for row and table margins, and onResume uses them for the sizes of the images, so it must
 * run first. Sound 0 is loaded in onCreate, played by the back button and released in onDestroy.
 */
public class GameOverDialog extends Activity
{
    private Intent      mIntent;
    ImageView           mLogoWinner;
    static TextView     mWinnerName;
    static ImageView    mWinnerLogo;
    ImageView           mBackMenu;
    ImageView           mPlayAgain;
    /**
     * Created in the constructor so it exists before onCreate loads sounds into it; onDestroy sets
     * it to null.
     */
    SoundManager        mSoundManager;
       
    int     miPlayerWinner = -1;
    int     miWinnerTeam = -1;
    int     miGameMode;
    String  mPlayerName = "";
    /**
     * A pixel unit derived from the screen density in DefineScreenSize, used for margins and
     * button sizes.
     */
    int     miDispDensity = 0;
    int     miDispHeight = 0;
    int     miDispWidth = 0;
    int     miMetricType = 0;
    
    public GameOverDialog()
    {
        mSoundManager = new SoundManager();
    }
        
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {     
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_over_vs);
        mIntent = getIntent();
        if ( null == mIntent )
        {
            finish();
        }
        else
        {
            // Must come before the margin code below, which reads the size fields it fills.
            DefineScreenSize();
            mSoundManager.initSounds(getBaseContext());
            // Sound id 0 is the one the back button plays.
            mSoundManager.addSound(0, R.raw.teldetra_back);
            miPlayerWinner  = mIntent.getIntExtra("PLAYER", -1);
            // Team 0 selects the blue banner in onResume; any other value, including the -1
            // default, selects green.
            miWinnerTeam    = mIntent.getIntExtra("WINNER_TEAM",-1);
            mPlayerName     = mIntent.getStringExtra("PLAYER_NAME");
            miGameMode      = mIntent.getIntExtra("GAME_MODE", 0);

            mPlayAgain      = (ImageView)findViewById(R.id.play_again);
            mBackMenu       = (ImageView)findViewById(R.id.back_menu);
            
            // Any other mode keeps the image from the layout.
            if ( miGameMode == ConquerorMainActivity.VS_CPU ){ mPlayAgain.setImageResource(R.drawable.new_game_vs_cpu); }
            if ( miGameMode == ConquerorMainActivity.VS ){ mPlayAgain.setImageResource(R.drawable.new_game_vs); }
            if ( miGameMode == ConquerorMainActivity.VS_FRIEND ){ mPlayAgain.setImageResource(R.drawable.new_game_vs_qr_code); }
            if ( miGameMode == ConquerorMainActivity.VS_ONLINE ){ mPlayAgain.setImageResource(R.drawable.new_game_vs_online); }        
            
            TableRow lWinnerNameR = (TableRow)findViewById(R.id.winner_name_row);
            TableLayout.LayoutParams  lLPT = (TableLayout.LayoutParams)lWinnerNameR.getLayoutParams();
            lLPT.setMargins(0, 5, 0, 0);
            lWinnerNameR.setLayoutParams(lLPT);
            
            TableRow lWinnerLogoR = (TableRow)findViewById(R.id.winner_logo_row);
            TableLayout.LayoutParams  lLPT2 = (TableLayout.LayoutParams)lWinnerLogoR.getLayoutParams();
            // For example, a unit of 52 px gives a top margin of 52 / 6 = 8 px.
            lLPT2.setMargins(0, miDispDensity/6, 0, 0);
            lWinnerLogoR.setLayoutParams(lLPT2);

            TableRow lPlayAgainR = (TableRow)findViewById(R.id.play_again_row);
            TableLayout.LayoutParams  lLPT3 = (TableLayout.LayoutParams)lPlayAgainR.getLayoutParams();
            lLPT3.setMargins(0, 0, 0, 0);
            lPlayAgainR.setLayoutParams(lLPT3);

            TableLayout     lTableView = (TableLayout)findViewById(R.id.game_over_vs_view);
            LinearLayout.LayoutParams lLP = (LinearLayout.LayoutParams)lTableView.getLayoutParams();
            // A quarter of the width on each side and 15% of the height above and below; on a 720
            // px wide screen that is 180 px per side, leaving the table half the width.
            lLP.setMargins((int)(miDispWidth*0.25), (int)(miDispHeight*0.15), (int)(miDispWidth*0.25), (int)(miDispHeight*0.15));
            lTableView.setLayoutParams(lLP);            
        }
    }
       
    @Override
    protected void onResume()
    {
        // Listeners are set on every resume, each time replacing the previous ones.
        mPlayAgain.setOnClickListener(new View.OnClickListener() 
        {            
            @Override
            public void onClick(View v) 
            {  
                mIntent.putExtra("PLAY_AGAIN", true);
                setResult(RESULT_OK, mIntent);
                finish();
            }
        });
        
        mBackMenu.setOnClickListener(new View.OnClickListener() 
        {            
            @Override
            public void onClick(View v) 
            {      
                // The null check guards against a click arriving after onDestroy has cleared the
                // sound manager.
                if ( mSoundManager != null )
                {
                    mSoundManager.playSound(0);
                }
                mIntent.putExtra("PLAY_AGAIN", false);
                setResult(RESULT_OK, mIntent);
                finish();
            }
        });
        
        if ( miWinnerTeam == 0 )
        {
            mLogoWinner = (ImageView)findViewById(R.id.winner_logo);
            mLogoWinner.setImageResource(R.drawable.blue_wins);
        }
        else
        {
            mLogoWinner = (ImageView)findViewById(R.id.winner_logo);
            mLogoWinner.setImageResource(R.drawable.green_wins);
        }
        
        TextView    lTitle = (TextView)findViewById(R.id.winner_name);  
        lTitle.setText(mPlayerName );
        lTitle.setTypeface(null, Typeface.BOLD);
        lTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        
        // The banner is sized to half the width and 40% of the usable height.
        ViewGroup.LayoutParams lLPT = mLogoWinner.getLayoutParams();
        lLPT.width = (int)(miDispWidth * 0.5);
        lLPT.height = (int)(miDispHeight * 0.4);
        mLogoWinner.setLayoutParams(lLPT);
        
        ViewGroup.LayoutParams lLPT2 = mPlayAgain.getLayoutParams();
        // With a unit of 52 px, play-again is (int)(88.4 + 0.05) = 88 px square and back-menu is
        // (int)(78.05) = 78 px square.
        lLPT2.width = (int)(miDispDensity * 1.7 + 0.05);
        lLPT2.height = (int)(miDispDensity * 1.7 + 0.05);
        mPlayAgain.setLayoutParams(lLPT2);

        ViewGroup.LayoutParams lLPT3 = mBackMenu.getLayoutParams();
        lLPT3.width = (int)(miDispDensity * 1.5 + 0.05);
        lLPT3.height = (int)(miDispDensity * 1.5 + 0.05);
        mBackMenu.setLayoutParams(lLPT3);
        
        super.onResume();
    }
    
    @Override
    protected void onStop()
    {
        // Marks the result intent with "Stop" = "0" each time the screen stops.
        mIntent.putExtra("Stop", "0");        
        super.onStop();
    }
    
    @Override
    protected void onDestroy()
    {
        // Stops sound 0 before releasing the manager, then clears the field so the back listener's
        // null check skips playback.
        mSoundManager.StopSound(0);
        mSoundManager.ReleaseSound();
        mSoundManager = null;
        super.onDestroy();
    }
    
    /**
     * For each known density bucket the unit is density * 16 + densityDpi / 16, rounded down after
     * adding 0.5, and a fixed number of pixels comes off the height. For example, medium (1.0, 160
     * dpi) gives 16 + 10 + 0.5 = 26.5, so the unit is 26, with 32 px taken from the height; xhigh
     * (2.0, 320 dpi) gives a unit of 52 with 64 px taken off. Any other dpi uses dpi / 16 and the
     * full height, so 213 dpi gives 13. Width is always the full pixel width.
     */
    public void DefineScreenSize()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        miMetricType = metrics.densityDpi;
        switch (metrics.densityDpi)
        {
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
                
            case DisplayMetrics.DENSITY_LOW:
                miDispDensity = (int)(metrics.density * 16 +(metrics.densityDpi / 16)  + .5);
                miDispHeight = metrics.heightPixels - 24;
                miDispWidth = metrics.widthPixels ;
                break;
                
            case DisplayMetrics.DENSITY_XHIGH:
                miDispDensity = (int)(metrics.density * 16 + (metrics.densityDpi / 16) + .5);
                miDispHeight = metrics.heightPixels - 64;            
                miDispWidth = metrics.widthPixels ;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                miDispDensity = (int)(metrics.density * 16 + (metrics.densityDpi / 16) + .5);
                miDispHeight = metrics.heightPixels - 80;            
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
