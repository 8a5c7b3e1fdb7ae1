package exterior;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs each test in a fresh run of the game's MIDlet under MicroEmulator, set up as its headless
 * emulator is, with an in-memory record store. The test class is loaded by the MIDlet's class
 * loader, beside the game's classes; this class stays in the system class loader, where it
 * stands for the host: its keys, its answer to platformRequest and whether the MIDlet runs.
 */
public class Emulator extends BlockJUnit4ClassRunner {
    /** The URL that the MIDlet last handed to platformRequest. */
    public static String requestedUrl;
    /** The host's answer to platformRequest: true, it opens the URL once the MIDlet has ended. */
    public static boolean closeFirst;
    static Common common;

    public Emulator(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Object createTest() throws Exception {
        return newRun(false).loadClass(getTestClass().getName()).newInstance();
    }

    @Override
    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                try {
                    test.getClass().getMethod(method.getName()).invoke(test);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
    }

    /** Starts the MIDlet anew, keeping the record store or not, and gives its class loader. */
    public static ClassLoader newRun(boolean keepRecords) {
        if (common == null) {
            common = new Common(new EmulatorContext() {
                DisplayComponent display = new NoUiDisplayComponent();
                InputMethod input = new J2SEInputMethod();
                DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return display;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                public InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    requestedUrl = url;
                    return closeFirst;
                }
            });
            common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320",
                    "--propertiesjad", "game.jad", "exterior.MainMIDlet")),
                    new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        }
        if (!keepRecords) {
            common.getRecordStoreManager().deleteStores();
        }
        requestedUrl = null;
        closeFirst = false;
        common.initMIDlet(true);
        MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        loader.disableClassPreporcessing(Emulator.class);
        return loader;
    }

    /** A key as the host hands it to the current screen. */
    public static void key(int code, boolean pressed) {
        if (pressed) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        } else {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        }
    }

    /** A tap on the screen: the pointer pressed and released. */
    public static void tap(int x, int y) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(x, y);
    }

    /** Whether the game's MIDlet is the one running, or it has ended. */
    public static boolean running() {
        return MIDletBridge.getCurrentMIDlet().getClass().getName().equals("exterior.MainMIDlet");
    }
}
