package com.teltafen;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts a stand-in from stubs/ for the tests when nothing listens on its TCP port yet,
 * and stops it when the test JVM exits.
 */
public final class StubServers {

	public static final int OPERATOR_PORT = 8089;

	private StubServers() {
	}

	/** The operator's server stand-in on 127.0.0.1:8089 (res/values/strings.xml `provider`). */
	public static void operator() {
		ensure("stubs/operator/OperatorServer.java", OPERATOR_PORT, String.valueOf(OPERATOR_PORT));
	}

	/**
	 * Runs {@code java <source> <args>} (with target/classes on the class path) unless
	 * 127.0.0.1:port already answers, then waits up to 60 s for the port.
	 */
	public static synchronized void ensure(String source, int port, String... args) {
		if (isOpen(port)) {
			return;
		}
		Process p = launch(source, args);
		long end = System.currentTimeMillis() + 60000;
		while (!isOpen(port)) {
			// A process that has died fails the test at once instead of after the full 60 s, for
			// example when its source does not compile.
			if (!p.isAlive() || System.currentTimeMillis() > end) {
				throw new IllegalStateException(source + " did not start on port " + port);
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Starts a stand-in that listens on no TCP port (e.g. a sender); stopped at JVM exit. */
	public static Process launch(String source, String... args) {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", source));
		cmd.addAll(Arrays.asList(args));
		try {
			final Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
					.redirectOutput(new File("target", new File(source).getName() + ".log")).start();
			// Without the hook the child would outlive the test JVM and keep its port busy for the
			// next run.
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			return p;
		} catch (IOException e) {
			throw new IllegalStateException("cannot start " + source, e);
		}
	}

	private static boolean isOpen(int port) {
		try (Socket s = new Socket()) {
			// The 300 ms timeout keeps each poll short; a refused connection returns at once.
			s.connect(new InetSocketAddress("127.0.0.1", port), 300);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
