/*
 * Base for the host tests: each test builds one Host through start or connect, and closeHost
 * closes it after the test, also when it fails. files makes a private copy of the sample folder
 * with some files replaced, and waitFor and answered poll through runUntil.
 */
package CAN.QUERYUPDATE;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import host.Host;

/** Starts the app through the host with the stand-ins; each test waits for what a user would see. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
	protected Host host;

	@After
	public void closeHost() throws Exception {
		// host stays null if the test failed before start.
		if (host != null)
			host.close();
	}

	protected Host start(int fwId, Path files) throws Exception {
		host = new Host(Host.sampleDevice(fwId), files);
		return host;
	}

	/** A copy of the sample files with the given files (name, content, ...) added or replaced. */
	protected static Path files(String... overrides) throws IOException {
		// A new temporary folder on each call, so tests never change the samples.
		Path dir = Files.createTempDirectory("fwupdate");
		try (Stream<Path> s = Files.list(Host.SAMPLE_FILES)) {
			for (Path p : (Iterable<Path>) s::iterator)
				Files.copy(p, dir.resolve(p.getFileName()));
		}
		for (int i = 0; i < overrides.length; i += 2)
			Files.write(dir.resolve(overrides[i]), overrides[i + 1].getBytes(StandardCharsets.ISO_8859_1));
		return dir;
	}

	/** Attaches the device with permission, launches main and waits for the server check. */
	protected void connect(int fwId, Path files, String shown) throws Exception {
		start(fwId, files);
		host.attachUsb(0x1A86, 0x7523, true);
		host.launchMain();
		waitFor(shown, 8000);
	}

	protected void waitFor(String text, long ms) {
		// A failure message carries the screen at that moment.
		assertTrue("waiting for \"" + text + "\" on:\n" + host.text(), host.runUntil(() -> host.text().contains(text), ms));
	}

	/** Waits until a modal dialog whose "title | message" contains this text has been answered. */
	protected void answered(String text, long ms) {
		assertTrue("waiting for a dialog \"" + text + "\"; answered: " + host.dialogs,
				host.runUntil(() -> host.dialogs.stream().anyMatch(d -> d.contains(text)), ms));
	}

	protected String log() {
		// Reads the history field of main.mostCurrent, so main must have been launched.
		return main.mostCurrent._edthistory.getText();
	}
}
