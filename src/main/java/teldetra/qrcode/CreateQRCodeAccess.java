/*
 * Turns a game id into a square black-and-white QR drawable: GetQrBitmap has ZXing encode the
 * prefixed id into a miSize-by-miSize module matrix, copies that matrix into an ARGB pixel array,
 * and wraps the bitmap with the stored context's resources.
 */
package teldetra.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * The QR code of a friend game: it holds "TeldeTraConqueror:<" + id + ">", the text that
 * VsFriendOnline accepts when the code is scanned.
 */
public class CreateQRCodeAccess
{
    private static final String PREFIX = "TeldeTraConqueror:<";

    String  msId;
    Context mContext;
    int     miSize;

    public CreateQRCodeAccess(String psId, Context pContext, int piSize)
    {
        msId     = psId;
        mContext = pContext;
        miSize   = piSize;
    }

    public BitmapDrawable GetQrBitmap() throws Exception
    {
        BitMatrix lMatrix = new QRCodeWriter().encode(PREFIX + msId + ">", BarcodeFormat.QR_CODE, miSize, miSize);
        int[] lPixels = new int[miSize * miSize];
        for (int liY = 0; liY < miSize; liY++)
        {
            for (int liX = 0; liX < miSize; liX++)
            {
                // Pixels go in row by row, matching the width createBitmap uses as stride; with
                // miSize 200, the module at x 3, y 2 lands at index 403.
                lPixels[liY * miSize + liX] = lMatrix.get(liX, liY) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap lBmp = Bitmap.createBitmap(lPixels, miSize, miSize, Bitmap.Config.ARGB_8888);
        return new BitmapDrawable(mContext.getResources(), lBmp);
    }
}
