// Stand-in for Android itself: under Robolectric this class plays the device and the system that
// starts the app's process, service and activities. See the class comment below.
package teldetra.conqueror;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import teldetra.server.ServerConn;
import teldetra.service.ConquerorGameService;

/**
 * Plays the part of Android for the app under Robolectric: it is the device (IMEI, Wi-Fi MAC,
 * granted permissions), starts the app's process, runs its service, starts the activities that
 * the app asks for and hands their results back, and lets time pass. It also shows a player what
 * a screen holds: its texts and buttons, the toasts and dialogs, and a PNG of it.
 */
public class Host
{
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<ConquerorGameService> service;
    /**
     * mStack and mRequests run in step: entry i of mRequests is the request code the screen at i
     * was started with, or -1 when no result is wanted.
     */
    final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    final List<Integer> mRequests = new ArrayList<>();
    /**
     * Handed back as SCAN_RESULT whenever an implicit intent is started.
     */
    String msScanned = null;
    /**
     * The toasts already reported, so Toasts returns only newer ones.
     */
    int miToasts;
    /**
     * Static, so numbering goes on across restarts within one run and the PNGs sort in step order.
     */
    static int miShot = 0;

    /** A new process of the app on the device with this IMEI and Wi-Fi MAC; its files stay. */
    public Host(String psImei, String psMac) throws Exception
    {
        // Runs before anything of the app, so the service and the screens see first-load statics.
        NewProcess();
        // Toasts shown before this Host was made in the same run are not reported again.
        miToasts = shadowOf(app).getShownToasts().size();
        // AsyncTasks run at once on the calling thread, so their results are in place when Pump
        // goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Granted before the device ID and MAC are set, so the app can read both.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(psImei);
        WifiInfo lWifi = ShadowWifiInfo.newInstance();
        shadowOf(lWifi).setMacAddress(psMac);
        shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setConnectionInfo(lWifi);
        // Starting an intent that resolves to no activity throws, as on a device. Scanner turns
        // this off.
        shadowOf(app).checkActivities(true);
        // As on a device, unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        service = Robolectric.buildService(ConquerorGameService.class).create();
        // Every bindService hands back the binder of this one service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConquerorGameService.class), service.get().onBind(null));
    }

    /** What a new process starts with: the app's static state as its classes first load it. */
    static void NewProcess() throws Exception
    {
        // Statics outlive a Robolectric activity. Without this reset, a restart would see the last
        // process's game, player and flags.
        Set(ConquerorGameService.class, "mNotiManager", null);
        Set(ConquerorGameService.class, "mNoti", null);
        Set(ConquerorGameService.class, "mPI", null);
        Set(ConquerorGameService.class, "mCallBack", null);
        Set(ConquerorGameService.class, "mWebConn", new ServerConn());
        Set(ConquerorGameService.class, "mDB", null);
        Set(ConquerorGameService.class, "mGamerInfo", null);
        Set(ConquerorGameService.class, "mbGameON", false);
        Set(ConquerorGameService.class, "mCountryFlag", null);
        Set(ConquerorMainActivity.class, "mGame", null);
        Set(ConquerorMainActivity.class, "mAllowServerResponse", false);
        Set(ConquerorMainActivity.class, "mGameFeedOn", false);
        Set(ConquerorMainActivity.class, "mbWaitOnline", true);
        Set(ConquerorMainActivity.class, "msCountry", "");
        Set(ConquerorMainActivity.class, "mbOnline", false);
        // The game screen counts as not in front until a ConquerorMainActivity resumes.
        TeldeTra.activityPaused();
        // Static handlers would otherwise still deliver messages from the last process into its
        // gone screens.
        for (Class<?> lClass : new Class<?>[] {ConquerorGameService.class, ConquerorMainActivity.class, VsOnline.class})
        {
            for (Field lField : lClass.getDeclaredFields())
            {
                if (Handler.class.isAssignableFrom(lField.getType()) && java.lang.reflect.Modifier.isStatic(lField.getModifiers()))
                {
                    lField.setAccessible(true);
                    ((Handler) lField.get(null)).removeCallbacksAndMessages(null);
                }
            }
        }
    }

    static void Set(Class<?> pClass, String psField, Object pValue) throws Exception
    {
        // getDeclaredField sees only fields declared in pClass itself. An unknown name throws
        // NoSuchFieldException.
        Field lField = pClass.getDeclaredField(psField);
        lField.setAccessible(true);
        lField.set(null, pValue);
    }

    /** The player starts the app from the launcher. */
    public Activity Start() throws Exception
    {
        Intent lIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // -1: nobody waits for a result from the first screen.
        Launch(lIntent, -1);
        Pump();
        return Top();
    }

    /** The scanner app that reads this text, or none installed when null. */
    public void Scanner(String psText)
    {
        msScanned = psText;
        shadowOf(app).checkActivities(psText == null);
    }

    public Activity Top()
    {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    void Launch(Intent pIntent, int piRequest) throws Exception
    {
        // The app's screens that bind the service start it first; a start before each screen
        // stands for that (a repeated start only reopens the database and rereads the player).
        service.startCommand(0, mStack.size() + 1);
        // The screen in front is paused before the new one is set up, the order Android keeps.
        if (!mStack.isEmpty())
        {
            mStack.get(mStack.size() - 1).pause();
        }
        // Only intents naming a component get here. The class is loaded from that name.
        Class<? extends Activity> lClass = Class.forName(pIntent.getComponent().getClassName()).asSubclass(Activity.class);
        mStack.add(Robolectric.buildActivity(lClass, pIntent).setup());
        mRequests.add(piRequest);
    }

    /** Runs what the app has queued until it waits for the player or for time to pass. */
    public void Pump() throws Exception
    {
        // Capped at 100 rounds, so screens that keep starting screens cannot hang the run. At the
        // cap it returns without error.
        for (int liRound = 0; liRound < 100; liRound++)
        {
            // Idle first, so the posted work that starts or finishes screens has run before the
            // checks below.
            shadowOf(Looper.getMainLooper()).idle();
            if (!Step())
            {
                return;
            }
        }
    }

    boolean Step() throws Exception
    {
        Activity lTop = Top();
        // A for-result start shows up in both lists, while a plain start shows up only as an
        // intent. Then lForResult is null and the request is -1.
        ShadowActivity.IntentForResult lForResult = shadowOf(app).getNextStartedActivityForResult();
        Intent lStarted = shadowOf(app).getNextStartedActivity();
        // Service starts are drained and dropped, since Launch drives the one service itself.
        while (shadowOf(app).getNextStartedService() != null) { }
        if (lStarted != null)
        {
            int liRequest = lForResult != null ? lForResult.requestCode : -1;
            // Any implicit intent is answered as the scanner, with RESULT_OK and msScanned.
            if (lStarted.getComponent() == null)
            {
                // Another app's screen: the scanner reads its code and answers.
                Intent lData = new Intent().putExtra("SCAN_RESULT", msScanned);
                Deliver(lTop, liRequest, Activity.RESULT_OK, lData);
                return true;
            }
            Launch(lStarted, liRequest);
            return true;
        }
        // Searches from the top down and handles one finished screen per call. Pump keeps calling
        // until none is left.
        for (int liFor = mStack.size() - 1; liFor >= 0; liFor--)
        {
            ActivityController<? extends Activity> lController = mStack.get(liFor);
            if (lController.get().isFinishing())
            {
                mStack.remove(liFor);
                int liRequest = mRequests.remove(liFor);
                // After the removal, the size equals liFor only if the finished screen was on top.
                boolean lbWasTop = liFor == mStack.size();
                if (lbWasTop)
                {
                    // Only the screen on top is resumed, so only it needs a pause before stop.
                    lController.pause();
                }
                if (lbWasTop && !mStack.isEmpty())
                {
                    ShadowActivity lShadow = shadowOf(lController.get());
                    // The result reaches the screen below before it resumes, the same order as on
                    // a device.
                    Deliver(Top(), liRequest, lShadow.getResultCode(), lShadow.getResultIntent());
                    mStack.get(mStack.size() - 1).resume();
                }
                lController.stop().destroy();
                return true;
            }
        }
        return false;
    }

    static void Deliver(Activity pTo, int piRequest, int piResult, Intent pData) throws Exception
    {
        // Request -1 wanted no result, and an empty stack has nobody to tell.
        if (pTo == null || piRequest < 0)
        {
            return;
        }
        // onActivityResult is protected, so it is reached by reflection.
        Method lMethod = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        lMethod.setAccessible(true);
        lMethod.invoke(pTo, piRequest, piResult, pData);
    }

    /** The player leaves the app with Home and comes back to the screen in front. */
    public void HomeAndBack() throws Exception
    {
        mStack.get(mStack.size() - 1).pause().stop().restart().resume();
        Pump();
    }

    /** Lets this much time pass, a second at a time, running what falls due. */
    public void Wait(double pdSeconds) throws Exception
    {
        // One second at a time, so what falls due each second, and the screens it opens, run
        // before the next. For example, 2.5 waits 1 s, 1 s, then 0.5 s.
        for (double ldFor = 0; ldFor < pdSeconds; ldFor += 1)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (1000 * Math.min(1, pdSeconds - ldFor))));
            Pump();
        }
    }

    public View Find(String psId)
    {
        // Looks the id up by its resource name. An unknown name gives 0.
        int liId = app.getResources().getIdentifier(psId, "id", app.getPackageName());
        return Top().findViewById(liId);
    }

    /** The player taps the view with this id on the screen in front. */
    public void Tap(String psId) throws Exception
    {
        View lView = Find(psId);
        // Hidden views count as absent, so a step cannot tap what the player cannot see.
        if (lView == null || !lView.isShown())
        {
            throw new IllegalStateException("no " + psId + " on the screen");
        }
        lView.performClick();
        Pump();
    }

    /** The player touches the view at this point of it. */
    public void Touch(View pView, float pfX, float pfY) throws Exception
    {
        // Down and up at the same point, so the view sees a tap, not a drag.
        MotionEvent lDown = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pfX, pfY, 0);
        pView.dispatchTouchEvent(lDown);
        pView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, pfX, pfY, 0));
        Pump();
    }

    /** The player touches the middle of the board line with this tag ("1A", "6B", ...). */
    public void Line(String psTag) throws Exception
    {
        ConquerorMainActivity lMain = (ConquerorMainActivity) Top();
        // The tag must be a key of mLines4Blocks. Otherwise lLine is null and the touch throws.
        ConquerorMainActivity.Line4Block lLine = lMain.mLines4Blocks.get(psTag);
        Touch(lMain.mBoardView, lLine.mRectPosScreen.centerX(), lLine.mRectPosScreen.centerY());
    }

    /** The player picks this item of the options menu. */
    public void Menu(int piItem) throws Exception
    {
        shadowOf(Top()).clickMenuItem(piItem);
        Pump();
    }

    /** The player types into a text field. */
    public void Type(String psId, String psText)
    {
        ((TextView) Find(psId)).setText(psText);
    }

    /** Reads the QR code that the screen shows, as a friend's scanner would. */
    public String QrCode() throws Exception
    {
        Bitmap lBmp = ((BitmapDrawable) ((ImageView) Find("qrcode_view")).getDrawable()).getBitmap();
        int[] lPixels = new int[lBmp.getWidth() * lBmp.getHeight()];
        lBmp.getPixels(lPixels, 0, lBmp.getWidth(), 0, 0, lBmp.getWidth(), lBmp.getHeight());
        BinaryBitmap lBinary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(lBmp.getWidth(), lBmp.getHeight(), lPixels)));
        // Throws when no QR code can be found in the bitmap.
        return new QRCodeReader().decode(lBinary).getText();
    }

    public Dialog Dialog()
    {
        // Only the latest dialog counts, and only while it still shows. A dismissed one gives
        // null.
        Dialog lDialog = ShadowDialog.getLatestDialog();
        return lDialog != null && lDialog.isShowing() ? lDialog : null;
    }

    /** The toasts shown since the last call. */
    public List<String> Toasts() throws Exception
    {
        List<String> lRet = new ArrayList<>();
        List<Toast> lAll = shadowOf(app).getShownToasts();
        // ShadowToast keeps the text in a private field, so it is read by reflection.
        Field lText = ShadowToast.class.getDeclaredField("text");
        lText.setAccessible(true);
        // miToasts moves past each toast read, so every toast is returned once.
        for (; miToasts < lAll.size(); miToasts++)
        {
            lRet.add((String) lText.get(shadowOf(lAll.get(miToasts))));
        }
        return lRet;
    }

    /** What the screen in front shows: its texts, then the buttons a player can tap. */
    public String Screen()
    {
        if (Top() == null)
        {
            return "(the app is closed)";
        }
        StringBuilder lTexts = new StringBuilder();
        StringBuilder lButtons = new StringBuilder();
        Walk(Top().getWindow().getDecorView(), lTexts, lButtons);
        return Top().getClass().getSimpleName() + ": texts [" + lTexts + "] buttons [" + lButtons + "]";
    }

    void Walk(View pView, StringBuilder pTexts, StringBuilder pButtons)
    {
        // A hidden or gone view hides its children too, so the walk stops there.
        if (pView.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (pView instanceof TextView && ((TextView) pView).getText().length() > 0)
        {
            pTexts.append(pTexts.length() > 0 ? " | " : "").append(((TextView) pView).getText());
        }
        // Image views with a click listener and an id count as buttons. They are listed by
        // resource name.
        if (pView instanceof ImageView && pView.hasOnClickListeners() && pView.getId() > 0)
        {
            pButtons.append(pButtons.length() > 0 ? " " : "").append(app.getResources().getResourceEntryName(pView.getId()));
        }
        if (pView instanceof ViewGroup)
        {
            for (int liFor = 0; liFor < ((ViewGroup) pView).getChildCount(); liFor++)
            {
                Walk(((ViewGroup) pView).getChildAt(liFor), pTexts, pButtons);
            }
        }
    }

    /** Writes the screens in front, the lower ones under the translucent ones, as one PNG. */
    public File Shot(File pDir, String psName) throws Exception
    {
        View lTop = Top().getWindow().getDecorView();
        // At least 1 by 1, since createBitmap throws on a zero size, as with a screen not yet laid
        // out.
        Bitmap lBmp = Bitmap.createBitmap(Math.max(1, lTop.getWidth()), Math.max(1, lTop.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas lCanvas = new Canvas(lBmp);
        // Drawn from the bottom of the stack up, so translucent screens lie over the ones below.
        for (ActivityController<? extends Activity> lController : mStack)
        {
            lController.get().getWindow().getDecorView().draw(lCanvas);
        }
        pDir.mkdirs();
        // Numbered by miShot, so the fifth shot, of step tap:defier, is 05-tap_defier.png.
        File lFile = new File(pDir, String.format("%02d-%s.png", ++miShot, psName));
        try (FileOutputStream lOut = new FileOutputStream(lFile))
        {
            lBmp.compress(Bitmap.CompressFormat.PNG, 100, lOut);
        }
        return lFile;
    }
}
