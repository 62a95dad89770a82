import org.microemu.app.Headless;

/**
 * Starts the real MIDlet on MicroEmulator's headless device (in-memory record stores), then takes
 * its loop over so that a test steps it frame by frame.
 */
final class TestGame {

    static Game game;

    static Game start() throws Exception {
        Headless.main(new String[]{"--usesystemclassloader", "GameMIDlet"});
        // Waits up to 10 seconds (100 × 100 ms) for the first dialog.
        for (int i = 0; i < 100 && Game.dialog == null; i++) {
            Thread.sleep(100);
        }
        // destroyApp's way to end the loop, then the MIDlet is set back
        GameMIDlet midlet = Game.midlet;
        Game.midlet = null;
        // 300 ms for the game thread to see the null and stop before the MIDlet is restored.
        Thread.sleep(300);
        Game.midlet = midlet;
        game = SaveManager.game;
        return game;
    }

    /** One frame with this key pressed (0 for none). */
    static void press(int key) {
        game.frame(key);
    }

    /** Frames until the computer sides' turn is over, at most limit frames. */
    static void finishTurn(int limit) {
        // sceneState stays 1 while the computer sides play.
        for (int i = 0; i < limit && Game.sceneState == 1; i++) {
            game.frame(0);
        }
    }
}
