/*
 * Tests the CAN bridge screen, reached from main when the device reports firmware id 1 and the
 * question is answered Yes. Frames are pushed from the server side or the device side and checked
 * where they arrive. The tests split REQUEST at byte 9 of its 18 to check that a half frame waits
 * for the rest, even across a recreation. The status dot colour and the screen texts show the
 * connection state.
 */
package CAN.QUERYUPDATE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

import host.Host;
import standins.BridgeServerStandIn;

public class BridgeTest extends HostTest {
	/**
	 * Used in both directions; in the bad-sum test its last byte is changed so the frame fails its
	 * check.
	 */
	private static final byte[] REQUEST = BridgeServerStandIn.frame(0x01, (byte) 0, (byte) 0, (byte) 0x07, (byte) 0xE0, (byte) 8, (byte) 2, (byte) 1, (byte) 0x0C);

	/** The bridge is reached from main: the device reports the bridge firmware and the dialog is answered Yes. */
	private void openBridge() throws Exception {
		connect(1, Host.SAMPLE_FILES, "CAN-BRIDGE bereit");
	}

	/**
	 * Waits until both the screen and the server see the connection.
	 */
	private void connectBridge() throws Exception {
		openBridge();
		host.press("Verbinden");
		waitFor("Verbunden", 5000);
		assertTrue(host.runUntil(host.bridge::connected, 3000));
	}

	private int dotColour() {
		// The dot is a label whose text colour carries the state: blue rgb(25,118,210) before
		// connecting, green rgb(67,160,71) once connected.
		return ((TextView) canbridge.mostCurrent._lblstatusicon.getObject()).getCurrentTextColor();
	}

	@Test
	public void theBridgeScreenListsTheAdaptersAndShowsTheSerialNumber() throws Exception {
		openBridge();
		for (String s : new String[] {"<USB CAN-BRIDGE>", "12-34-56-78", "Händler: k.A.", "Firmware: k.A.", "Hardware: k.A."})
			assertTrue(s, host.text().contains(s));
		assertEquals(Color.rgb(25, 118, 210), dotColour());
		// 0x0403 and 0x6001 are listed in decimal as VID=1027 and PID=24577; the 1200 ms run lets
		// the list refresh to two entries without moving the selection.
		host.attachUsb(0x0403, 0x6001, true);
		host.run(1200);
		android.widget.SpinnerAdapter items = canbridge.mostCurrent._spnusb.getObject().getAdapter();
		assertEquals(2, items.getCount());
		assertTrue(Arrays.asList(items.getItem(0), items.getItem(1)).contains("VID=1027, PID=24577, Class=255"));
		assertTrue(host.text(), host.text().contains("<USB CAN-BRIDGE>"));
		host.press("VID=1027, PID=24577, Class=255");
		host.run(1200);
		assertTrue(host.text(), host.text().contains("<VID=1027, PID=24577, Class=255>"));
	}

	@Test
	public void aRecreatedScreenKeepsTheConnectionAndAHalfReceivedFrame() throws Exception {
		connectBridge();
		// Nine bytes arrive before the recreation and nine after; the server must still get one
		// frame equal to REQUEST.
		host.device.sendToBridge(Arrays.copyOf(REQUEST, 9));
		host.run(300);
		host.recreate();
		assertEquals(Color.rgb(67, 160, 71), dotColour());
		assertTrue(host.text(), host.text().contains("[Trennen]") && host.text().contains("[Verbinden] (disabled)"));
		host.device.sendToBridge(Arrays.copyOfRange(REQUEST, 9, 18));
		assertTrue(host.runUntil(() -> host.bridge.received().size() == 1, 3000));
		assertArrayEquals(REQUEST, host.bridge.received().get(0));
	}

	@Test
	public void framesGoBothWaysAndTheRatesAreShown() throws Exception {
		connectBridge();
		assertEquals(Color.rgb(67, 160, 71), dotColour());
		host.bridge.send(REQUEST);
		assertTrue(host.runUntil(() -> host.bridge.received().size() == 1, 3000));
		assertArrayEquals(REQUEST, host.device.canFrames().get(0));
		byte[] reply = host.bridge.received().get(0);
		assertEquals(0xE8, reply[6] & 0xFF);
		waitFor("TX: 1/s", 5000);
		waitFor("RX: 1/s", 5000);
	}

	@Test
	public void aBadProviderAnswerAndARefusedConnectionAreShown() throws Exception {
		openBridge();
		// An answer like "gesperrt" is shown as invalid; then a well-formed answer names the
		// bridge's port after the bridge is closed, so the TCP connect fails.
		host.server.providerAnswer = "gesperrt";
		host.press("Verbinden");
		waitFor("Ungültige Antwort: gesperrt", 5000);
		host.server.providerAnswer = "127,0,0,1," + host.bridge.port() + ",921600";
		host.bridge.close();
		host.press("Verbinden");
		waitFor("TCP-Verbindung fehlgeschlagen.", 5000);
	}

	@Test
	public void serverTextAndIgnitionPromptsShowAndHideAfterEightSeconds() throws Exception {
		connectBridge();
		host.bridge.sendText("Bitte Motor starten und warten");
		waitFor("Bitte Motor starten und warten", 5000);
		host.bridge.sendIgnition(true);
		waitFor("Bitte Zündung einschalten!", 5000);
		byte[] status = new byte[18];
		status[0] = 0x7B;
		status[1] = 0x65;
		host.device.sendToBridge(status);
		waitFor("Bitte Zündung ausschalten!", 5000);
		// The prompt is still there after 7 s and gone 2.5 s later, which brackets the eight
		// seconds.
		host.run(7000);
		assertTrue(host.text().contains("Bitte Zündung ausschalten!"));
		host.run(2500);
		assertFalse(host.text(), host.text().contains("Zündung"));
	}

	@Test
	public void aFrameWithABadSumIsDroppedAndASplitFrameIsJoined() throws Exception {
		connectBridge();
		byte[] bad = REQUEST.clone();
		bad[17]++;
		// 30 bytes: three leading bytes, the bad-sum frame at 3 to 20, then REQUEST's first half
		// at 21 to 29. Only REQUEST, joined with its second half, may reach the device, and the
		// extra 300 ms shows no second frame follows.
		byte[] stream = new byte[3 + 18 + 9];
		stream[0] = 0x13;
		stream[1] = 0x55;
		System.arraycopy(bad, 0, stream, 3, 18);
		System.arraycopy(REQUEST, 0, stream, 21, 9);
		host.bridge.send(stream);
		host.run(300);
		host.bridge.send(Arrays.copyOfRange(REQUEST, 9, 18));
		assertTrue(host.runUntil(() -> host.device.canFrames().size() == 1, 2000));
		host.run(300);
		assertEquals(1, host.device.canFrames().size());
		assertArrayEquals(REQUEST, host.device.canFrames().get(0));
	}

	@Test
	public void disconnectClosesBothAndAServerCloseIsShown() throws Exception {
		connectBridge();
		host.press("Trennen");
		waitFor("Getrennt.", 5000);
		assertTrue(host.runUntil(() -> !host.bridge.connected(), 3000));
		// Disconnecting closes the USB serial port as well as the socket.
		assertFalse(canbridge._usbserial.IsInitialized());
		host.press("Verbinden");
		waitFor("Verbunden", 5000);
		host.bridge.disconnect();
		waitFor("TCP-Verbindung beendet.", 5000);
	}

	@Test
	public void theDiagnoseRequestOpensTheAnfrageUrl() throws Exception {
		openBridge();
		// The click handler is called directly; its view intent has no component, so Host records
		// the URI.
		canbridge._btndiag_click();
		host.run(200);
		assertEquals("https://can.vendor.example/anfrage.php?SERIAL=12-34-56-78&DEALER=", host.openedUris.get(0));
	}
}
