import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless device, as the phone would.
 */
final class Phone {
    /**
     * One MIDlet per JVM; start is synchronized so only one emulator is launched.
     */
    private static Main main;

    static synchronized Main start() {
        if (main == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                    "--impl", "org.microemu.cldc.file.FileSystem", "Main"});
            main = (Main) MIDletBridge.getCurrentMIDlet();
            // Returns only once the app's first List screen is shown.
            shown(main, List.class);
        }
        return main;
    }

    /** Display.setCurrent takes effect later: waits until the current screen is of that type. */
    static <T> T shown(Main main, Class<T> type) {
        await(() -> type.isInstance(main.display.getCurrent()));
        return type.cast(main.display.getCurrent());
    }

    /** Polls the condition for up to 10 s; gives its last value. */
    static boolean await(BooleanSupplier condition) {
        // 1000 polls of 10 ms give the 10 s limit.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            sleep(10);
        }
        return condition.getAsBoolean();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** The emulator's file root c/, seen by the app as file:///c/. */
    static File fsRoot() {
        File root = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        root.mkdirs();
        return root;
    }

    static Command command(Object owner, String name) throws Exception {
        // getDeclaredField sees one class only, so superclasses are walked for commands declared
        // in a parent screen.
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (Command) f.get(owner);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
