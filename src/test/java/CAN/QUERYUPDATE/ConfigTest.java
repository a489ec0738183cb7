/*
 * Tests the settings screen opened from main by its icon button. openConfig writes EEPROM bytes
 * into the device before it is attached, so the app reads them on connect. The tests read the
 * widgets back from the screen and, after a save, the device's EEPROM.
 */
package CAN.QUERYUPDATE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

import host.Host;

public class ConfigTest extends HostTest {
	/** Connects, sets EEPROM bytes in the device first (index, value, ...), and opens the settings from main. */
	private void openConfig(int... bytes) throws Exception {
		start(5, Host.SAMPLE_FILES);
		for (int i = 0; i < bytes.length; i += 2)
			host.device.setEeprom(bytes[i], bytes[i + 1]);
		host.attachUsb(0x1A86, 0x7523, true);
		host.launchMain();
		// Waits for the changelog text that follows the server check.
		waitFor("Neue Messwerte", 8000);
		host.press("_btnconfig");
		host.run(500);
	}

	@Test
	public void theSettingsAreReadFromTheEepromAndTheLabFile() throws Exception {
		// slot 0: 3 KSK lines + index 2; slot 1: LEER; START/STOPP 2; sleep 2160000 (little-endian); Tastentöne on
		openConfig(19, 5, 20, 255, 4, 2, 32, 0x80, 33, 0xF5, 34, 0x20, 48, 1);
		assertEquals(configactivity.class, host.current().getClass());
		String[] lines = host.text().split("\n");
		assertEquals("<Ladedruck>", lines[java.util.Arrays.asList(lines).indexOf("Slot 0") + 1]);
		assertEquals("<LEER>", lines[java.util.Arrays.asList(lines).indexOf("Slot 1") + 1]);
		for (String s : new String[] {"<IMMER AKTIV>", "<NACH 12 STUNDEN>", "[x] Tastentöne", "[ ] Zündung an"})
			assertTrue(s, host.text().contains(s));
		// The screen holds a wake lock while shown and releases it when left.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		host.leave();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void aSavedSettingIsWrittenToTheDeviceAndMainRefreshes() throws Exception {
		openConfig();
		// Widgets are set through the activity's fields; traced to the EEPROM, config[7] index 3
		// lands in byte 1 as 3, messwertblock[0] index 1 in byte 19 as 4, and the checked
		// akustik[0] in byte 50 as 1.
		configactivity.mostCurrent._config[7].setSelectedIndex(3);
		configactivity.mostCurrent._messwertblock[0].setSelectedIndex(1);
		configactivity.mostCurrent._akustik[0].setChecked(true);
		// Only requests after the save count: main must then fetch CAN_QUERY_3_2.txt again.
		int requests = host.server.requests().size();
		host.press("EEPROM speichern");
		host.runUntil(() -> host.current() instanceof main, 8000);
		assertTrue(host.dialogs.get(0), host.dialogs.get(0).startsWith("EEPROM speichern"));
		assertTrue(host.dialogs.toString(), host.dialogs.contains("EEPROM speichern | EEPROM wurde erfolgreich in den Controller geschrieben."));
		byte[] eeprom = host.device.eeprom();
		assertEquals(3, eeprom[1]);
		assertEquals(3 + 1, eeprom[19]);
		assertEquals(1, eeprom[50]);
		assertTrue(host.runUntil(() -> host.server.requests().subList(requests, host.server.requests().size()).stream()
				.anyMatch(r -> r.contains("CAN_QUERY_3_2.txt")), 5000));
	}

	@Test
	public void withoutALabFileTheScreenSaysSoAndCloses() throws Exception {
		// With byte 502 set to 9 the app looks for ecu9.lab, reports that it is missing and
		// returns to main.
		openConfig(502, 9);
		answered("Config | LAB-Datei nicht gefunden/leer: ecu9.lab", 2000);
		assertEquals(main.class, host.current().getClass());
	}

	@Test
	public void aMissingDeviceAndRepeatedNaksAreReported() throws Exception {
		openConfig();
		host.detachUsb();
		host.press("EEPROM speichern");
		answered("EEPROM speichern | Kein CAN-QUERY USB Gerät gefunden.", 2000);
		host.attachUsb(0x1A86, 0x7523, true);
		// With 11 NAKs the write ends in the retry error, whereas FlashTest recovers from one.
		host.device.nakFrames = 11;
		host.press("EEPROM speichern");
		answered("EEPROM speichern | Retry error! Abbruch.", 5000);
		assertTrue(host.text(), host.text().contains("EEPROM schreiben fehlgeschlagen."));
	}
}
