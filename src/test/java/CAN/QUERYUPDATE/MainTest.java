/*
 * Tests main's own screen: its start state without a device, the log's line limit, a forced app
 * update and a server that cannot be reached.
 */
package CAN.QUERYUPDATE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

public class MainTest extends HostTest {
	@Test
	public void startShowsTheCardsAndTheStatusLine() throws Exception {
		// No device is attached, so every card shows -.
		start(5, Host.SAMPLE_FILES);
		host.launchMain();
		waitFor("Bereit.", 5000);
		for (String s : new String[] {"[Verbinden]", "SERIENNUMMER -", "FIRMWARE V-", "HWREVISION -", "GERAETETYP -",
				"SERVER -", "Changelog / Log"})
			assertTrue(s, host.text().contains(s));
	}

	@Test
	public void theLogKeepsTheLast200Lines() throws Exception {
		start(5, Host.SAMPLE_FILES);
		host.launchMain();
		// 250 lines leave the last 200, Zeile 50 to Zeile 249.
		for (int i = 0; i < 250; i++)
			main._logline("Zeile " + i);
		String[] lines = log().split("\n");
		assertEquals(200, lines.length);
		assertEquals("Zeile 249", lines[199]);
	}

	@Test
	public void aNewerAppVersionForcesTheUpdateAndItsDownloadOpensTheApk() throws Exception {
		// A served app version of 2 counts as newer and forces the update.
		start(5, files("can_query_updater.txt", "2"));
		host.launchMain();
		waitFor("APP-UPDATE ERFORDERLICH", 5000);
		host.press("UPDATE INSTALLIEREN");
		host.run(300);
		assertEquals("https://downloads.example/download/CAN-QUERY-UPDATER_BRIDGE.apk", host.openedUris.get(0));
	}

	@Test
	public void anUnreachableServerIsLoggedAndTheDeviceStillConnects() throws Exception {
		start(5, Host.SAMPLE_FILES);
		// The server is closed before launch; the device must still be read.
		host.server.close();
		host.attachUsb(0x1A86, 0x7523, true);
		host.launchMain();
		waitFor("SERVER Fehler", 8000);
		assertTrue(host.text(), host.text().contains("SERIENNUMMER 12-34-56-78"));
		assertTrue(log(), log().contains("App-Version konnte nicht geprüft werden"));
		assertTrue(log(), log().contains("HTTP Fehler (ver)"));
	}
}
