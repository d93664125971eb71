package be.ac.ua.pats.adss;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

/**
 * A child JVM (by default the stand-in WS-* server on a loopback port) driven through its standard
 * input; what it prints is kept. The child ends itself when the test JVM is gone.
 */
public final class StandIn implements AutoCloseable {

    public static final String PRODUCER = "/LittleSister/services/RoomServiceGroup";
    public static final String WSN_MANAGER = "/LittleSister/services/SubscriptionManager";
    public static final String WSE_SOURCE = "/axis2/services/MyService";

    private static StandIn shared;

    public final int port;
    private final Process process;
    private final StringBuffer out = new StringBuffer();

    /** In the child: args[0] is the main class to run with the other arguments. */
    public static void main(String[] args) throws Exception {
        ProcessHandle.current().parent().ifPresent(p -> p.onExit().thenRun(() -> Runtime.getRuntime().halt(0)));
        Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }

    /** One stand-in server for the whole test JVM, ended with it. */
    public static synchronized StandIn shared() {
        if (shared == null) {
            shared = server(MonitorFixture.freePort());
            Runtime.getRuntime().addShutdownHook(new Thread(shared::close));
        }
        return shared;
    }

    public static StandIn server(int port) {
        StandIn server = new StandIn(port, null, "stubs.server.StandInWsServer", Integer.toString(port));
        server.awaitOutput(0, "Commands:");
        return server;
    }

    public StandIn(int port, File dir, String... mainAndArgs) {
        this.port = port;
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), StandIn.class.getName()));
        command.addAll(List.of(mainAndArgs));
        try {
            process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Thread reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
            } catch (IOException e) {
                // the child ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    public int mark() {
        return out.length();
    }

    public String output(int mark) {
        return out.substring(mark);
    }

    /** Waits (10 s at most) until the output after the mark holds the text. */
    public void awaitOutput(int mark, String text) {
        awaitOutput(mark, text, 10_000);
    }

    public void awaitOutput(int mark, String text, long millis) {
        MonitorFixture.waitFor("'" + text + "' from the child; it printed:\n" + out, millis, () -> out.indexOf(text, mark) >= 0);
    }

    /** Types a command and waits for the output that ends it; returns the mark before the command. */
    public int command(String line, String expected) {
        int mark = mark();
        try {
            OutputStream stdin = process.getOutputStream();
            stdin.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            stdin.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        awaitOutput(mark, expected);
        return mark;
    }

    /** Waits (30 s at most) for the child to end by itself. */
    public int exitCode() throws InterruptedException {
        if (!process.waitFor(30, java.util.concurrent.TimeUnit.SECONDS))
            throw new AssertionError("the child did not end; it printed:\n" + out);
        return process.exitValue();
    }

    @Override
    public void close() {
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            process.destroyForcibly();
        }
    }
}
