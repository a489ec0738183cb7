/*
 * Tests flashing the offered firmware: one NAKed frame is sent again and the flash still succeeds,
 * and a bootloader that never echoes makes the app abort.
 */
package CAN.QUERYUPDATE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.file.Files;
import java.util.Arrays;

import host.Host;

public class FlashTest extends HostTest {
	@Test
	public void aNakedFrameIsSentAgain() throws Exception {
		connect(5, Host.SAMPLE_FILES, "NEUE FIRMWARE VERFÜGBAR");
		host.device.nakFrames = 1;
		host.press("Firmware updaten!");
		waitFor("Flashen erfolgreich", 8000);
		byte[] served = Files.readAllBytes(Host.SAMPLE_FILES.resolve("3_2_lastfw"));
		// The device may hold more bytes than the file, so only the file's length is compared.
		assertArrayEquals(served, Arrays.copyOf(host.device.flashed(), served.length));
		host.detachUsb();
		// Detaching after the flash must end in the auto-reconnect log line and status.
		assertTrue(log(), host.runUntil(() -> log().contains("Auto-Reconnect: Kein USB-Gerät gefunden."), 5000));
		waitFor("Kein USB-Gerät gefunden.", 1000);
	}

	@Test
	public void noEchoFromTheBootloaderAbortsWithTheCanByte() throws Exception {
		connect(5, Host.SAMPLE_FILES, "NEUE FIRMWARE VERFÜGBAR");
		host.device.silentBootloader = true;
		host.press("Firmware updaten!");
		waitFor("Warte auf Reset (Echo 0x7B)…", 5000);
		waitFor("Flash abgebrochen", 20000);
		assertTrue(log(), log().contains("FEHLER: Kein Echo 0x7B empfangen. Bootloader nicht aktiv?"));
		// Exactly one abort reaches the device and nothing is flashed.
		assertEquals(1, host.device.aborts);
		assertNull(host.device.flashed());
	}
}
