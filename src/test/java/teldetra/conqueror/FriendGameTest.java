/*
 * Drives the friend-online mode end to end under Robolectric. A Host runs the app on one device,
 * and ServerConn clients play the friend against the same server. Each test steps both sides in
 * turn and lets time pass with Host.Wait, so the app can pick up what the friend sent. The first
 * test covers the host's QR code, the friend joining, lines passing both ways, a remote swap pick,
 * the end of the game and a rematch. The second covers joining by scan with the sides swapped, and
 * the third covers scans that must not join. Game and Score read the static game held in
 * ConquerorMainActivity.mGame.
 */
package teldetra.conqueror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static teldetra.conqueror.ConquerorMainActivity.PLAYER_1;
import static teldetra.conqueror.ConquerorMainActivity.PLAYER_2;

import android.app.AlertDialog;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import teldetra.server.ServerConn;
import teldetra.tools.TeldetraTools;

/** Against a friend by QR code; the friend is a second client of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FriendGameTest
{
    static ConquerorMainActivity.Game Game()
    {
        return ConquerorMainActivity.mGame;
    }

    /**
     * Looks up one player's score, using PLAYER_1 or PLAYER_2 as the index into mPlayers of the
     * current game.
     */
    static int Score(int piPlayer)
    {
        return Game().mPlayers.get(piPlayer).GetScore();
    }

    @Test
    public void hostShowsTheCodeAndPlaysTheFriendWhoScansIt() throws Exception
    {
        Host lHost = StartTest.Registered("Hana");
        ConquerorMainActivity lMain = (ConquerorMainActivity) lHost.Start();
        // All 25 blocks are made simple first, so the board carries only the two specials set
        // next. Joe's join reply can then be checked for exactly "1:S@2:P1@". mBlocks index 0 is
        // block 1 in that string.
        for (int liFor = 0; liFor < 25; liFor++)
        {
            lMain.mBlocks.get(liFor).SetType(ConquerorMainActivity.Block.TYPE_SIMPLE);
        }
        lMain.mBlocks.get(0).SetType(ConquerorMainActivity.Block.TYPE_SWAP_SPEC);
        lMain.mBlocks.get(1).SetType(ConquerorMainActivity.Block.TYPE_TEAM_BLUE);
        // Opening the friend mode and tapping defier makes this device the side that shows the
        // code and waits for the friend.
        lHost.Tap("new_game_vs_friend_online");
        lHost.Tap("defier");
        assertEquals("Waiting for Friend", StartTest.Text(lHost, "title_friend_online"));
        // A game-info reply with nothing in it leaves the host waiting.
        ((VsFriendOnline) lHost.Top()).TeldeTraWebGameInfo("");
        String lsCode = lHost.QrCode();
        // The code wraps the game id as TeldeTraConqueror:<id>. The prefix "TeldeTraConqueror:" is
        // 18 characters and "<" is the 19th, so substring(19, length - 1) keeps only the id
        // between "<" and ">".
        assertTrue(lsCode, lsCode.startsWith("TeldeTraConqueror:<") && lsCode.endsWith(">"));

        ServerConn lJoe = StartTest.Peer("Joe");
        String lsJoined = lJoe.ConnectGameTeldeTraServer(lsCode.substring(19, lsCode.length() - 1));
        // The join reply, read from its fourth character on, carries the host's board specials, so
        // both sides play the same board.
        assertEquals("1:S@2:P1@", TeldetraTools.GetJsonNodeInfo(lsJoined.substring(3), "specials_on_board"));
        // Three seconds let the host notice the join and leave the waiting screen for the game.
        lHost.Wait(3);
        assertTrue(lHost.Top() instanceof ConquerorMainActivity);
        assertEquals(ConquerorMainActivity.VS_FRIEND, Game().GetMode());
        assertEquals("1:S@2:P1@", lMain.GetBoardSpecials());
        assertEquals("Joe", StartTest.Text(lHost, "ant_name_p2"));
        assertEquals("the host moves first", PLAYER_1, Game().GetTurn());

        // The host's line has to reach the server as a game_tag entry that Joe can read.
        lHost.Line("1A");
        assertTrue(lJoe.GameInfoTeldeTraServer().contains("{\"game_tag\": \"1A\"}"));
        // Joe closes nothing with 1D, so once the host shows it as selected, the turn is the
        // host's again.
        lJoe.GamePlayTeldeTraServer("1D", "0", "");
        lHost.Wait(3);
        assertTrue(lMain.mLines4Blocks.get("1D").mbSelected);
        assertEquals(PLAYER_1, Game().GetTurn());

        // Joe closes the swap block and turns the host's blue block 2 into a green one.
        lHost.Line("1C");
        // Joe's 1B closes block 1, the swap block. That scores 1 for him and keeps his turn. His
        // next play, tagged -1, sends the board after his swap pick, where block 2 has changed
        // from P1 to P2.
        lJoe.GamePlayTeldeTraServer("1B", "0", "");
        lJoe.GamePlayTeldeTraServer("-1", "0", "1:S@2:P2@");
        lHost.Wait(3);
        // Index 0 is block 1 and index 1 is block 2 of the specials string, so block 2 now reads
        // as green on the host.
        assertEquals(ConquerorMainActivity.PLAYER_2, lMain.mBlocks.get(0).miOwner);
        assertEquals(1, Score(PLAYER_2));
        assertEquals(ConquerorMainActivity.Block.TYPE_TEAM_GREEN, lMain.mBlocks.get(1).GetType());
        assertEquals(PLAYER_1, Game().GetTurn());

        // Joe's side ends the game; the end reaches the host.
        lHost.Line("2A");
        lJoe.CloseFriendGameTeldeTraServer("0");
        lHost.Wait(3);
        assertTrue(lHost.Top() instanceof GameOverDialog);

        // A rematch from both starts a new board.
        lHost.Tap("play_again");
        // The rematch tap shows a dialog that keeps waiting for Joe until his answer arrives.
        assertTrue(((AlertDialog) lHost.Dialog()).isShowing());
        assertEquals("Waiting for Joe", shadowOf((AlertDialog) lHost.Dialog()).getMessage().toString());
        // Joe accepts the rematch and proposes a board. The host must then show the board the
        // server reports, as the check below compares.
        assertEquals(":100", lJoe.PlayAgainFriendTeldeTraServer("3:P2@"));
        lHost.Wait(3);
        String lsBoard = TeldetraTools.GetJsonNodeInfo(lJoe.GameInfoTeldeTraServer().substring(3), "specials_on_board");
        assertTrue(Game().IsGameRunning());
        assertEquals(lsBoard, lMain.GetBoardSpecials());
        // The new board starts at zero scores, and the lines of the last game are no longer
        // selected.
        assertEquals(0, Score(PLAYER_1) + Score(PLAYER_2));
        assertFalse(lMain.mLines4Blocks.get("1A").mbSelected);
    }

    /** The joiner's sides are swapped: he is player 1 and the host who moves first is player 2. */
    @Test
    public void joinerScansTheCodeAndPlaysWithTheSidesSwapped() throws Exception
    {
        ServerConn lKim = StartTest.Peer("Kim");
        String lsId = "game-" + StartTest.NewImei();
        // Kim opens the friend game himself under a known id, so the code scanned below points at
        // his game.
        lKim.OpenGameTeldeTraServer("4:P1@5:P2@", "2", lsId);
        Host lHost = StartTest.Registered("Jin");
        ConquerorMainActivity lMain = (ConquerorMainActivity) lHost.Start();
        lHost.Tap("new_game_vs_friend_online");
        // Scanner supplies the result of a QR scan, and tapping challenger then joins with the id
        // inside the code.
        lHost.Scanner("TeldeTraConqueror:<" + lsId + ">");
        lHost.Tap("challenger");

        assertTrue(lHost.Top() instanceof ConquerorMainActivity);
        // As the joiner, Jin is shown as player 1 and Kim as player 2. The turn starts with
        // PLAYER_2 because Kim, who opened the game, moves first.
        assertEquals("Jin", StartTest.Text(lHost, "ant_name_p1"));
        assertEquals("Kim", StartTest.Text(lHost, "ant_name_p2"));
        assertEquals("4:P1@5:P2@", lMain.GetBoardSpecials());
        assertEquals(PLAYER_2, Game().GetTurn());

        // Kim's 4A reaches Jin within the wait and hands the turn to him.
        lKim.GamePlayTeldeTraServer("4A", "1", "");
        lHost.Wait(3);
        assertTrue(lMain.mLines4Blocks.get("4A").mbSelected);
        assertEquals(PLAYER_1, Game().GetTurn());

        // A feed that repeats lines already played changes nothing.
        Game().VsFriendAnalyseBoardChanged("[{\"game_tag\":\"4A\"}]", "4:P1@5:P2@");
        // Neither the turn nor the scores move, so a line that is already selected is not played
        // or scored a second time.
        assertEquals(PLAYER_1, Game().GetTurn());
        assertEquals(0, Score(PLAYER_1) + Score(PLAYER_2));
    }

    @Test
    public void scansThatAreNotTheGamesCodeDoNotJoin() throws Exception
    {
        Host lHost = StartTest.Registered("Lia");
        lHost.Start();
        lHost.Tap("new_game_vs_friend_online");
        // A scan whose text is not in the TeldeTraConqueror:<id> form leaves the player on the
        // friend screen.
        lHost.Scanner("https://example.org/TeldeTraConqueror");
        lHost.Tap("challenger");
        assertTrue(lHost.Top() instanceof VsFriendOnline);

        // An empty scan result gets the invalid-code toast.
        lHost.Scanner("");
        lHost.Tap("challenger");
        assertEquals(Arrays.asList("Invalid Game Code."), lHost.Toasts());

        // A null scan result shows a dialog offering a QR reader download instead.
        lHost.Scanner(null);
        lHost.Tap("challenger");
        assertEquals("Would you like to download an awesome free QRCode Reader?", shadowOf((AlertDialog) lHost.Dialog()).getMessage().toString());
    }
}
