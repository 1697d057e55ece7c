/*
 * Starts the app in different sign-in states and checks which screen results, and holds the
 * helpers the other test classes share. NewImei, Peer and Registered make devices and players on
 * the server. Text and AssertOnline read the screen that results. Registered writes the key both
 * to the server and to the device's local database, which is what lets a later Start sign in at
 * once. Tests that change the server property restore it in finally.
 */
package teldetra.conqueror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import teldetra.db.DatabaseTables;
import teldetra.server.ServerConn;
import teldetra.tools.TeldetraTools;

/** Starting the game: offline, as a returning player, as a new player, on a registered device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
    /** A device of its own for each test, so that the stand-in server's players don't meet. */
    static String NewImei()
    {
        // Adds the low ten digits of nanoTime to 350000000000000, giving 15 digits: a remainder of
        // 1234567890 gives 350001234567890. Two calls differ as long as nanoTime has moved between
        // them.
        return String.valueOf(350000000000000L + System.nanoTime() % 10000000000L);
    }

    /** Another player, on a device of his own, registered with the stand-in server. */
    static ServerConn Peer(String psName)
    {
        ServerConn lPeer = new ServerConn();
        // The key and the device id are each built from a new number, so every peer is a separate
        // player on a separate device.
        lPeer.RegistrationTeldeTraServer("key-" + NewImei(), psName, "device-" + NewImei());
        return lPeer;
    }

    /** A registered player's device whose local database holds his key; not started yet. */
    static Host Registered(String psName) throws Exception
    {
        Host lHost = new Host(NewImei(), "00:11:22:33:44:66");
        // The key is made from the device's app and the name plus "-pwd", the same way the
        // returning-player test rebuilds it.
        String lsKey = TeldetraTools.MakeUserKeyID(lHost.app, psName + "-pwd");
        new ServerConn().RegistrationTeldeTraServer(lsKey, psName, TeldetraTools.MakeStringUniqueKey(lHost.app));
        DatabaseTables lDb = new DatabaseTables(lHost.app).OpenDatabase();
        // CheckLoginDB stores the name and key on the device, and the database is closed again
        // before the host starts.
        lDb.CheckLoginDB(psName, lsKey);
        lDb.CloseDB();
        return lHost;
    }

    static String Text(Host pHost, String psId)
    {
        // Throws ClassCastException if the view found is not a TextView.
        return ((TextView) pHost.Find(psId)).getText().toString();
    }

    static void AssertOnline(Host pHost, String psName, boolean pbOnline)
    {
        assertTrue(pHost.Top() instanceof ConquerorMainActivity);
        assertEquals(psName, Text(pHost, "ant_name_p1"));
        // Both online buttons are VISIBLE when signed in and GONE when offline.
        int liShown = pbOnline ? View.VISIBLE : View.GONE;
        assertEquals(liShown, pHost.Find("new_game_vs_friend_online").getVisibility());
        assertEquals(liShown, pHost.Find("new_game_vs_online").getVisibility());
    }

    @Test
    public void offlineStartOpensTheMainScreenAsPlayer1() throws Exception
    {
        String lsServer = ServerConn.GetServerBase();
        System.setProperty("conqueror.server", "http://127.0.0.1:9");
        try
        {
            Host lHost = new Host(NewImei(), "00:11:22:33:44:55");
            lHost.Start();
            AssertOnline(lHost, "Player 1", false);
            assertTrue(lHost.Find("new_game_vs").isShown());
        }
        finally
        {
            // Restored in finally, so a failed assertion cannot leave later tests without the
            // server.
            System.setProperty("conqueror.server", lsServer);
        }
    }

    @Test
    public void emptyReplyToTheRegistrationStartsOfflineAsPlayer1() throws Exception
    {
        Host lHost = new Host(NewImei(), "00:11:22:33:44:56");
        lHost.Start();
        ((teldetra.login.ConquerorLogin) lHost.Top()).TeldeTraWebResponse("");
        lHost.Pump();
        AssertOnline(lHost, "Player 1", false);
    }

    @Test
    public void returningPlayerIsSignedInWithHisOnlineScore() throws Exception
    {
        Host lHost = Registered("Rita");
        ServerConn lRita = new ServerConn();
        // Rita signs in on the server with the same key and device key that the app will build at
        // start.
        lRita.GameLoginTeldeTraServer(TeldetraTools.MakeUserKeyID(lHost.app, "Rita-pwd"), TeldetraTools.MakeStringUniqueKey(lHost.app), "1.0");
        ServerConn lOther = Peer("Otto");
        lRita.OpenGameTeldeTraServer("1:P1@", "3", "-1");
        lOther.OpenGameTeldeTraServer("1:P1@", "3", "-1");
        // Rita and Otto open and are matched, then Rita closes with "0". Her main screen must show
        // one game, one win and one strike.
        lRita.CloseFriendGameTeldeTraServer("0");

        lHost.Start();

        AssertOnline(lHost, "Rita", true);
        assertEquals(Arrays.asList("1", "1", "1"), Arrays.asList(Text(lHost, "p1_games"), Text(lHost, "p1_won"), Text(lHost, "p1_strikes")));
    }

    @Test
    public void newPlayerRegistersAndIsSignedInAtTheNextStart() throws Exception
    {
        String lsImei = NewImei();
        Host lHost = new Host(lsImei, "00:11:22:33:44:77");
        lHost.Start();
        assertTrue(lHost.Find("login_field1").isShown());
        lHost.Tap("play_game_login");
        lHost.Type("login_ant_name", "Ann");
        lHost.Tap("play_game_login");
        // The first tap, with both fields empty, and the second, with only a name, each give one
        // toast in this order.
        assertEquals(Arrays.asList("Choose a name for your Ant.", "Choose a password for recovery."), lHost.Toasts());

        lHost.Type("login_ant_pwd", "secret");
        lHost.Tap("play_game_login");
        // With a password as well, the tap registers the player and opens the main screen signed
        // in.
        AssertOnline(lHost, "Ann", true);

        // A new Host with the same IMEI and Wi-Fi id is signed in straight away at the next start.
        lHost = new Host(lsImei, "00:11:22:33:44:77");
        lHost.Start();
        AssertOnline(lHost, "Ann", true);
    }

    /** A device with no phone id: its Wi-Fi id makes its key, and it registers as any other. */
    @Test
    public void deviceWithoutPhoneIdRegistersWithAKeyOfItsWifiId() throws Exception
    {
        String lsOtherKey = TeldetraTools.MakeUserKeyID(new Host(null, "02:00:00:00:00:01").app, "pw");
        // The Wi-Fi id is built from a fresh number. Its last 12 digits get a colon after each
        // pair but the last, so 001234567890 becomes 00:12:34:56:78:90.
        Host lHost = new Host(null, NewImei().substring(3).replaceAll("(..)(?=.)", "$1:"));
        // A key made on a host with another Wi-Fi id and the same password differs, so with no
        // phone id the key depends on the Wi-Fi id.
        assertNotEquals(lsOtherKey, TeldetraTools.MakeUserKeyID(lHost.app, "pw"));
        lHost.Start();
        lHost.Type("login_ant_name", "Nia");
        lHost.Type("login_ant_pwd", "pw");
        lHost.Tap("play_game_login");
        AssertOnline(lHost, "Nia", true);
    }

    @Test
    public void registeredDeviceLocksTheNameAndCountsTheTriesDown() throws Exception
    {
        Host lHost = new Host(NewImei(), "00:11:22:33:44:88");
        // The device is registered beforehand as Bea, under a password other than the ones typed
        // below.
        new ServerConn().RegistrationTeldeTraServer(TeldetraTools.MakeUserKeyID(lHost.app, "first"), "Bea", TeldetraTools.MakeStringUniqueKey(lHost.app));
        lHost.Start();
        lHost.Type("login_ant_name", "Zed");
        lHost.Type("login_ant_pwd", "second");
        lHost.Tap("play_game_login");
        assertEquals(Arrays.asList("Device already registered!", "Ant will be removed after 10 attempts"), lHost.Toasts());
        // The name field is reset to Bea and locked, the password is cleared, and the count of
        // tries left starts at 10.
        assertEquals("Bea", Text(lHost, "login_ant_name"));
        assertFalse(lHost.Find("login_ant_name").isEnabled());
        assertEquals("", Text(lHost, "login_ant_pwd"));

        lHost.Type("login_ant_pwd", "third");
        lHost.Tap("play_game_login");
        // A second wrong try counts down to 9. Only this new toast is returned, and the login
        // screen stays on top.
        assertEquals(Arrays.asList("Ant will be removed after 9 attempts"), lHost.Toasts());
        assertTrue(lHost.Top() instanceof teldetra.login.ConquerorLogin);
    }
}
