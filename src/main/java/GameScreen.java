/*
 * Runs a side-view game on a Canvas where a knight walks, jumps and throws a lance at zombies that
 * rise from the screen's edges. The run loop calls nextFrame and then repaint every 50 ms until
 * the exit command clears running. nextFrame moves the knight, the jump, the lance and up to four
 * zombie slots, and only in state 12. The key handlers set held-key flags or start a game, and
 * setState changes the static state, plays that state's tune and resets the commands. nextFrame,
 * keyPressed and commandAction are synchronized on the screen, so a key press or command never
 * lands in the middle of a frame.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game screen: runs the game loop, draws each frame and takes the
 * keys and the commands.
 *
 * States: 0 title, 12 play, 18 paused, 20 game over.
 */
public class GameScreen extends Canvas implements Runnable, CommandListener {

    /**
     * Static, so the tests read and set it directly through GameScreen.state.
     */
    public static int state = 0;
    public SoundPlayer soundPlayer = SoundPlayer.getInstance();

    private MIDlet midlet;
    private TextResources texts;
    private Command exitCommand, pauseCommand, continueCommand;
    private Random random = new Random();
    /**
     * Only the exit command clears this, which ends the run loop.
     */
    private boolean running = true;

    // The knight: position, facing (1 right, -1 left), height above the ground, jump speed
    int x, facing, jumpHeight, jumpSpeed;
    /**
     * These flags stay set from keyPressed until keyReleased, so the knight keeps moving 3 px each
     * frame while a key is held.
     */
    boolean left, right;
    int lives, score;
    // The lance: position and direction (0 while none is thrown)
    int lanceX, lanceDir;
    // The zombies: position and height out of the ground (0 for an empty slot)
    int[] zombieX = new int[4];
    /**
     * A height from 1 to 19 means the zombie is still rising, and 20 means it walks toward the
     * knight.
     */
    int[] zombieHeight = new int[4];

    public GameScreen(MIDlet midlet) {
        this.midlet = midlet;
        try {
            // If loading fails, an empty TextResources keeps texts non-null, so the getValue calls
            // below still run.
            texts = new TextResources(midlet, "/texts.txt");
        } catch (IOException e) {
            System.out.println("Error: GameScreen()");
            texts = new TextResources();
        }
        exitCommand = new Command(texts.getValue("commands.exit"), Command.EXIT, 1);
        pauseCommand = new Command(texts.getValue("commands.pause"), Command.SCREEN, 2);
        continueCommand = new Command(texts.getValue("commands.continue"), Command.SCREEN, 2);
        setCommandListener(this);
        // This must come after the three commands are built, because setState calls
        // updateCommands, which adds and removes them.
        setState(0);
    }

    public void run() {
        while (running) {
            nextFrame();
            repaint();
            try {
                // The interrupt is ignored, so only running stops the loop.
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Advances the game one frame. Only the play state moves.
     */
    synchronized void nextFrame() {
        if (state != 12)
            return;

        // The knight is 10 px wide, so x stays in 0..width-10; with a width of 176 the most is
        // 166. If both keys are held, right is applied last and wins the facing.
        if (left) {
            x = Math.max(0, x - 3);
            facing = -1;
        }
        if (right) {
            x = Math.min(getWidth() - 10, x + 3);
            facing = 1;
        }
        // Height grows by the speed and then the speed drops by 1: 10, 19, 27 … up to 55 after 10
        // frames, then back down. Height reaches 0 on frame 20, where both values reset.
        if (jumpHeight > 0 || jumpSpeed > 0) {
            jumpHeight += jumpSpeed--;
            if (jumpHeight <= 0)
                jumpHeight = jumpSpeed = 0;
        }
        if (lanceDir != 0) {
            lanceX += 8 * lanceDir;
            // The lance is 12 px long, so below -12 it is wholly off the left edge.
            if (lanceX < -12 || lanceX > getWidth())
                lanceDir = 0;
        }

        // From time to time a zombie rises at one of the screen's edges
        int slot = random.nextInt(40);
        // Values 0–3 of 40 pick a slot, so a spawn is tried on about one frame in ten, and only
        // into an empty slot.
        if (slot < zombieX.length && zombieHeight[slot] == 0) {
            zombieX[slot] = random.nextInt(2) == 0 ? 0 : getWidth() - 10;
            zombieHeight[slot] = 1;
        }

        for (int i = 0; i < zombieX.length; i++) {
            if (zombieHeight[i] == 0)
                continue;
            // A zombie rises 1 px a frame, so it takes 19 frames to walk. When its x equals the
            // knight's x it steps left.
            if (zombieHeight[i] < 20)
                zombieHeight[i] += 1; // Still rising
            else
                zombieX[i] += zombieX[i] < x ? 1 : -1;

            // The lance [lanceX, lanceX+12) overlaps the zombie [x, x+10), with no height check,
            // so a rising zombie can be hit too.
            if (lanceDir != 0 && lanceX < zombieX[i] + 10 && lanceX + 12 > zombieX[i]) {
                // The lance meets the zombie
                lanceDir = 0;
                zombieHeight[i] = 0;
                score += 100;
            } else if (Math.abs(zombieX[i] - x) < 10 && jumpHeight < zombieHeight[i]) {
                // The zombie touches the knight
                lives--;
                lanceDir = 0;
                // A fresh zero array empties every slot at once. The old zombieX values stay but
                // are ignored, and the return ends the frame.
                zombieHeight = new int[zombieX.length];
                if (lives == 0)
                    setState(20);
                else
                    playTune(2, 1);
                return;
            }
        }
    }

    /**
     * On the title the help lines start at y 70, 20 px apart, and the prompt comes after them:
     * with three lines they sit at 70, 90 and 110, and the prompt at 140. State 18 draws the scene
     * as it stood, since nextFrame does not move it.
     */
    public void paint(Graphics g) {
        int w = getWidth();
        int ground = getHeight() - 20;
        g.setColor(0x000022);
        g.fillRect(0, 0, w, getHeight());
        g.setColor(0xFFFFFF);

        if (state == 0) {
            g.drawString(texts.getValue("title.name"), w / 2, 30, Graphics.TOP | Graphics.HCENTER);
            String[] help = texts.getValues("help");
            for (int i = 0; i < help.length; i++)
                g.drawString(help[i], w / 2, 70 + i * 20, Graphics.TOP | Graphics.HCENTER);
            g.drawString(texts.getValue("title.start"), w / 2, 80 + help.length * 20, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        g.drawString(texts.getValue("game.score") + " " + score, 2, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(texts.getValue("game.lives") + " " + lives, w - 2, 2, Graphics.TOP | Graphics.RIGHT);
        if (state == 20) {
            g.drawString(texts.getValue("game.over"), w / 2, getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
            return;
        }

        g.setColor(0x336600);
        g.fillRect(0, ground, w, 20);
        // The knight: armour, helmet and plume
        int top = ground - 20 - jumpHeight;
        g.setColor(0xAAAAAA);
        g.fillRect(x, top + 6, 10, 14);
        g.fillRect(x + 2, top, 6, 6);
        g.setColor(0xCC0000);
        g.fillRect(x + (facing > 0 ? 2 : 5), top - 2, 3, 2);
        // The lance
        if (lanceDir != 0) {
            g.setColor(0xFFCC00);
            // The lance is drawn at a fixed height; the hit test in nextFrame uses only x.
            g.fillRect(lanceX, ground - 12, 12, 2);
        }
        // The zombies, out of the ground as far as they have risen
        g.setColor(0x55AA55);
        for (int i = 0; i < zombieX.length; i++)
            if (zombieHeight[i] > 0)
                g.fillRect(zombieX[i], ground - zombieHeight[i], 10, zombieHeight[i]);
    }

    /**
     * The game action of a key: the number keys 2, 4, 5 and 6 stand for UP, LEFT, FIRE and RIGHT.
     */
    private int action(int keyCode) {
        // The number keys are checked first; any other key falls back to the device's game action.
        if (keyCode == KEY_NUM2)
            return UP;
        if (keyCode == KEY_NUM4)
            return LEFT;
        if (keyCode == KEY_NUM5)
            return FIRE;
        if (keyCode == KEY_NUM6)
            return RIGHT;
        return getGameAction(keyCode);
    }

    protected synchronized void keyPressed(int keyCode) {
        int action = action(keyCode);
        // FIRE on the title resets everything and starts play, and FIRE on game over returns to
        // the title. In play, UP only starts a jump from the ground, and FIRE throws only when no
        // lance is in flight, from the knight's x in the way it faces.
        if (state == 0 && action == FIRE) {
            // New game
            lives = 3;
            score = 0;
            x = getWidth() / 2;
            facing = 1;
            jumpHeight = jumpSpeed = lanceDir = 0;
            zombieHeight = new int[zombieX.length];
            setState(12);
        } else if (state == 20 && action == FIRE) {
            setState(0);
        } else if (state == 12) {
            if (action == LEFT)
                left = true;
            else if (action == RIGHT)
                right = true;
            else if (action == UP && jumpHeight == 0)
                jumpSpeed = 10;
            else if (action == FIRE && lanceDir == 0) {
                lanceX = x;
                lanceDir = facing;
            }
        }
    }

    /**
     * This runs in every state, so a key released while paused is not left held.
     */
    protected void keyReleased(int keyCode) {
        int action = action(keyCode);
        if (action == LEFT)
            left = false;
        else if (action == RIGHT)
            right = false;
    }

    public synchronized void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            running = false;
            soundPlayer.stopAllSounds();
            midlet.notifyDestroyed();
        } else if (c == pauseCommand) {
            // Going to 18 takes the else branch of setState, which silences the sound; continuing
            // restarts the looping play tune.
            setState(18);
        } else if (c == continueCommand) {
            setState(12);
        }
    }

    /**
     * Puts the commands that fit the current state.
     */
    public void updateCommands() {
        // Both state commands are removed first, so only Pause in 12 or Continue in 18 shows, and
        // neither shows on the title or on game over.
        removeCommand(pauseCommand);
        removeCommand(continueCommand);
        addCommand(exitCommand);
        if (state == 12)
            addCommand(pauseCommand);
        else if (state == 18)
            addCommand(continueCommand);
    }

    private void setState(int newState) {
        // The title and game over play their tunes once, and play loops its tune (-1). Tune 2
        // plays only on a lost life.
        state = newState;
        if (state == 0)
            playTune(0, 1);
        else if (state == 12)
            playTune(1, -1);
        else if (state == 20)
            playTune(3, 1);
        else
            soundPlayer.stopAllSounds();
        updateCommands();
    }

    /**
     * Changes the tune: playSound starts none while another plays,
     * so the old one is stopped first.
     */
    private void playTune(int idx, int loop) {
        soundPlayer.stopAllSounds();
        soundPlayer.playSound(idx, loop);
    }
}
