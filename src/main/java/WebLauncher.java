/*
 * Opens a fixed web page through the MIDlet's platformRequest only when webEnabled is true, and
 * returns false when it is disabled or on any exception.
 */
import javax.microedition.midlet.MIDlet;

final class WebLauncher {

    static boolean webEnabled;

    static {
        webEnabled = false;
    }

    static final boolean openWebsite() {
        if (!webEnabled) {
            return false;
        }
        try {
            return ((MIDlet)Game.instance).platformRequest("http://wap.publisher.example/game/index.wml");
        } catch (Exception e) {
            return false;
        }
    }
}
