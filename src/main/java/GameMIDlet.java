import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class: sets up the canvas, the options and the sounds, shows the main menu and starts
 * the game loop.
 */
public class GameMIDlet extends MIDlet {
    private Game game;

    /**
     * startApp runs again after every resume; the null check keeps a second game and a second loop
     * thread from starting.
     */
    protected void startApp() {
        if (game == null) {
            Game.midlet = this;
            Game.instance = this;
            // The options are loaded before the board and sound flags copy them, so those flags
            // start with the stored values.
            SaveManager.loadOptions();
            Board.showLabels = Settings.toggles[0];
            SoundPlayer.sfxOn = Settings.toggles[1];
            SoundPlayer.musicOn = Settings.toggles[2];
            Game.sound = new SoundPlayer(new String[]{"/s0", "/s1", "/s2", "/s3", "/s4", "/s5", "/s6"});
            game = new Game();
            BaseWidget.game = game;
            Board.game = game;
            SaveManager.game = game;
            Display.getDisplay(this).setCurrent(game);
            // The state is set before the thread starts, so the loop's first frame already has it.
            Game.changeState((byte) 3);
            new Thread(game).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // also ends the game loop
        Game.midlet = null;
        notifyDestroyed();
    }
}
