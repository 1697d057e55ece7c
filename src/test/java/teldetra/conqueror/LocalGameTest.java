/*
 * Checks play on one device from the offline main screen. Each test taps a new-game button, and
 * NewGame then mounts a board with known specials through MountBoard4OnlineGame. Lines are played
 * by tag. The game alternates turns unless a line closes a block, and the tests read scores and
 * GetTurn from the static ConquerorMainActivity.mGame after each step. The cases cover scoring by
 * block type, the swap pick and its timeout, the turn time limit, the robot and its record, the
 * game-over screen, the menu exit and the ongoing notification. setUp and tearDown change and then
 * restore the process-wide server property.
 */
package teldetra.conqueror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import teldetra.server.ServerConn;
import teldetra.service.ConquerorGameService;

/** Play on one device: two players, the robot, the timer, game over, the menu and notification. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalGameTest
{
    Host mHost;
    /**
     * The server base saved before setUp changes the property, so that tearDown can put it back.
     */
    String msServer;
    ConquerorMainActivity mMain;

    /** Offline, so that each game starts from the main screen at once. */
    @Before
    public void setUp() throws Exception
    {
        msServer = ServerConn.GetServerBase();
        // With the server property pointing where no reply comes, the start falls back to the
        // offline main screen that these tests need.
        System.setProperty("conqueror.server", "http://127.0.0.1:9");
        // Each test gets a fresh IMEI, while the Wi-Fi id stays fixed.
        mHost = new Host(StartTest.NewImei(), "00:11:22:33:44:55");
        mMain = (ConquerorMainActivity) mHost.Start();
    }

    @org.junit.After
    public void tearDown()
    {
        // Runs even when a test fails. The property is process-wide, and later test classes need
        // the server base back.
        System.setProperty("conqueror.server", msServer);
    }

    /** A new game of this kind on a known board: "1:P1@" makes block 1 blue, P2 green, S swap. */
    ConquerorMainActivity.Game NewGame(String psButton, String psBoard) throws Exception
    {
        mHost.Tap(psButton);
        // The tap deals a random board, which is then replaced by psBoard. An empty psBoard leaves
        // only simple blocks, as the two-block close scoring 2 shows.
        ConquerorMainActivity.mGame.MountBoard4OnlineGame(psBoard, true);
        return ConquerorMainActivity.mGame;
    }

    void Lines(String... psTags) throws Exception
    {
        for (String lsTag : psTags)
        {
            // Lines are played in the order given, for whoever the game has on turn; the helper
            // does not pick the player.
            mHost.Line(lsTag);
        }
    }

    int Score(int piPlayer)
    {
        return ConquerorMainActivity.mGame.mPlayers.get(piPlayer).GetScore();
    }

    /** Plays every line still free, in the board's order, for whoever is on turn. */
    void PlayOut() throws Exception
    {
        // Checks the tags 1A to 25E in order, 125 in all. It skips tags with no line and lines
        // already selected. It stops once the game ends, since a close can end the game partway
        // through the loop.
        for (int liFor = 1; liFor <= 25 && ConquerorMainActivity.mGame.IsGameRunning(); liFor++)
        {
            for (String lsSide : new String[] {"A", "B", "C", "D", "E"})
            {
                ConquerorMainActivity.Line4Block lLine = mMain.mLines4Blocks.get(liFor + lsSide);
                if (lLine != null && !lLine.mbSelected && ConquerorMainActivity.mGame.IsGameRunning())
                {
                    mHost.Line(liFor + lsSide);
                }
            }
        }
    }

    @Test
    public void twoPlayersScoreByTeamMoveAgainAfterACloseSwapAndFinish() throws Exception
    {
        // Block 1 is blue, blocks 2 and 4 are green and block 3 is swap, with player 1 on the blue
        // team.
        ConquerorMainActivity.Game lGame = NewGame("new_game_vs", "1:P1@2:P2@3:S@4:P2@");
        // Four lines without a close alternate P1, P2, P1, P2, so the turn is back with player 1.
        Lines("1A", "1D", "1C", "2A");
        assertEquals(ConquerorMainActivity.PLAYER_1, lGame.GetTurn());
        Lines("1B");
        assertEquals("own team block scores 5", 5, Score(0));
        assertEquals("a close gives another move", ConquerorMainActivity.PLAYER_1, lGame.GetTurn());
        // Player 1's 2C passes the turn, player 2 plays 10E, and player 1's 2B closes green block
        // 2 for 3 more: 5 + 3 = 8.
        Lines("2C", "10E", "2B");
        assertEquals("other team block scores 3", 8, Score(0));
        // After that close player 1 plays 3A, player 2 plays 3C, and player 1's 3B closes swap
        // block 3 for 1: 8 + 1 = 9.
        Lines("3A", "3C", "3B");
        assertEquals("simple block scores 1", 9, Score(0));
        assertTrue("a swap block offers the free green blocks", lGame.mSwapOn);

        ConquerorMainActivity.Block lBlock4 = mMain.mBlocks.get(3);
        // Block 4 (index 3) is the free green block. Touching its centre during the swap turns it
        // blue and ends player 1's move, so player 2 plays next.
        mHost.Touch(mMain.mBoardView, lBlock4.mRectPosScreen.centerX(), lBlock4.mRectPosScreen.centerY());
        assertEquals(ConquerorMainActivity.Block.TYPE_TEAM_BLUE, lBlock4.GetType());
        assertEquals(ConquerorMainActivity.PLAYER_2, lGame.GetTurn());

        PlayOut();
        assertFalse(lGame.HasBlockToPlay());
        assertTrue(mHost.Top() instanceof GameOverDialog);
        // A tie makes the expected name Player 2, the same side a tied game goes to, so the check
        // holds for any final score.
        String lsWinner = Score(0) > Score(1) ? "Player 1" : "Player 2";
        assertEquals(lsWinner, StartTest.Text(mHost, "winner_name"));
    }

    @Test
    public void robotAnswersByItselfAndItsRecordIsKept() throws Exception
    {
        ConquerorMainActivity.Game lGame = NewGame("new_game_vs_cpu", "");
        Lines("1A");
        int liPlayed = 0;
        // Counts every selected line on the board. Two means the player's 1A plus one answer from
        // the robot, after which the turn is the player's again.
        for (ConquerorMainActivity.Line4Block lLine : mMain.mLines4Blocks.values())
        {
            liPlayed += lLine.mbSelected ? 1 : 0;
        }
        assertEquals("the robot has answered", 2, liPlayed);
        assertEquals(ConquerorMainActivity.PLAYER_1, lGame.GetTurn());

        // 31 s pass without a move, so the player's turn runs out and the robot wins.
        mHost.Wait(31);
        assertEquals("Mr. Robot", StartTest.Text(mHost, "winner_name"));
        mHost.Tap("back_menu");
        NewGame("new_game_vs_cpu", "");
        // The next robot game shows the stored record: one win and one strike for the robot, and
        // one game for the player.
        assertEquals("1", StartTest.Text(mHost, "p2_won"));
        assertEquals("1", StartTest.Text(mHost, "p2_strikes"));
        assertEquals("1", StartTest.Text(mHost, "p1_games"));

        // A new Host with a new IMEI but the same Wi-Fi id still shows that record.
        mHost = new Host(StartTest.NewImei(), "00:11:22:33:44:55");
        mMain = (ConquerorMainActivity) mHost.Start();
        NewGame("new_game_vs_cpu", "");
        assertEquals("1", StartTest.Text(mHost, "p2_won"));
        assertEquals("1", StartTest.Text(mHost, "p1_games"));
    }

    @Test
    public void turnThatRunsOutGivesTheGameToTheOtherPlayer() throws Exception
    {
        mHost.Tap("new_game_vs");
        // The limit lies between 30 and 31 s. The game still runs after 30 s and is over one
        // second later, with player 1 idle, so player 2 wins.
        mHost.Wait(30);
        assertTrue(ConquerorMainActivity.mGame.IsGameRunning());
        mHost.Wait(1);
        assertTrue(mHost.Top() instanceof GameOverDialog);
        assertEquals("Player 2", StartTest.Text(mHost, "winner_name"));
    }

    @Test
    public void gameOverShowsTheWinnerAndPlaysAgainOrGoesBack() throws Exception
    {
        NewGame("new_game_vs", "");
        Lines("1A");
        // Player 1 plays one line, then player 2's turn runs out, so player 1 wins and the blue
        // banner is shown.
        mHost.Wait(31);
        ImageView lBanner = (ImageView) mHost.Find("winner_logo");
        assertEquals("Player 1", StartTest.Text(mHost, "winner_name"));
        assertEquals(R.drawable.blue_wins, shadowOf(lBanner.getDrawable()).getCreatedFromResId());

        mHost.Tap("play_again");
        assertTrue(mHost.Top() instanceof ConquerorMainActivity);
        // play_again starts another game in the same VS mode, with both scores at zero.
        assertTrue(ConquerorMainActivity.mGame.IsGameRunning());
        assertEquals(ConquerorMainActivity.VS, ConquerorMainActivity.mGame.GetMode());
        assertEquals(0, Score(0) + Score(1));

        // Once that game also runs out, back_menu shows the menu, hides the second player's table
        // and leaves no game running.
        mHost.Wait(31);
        mHost.Tap("back_menu");
        assertEquals(View.VISIBLE, mHost.Find("table_board_menu_game").getVisibility());
        assertEquals(View.GONE, mHost.Find("table_board_p2").getVisibility());
        assertFalse(ConquerorMainActivity.mGame.IsGameRunning());
    }

    @Test
    public void boardTouchedWithNoGameDealsNewSpecialBlocks() throws Exception
    {
        String lsBefore = mMain.GetBoardSpecials();
        // Touching the board while no game runs deals a new specials string.
        mHost.Touch(mMain.mBoardView, 100, 100);
        assertNotEquals(lsBefore, mMain.GetBoardSpecials());
    }

    @Test
    public void menuOpensHowToPlayAndExitStopsTheServiceAndCloses() throws Exception
    {
        mHost.Menu(ConquerorMainActivity.HOW_TO_PLAY_DLG);
        assertTrue(mHost.Top() instanceof HowToPlay);
        mHost.Tap("back_menu");
        assertTrue(mHost.Top() instanceof ConquerorMainActivity);

        // Menu item 9 leaves no activity on top, stops the game service, clears all notifications
        // and takes the service out of the foreground.
        mHost.Menu(9);
        assertEquals(null, mHost.Top());
        assertEquals(ConquerorGameService.class.getName(), shadowOf(mHost.app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(mHost.app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertTrue(shadowOf(mHost.service.get()).isForegroundStopped());
    }

    @Test
    public void ongoingNotificationOpensTheMainScreen() throws Exception
    {
        // Notification 111 must be ongoing, and sending its content intent must start the main
        // screen.
        Notification lNoti = shadowOf(mHost.app.getSystemService(NotificationManager.class)).getNotification(111);
        assertTrue((lNoti.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        lNoti.contentIntent.send();
        assertEquals(ConquerorMainActivity.class.getName(), shadowOf(mHost.app).getNextStartedActivity().getComponent().getClassName());
    }

    // The rules the local and remote games rest on.

    @Test
    public void teamBlocksScoreByTheMoversTeamInRemoteModes() throws Exception
    {
        ConquerorMainActivity.Game lGame = NewGame("new_game_vs", "1:P1@2:P2@3:S@");
        // In VS_FRIEND mode GetValue depends on miTeamColour. For each colour, the values of
        // blocks 1 to 3 are collected for player 1 and player 2.
        lGame.miGameMode = ConquerorMainActivity.VS_FRIEND;
        List<Integer> lValues = new ArrayList<>();
        for (int liColour : new int[] {0, 1})
        {
            lGame.miTeamColour = liColour;
            for (int liBlock = 0; liBlock < 3; liBlock++)
            {
                // Block 1 (P1) gives 5 to player 1 and 3 to player 2 under colour 0, and 3 and 5
                // under colour 1. Swap block 3 gives 1 to each player.
                lValues.add(mMain.mBlocks.get(liBlock).GetValue(ConquerorMainActivity.PLAYER_1));
                lValues.add(mMain.mBlocks.get(liBlock).GetValue(ConquerorMainActivity.PLAYER_2));
            }
        }
        // Colour 0: the local player is blue; colour 1: he is green.
        assertEquals(java.util.Arrays.asList(5, 3, 3, 5, 1, 1, 3, 5, 5, 3, 1, 1), lValues);
    }

    @Test
    public void twoBlocksClosedByOneLineBothScoreAndTheTurnStays() throws Exception
    {
        ConquerorMainActivity.Game lGame = NewGame("new_game_vs", "");
        // Six lines without a close alternate and leave player 1 on turn.
        Lines("1A", "2A", "1D", "2C", "1C", "10E");
        assertEquals(ConquerorMainActivity.PLAYER_1, lGame.GetTurn());
        // Player 1's 2B and player 2's 4A close nothing. Player 1's 1B then closes two simple
        // blocks at once, 1 + 1 = 2, and keeps the turn.
        Lines("2B", "4A", "1B");
        assertEquals(2, Score(0));
        assertEquals(ConquerorMainActivity.PLAYER_1, lGame.GetTurn());
    }

    @Test
    public void swapModeEndsByItselfWhenNoBlockIsPicked() throws Exception
    {
        ConquerorMainActivity.Game lGame = NewGame("new_game_vs", "1:S@9:P2@");
        // The lines alternate until player 1's 1B closes swap block 1. Block 9 is a free green
        // block, so swap mode opens.
        Lines("1A", "1D", "1C", "5E", "1B");
        assertTrue(lGame.mSwapOn);
        // TIMER_SWAP is in milliseconds, so it is divided by 1000 for Wait. With no pick, block 9
        // (index 8) stays green and player 1 keeps the turn he won by closing.
        mHost.Wait(ConquerorMainActivity.TIMER_SWAP / 1000);
        assertFalse(lGame.mSwapOn);
        assertEquals(ConquerorMainActivity.Block.TYPE_TEAM_GREEN, mMain.mBlocks.get(8).GetType());
        assertEquals(ConquerorMainActivity.PLAYER_1, lGame.GetTurn());
    }

    @Test
    public void swapBlockWithNoFreeBlockOfTheOtherTeamOffersNothing() throws Exception
    {
        ConquerorMainActivity.Game lGame = NewGame("new_game_vs", "1:S@9:P1@");
        Lines("1A", "1D", "1C", "5E", "1B");
        // With block 9 blue, there is no free green block. Closing swap block 1 just scores its 1
        // point, and no swap opens.
        assertFalse(lGame.mSwapOn);
        assertEquals(1, Score(0));
    }

    @Test
    public void tieGoesToPlayer2() throws Exception
    {
        ConquerorMainActivity.Game lGame = NewGame("new_game_vs", "");
        // GameOver is called at 0 to 0, and Pump lets the game-over screen show the tie going to
        // player 2.
        lGame.GameOver(true);
        mHost.Pump();
        assertEquals(ConquerorMainActivity.PLAYER_2, lGame.GetWinner());
        assertEquals("Player 2", StartTest.Text(mHost, "winner_name"));
    }

    @Test
    public void robotClosesABlockItCanAndAvoidsGivingOneAway() throws Exception
    {
        ConquerorMainActivity.Game lGame = NewGame("new_game_vs_cpu", "");
        // Against a player past "Amateur" the robot plays its stronger game (seed 2: not the 1 in 5
        // weak moves). Block 1 has three sides after the player's move: the robot closes it, then
        // moves again.
        lGame.mPlayers.get(ConquerorMainActivity.PLAYER_1).mRanking.setText("Master");
        // Seeding mRandInt makes the robot's choices the same on every run.
        mMain.mRandInt = new java.util.Random(2);
        for (String lsTag : new String[] {"1A", "1D"})
        {
            // 1A and 1D are marked selected directly, bypassing turns and scores, so player 1's 1C
            // leaves block 1 with three sides.
            mMain.mLines4Blocks.get(lsTag).mbSelected = true;
        }
        Lines("1C");
        assertTrue(mMain.mLines4Blocks.get("1B").mbSelected);
        // The robot closes block 1 (index 0) with 1B. It then plays once more, and the turn comes
        // back to player 1.
        assertEquals(ConquerorMainActivity.PLAYER_2, mMain.mBlocks.get(0).miOwner);
        assertEquals(ConquerorMainActivity.PLAYER_1, lGame.GetTurn());
        // Its next line leaves no block with three sides for the player.
        int liThree = 0;
        for (ConquerorMainActivity.Block lBlk : mMain.mBlocks)
        {
            int liSides = 0;
            // Each of these four tags must map to a line in mLines4Blocks, or get returns null. A
            // block counts only when exactly three of its sides are selected.
            for (String lsTag : new String[] {lBlk.msLineB, lBlk.msLineT, lBlk.msLineL, lBlk.msLineR})
            {
                liSides += mMain.mLines4Blocks.get(lsTag).mbSelected ? 1 : 0;
            }
            liThree += liSides == 3 ? 1 : 0;
        }
        assertEquals(0, liThree);
    }

    @Test
    public void playerWinOverTheRobotIsStoredAsAPositiveStrike() throws Exception
    {
        ConquerorMainActivity.Game lGame = NewGame("new_game_vs_cpu", "");
        // Adding 3 to player 1 before the end makes him the winner, 3 to 0.
        lGame.mPlayers.get(ConquerorMainActivity.PLAYER_1).AddScore(3);
        lGame.GameOver(true);
        mHost.Pump();
        mHost.Tap("back_menu");
        NewGame("new_game_vs_cpu", "");
        // The next robot game shows one win and one strike for the player and none for the robot.
        assertEquals("1", StartTest.Text(mHost, "p1_won"));
        assertEquals("1", StartTest.Text(mHost, "p1_strikes"));
        assertEquals("0", StartTest.Text(mHost, "p2_won"));
        assertEquals("0", StartTest.Text(mHost, "p2_strikes"));
    }
}
