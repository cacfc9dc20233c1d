package com.teltafen.tasks;

import static org.junit.Assert.assertTrue;

import com.teltafen.StubServers;
import com.teltafen.ui.MainActivity;
import com.teltafen.utils.SocketClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's log reaches the log server stand-in (res `logserver`/`logserver_port`, 127.0.0.1:5140). */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

	private static final File PRINTED = new File("target", "LogServer.java.log");

	@Before
	public void startLogServer() {
		StubServers.ensure("stubs/logserver/LogServer.java", 5140, "5140");
	}

	/** Waits up to 20 s for the stand-in to print a line containing text. */
	private static void assertPrinted(String text) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!(PRINTED.exists() && new String(Files.readAllBytes(PRINTED.toPath()), StandardCharsets.UTF_8)
				.contains(text))) {
			assertTrue("log server did not print: " + text, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	@Test
	public void launcherStartsTheLoggerAndItsLinesReachTheLogServer() throws Exception {
		MainActivity.LOGGER = null;
		Robolectric.buildActivity(MainActivity.class).setup();
		String line = "remote-log " + System.nanoTime();
		MainActivity.LOGGER.info(line);
		assertPrinted("Brand : ");
		assertPrinted(line);
	}

	@Test
	public void socketClientSendsItsStartLinesAndMessages() throws Exception {
		SocketClient client = new SocketClient("127.0.0.1", 5140, RuntimeEnvironment.getApplication(), null,
				"box-1001-a", "Smith", "Phone " + System.nanoTime());
		client.connect();
		long end = System.currentTimeMillis() + 10000;
		while (!client.isConnected() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		String line = "socket-line " + System.nanoTime();
		client.send(line);
		assertPrinted("Start Logging, Last Name: Smith Device Name: Phone");
		assertPrinted("Cookie: box-1001-a");
		assertPrinted(line);
		client.close();
	}
}
