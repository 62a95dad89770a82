import java.lang.reflect.Field;
import java.util.Vector;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * MicroEmulator's headless device, so that tests get working Image, Graphics and an in-memory
 * RecordStore without a display.
 */
final class TestDevice {

    private static boolean ready;

    static synchronized void start() throws Exception {
        if (ready) {
            return;
        }
        Headless headless = new Headless();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Vector params = new Vector();
        params.addElement("--rms");
        params.addElement("memory");
        ((Common) field.get(headless)).initParams(params,
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        ready = true;
    }
}
