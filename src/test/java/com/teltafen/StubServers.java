package com.teltafen;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts stand-ins from stubs/ (java stubs/x/X.java args) for the tests and stops them at JVM exit.
 */
public final class StubServers {

    public static final int OPERATOR_PORT = 8089;

    private static final List<Process> started = new ArrayList<>();

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            synchronized (started) {
                for (Process process : started) {
                    process.destroy();
                }
            }
        }));
    }

    private StubServers() {
    }

    /** The operator's server stand-in on 127.0.0.1:8089 (res/values/strings.xml `provider`). */
    public static void operator() {
        ensure(OPERATOR_PORT, "stubs/operator/OperatorServer.java", String.valueOf(OPERATOR_PORT));
    }

    /** Starts a stand-in listening on a TCP port unless that port is open already; waits up to 60 s. */
    public static synchronized void ensure(int port, String javaFile, String... args) {
        if (isOpen(port)) {
            return;
        }
        launch(javaFile, args);
        long deadline = System.currentTimeMillis() + 60000;
        while (!isOpen(port)) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException(javaFile + " did not open port " + port);
            }
            sleep(100);
        }
    }

    /** The same as {@link #ensure(int, String, String...)} with the file first. */
    public static void ensure(String javaFile, int port, String... args) {
        ensure(port, javaFile, args);
    }

    /** Starts a stand-in that listens on no TCP port (e.g. a sender). */
    public static Process launch(String javaFile, String... args) {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add("target/classes");
        command.add(javaFile);
        command.addAll(Arrays.asList(args));
        try {
            Process process = new ProcessBuilder(command).inheritIO().start();
            synchronized (started) {
                started.add(process);
            }
            return process;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start " + javaFile, e);
        }
    }

    private static boolean isOpen(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
