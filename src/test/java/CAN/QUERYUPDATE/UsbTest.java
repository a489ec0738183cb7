/*
 * Tests the USB connection of the main activity against the host's simulated controller. Each test
 * either calls connect, or calls start, attachUsb and launchMain itself, then waits for screen
 * text and checks the log, the dialogs and the activity in front. The controller's serial number
 * reads 12-34-56-78 in every test.
 */
package CAN.QUERYUPDATE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

public class UsbTest extends HostTest {
	@Test
	public void theWatchTimerConnectsAndShowsTheControllersEeprom() throws Exception {
		connect(5, Host.SAMPLE_FILES, "Verbunden.");
		for (String s : new String[] {"SERIENNUMMER 12-34-56-78", "FIRMWARE V5", "HWREVISION 3", "GERAETETYP 2"})
			assertTrue(s, host.text().contains(s));
		assertTrue(log(), log().contains("CAN-QUERY Gerät gefunden (VID/PID Match)."));
	}

	@Test
	public void withoutAMatchingDeviceTheFirstIsTaken() throws Exception {
		start(5, Host.SAMPLE_FILES);
		host.attachUsb(0x0403, 0x6001, true);
		host.launchMain();
		waitFor("SERIENNUMMER 12-34-56-78", 8000);
		// The log gives the IDs in decimal: 0x0403 is 1027 and 0x6001 is 24577.
		assertTrue(log(), log().contains("USB-Gerät gefunden (kein CAN-QUERY Match): VID=1027 PID=24577 Class=255"));
	}

	@Test
	public void aRefusedPermissionIsShownAndAGrantedOneConnects() throws Exception {
		start(5, Host.SAMPLE_FILES);
		host.grantUsb = false;
		host.attachUsb(0x1A86, 0x7523, false);
		host.launchMain();
		waitFor("USB-Permission abgelehnt.", 5000);
		// the version check started by the return to the screen ends first; till then Verbinden does nothing
		waitFor("Bereit.", 5000);
		host.grantUsb = true;
		host.press("Verbinden");
		waitFor("SERIENNUMMER 12-34-56-78", 5000);
	}

	@Test
	public void aBadChecksumIsRetriedAndFailsAfterTheLastTry() throws Exception {
		start(5, Host.SAMPLE_FILES);
		// Each image read here uses up one bad checksum, and with four bad reads the fifth read
		// succeeds. The count is therefore back to 0 once the serial number shows, so the app
		// tries at least five reads.
		host.device.badChecksums = 4;
		host.attachUsb(0x1A86, 0x7523, true);
		host.launchMain();
		waitFor("SERIENNUMMER 12-34-56-78", 8000);
		assertEquals(0, host.device.badChecksums);
		// With five bad reads no try succeeds, and the app reports the error, so it stops after
		// five. Detaching and attaching again starts a fresh connection.
		host.device.badChecksums = 5;
		host.detachUsb();
		waitFor("USB getrennt.", 5000);
		host.attachUsb(0x1A86, 0x7523, true);
		waitFor("Checksum Fehler", 8000);
	}

	@Test
	public void theConfigButtonNeedsEepromDataAndThenOpensTheSettings() throws Exception {
		connect(5, Host.SAMPLE_FILES, "SERVER 1.06");
		byte[] eeprom = main._lasteeprom;
		// An empty array counts as no EEPROM data. The bytes saved above are put back so that the
		// second press finds them.
		main._lasteeprom = new byte[0];
		host.press("_btnconfig");
		answered("Config | Keine EEPROM-Daten vorhanden.", 2000);
		main._lasteeprom = eeprom;
		host.press("_btnconfig");
		// Gives the settings activity time to start before its class is checked.
		host.run(500);
		assertEquals(configactivity.class, host.current().getClass());
	}

	@Test
	public void bridgeFirmwareAsksAndYesOpensTheBridgeWithTheSerialNumber() throws Exception {
		connect(1, Host.SAMPLE_FILES, "CAN-BRIDGE bereit");
		assertTrue(host.dialogs.get(0), host.dialogs.get(0).contains("BRIDGE-FIRMWARE GEFUNDEN"));
		assertEquals(canbridge.class, host.current().getClass());
		assertTrue(host.text(), host.text().contains("12-34-56-78"));
		assertTrue(!main._usb.IsInitialized());
	}
}
