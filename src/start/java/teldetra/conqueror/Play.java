package teldetra.conqueror;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs Conqueror in Robolectric as a player starts it, on the device given by -Dimei
 * and -Dmac, against the game server given by -Dconqueror.server. It launches ConquerorLogin,
 * follows the app to the screens it opens, and after the start and after each of the player's
 * steps (-Dsteps, comma separated) prints what the screen shows and writes a PNG of it to
 * target/screens. Steps:
 *   register:NAME:PASSWORD  fill in the registration fields and tap Play
 *   tap:ID                  tap the view with this id (new_game_vs, new_game_vs_cpu, defier, ...)
 *   line:TAG                touch the board line with this tag (1A..5A, 1C..25C, 1D, 1B, 5E, ...)
 *   board                   touch the middle of the board
 *   wait:SECONDS            let this much time pass
 *   menu:how | menu:exit    pick an item of the options menu
 *   scanner:TEXT | scanner:none   the scanner app that reads TEXT, or none installed
 *   dialog:yes | dialog:no  answer the dialog in front (dialog:yes:TEXT types TEXT in its field first)
 *   notification            tap the game's ongoing notification
 *   label                   open the label screen (DonwloadQrReaderFromMkt) as its callers do
 *   home                    leave the app with Home and come back to the same screen
 *   qr                      read the QR code on the screen
 *   restart                 start the app again
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play
{
    Host mHost;
    String msResult;
    final File mScreens = new File(System.getProperty("screens", "target/screens"));

    @Test
    public void play() throws Exception
    {
        String lsImei = System.getProperty("imei", "356938035643809");
        String lsMac = System.getProperty("mac", "00:11:22:33:44:55");
        mHost = new Host(lsImei, lsMac);
        mHost.Start();
        Show("start");
        // Splitting "" gives one empty string, so no steps means only the start is shown.
        for (String lsStep : System.getProperty("steps", "").split(","))
        {
            if (lsStep.trim().length() > 0)
            {
                // The limit of 3 keeps all colons after the second in the last part.
                // "scanner:TeldeTraConqueror:<42>" splits in three, and the scanner case joins the
                // text again.
                Do(lsStep.trim().split(":", 3));
                Show(lsStep.trim());
            }
        }
    }

    void Do(String[] psStep) throws Exception
    {
        switch (psStep[0])
        {
            case "register":
                mHost.Type("login_ant_name", psStep[1]);
                // A missing password is typed as empty.
                mHost.Type("login_ant_pwd", psStep.length > 2 ? psStep[2] : "");
                mHost.Tap("play_game_login");
                break;
            case "tap":
                mHost.Tap(psStep[1]);
                break;
            case "line":
                mHost.Line(psStep[1]);
                break;
            case "board":
                ConquerorMainActivity lMain = (ConquerorMainActivity) mHost.Top();
                mHost.Touch(lMain.mBoardView, lMain.mBoardView.getWidth() / 2, lMain.mBoardView.getHeight() / 2);
                break;
            case "wait":
                // A player's wait takes real time too, so that another device can answer meanwhile.
                for (int liFor = 0; liFor < Double.parseDouble(psStep[1]); liFor++)
                {
                    // The sleep comes first, so another device has had the second when the app's
                    // timers fire.
                    Thread.sleep(1000);
                    mHost.Wait(1);
                }
                break;
            case "menu":
                // Any word but how picks item 9.
                mHost.Menu(psStep[1].equals("how") ? ConquerorMainActivity.HOW_TO_PLAY_DLG : 9);
                break;
            case "scanner":
                mHost.Scanner(psStep[1].equals("none") ? null : psStep[1] + (psStep.length > 2 ? ":" + psStep[2] : ""));
                break;
            case "dialog":
                // Kept before the click, since the click can finish the screen and Pump then pops
                // it.
                Activity lScreen = mHost.Top();
                if (psStep.length > 2)
                {
                    // The label field is static on DonwloadQrReaderFromMkt, so the text goes in
                    // before the button is clicked.
                    DonwloadQrReaderFromMkt.mLabelQrSpec.setText(psStep[2]);
                }
                ((AlertDialog) mHost.Dialog()).getButton(psStep[1].equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                mHost.Pump();
                // A finished screen's result is kept and printed by the next Show.
                if (lScreen.isFinishing())
                {
                    Intent lData = shadowOf(lScreen).getResultIntent();
                    msResult = lScreen.getClass().getSimpleName() + " returned " + shadowOf(lScreen).getResultCode()
                            + (lData != null && lData.getExtras() != null ? " " + lData.getExtras() : "");
                }
                break;
            case "notification":
                // Taps the first active notification. With none shown, indexing [0] throws.
                mHost.app.getSystemService(NotificationManager.class).getActiveNotifications()[0].getNotification().contentIntent.send();
                mHost.Pump();
                break;
            case "label":
                // Started with request -1, so its result goes to no screen. Step dialog prints it.
                mHost.Launch(new Intent(mHost.app, DonwloadQrReaderFromMkt.class).putExtra("TYPE_DISPLAY", 1).putExtra("QRCODE_ID", "1"), -1);
                mHost.Pump();
                break;
            case "home":
                mHost.HomeAndBack();
                break;
            case "qr":
                System.out.println("  QR code: " + mHost.QrCode());
                break;
            case "restart":
                // A new process on the same device: statics are reset, and files stay.
                mHost = new Host(System.getProperty("imei", "356938035643809"), System.getProperty("mac", "00:11:22:33:44:55"));
                mHost.Start();
                break;
            default:
                throw new IllegalArgumentException("unknown step " + psStep[0]);
        }
    }

    void Show(String psStep) throws Exception
    {
        System.out.println("> " + psStep);
        if (msResult != null)
        {
            System.out.println("  " + msResult);
            msResult = null;
        }
        for (String lsToast : mHost.Toasts())
        {
            System.out.println("  toast: " + lsToast);
        }
        Dialog lDialog = mHost.Dialog();
        if (lDialog instanceof AlertDialog)
        {
            System.out.println("  dialog: " + shadowOf((AlertDialog) lDialog).getMessage());
        }
        System.out.println("  " + mHost.Screen());
        if (mHost.Top() != null)
        {
            // Characters other than letters, digits and '_' become '_', so any step makes a valid
            // file name.
            System.out.println("  screen: " + mHost.Shot(mScreens, psStep.replaceAll("[^A-Za-z0-9_]", "_")));
        }
    }
}
