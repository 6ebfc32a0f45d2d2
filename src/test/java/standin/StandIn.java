/*
 * Test helper for the stand-in for the operator's servers (standin.OperatorServer, in stubs/):
 * runs it as a separate process on -Dstandin.ip (default 127.0.0.1), ports 80 and 443, with
 * fresh state from stubs/standin/data.json, e.g. as a test class's rule (server()). Its request log goes to target/standin-<ip>.log.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;

public final class StandIn {

    /**
     * The one server process of this JVM, null while none runs; start and stop are synchronized on
     * the class, so they never race over it.
     */
    private static Process process;
    /**
     * Keeps the shutdown hook to one per JVM, however often the server is started and stopped.
     */
    private static boolean hooked;

    private StandIn() {
    }

    public static String ip() {
        return System.getProperty("standin.ip", "127.0.0.1");
    }

    /** The server for one test class: {@code @ClassRule public static final ExternalResource SERVER = StandIn.server();} */
    public static ExternalResource server() {
        return new ExternalResource() {
            @Override
            protected void before() throws Exception {
                start();
            }

            @Override
            protected void after() {
                stop();
            }
        };
    }

    public static synchronized void start() throws Exception {
        // A second start while a process is held does nothing, so a class rule and an explicit
        // start may overlap.
        if (process != null) return;
        // Refuses to run beside another listener on either port, since requests would then reach
        // that listener instead of a fresh server.
        if (answers(80) || answers(443))
            throw new IllegalStateException("something already listens on " + ip() + ":80 or :443");
        // Without a basedir property, the log and data paths resolve against the working
        // directory.
        File base = new File(System.getProperty("basedir", "."));
        File log = new File(base, "target/standin-" + ip() + ".log");
        log.getParentFile().mkdirs();
        // Runs the server in its own JVM with this JVM's java binary and class path, so its state
        // never lives in the test's class loader and every start reads data.json anew.
        ProcessBuilder builder = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Dstandin.ip=" + ip(),
                "standin.OperatorServer",
                new File(base, "stubs/standin/data.json").getPath());
        // Output and errors are appended, so the log keeps every run made against this ip.
        builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log));
        process = builder.start();
        if (!hooked) {
            // The hook stops a server still running when the JVM exits, for example when a test
            // ends before it reaches its own stop.
            Runtime.getRuntime().addShutdownHook(new Thread(StandIn::stop));
            hooked = true;
        }
        // Polls both ports every 100 ms for up to 20 s; a process that dies first, or the
        // deadline, stops it and fails with the log path.
        long deadline = System.currentTimeMillis() + 20000;
        while (!answers(80) || !answers(443)) {
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                stop();
                throw new IllegalStateException("the stand-in server did not start, see " + log);
            }
            Thread.sleep(100);
        }
    }

    public static synchronized void stop() {
        if (process == null) return;
        // destroy asks the process to end; if it has not exited after 10 s it is killed forcibly
        // and awaited.
        process.destroy();
        try {
            if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
        } catch (InterruptedException e) {
            // Restores the interrupt flag, and the process is still forgotten below.
            Thread.currentThread().interrupt();
        }
        process = null;
    }

    /** Calls an admin path, e.g. admin("expire?msisdn=0831234567"); returns the JSON reply. */
    public static String admin(String pathAndQuery) throws IOException {
        // Always a POST over plain HTTP to port 80 of ip() under /standin/; for example,
        // admin("expire?msisdn=0831234567") posts to /standin/expire?msisdn=0831234567.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + ip() + "/standin/" + pathAndQuery).openConnection();
        connection.setRequestMethod("POST");
        // Replies of 400 and above are read from the error stream, so an error reply comes back as
        // text instead of an IOException.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket()) {
            // A port counts as answering once a TCP connect succeeds within 500 ms; any
            // IOException, whether refused or timed out, means no.
            socket.connect(new InetSocketAddress(ip(), port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
