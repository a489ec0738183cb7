/*
 * Tests the firmware check against the update server after the device connects. The sample files
 * offer firmware ID 6 to a device with ID 5. Variants from files() add a serial-named special
 * firmware or change the server's answer, and the server object can cut downloads short. served()
 * is the file the server hands out, and saved() is the copy the app keeps in its internal folder.
 */
package CAN.QUERYUPDATE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import host.Host;

public class ServerTest extends HostTest {
	private static byte[] served() throws Exception {
		return Files.readAllBytes(Host.SAMPLE_FILES.resolve("3_2_lastfw"));
	}

	private static byte[] saved() throws Exception {
		return Files.readAllBytes(Paths.get(anywheresoftware.b4a.objects.streams.File.getDirInternal(), "3_2_lastfw.bin"));
	}

	@Test
	public void aNewerServerFirmwareIsOfferedWithItsChangelog() throws Exception {
		connect(5, Host.SAMPLE_FILES, "Neue Messwerte fuer den Partikelfilter");
		waitFor("NEUE FIRMWARE VERFÜGBAR", 5000);
		assertTrue(host.text(), host.text().contains("SERVER 1.06 (ID 6)"));
		assertTrue(host.text(), host.text().contains("[Firmware updaten!]\n"));
		// The serial-named file is first probed with a one-byte range.
		assertTrue(host.server.requests().stream().anyMatch(r -> r.startsWith("/fwupdate/12-34-56-78.bin?t=") && r.endsWith("Range: bytes=0-0")));
	}

	@Test
	public void theSameFirmwareIsCurrentAndAMalformedAnswerIsReported() throws Exception {
		// ID 6 matches the server, so the button is disabled; the second host gets a server answer
		// of just "6", which it reports as a format error.
		connect(6, Host.SAMPLE_FILES, "FIRMWARE IST AKTUELL");
		assertTrue(host.text(), host.text().contains("[Firmware updaten!] (disabled)"));
		// Closing here lets connect build a fresh host; closeHost closes that one.
		host.close();
		connect(5, files("CAN_QUERY_3_2.txt", "6"), "SERVER Formatfehler");
	}

	@Test
	public void aSpecialFirmwareIsOfferedAndNoGoesOnWithTheServerCheck() throws Exception {
		start(5, files("12-34-56-78.bin", "x"));
		host.answerYes = false;
		host.attachUsb(0x1A86, 0x7523, true);
		host.launchMain();
		waitFor("SERVER 1.06 (ID 6)", 8000);
		assertTrue(host.dialogs.get(0), host.dialogs.get(0).contains("12-34-56-78.bin"));
		// Declining leaves no request for the whole special file, only the range probe.
		assertTrue(host.server.requests().stream().noneMatch(r -> r.startsWith("/fwupdate/12-34-56-78.bin") && !r.contains("Range")));
	}

	@Test
	public void aSpecialFirmwareIsDownloadedAndFlashedOnYes() throws Exception {
		Path files = files("12-34-56-78.bin", "Spezialfirmware fuer 12-34-56-78");
		connect(5, files, "Flashen erfolgreich");
		byte[] special = Files.readAllBytes(files.resolve("12-34-56-78.bin"));
		byte[] flashed = host.device.flashed();
		// The 32 bytes of the special text are flashed followed by 96 zero bytes, 128 in all.
		assertEquals(128, flashed.length);
		for (int i = 0; i < flashed.length; i++)
			assertEquals(i < special.length ? special[i] : 0, flashed[i]);
	}

	@Test
	public void theDownloadedFirmwareIsFlashedAndTheDeviceReconnects() throws Exception {
		connect(5, Host.SAMPLE_FILES, "NEUE FIRMWARE VERFÜGBAR");
		host.press("Firmware updaten!");
		waitFor("Flashen erfolgreich – Verbinde neu, bitte warten!", 8000);
		assertArrayEquals(served(), saved());
		byte[] flashed = host.device.flashed();
		assertEquals(512, flashed.length);
		for (int i = 0; i < flashed.length; i++)
			assertEquals(i < served().length ? served()[i] : 0, flashed[i]);
		// Right after the flash the serial reads - until the device reconnects.
		assertTrue(host.text(), host.text().contains("SERIENNUMMER -"));
		waitFor("SERIENNUMMER 12-34-56-78", 6000);
	}

	@Test
	public void anIncompleteDownloadIsResumedAndGivenUpAfterTenTries() throws Exception {
		connect(5, Host.SAMPLE_FILES, "NEUE FIRMWARE VERFÜGBAR");
		// As the numbers show, each response stops after cutAfter bytes, so the app resumes with a
		// Range from what it has, 400 after two cuts of 200; with 10 bytes per try it gives up
		// after 10 tries holding 100 bytes.
		host.server.cutAfter = 200;
		host.press("Firmware updaten!");
		waitFor("Flashen erfolgreich", 8000);
		assertArrayEquals(served(), saved());
		assertTrue(host.server.requests().stream().anyMatch(r -> r.endsWith("Range: bytes=400-")));
		waitFor("NEUE FIRMWARE VERFÜGBAR", 8000);
		host.server.cutAfter = 10;
		host.press("Firmware updaten!");
		waitFor("Download unvollständig\n", 8000);
		assertEquals(100, saved().length);
		assertTrue(log(), log().contains("ABBRUCH: Download bleibt unvollständig nach 10 Versuchen."));
	}

	@Test
	public void theRefreshButtonProbesAndChecksAgain() throws Exception {
		connect(5, Host.SAMPLE_FILES, "NEUE FIRMWARE VERFÜGBAR");
		int before = host.server.requests().size();
		host.press("_btnrefresh");
		// The probe of the special file must come before the fetch of CAN_QUERY_3_2.txt.
		assertTrue(host.runUntil(() -> String.join(" ", host.server.requests().subList(before, host.server.requests().size()))
				.matches(".*/fwupdate/12-34-56-78.bin.*/fwupdate/CAN_QUERY_3_2.txt.*"), 5000));
		waitFor("NEUE FIRMWARE VERFÜGBAR", 5000);
	}

	@Test
	public void withBridgeFirmwareNoGoesOnAndRefreshAsksAgain() throws Exception {
		start(1, Host.SAMPLE_FILES);
		host.answerYes = false;
		host.attachUsb(0x1A86, 0x7523, true);
		host.launchMain();
		waitFor("SERVER 1.06 (ID 6)", 8000);
		// No to the bridge question keeps main and its server check; after refresh the second
		// question, answered Yes, opens the bridge screen.
		assertFalse(log(), log().contains("CAN-BUS-Bridge starten"));
		host.answerYes = true;
		host.press("_btnrefresh");
		host.run(500);
		assertEquals(2, host.dialogs.size());
		assertEquals(canbridge.class, host.current().getClass());
	}
}
