/*
 * Covers the random-opponent online mode. A Host runs the app on one device while a ServerConn
 * client plays the other side against the same server, and each test steps both sides and lets
 * time pass with Wait. The first test opens first and is matched, exchanges lines, loses on time
 * and plays again. The second opens after a waiting player and takes the other team, then the game
 * is ended and an unanswered rematch times out. The third opens while the server cannot be
 * reached, then waits and leaves. Node reads a JSON node from a reply, and Logo reads the resource
 * an ImageView's drawable was made from.
 */
package teldetra.conqueror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static teldetra.conqueror.ConquerorMainActivity.PLAYER_1;
import static teldetra.conqueror.ConquerorMainActivity.PLAYER_2;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import teldetra.server.ServerConn;
import teldetra.tools.TeldetraTools;

/** Against a random player online; the other player is a second client of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineGameTest
{
    static String Node(String psReply, String psNode)
    {
        // Every reply here is parsed as JSON from its fourth character on.
        return TeldetraTools.GetJsonNodeInfo(psReply.substring(3), psNode);
    }

    static int Logo(Host pHost, String psId)
    {
        return shadowOf(((ImageView) pHost.Find(psId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playerWhoOpensFirstIsMatchedPlaysCountsAndPlaysAgain() throws Exception
    {
        Host lHost = StartTest.Registered("Ola");
        ConquerorMainActivity lMain = (ConquerorMainActivity) lHost.Start();
        lHost.Tap("new_game_vs_online");
        lHost.Tap("defier");
        // While the open waits, back_menu is hidden and defier cannot be tapped. After 10 s both
        // come back.
        assertEquals(View.INVISIBLE, lHost.Find("back_menu").getVisibility());
        assertFalse(lHost.Find("defier").isClickable());
        lHost.Wait(10);
        assertEquals(View.VISIBLE, lHost.Find("back_menu").getVisibility());
        assertTrue(lHost.Find("defier").isClickable());

        ServerConn lPia = StartTest.Peer("Pia");
        // Pia's open, made after Ola's, is answered with game_status 5, and the next steps treat
        // Ola as matched with her.
        String lsMatch = lPia.OpenGameTeldeTraServer("2:P1@", "3", "-1");
        assertEquals("5", Node(lsMatch, "game_status"));
        lHost.Wait(3);
        // Within 3 s Ola's screen shows Pia, her team colour and a flag other than the empty cell
        // image. Ola, who opened first, has the p1 logo.
        assertEquals("Pia", StartTest.Text(lHost, "player2_name_online"));
        assertEquals(View.VISIBLE, lHost.Find("player2_team_color").getVisibility());
        assertEquals(R.drawable.p1_logo, Logo(lHost, "player_team_color"));
        assertNotEquals(R.drawable.cell_board, Logo(lHost, "player2_flag_online"));

        // Five more seconds move from the match screen to the game, on the board that Pia's reply
        // carried.
        lHost.Wait(5);
        assertTrue(lHost.Top() instanceof ConquerorMainActivity);
        ConquerorMainActivity.Game lGame = ConquerorMainActivity.mGame;
        assertEquals(ConquerorMainActivity.VS_ONLINE, lGame.GetMode());
        assertEquals(Node(lsMatch, "specials_on_board"), lMain.GetBoardSpecials());
        assertEquals("Pia", StartTest.Text(lHost, "ant_name_p2"));
        assertEquals(PLAYER_1, lGame.GetTurn());

        lHost.Line("1A");
        assertTrue(lPia.GameInfoTeldeTraServer().contains("{\"game_tag\": \"1A\"}"));
        lPia.GamePlayTeldeTraServer("1D", "0", "");
        lHost.Wait(3);
        // Pia's 1D closes nothing, so after the wait it shows as selected and the turn is Ola's
        // again.
        assertTrue(lMain.mLines4Blocks.get("1D").mbSelected);
        assertEquals(PLAYER_1, lGame.GetTurn());

        // Ola's turn runs out: the end is sent and Pia's win is counted.
        lHost.Wait(31);
        assertEquals("Pia", StartTest.Text(lHost, "winner_name"));
        String lsInfo = lPia.GameInfoTeldeTraServer();
        // After the end, Pia's info reports game_status 6, and her myself node counts one win.
        assertEquals("6", Node(lsInfo, "game_status"));
        assertEquals("1", TeldetraTools.GetJsonNodeInfo(Node(lsInfo, "myself"), "won"));

        lHost.Tap("play_again");
        // Pia accepts the rematch with a board. Ola's game restarts on the board the server then
        // reports, with the old lines cleared.
        assertEquals(":100", lPia.PlayAgainFriendTeldeTraServer("9:S@"));
        lHost.Wait(3);
        assertTrue(lGame.IsGameRunning());
        assertEquals(Node(lPia.GameInfoTeldeTraServer(), "specials_on_board"), lMain.GetBoardSpecials());
        assertFalse(lMain.mLines4Blocks.get("1A").mbSelected);
    }

    /** Opened second: the reply starts the game at once, on the other team, the opponent first. */
    @Test
    public void playerWhoOpensSecondIsBlueAndWaitsForTheFirstMove() throws Exception
    {
        ServerConn lQuin = StartTest.Peer("Quin");
        lQuin.OpenGameTeldeTraServer("7:P2@", "3", "-1");
        Host lHost = StartTest.Registered("Rob");
        ConquerorMainActivity lMain = (ConquerorMainActivity) lHost.Start();
        lHost.Tap("new_game_vs_online");
        // Quin's open came first, so Rob's tap on defier is matched at once and his screen shows
        // Quin with no wait.
        lHost.Tap("defier");
        assertEquals("Quin", StartTest.Text(lHost, "player2_name_online"));
        // Rob, the second to open, gets the p2 logo.
        assertEquals(R.drawable.p2_logo, Logo(lHost, "player_team_color"));

        lHost.Wait(5);
        ConquerorMainActivity.Game lGame = ConquerorMainActivity.mGame;
        assertEquals("7:P2@", lMain.GetBoardSpecials());
        // After 5 s the game runs on Quin's board, with Rob on team colour 1 and Quin to move
        // first.
        assertEquals(1, lGame.miTeamColour);
        assertEquals(PLAYER_2, lGame.GetTurn());

        // Quin ends the game; a rematch that he leaves unanswered returns to the menu after 15 s.
        lQuin.CloseFriendGameTeldeTraServer("1");
        lHost.Wait(3);
        lHost.Tap("play_again");
        // The menu is still hidden after 14 s and shown at 15 s, so the unanswered rematch gives
        // up between those two points.
        lHost.Wait(14);
        assertEquals(View.GONE, lHost.Find("table_board_menu_game").getVisibility());
        lHost.Wait(1);
        assertEquals(View.VISIBLE, lHost.Find("table_board_menu_game").getVisibility());
        assertFalse(lGame.IsGameRunning());
    }

    @Test
    public void openingWithNoServerWaitsInVainAndBackStopsTheWait() throws Exception
    {
        Host lHost = StartTest.Registered("Sam");
        lHost.Start();
        lHost.Tap("new_game_vs_online");
        String lsServer = ServerConn.GetServerBase();
        // The property points elsewhere only for the first tap, so that open cannot reach the
        // server. The finally block restores it before anything else runs.
        System.setProperty("conqueror.server", "http://127.0.0.1:9");
        try
        {
            lHost.Tap("defier");
        }
        finally
        {
            System.setProperty("conqueror.server", lsServer);
        }
        lHost.Wait(10);
        // 10 s later the screen is still VsOnline with no opponent name.
        assertTrue(lHost.Top() instanceof VsOnline);
        assertEquals("", StartTest.Text(lHost, "player2_name_online"));

        // This tap reaches the server again and waits for an opponent.
        lHost.Tap("defier");
        lHost.Wait(10);
        // The player leaves the app and comes back before he taps Back.
        lHost.HomeAndBack();
        lHost.Tap("back_menu");
        assertTrue(lHost.Top() instanceof ConquerorMainActivity);
        ServerConn lTed = StartTest.Peer("Ted");
        // After leaving the app and coming back, Back returns to the main screen. The open must
        // have been withdrawn, so Ted's open gets game_status 4 instead of a match, and then Ted
        // stops his own wait.
        assertEquals("nobody waits any more", "4", Node(lTed.OpenGameTeldeTraServer("", "3", "-1"), "game_status"));
        lTed.StopWait4GameTeldeTraServer();
    }
}
