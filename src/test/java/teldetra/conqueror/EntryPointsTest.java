/*
 * Drives the label screen through its dialog and checks what it hands back to its caller, then
 * checks how GameMode parses and stores win and loss counts. Open runs the activity through its
 * full start-up, so its dialog is already showing. Answer may type into the static label field,
 * then clicks a dialog button and idles the main looper so the work that the click posts runs
 * before the asserts.
 */
package teldetra.conqueror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The label dialog that a caller starts with TYPE_DISPLAY, and the per-friend and per-mode info. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest
{
    static DonwloadQrReaderFromMkt Open(Intent pIntent)
    {
        return Robolectric.buildActivity(DonwloadQrReaderFromMkt.class, pIntent).setup().get();
    }

    static Intent Display()
    {
        // The test below expects both extras to come back in the result: type 4 as QR_TYPE "4",
        // and the id unchanged.
        return new Intent().putExtra("TYPE_DISPLAY", 4).putExtra("QRCODE_ID", "qr-7");
    }

    static AlertDialog Answer(String psLabel, int piButton)
    {
        AlertDialog lDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (psLabel != null)
        {
            ((EditText) DonwloadQrReaderFromMkt.mLabelQrSpec).setText(psLabel);
        }
        lDialog.getButton(piButton).performClick();
        // Without this idle, the follow-up dialog or the finish posted by the click would not have
        // run yet when the asserts look.
        shadowOf(Looper.getMainLooper()).idle();
        return lDialog;
    }

    @Test
    public void labelDialogReturnsTheLabelAndAsksAgainWhenItIsEmpty() throws Exception
    {
        DonwloadQrReaderFromMkt lActivity = Open(Display());
        AlertDialog lFirst = Answer("  ", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Label is required!", ShadowToast.getTextOfLatestToast());
        // Two spaces count as an empty label, so the screen stays open and a new dialog replaces
        // the first one.
        assertTrue(ShadowDialog.getLatestDialog() != lFirst && ShadowDialog.getLatestDialog().isShowing());

        Answer("Front door", DialogInterface.BUTTON_POSITIVE);
        assertTrue(lActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lActivity).getResultCode());
        Intent lResult = shadowOf(lActivity).getResultIntent();
        // MAX_LIMIT is expected to be "1" even though the caller never sent it.
        assertEquals(Arrays.asList("Front door", "1", "4", "qr-7"), Arrays.asList(lResult.getStringExtra("LABEL_QR"),
                lResult.getStringExtra("MAX_LIMIT"), lResult.getStringExtra("QR_TYPE"), lResult.getStringExtra("QRCODE_ID")));
    }

    @Test
    public void cancelReturnsCanceled() throws Exception
    {
        DonwloadQrReaderFromMkt lActivity = Open(Display());
        Answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(lActivity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lActivity).getResultCode());
    }

    @Test
    public void withoutTypeDisplayTheScreenCloses() throws Exception
    {
        assertTrue(Open(new Intent()).isFinishing());
    }

    @Test
    public void gameInfoIsKeptPerFriendAndPerMode() throws Exception
    {
        GameMode lModes = new GameMode();
        // The second string for ann replaces the first one: W goes from 1 to 3, and S and R, which
        // it lacks, fall back to -1 rather than keeping 0 and 4.
        lModes.UpdateCreateInfo("W1|L2|S0|R4", "ann", 2);
        lModes.UpdateCreateInfo("W3|L2", "ann", 2);
        // Lowercase letters are read too, and with an empty friend id and mode 1 the entry is
        // expected under the key "1" with W 6 and S 5.
        lModes.UpdateCreateInfo("s5|w6", "", 1);
        GameMode.GameInfo lAnn = lModes.mGameInfo.get("ann");
        GameMode.GameInfo lRobot = lModes.mGameInfo.get("1");
        assertEquals(Arrays.asList("ann", 2, 3, 2, -1, -1), Arrays.asList(lAnn.msFriendId, lAnn.miMode, lAnn.miW, lAnn.miL, lAnn.miS, lAnn.miR));
        assertEquals(Arrays.asList(1, 6, -1, 5, -1), Arrays.asList(lRobot.miMode, lRobot.miW, lRobot.miL, lRobot.miS, lRobot.miR));
    }
}
