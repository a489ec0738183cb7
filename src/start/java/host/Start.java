/*
 * Launches the app through Host for a manual look rather than an assertion. It attaches the device
 * without permission, runs, presses the named items, then prints the answered dialogs, opened
 * URIs, flashed size, changed EEPROM bytes and the frames the bridge received. Last come the
 * screen and the lines that vanished in its final 0.45 s.
 */
package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

/**
 * Starts the app as a user would, with the stand-ins: attaches the device, launches main, runs for
 * start.seconds (default 8), presses the buttons (or list items) named in start.press (comma separated; each
 * followed by another start.seconds) and prints what the screen shows, and what changed in the stand-ins. Settings (system properties): start.answer
 * (yes/no) answers the dialogs, start.usb (yes/no) the USB permission request, start.fwid is the device's
 * firmware id (1: bridge firmware), start.files the update server's folder (default: the sample files).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// start.seconds is in seconds; the default 8 gives 8000 ms after launch and after each
		// press.
		long ms = 1000 * Long.getLong("start.seconds", 8);
		String files = System.getProperty("start.files", "");
		try (Host host = new Host(Host.sampleDevice(Integer.getInteger("start.fwid", 5)),
				files.isEmpty() ? Host.SAMPLE_FILES : Paths.get(files).toAbsolutePath())) {
			// Anything but "no", an unset property included, means yes.
			host.answerYes = !"no".equals(System.getProperty("start.answer"));
			host.grantUsb = !"no".equals(System.getProperty("start.usb"));
			host.bridge.greeting = "Verbindung zum Diagnoseserver hergestellt";
			host.bridge.pollMs = 200;
			host.attachUsb(0x1A86, 0x7523, false);
			// Snapshot taken before launch, to compare byte by byte at the end.
			byte[] eeprom = host.device.eeprom();
			host.launchMain();
			host.run(ms);
			// An unset start.press splits into one empty name, which is skipped.
			for (String button : System.getProperty("start.press", "").split(",")) {
				if (button.isEmpty())
					continue;
				System.out.println("== press [" + button + "]");
				host.press(button);
				host.run(ms);
			}
			System.out.println("== dialogs answered:");
			host.dialogs.forEach(System.out::println);
			host.openedUris.forEach(u -> System.out.println("== opened: " + u));
			byte[] flashed = host.device.flashed();
			if (flashed != null)
				System.out.println("== device stand-in: firmware flashed, " + flashed.length + " bytes");
			byte[] now = host.device.eeprom();
			// Bytes print unsigned, so a byte read as -1 prints as 255.
			for (int i = 0; i < now.length; i++) {
				if (now[i] != eeprom[i])
					System.out.println("== device stand-in: EEPROM byte " + i + " " + (eeprom[i] & 0xFF) + " -> " + (now[i] & 0xFF));
			}
			System.out.println("== bridge server stand-in: " + host.bridge.received().size() + " CAN frames received");
			// Lines on screen now but gone after 450 ms more are printed as shown earlier, which
			// catches short-lived status texts.
			java.util.List<String> before = host.screen();
			host.run(450);
			System.out.println("== screen (" + host.current().getClass().getSimpleName() + "):");
			System.out.println(host.text());
			before.removeAll(host.screen());
			before.forEach(line -> System.out.println("(shown 0.45 s earlier) " + line));
		}
	}
}
