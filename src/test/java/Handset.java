/*
 * Sets up MicroEmulator's default J2SE device with AWT headless, plus an emulator whose
 * application properties come from the JAD file, whose record stores live in memory and whose
 * resources come from the test classpath, then creates the MIDlet instance. start does this at
 * most once per JVM: it is synchronized and returns at once after a successful run, so every test
 * class can call it first. The emulator keeps the last platformRequest URL in requested and sets
 * destroyed on notifyDestroyed, where tests can read them.
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * MicroEmulator's default device without a window, so that tests can create and draw images; a
 * record store in memory, the JAD's properties, and the MIDlet instance that the game reads its
 * resources through.
 */
final class Handset {

	/**
	 * Set only as the last step, so a start that threw part way is run again by the next call.
	 */
	private static boolean started;

	static final RecordStoreManager records = new MemoryRecordStoreManager();

	/** The last URL handed to platformRequest. */
	static String requested;

	static boolean destroyed;

	static synchronized void start() throws Exception {
		if (started)
			return;
		// Set before the J2SE display and font classes below are created, so images can be made
		// and drawn without a screen.
		System.setProperty("java.awt.headless", "true");
		final InputMethod input = new J2SEInputMethod();
		final DeviceDisplay display = new J2SEDeviceDisplay(null);
		final FontManager fonts = new J2SEFontManager();
		EmulatorContext context = new EmulatorContext() {
			public DisplayComponent getDisplayComponent() {
				return null;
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

			public InputStream getResourceAsStream(String name) {
				return Handset.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		// Installs the device built from the default device description found through this class
		// loader, wired to the context above.
		DeviceFactory.setDevice(DeviceImpl.create(context, Handset.class.getClassLoader(),
				DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
		final Properties jad = new Properties();
		// A path relative to the working directory, so the tests must run from the project root.
		FileInputStream in = new FileInputStream("src/main/jad/tennis.jad");
		jad.load(in);
		in.close();
		MIDletBridge.setMicroEmulator(new MicroEmulator() {
			public RecordStoreManager getRecordStoreManager() {
				return records;
			}

			public Launcher getLauncher() {
				return null;
			}

			public String getAppProperty(String key) {
				return jad.getProperty(key);
			}

			public InputStream getResourceAsStream(String name) {
				return Handset.class.getResourceAsStream(name);
			}

			public void notifyDestroyed(MIDletContext context) {
				destroyed = true;
			}

			public void destroyMIDletContext(MIDletContext context) {
			}

			// Answers 1 to every permission check, whatever is asked.
			public int checkPermission(String permission) {
				return 1;
			}

			// Returning false tells the MIDlet that it need not exit for the request to go ahead.
			public boolean platformRequest(String url) {
				requested = url;
				return false;
			}
		});
		// The in-memory store is bound to the emulator that was just installed on the bridge.
		records.init(MIDletBridge.getMicroEmulator());
		// The MIDlet is created last, after the device and the emulator are both in place.
		GloftTO2007.instance = new GloftTO2007();
		started = true;
	}
}
