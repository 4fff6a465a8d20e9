import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Entry MIDlet of the game: creates the game screen and its thread,
 * starts it and pauses it.
 */
public final class ghostsnGoblins extends MIDlet {

    private Display display;
    private GameScreen game;
    private Thread gameThread = null;
    private boolean started;

    public ghostsnGoblins() {
        started = false;
        display = Display.getDisplay(this); // Get display
        game = new GameScreen(this);        // Create Game Screen
        gameThread = new Thread(game);
    }

    /**
     * Executes when the MIDlet is started.
     *
     * If we already went through the start up code (we are returning
     * from a pause state) only update the command list, else go through
     * the start up code.
     *
     * Start up code:
     * - The screen that will show the game graphics is set.
     * - Start the game engine.
     */
    public void startApp() {
        if (!started) {
            started = true;
            display.setCurrent(game);
            // A Thread can be started only once, so the started flag keeps a resume from starting
            // it again.
            gameThread.start();
        } else {
            game.updateCommands(); // Update game screen commands
        }
    }

    public void pauseApp() {
        // Music stops on every pause, whatever the game state. Only state 12 is switched to 18.
        game.soundPlayer.stopAllSounds(); // Stop the music
        if (GameScreen.state == 12) // Pause the game?
            GameScreen.state = 18;
    }

    public void destroyApp(boolean unconditional) {
    }
}
