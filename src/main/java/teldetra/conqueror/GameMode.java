/*
 * Tracks win, loss and other counters for each opponent in a map. For friend games the map is
 * keyed by friend id, and for every other mode it is keyed by the mode number as a string.
 * UpdateCreateInfo finds or creates the entry, then lets it parse a pipe-separated text such as
 * "W3|L1|S0|R2". FormatGameInfo goes the other way and turns the four counters into URL-safe
 * Base64 text.
 */
package teldetra.conqueror;

import android.util.Base64;

import java.util.HashMap;

public class GameMode
{
    HashMap<String,GameInfo>    mGameInfo;

    public GameMode()
    {
        mGameInfo = new HashMap<String,GameInfo>();
    }
    
    /**
     * -1 in any counter or mode means the value has not been set.
     */
    class GameInfo
    {
        int     miW ;
        int     miL ;
        int     miS ;
        int     miR ;
        String  msFriendId;
        int     miMode;
        
        public GameInfo()
        {
            miW = -1;
            miL = -1;
            miS = -1;
            miR = -1;
            msFriendId = new String();
            miMode = -1;
        }
        
        public String FormatGameInfo()
        {
            // Every counter is written, -1 included, so a blank record formats as
            // "W-1|L-1|S-1|R-1" before encoding; URL_SAFE swaps '+' and '/' for '-' and '_', and
            // NO_WRAP keeps it on one line.
            String lsRet = String.format("W%d|L%d|S%d|R%d",miW,miL,miS,miR);
            lsRet = Base64.encodeToString(lsRet.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_CLOSE);
            return lsRet;
        }
        
        /**
         * All four counters reset to -1 first, so any field missing from psData stays unset;
         * miMode and msFriendId are not touched.
         */
        public void DecodeGameInfo(String psData)
        {
            String[] lsInfo        = psData.split("\\|");   
            miR = -1;
            miS = -1; 
            miL = -1; 
            miW = -1;            
            // The first letter of each part, in any case, picks the counter and the rest is parsed
            // as an int; "W3|l1|S0" gives W 3, L 1, S 0, R -1. Unknown letters are ignored, and a
            // non-numeric rest such as "Wx" throws NumberFormatException.
            for(int liFor = 0; liFor < lsInfo.length; liFor ++)
            {
                String lsPart = lsInfo[liFor];
                // Parsing stops at the first empty part, so "W3||L1" leaves L at -1; an empty
                // psData splits to one empty part and leaves all four at -1.
                if ( lsPart.length() < 1 ){ break; }
                if (lsPart.substring(0,1).compareToIgnoreCase("S") == 0) { miS = Integer.valueOf(lsPart.substring(1)); }
                if (lsPart.substring(0,1).compareToIgnoreCase("L") == 0) { miL = Integer.valueOf(lsPart.substring(1)); }
                if (lsPart.substring(0,1).compareToIgnoreCase("W") == 0) { miW = Integer.valueOf(lsPart.substring(1)); }
                if (lsPart.substring(0,1).compareToIgnoreCase("R") == 0) { miR = Integer.valueOf(lsPart.substring(1)); }
            }
        }
    }
    
    public void UpdateCreateInfo(String psInfo, String psFriendId, int piMode)
    {
        // Mode 2 entries use the friend id as their key; every other mode uses the mode number as
        // its key. A key not held yet gets a new entry with its friend id and mode.
        if ( piMode == ConquerorMainActivity.VS_FRIEND )
        {
            // A blank friend id is ignored for friend games, and a null one throws at trim.
            if ( psFriendId.trim().length() > 0 )
            {
                if ( mGameInfo.get(psFriendId) == null )
                {
                    GameInfo lFriend = new GameInfo();
                    lFriend.msFriendId = psFriendId;
                    lFriend.miMode = piMode;
                    lFriend.DecodeGameInfo(psInfo);
                    mGameInfo.put(psFriendId, lFriend);
                }
                else
                {
                    GameInfo lFriend = mGameInfo.get(psFriendId);
                    lFriend.DecodeGameInfo(psInfo);
                    mGameInfo.put(psFriendId, lFriend);
                }
            }
        }
        else
        {
            // For example, mode 1 is stored under the key "1"; a new entry here keeps an empty
            // friend id.
            GameInfo lRobot = mGameInfo.get(String.valueOf(piMode));
            if ( lRobot == null )
            {
                lRobot = new GameInfo();
                lRobot.miMode = piMode;
            }
            lRobot.DecodeGameInfo(psInfo);
            mGameInfo.put(String.valueOf(piMode), lRobot);
        }
    }
}
