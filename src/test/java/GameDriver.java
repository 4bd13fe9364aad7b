/*
 * Starts GameMidlet inside MicroEmulator in this JVM, with no UI, a 240×320 display, an in-memory
 * record store and a MIDlet class loader over target/classes. It then gives tests helpers that
 * send key codes, poll conditions with a timeout, paint the game into an image, and read, write,
 * build or call game members by reflection. `start` must run first, as `toMainMenu` does, because
 * every by-name lookup loads classes through `loader`. The emulator callbacks record outside
 * requests in `requests` and the MIDlet's end in `ended`, which tests then poll.
 */
import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// Runs the real GameMidlet inside MicroEmulator, in this JVM, and drives it with key codes
final class GameDriver {
    /**
     * Negative key codes handed straight to the display's keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * URLs the MIDlet passed to platformRequest before it ended, in call order.
     */
    static final Vector requests = new Vector();
    // The MIDlet has ended (notifyDestroyed); the real front end, started with --quit, ends the JVM there
    static volatile boolean ended;
    /**
     * The MIDlet class loader. Game classes looked up by name must come from it to match the
     * running game's own types.
     */
    static ClassLoader loader;
    static MIDlet midlet;
    static MIDletAccess access;

    static void start() throws Exception {
        // Supplies the no-UI display component, J2SE input, display and fonts that the emulator
        // device is created from.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                // Resources load through the current MIDlet's class, and so through the MIDlet
                // class loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            // Requests made after the MIDlet ends are not recorded. Returning false tells the
            // MIDlet, by the MIDP contract, that it need not exit to serve the request.
            public boolean platformRequest(String url) {
                if (!ended) {
                    requests.addElement(url);
                }
                return false;
            }
        };
        Common common = new Common(context) {
            // `ended` is set before the emulator's own handling, so tests polling it see the end
            // at once and later platformRequest calls are dropped.
            public void notifyDestroyed(MIDletContext midletContext) {
                ended = true;
                super.notifyDestroyed(midletContext);
            }
        };
        // Record stores live in memory, so nothing saved outlives the JVM.
        common.setRecordStoreManager(new org.microemu.util.MemoryRecordStoreManager());
        DeviceImpl device = DeviceImpl.create(context, GameDriver.class.getClassLoader(), DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class);
        common.setDevice(device);
        ((DeviceDisplayImpl) device.getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 240, 320));
        // The game's classes load the way the emulator loads a MIDlet, which also lets .ani files load
        java.lang.reflect.Method create = Common.class.getDeclaredMethod("createMIDletClassLoader", new Class[] {boolean.class});
        // The class-loader factory is not public, so it is reached by reflection and opened with
        // setAccessible.
        create.setAccessible(true);
        MIDletClassLoader classes = (MIDletClassLoader) create.invoke(common, new Object[] {Boolean.TRUE});
        // The path is relative to the working directory.
        classes.addURL(new File("target/classes").toURI().toURL());
        loader = classes;
        midlet = (MIDlet) loader.loadClass("GameMidlet").newInstance();
        access = MIDletBridge.getMIDletAccess(midlet);
        // startApp runs on the calling thread, and the game's own threads are started from it.
        access.startApp();
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Checks up to 1000 times with a 20 ms sleep between checks, about 20 s in all, then throws an
     * AssertionError so the test fails instead of hanging.
     */
    static void waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    static int state() {
        return number("GameScreen", "gameState");
    }

    static void waitState(final int state) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return state() == state;
            }
        });
    }

    // Presses and releases a key, and waits until the canvas has it and the game thread has taken it
    static void press(int code) throws InterruptedException {
        // `send` already waits until the key is taken, and the extra 150 ms gives the game time to
        // act on it.
        send(code);
        Thread.sleep(150);
    }

    // Presses a key many times, each taken before the next
    static void tap(int code, int times) throws InterruptedException {
        // There is no sleep between sends, because each send waits until its key is taken before
        // the next one starts.
        for (int i = 0; i < times; i++) {
            send(code);
        }
        Thread.sleep(100);
    }

    private static void send(final int code) throws InterruptedException {
        // lastKey is cleared to 0 first, so a press of the same key just before cannot satisfy the
        // wait below.
        final Object canvas = get("GameScreen", "display");
        set(canvas, "lastKey", new Integer(0));
        access.getDisplayAccess().keyPressed(code);
        access.getDisplayAccess().keyReleased(code);
        waitFor(new Condition() {
            public boolean holds() {
                // The condition holds once the canvas has recorded this code and the game thread
                // has emptied its key queue.
                return ((Integer) get(canvas, "lastKey")).intValue() == code && ((Vector) get("GameScreen", "keyQueue")).isEmpty();
            }
        });
    }

    // Paints the game into an image; a fault in its paint fails the test
    static Image screen() {
        Image image = Image.createImage(240, 320);
        // Calls the display's paint directly with the image's graphics. An exception thrown in
        // paint reaches the test as an AssertionError from `call`.
        call(get("GameScreen", "display"), "paint", new Object[] {image.getGraphics()});
        return image;
    }

    // Starts the game and answers the logo screens up to the main menu
    static void toMainMenu(boolean music) throws Exception {
        start();
        waitFor(new Condition() {
            public boolean holds() {
                return flag("GameCanvas", "running");
            }
        });
        // `running` only shows the canvas is up, so the 2 s pause gives the first screen time
        // before its answer key is sent.
        Thread.sleep(2000);
        // LEFT_SOFT answers with music and RIGHT_SOFT without. Either way, the game must then
        // reach state 21.
        press(music ? LEFT_SOFT : RIGHT_SOFT);
        waitFor(new Condition() {
            public boolean holds() {
                return flag("GameCanvas", "running") && state() == 21;
            }
        });
        skipToMenu();
    }

    // Fire through the title animation until the menu shows
    static void skipToMenu() throws Exception {
        // Up to 20 FIRE presses, each followed by 300 ms more, stopping as soon as the menu shows.
        for (int i = 0; i < 20 && !menuShown(); i++) {
            press(FIRE);
            Thread.sleep(300);
        }
    }

    static Object menu() {
        return get("MainMenuScreen", "instance");
    }

    static boolean menuShown() {
        // The menu counts as shown only at phase 3.
        return menu() != null && ((Integer) get(menu(), "phase")).intValue() == 3;
    }

    // Static field of a game class
    static Object get(String className, String name) {
        // The cast picks the general `get`, which loads the named class and reads its static
        // field.
        return get((Object) className, name);
    }

    static int number(String className, String name) {
        return ((Number) get(className, name)).intValue();
    }

    static boolean flag(String className, String name) {
        return ((Boolean) get(className, name)).booleanValue();
    }

    // The field of that name in a game class (given by name) or object, or in a superclass
    private static java.lang.reflect.Field field(Object owner, String name) throws Exception {
        // A String is loaded as a class name, a Class is used as it is, and any other owner gives
        // its runtime class.
        Class type = owner instanceof String ? loader.loadClass((String) owner) : owner instanceof Class ? (Class) owner : owner.getClass();
        // The search climbs superclasses until the field is found. At the top of the chain the
        // NoSuchFieldException is rethrown.
        for (;; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    // Field of a game object, or static field of a class
    static Object get(Object owner, String name) {
        try {
            // String and Class owners mean a static field, so the receiver is null.
            return field(owner, name).get(owner instanceof String || owner instanceof Class ? null : owner);
        } catch (Exception e) {
            // Checked reflection failures become AssertionErrors, so tests need not declare them.
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner instanceof String || owner instanceof Class ? null : owner, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // Creates a game object with the constructor whose parameters take these arguments
    static Object make(String className, Object[] args) {
        try {
            java.lang.reflect.Constructor[] constructors = loader.loadClass(className).getDeclaredConstructors();
            for (int i = 0; i < constructors.length; i++) {
                Class[] types = constructors[i].getParameterTypes();
                boolean fits = types.length == args.length;
                for (int k = 0; fits && k < types.length; k++) {
                    // int parameters need an Integer, boolean ones a Boolean, and other types
                    // accept null or any instance. The first fitting constructor in reflection
                    // order is the one used.
                    fits = types[k] == int.class ? args[k] instanceof Integer : types[k] == boolean.class ? args[k] instanceof Boolean
                            : args[k] == null || types[k].isInstance(args[k]);
                }
                if (fits) {
                    constructors[i].setAccessible(true);
                    return constructors[i].newInstance(args);
                }
            }
            throw new AssertionError("no constructor");
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // Calls a method of a game object or class by name
    static Object call(Object owner, String name, Object[] args) {
        try {
            // Unlike `field`, this takes no Class owner and does not search superclasses.
            Class type = owner instanceof String ? loader.loadClass((String) owner) : owner.getClass();
            java.lang.reflect.Method[] methods = type.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                // Methods match by name and argument count only, and the first match in reflection
                // order is invoked.
                if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(owner instanceof String ? null : owner, args);
                }
            }
            throw new AssertionError("no method " + name);
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
