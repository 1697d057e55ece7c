/*
 * Collects a text label for a QR entry and hands it back to the calling activity as the activity
 * result. The starting intent supplies TYPE_DISPLAY and QRCODE_ID. onResume shows a DialogFragment
 * built by the nested class, which holds an EditText. OK calls doPositiveClick and Cancel calls
 * doNegativeClick, and both finish with the starting intent as the result. The activity and the
 * dialog share state through static fields, so onCreate must set the fragment manager before
 * showDialogAddPOI can run.
 */
package teldetra.conqueror;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class DonwloadQrReaderFromMkt extends FragmentActivity
{
    /**
     * The intent that started the activity is also the result intent, so every extra put on it
     * here goes back to the caller.
     */
    private Intent          mIntent;
    /**
     * These are static so that the static showDialogAddPOI and the nested dialog class can reach
     * them; each onCreate overwrites them with the newest instance's objects.
     */
    static LayoutInflater   mFactory;
    static FragmentManager  mFragmentManager;
    /**
     * Set to the EditText that onCreateDialog creates; the OK handler reads the label from it.
     */
    static TextView         mLabelQrSpec; 
    static TextView         mLabelInfo;
    static LinearLayout     mLayPersonalTrk1;
    static LinearLayout     mLayIncremental;  
    static LinearLayout     mLayPersonalTrk2; 
    static TextView         mLimitMessage;
    
    int                     miType = 0;
    String                  msId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {        
        super.onCreate(savedInstanceState);

        mFragmentManager = getSupportFragmentManager();
        mFactory = LayoutInflater.from(this);
        
        mIntent = getIntent();        
        if ( mIntent == null )
        {
            finish();
        }
    }
    
    @Override
    protected void onResume()
    {
        // A missing TYPE_DISPLAY extra yields the -1 default, and the activity then closes without
        // a result.
        miType = mIntent.getIntExtra("TYPE_DISPLAY", -1);
        if (miType == -1){ finish(); }
        else
        {
            // QRCODE_ID is read and put back on the same intent, so the result carries it as well;
            // if it is absent, null is stored.
            msId = mIntent.getStringExtra("QRCODE_ID");
            mIntent.putExtra("QRCODE_ID", msId);
            // A resume shows the "dialog" fragment only when none is up, so coming back to this
            // screen does not stack another dialog on top.
            if (mFragmentManager.findFragmentByTag("dialog") == null)
                showDialogAddPOI(miType);        
        }
        super.onResume();
    }       
    
    /**
     * Uses the static fragment manager set in onCreate; the "dialog" tag is the one onResume looks
     * up.
     */
    public static void showDialogAddPOI(int piType) 
    {
        DialogFragment newFragment = DisplayAddPOISpecQRDialog.newInstance(piType);
        newFragment.show(mFragmentManager, "dialog");
    }
    
    /**
     * All three values go back as strings; for example, type 3 with limit 1 gives QR_TYPE "3" and
     * MAX_LIMIT "1".
     */
    public void doPositiveClick(int piType, String psLabel, int piMaxLim) 
    {          
        mIntent.putExtra("LABEL_QR", psLabel);
        mIntent.putExtra("MAX_LIMIT", String.valueOf(piMaxLim));        
        mIntent.putExtra("QR_TYPE", String.valueOf(piType));
        setResult(RESULT_OK, mIntent);
        finish();        
    }
    
    public void doNegativeClick() 
    {
        setResult(RESULT_CANCELED, mIntent);
        finish();        
    }
    
    public static class DisplayAddPOISpecQRDialog extends DialogFragment 
    {
        /**
         * Both start at defaults; miType is replaced from the arguments, while miMaxLim stays 1
         * and is what doPositiveClick receives.
         */
        int     miType = -1;
        int     miMaxLim = 1;

        /**
         * The type travels in the fragment arguments under "Type" so that it is still there if the
         * fragment is rebuilt.
         */
        public static DisplayAddPOISpecQRDialog newInstance(int piType) 
        {
            DisplayAddPOISpecQRDialog f = new DisplayAddPOISpecQRDialog();
            // Supply the type as an argument.
            Bundle args = new Bundle();
            args.putInt("Type", piType);
            f.setArguments(args);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) 
        {        
            miType = getArguments().getInt("Type");
            int liIcon = 0;
            String lsTitle = "";
            AlertDialog.Builder lDlg = new AlertDialog.Builder(getActivity()).setIcon(liIcon).setTitle(lsTitle);
            lDlg.setInverseBackgroundForced(true);            
            // A new EditText is made for each dialog and stored in the shared static field the OK
            // listener reads.
            mLabelQrSpec = new EditText(getActivity());
            lDlg.setView(mLabelQrSpec);
                                  
            lDlg.setPositiveButton("OK", new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // A blank or whitespace-only label closes this dialog and opens a fresh one
                    // with the same type, plus a toast, so OK cannot finish without a label;
                    // otherwise the untrimmed text is passed on.
                    if ( mLabelQrSpec.getText().toString().trim().compareTo("") == 0 )
                    {
                        dialog.dismiss();
                        showDialogAddPOI(miType);   
                        Toast.makeText(getActivity(),"Label is required!",Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        ((DonwloadQrReaderFromMkt)getActivity()).doPositiveClick(miType, mLabelQrSpec.getText().toString(), miMaxLim);
                    }
                }
            });

            // Cancel finishes the activity with RESULT_CANCELED through doNegativeClick.
            lDlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                    ((DonwloadQrReaderFromMkt)getActivity()).doNegativeClick();
                }
            });
                
            AlertDialog lAlertDlg = lDlg.create();
            // Touching outside the dialog does not dismiss it, so only the buttons or back close
            // it.
            lAlertDlg.setCanceledOnTouchOutside(false);   
            lAlertDlg.getWindow().setGravity(Gravity.CENTER);
            return lAlertDlg;
        }
    }

}
