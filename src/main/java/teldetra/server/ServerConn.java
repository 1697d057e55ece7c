package teldetra.server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * The app's client of the game server. Each call posts a form to BASE/conqueror/ACTION and
 * returns the server's reply: a status (":01" done, ":-100" not signed in, ":-402" device
 * registered under another key, ":100" rematch asked) and then JSON. A sign-in or registration
 * that the server accepts is kept, so that later calls reach that player, until ShutDown.
 */
public class ServerConn
{
    /** Reply when the server can't be reached; no caller takes it for success. */
    static final String NO_SERVER = ":-1";

    String msGamerKey  = "";
    String msUniqueKey = "";

    /** The server's base address: the setting conqueror.server, else the game's own host. */
    public static String GetServerBase()
    {
        return System.getProperty("conqueror.server", "http://gameserver.example");
    }

    String Call(String psAction, String... psParams)
    {
        try
        {
            // Every call carries the kept keys. Before a sign-in and after ShutDown, both are
            // empty.
            StringBuilder lsBody = new StringBuilder("gamer_key=" + URLEncoder.encode(msGamerKey, "UTF-8")
                    + "&unique_key=" + URLEncoder.encode(msUniqueKey, "UTF-8"));
            // Params come as name, value pairs, and a last name without a value is dropped. Only
            // values are URL-encoded, so names must already be form-safe.
            for (int liFor = 0; liFor + 1 < psParams.length; liFor += 2)
            {
                lsBody.append('&').append(psParams[liFor]).append('=').append(URLEncoder.encode(psParams[liFor + 1], "UTF-8"));
            }
            HttpURLConnection lConn = (HttpURLConnection) new URL(GetServerBase() + "/conqueror/" + psAction).openConnection();
            // Up to 3 s to connect and 10 s per read. A timeout, like any other exception, becomes
            // NO_SERVER.
            lConn.setConnectTimeout(3000);
            lConn.setReadTimeout(10000);
            lConn.setDoOutput(true);
            lConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Sends the device's language tag, for example en-US, with each call.
            lConn.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag());
            OutputStream lOut = lConn.getOutputStream();
            lOut.write(lsBody.toString().getBytes("UTF-8"));
            lOut.close();
            // getInputStream throws on an HTTP error status, so such replies also come back as
            // NO_SERVER.
            InputStream lIn = lConn.getInputStream();
            ByteArrayOutputStream lData = new ByteArrayOutputStream();
            byte[] lBuf = new byte[4096];
            for (int liRead; (liRead = lIn.read(lBuf)) > 0; )
            {
                lData.write(lBuf, 0, liRead);
            }
            lIn.close();
            // Decoded once over all bytes, so a multi-byte character split between two reads stays
            // whole.
            return lData.toString("UTF-8");
        }
        catch (Exception e)
        {
            return NO_SERVER;
        }
    }

    /** Signs in or registers with these keys and keeps them when the server accepts them. */
    String SignIn(String psAction, String psGamerKey, String psUniqueKey, String... psParams)
    {
        // The keys are set before the call, since Call sends whatever is kept.
        msGamerKey  = psGamerKey;
        msUniqueKey = psUniqueKey;
        String lsRet = Call(psAction, psParams);
        // Any other reply, NO_SERVER included, forgets the keys, so later calls are sent unsigned.
        if (!lsRet.startsWith(":01"))
        {
            ShutDown();
        }
        return lsRet;
    }

    public String GameLoginTeldeTraServer(String psGamerKey, String psUniqueKey, String psVersion)
    {
        return SignIn("GameLogin", psGamerKey, psUniqueKey, "version", psVersion);
    }

    public String RegistrationTeldeTraServer(String psKeyID, String psAntName, String psUniqueKey)
    {
        return SignIn("Registration", psKeyID, psUniqueKey, "ant_name", psAntName);
    }

    public String OpenGameTeldeTraServer(String psBoardGame, String psMode, String psIdGame)
    {
        return Call("OpenGame", "board", psBoardGame, "mode", psMode, "game_id", psIdGame);
    }

    public String ConnectGameTeldeTraServer(String psIdGame)
    {
        return Call("ConnectGame", "game_id", psIdGame);
    }

    public String GameInfoTeldeTraServer()
    {
        return Call("GameInfo");
    }

    public String GamePlayTeldeTraServer(String psTag, String psTurn, String psBoard)
    {
        return Call("GamePlay", "game_tag", psTag, "player_turn", psTurn, "board", psBoard);
    }

    public String CloseFriendGameTeldeTraServer(String psWinner)
    {
        return Call("CloseGame", "winner", psWinner);
    }

    public String StopWait4GameTeldeTraServer()
    {
        return Call("StopWait");
    }

    public String DontPlayAgainFriendTeldeTraServer()
    {
        return Call("DontPlayAgain");
    }

    public String PlayAgainFriendTeldeTraServer(String psNewBoard)
    {
        return Call("PlayAgain", "board", psNewBoard);
    }

    public void ShutDown()
    {
        msGamerKey  = "";
        msUniqueKey = "";
    }
}
