import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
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
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final Vector requests = new Vector();
    static GameMidlet midlet;
    static MIDletAccess access;

    static void start() throws Exception {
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
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                requests.addElement(url);
                return false;
            }
        };
        Common common = new Common(context);
        common.setRecordStoreManager(new org.microemu.util.MemoryRecordStoreManager());
        DeviceImpl device = DeviceImpl.create(context, GameDriver.class.getClassLoader(), DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class);
        common.setDevice(device);
        ((DeviceDisplayImpl) device.getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 240, 320));
        midlet = new GameMidlet();
        access = MIDletBridge.getMIDletAccess(midlet);
        access.startApp();
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.holds(); i++) {
            Thread.sleep(20);
        }
        if (!condition.holds()) {
            throw new AssertionError("timed out");
        }
    }

    static void waitState(final int state) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return GameScreen.gameState == state;
            }
        });
    }

    // Presses and releases a key, then lets the game thread take it
    static void press(int code) throws InterruptedException {
        DisplayAccess display = access.getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        waitFor(new Condition() {
            public boolean holds() {
                return GameScreen.actionLog.isEmpty();
            }
        });
        Thread.sleep(150);
    }

    static Image screen() {
        Image image = Image.createImage(240, 320);
        access.getDisplayAccess().paint(image.getGraphics());
        return image;
    }

    // Starts the game and answers the logo screens up to the main menu
    static void toMainMenu(boolean music) throws Exception {
        start();
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.running;
            }
        });
        Thread.sleep(2000);
        press(music ? LEFT_SOFT : RIGHT_SOFT);
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.running && GameScreen.gameState == 21;
            }
        });
        for (int i = 0; i < 20 && !menuShown(); i++) {
            press(FIRE);
            Thread.sleep(300);
        }
    }

    static boolean menuShown() {
        return ((Integer) field(MainMenuScreen.getInstance(null), "phase")).intValue() == 3;
    }

    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
