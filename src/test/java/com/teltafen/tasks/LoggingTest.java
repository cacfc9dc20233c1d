package com.teltafen.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.teltafen.StubServers;
import com.teltafen.tvepg.config.Config;
import com.teltafen.ui.MainActivity;
import com.teltafen.utils.SocketClient;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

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
		// The whole file is reread each round because lines from earlier tests stay in it too;
		// that is why the lines carry nanoTime stamps.
		while (!(PRINTED.exists() && new String(Files.readAllBytes(PRINTED.toPath()), StandardCharsets.UTF_8)
				.contains(text))) {
			// Failing inside the loop stops waiting as soon as the 20 s deadline has passed.
			assertTrue("log server did not print: " + text, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	@Test
	public void launcherStartsTheLoggerAndItsLinesReachTheLogServer() throws Exception {
		// Cleared so that the assertion below proves the activity's setup created a new LOGGER.
		MainActivity.LOGGER = null;
		Robolectric.buildActivity(MainActivity.class).setup();
		String line = "remote-log " + System.nanoTime();
		MainActivity.LOGGER.info(line);
		// A line the logger sends on start, apart from the test's own line.
		assertPrinted("Brand : ");
		assertPrinted(line);
	}

	@Test
	public void socketClientSendsItsStartLinesAndMessages() throws Exception {
		SocketClient client = new SocketClient("127.0.0.1", 5140, RuntimeEnvironment.getApplication(), null,
				"box-1001-a", "Smith", "Phone " + System.nanoTime());
		client.connect();
		long end = System.currentTimeMillis() + 10000;
		// connect does not block, so the test polls isConnected for up to 10 s before sending.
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

	@Test
	public void socketClientSendsAFirstMessageWithoutAConnectBefore() throws Exception {
		SocketClient client = new SocketClient("127.0.0.1", 5140, RuntimeEnvironment.getApplication(), null,
				"box-1001-a", "Smith", "Phone");
		String line = "first-line " + System.nanoTime();
		client.send(line);
		assertPrinted(line);
		client.close();
	}

	/** The server drops the connection: a later message goes out on a new one. */
	@Test
	public void socketClientReconnectsWhenTheServerDropsIt() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			SocketClient client = new SocketClient("127.0.0.1", server.getLocalPort(),
					RuntimeEnvironment.getApplication(), null, "box-1001-a", "Smith", "Phone");
			client.send("before the drop");
			// The bound socket queues the client's first connection; accepting it and closing it
			// at once makes the server drop that connection.
			server.accept().close();
			server.setSoTimeout(100);
			long end = System.currentTimeMillis() + 10000;
			while (true) {
				// A send may still go out on the dropped connection, so sending repeats until a
				// new connection is accepted, or until 10 s pass.
				client.send("after the drop");
				try {
					server.accept().close();
					break;
				} catch (SocketTimeoutException e) {
					assertTrue("no new connection", System.currentTimeMillis() < end);
				}
			}
			client.close();
		}
	}

	/** Two connects at once, then a close: the server sees every connection closed. */
	@Test
	public void socketClientCloseEndsEveryConnectionThatConnectsOpened() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			SocketClient client = new SocketClient("127.0.0.1", server.getLocalPort(),
					RuntimeEnvironment.getApplication(), null, "box-1001-a", "Smith", "Phone");
			client.connect();
			client.connect();
			server.setSoTimeout(10000);
			// Both connect calls must have opened their own connection, or the second accept times
			// out after 10 s.
			Socket[] accepted = { server.accept(), server.accept() };
			client.close();
			for (Socket connection : accepted) {
				connection.setSoTimeout(5000);
				// Reading to end of stream proves the client closed this connection. A 5 s read
				// timeout throws and fails the test instead of hanging.
				while (connection.getInputStream().read() != -1) {
				}
				connection.close();
			}
		}
	}

	@Test
	public void logKeepsTheLevelItIsGiven() throws Exception {
		String line = "severe-line " + System.nanoTime();
		List<Level> levels = new CopyOnWriteArrayList<Level>();
		java.util.logging.Handler levelsOfLine = new java.util.logging.Handler() {
			public void publish(LogRecord record) {
				if (line.equals(record.getMessage())) {
					levels.add(record.getLevel());
				}
			}
			public void flush() {
			}
			public void close() {
			}
		};
		// The handler is attached to the logger named after MainActivity, the logger this check
		// expects the line to reach.
		Logger.getLogger(MainActivity.class.getName()).addHandler(levelsOfLine);
		LoggerHandler logger = new LoggerHandler(RuntimeEnvironment.getApplication(), "LevelTest");
		logger.start();
		// start comes before prepareHandler, and both come before log, in the same order the
		// reconnect test below uses.
		logger.prepareHandler();
		logger.log(Level.SEVERE, line);
		long end = System.currentTimeMillis() + 10000;
		while (levels.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		Logger.getLogger(MainActivity.class.getName()).removeHandler(levelsOfLine);
		logger.quitSafely();
		// The first record captured for this line must still be at SEVERE.
		assertEquals(Level.SEVERE, levels.get(0));
	}

	/** The log server is down when the logger starts, and up a while later: the logger connects then. */
	@Test
	public void loggerConnectsOnceTheLogServerIsUp() throws Exception {
		int port;
		// Binds and closes at once to get a port where nothing listens when the logger first tries
		// to connect.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		Config.getInstance().setLogServerIP("127.0.0.1");
		Config.getInstance().setLogServerPort(port);
		LoggerHandler logger = new LoggerHandler(RuntimeEnvironment.getApplication(), "ReconnectTest");
		logger.start();
		logger.prepareHandler();
		logger.startSocketHandler("box-1001-a", "Phone");
		try {
			long end = System.currentTimeMillis() + 10000;
			// A nonzero next scheduled time on the main looper shows that the failed connect has
			// posted a delayed retry.
			while (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()
					&& System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			try (ServerSocket server = new ServerSocket(port)) {
				server.setSoTimeout(10000);
				// Advancing the clock 61 s runs the delayed retry now that the server is
				// listening, and accept then gets its connection.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
				server.accept().close();
			}
		} finally {
			// Config is a shared singleton, so its log server settings are reset even when the
			// test fails.
			Config.getInstance().setLogServerIP(null);
			Config.getInstance().setLogServerPort(8080);
			logger.stopSocketHandler();
			logger.quitSafely();
		}
	}
}
