/*
 * Runs the game's MIDlet in headless MicroEmulator and drives its GameScreen directly. start
 * launches the MIDlet unless it is already current, waits for the display queue and then takes the
 * shown screen. The tests that step frames hold the screen's monitor, so the loop thread's
 * synchronized nextFrame cannot run between their own calls. They set package fields and the
 * static state by hand, read commands and SoundPlayer's private players through reflection, and
 * check states, scores, lives and which tune slot is filled.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator as the host starts it, in this JVM.
 */
public class GameTest {

    ghostsnGoblins midlet;
    GameScreen game;

    @Before
    public void start() throws Exception {
        // The launch is needed on the first test and again after the exit test has destroyed the
        // MIDlet.
        if (!(MIDletBridge.getCurrentMIDlet() instanceof ghostsnGoblins))
            Headless.main(new String[]{"--usesystemclassloader", "ghostsnGoblins"});
        midlet = (ghostsnGoblins) MIDletBridge.getCurrentMIDlet();
        // The display shows its new screen through its event queue: wait for the queue
        final Object shown = new Object();
        // The lock is taken before callSerially so the notify cannot come before the wait. The
        // callback runs after events already queued, so the startup screen is current by then,
        // with at most 10 s of waiting.
        synchronized (shown) {
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    synchronized (shown) {
                        shown.notify();
                    }
                }
            });
            shown.wait(10000);
        }
        game = (GameScreen) Display.getDisplay(midlet).getCurrent();
    }

    Command command(String label) throws Exception {
        // Returns null when no command has the label, which the tests use to check that a command
        // is absent.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(game);
        for (int i = 0; i < commands.size(); i++)
            if (((Command) commands.elementAt(i)).getLabel().equals(label))
                return (Command) commands.elementAt(i);
        return null;
    }

    @Test
    public void startsOnTheTitleAndExits() throws Exception {
        // After Exit the bridge no longer reports this MIDlet, and a fresh start must show the
        // title with Exit but no Pause.
        game.commandAction(command("Exit"), game);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());

        start();
        assertEquals(0, GameScreen.state);
        assertNotNull(command("Exit"));
        assertNull(command("Pause"));
    }

    @Test
    public void playScoresLosesLivesAndEnds() throws Exception {
        synchronized (game) {
            // Forcing game over lets the first FIRE go to the title and the second start a new
            // game.
            GameScreen.state = 20;
            game.keyPressed(Canvas.KEY_NUM5);
            assertEquals(0, GameScreen.state);
            game.keyPressed(Canvas.KEY_NUM5);
            assertEquals(12, GameScreen.state);
            assertEquals(3, game.lives);
            assertNotNull(command("Pause"));

            // A lance thrown at a zombie in front of the knight
            game.zombieX[0] = game.x + 30;
            game.zombieHeight[0] = 20;
            game.keyPressed(Canvas.KEY_NUM5);
            game.nextFrame();
            game.nextFrame();
            game.nextFrame();
            assertEquals(100, game.score);
            assertEquals(0, game.zombieHeight[0]);
            assertEquals(0, game.lanceDir);

            // A jump clears a zombie; on the ground its touch costs a life
            game.keyPressed(Canvas.KEY_NUM2);
            for (int i = 0; i < 3; i++)
                game.nextFrame();
            game.zombieX[1] = game.x;
            game.zombieHeight[1] = 20;
            game.nextFrame();
            assertEquals(3, game.lives);
            for (int i = 0; i < 30 && game.lives == 3; i++)
                game.nextFrame();
            assertEquals(2, game.lives);
            assertEquals(0, game.zombieHeight[1]);

            // The knight is still falling, at 10 and then 0, both below 20, so each planted zombie
            // costs a life in one frame. The second frame's loss leads to state 20, which drops
            // Pause.
            for (int lives = 2; lives > 0; lives--) {
                game.zombieX[2] = game.x;
                game.zombieHeight[2] = 20;
                game.nextFrame();
            }
            assertEquals(0, game.lives);
            assertEquals(20, GameScreen.state);
            assertNull(command("Pause"));
        }
    }

    @Test
    public void pausesAndContinues() throws Exception {
        synchronized (game) {
            GameScreen.state = 0;
            game.keyPressed(Canvas.KEY_NUM5);
            game.keyPressed(Canvas.KEY_NUM6);
            int x = game.x;
            // The test expects pauseApp to put the game in state 18, where nextFrame leaves x
            // alone.
            midlet.pauseApp();
            assertEquals(18, GameScreen.state);
            game.nextFrame();
            assertEquals(x, game.x);

            midlet.startApp();
            game.commandAction(command("Continue"), game);
            assertEquals(12, GameScreen.state);
            game.nextFrame();
            assertEquals(x + 3, game.x);
            // Releasing RIGHT keeps the held flag from carrying into other tests on this screen.
            game.keyReleased(Canvas.KEY_NUM6);
        }
    }

    @Test
    public void textResourcesLookUps() throws Exception {
        TextResources texts = new TextResources(midlet, "/texts.txt");
        assertEquals("Pause", texts.getValue("commands.pause"));
        assertEquals("2: jump", texts.getIndexedValue("help", 1));
        assertEquals(3, texts.getValues("help").length);
        // A missing key gives "null: " and the key, a missing indexed key adds "[0]", and an index
        // past the end gives "out: ".
        assertEquals("null: commands.jump", texts.getValue("commands.jump"));
        assertEquals("null: menu[0]", texts.getValue("menu"));
        assertEquals("out: help[3]", texts.getIndexedValue("help", 3));
    }

    @Test
    public void soundPlayerPlaysOneTuneAtATime() throws Exception {
        SoundPlayer sound = game.soundPlayer;
        Field field = SoundPlayer.class.getDeclaredField("players");
        field.setAccessible(true);
        Player[] players = (Player[]) field.get(sound);

        synchronized (game) {
            sound.stopAllSounds();
            // While tune 0 plays, playSound(2) starts nothing, so slot 2 stays null.
            sound.playSound(0, 1);
            sound.playSound(2, 1);
            assertNotNull(players[0]);
            assertNull(players[2]);

            sound.stopAllSounds();
            assertNull(players[0]);
            sound.playSound(2, 1);

            // The tune really plays to its end; then the next one may start
            final String[] events = new String[1];
            synchronized (events) {
                players[2].addPlayerListener(new PlayerListener() {
                    public void playerUpdate(Player player, String event, Object eventData) {
                        synchronized (events) {
                            events[0] = event;
                            events.notify();
                        }
                    }
                });
                events.wait(20000);
            }
            assertEquals(PlayerListener.END_OF_MEDIA, events[0]);
            sound.playSound(3, 1);
            Player dropped = players[3];
            assertNotNull(dropped);

            // The event is fed in by hand, and the test expects slot 3 to hold a new player that
            // is already STARTED.
            sound.playerUpdate(dropped, PlayerListener.DEVICE_UNAVAILABLE, null);
            assertNotSame(dropped, players[3]);
            assertEquals(Player.STARTED, players[3].getState());
            sound.stopAllSounds();
        }
    }
}
