package top.beldator.musictv.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.media3.session.MediaSessionService;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import top.beldator.musictv.player.service.MusicService;

/**
 * Starts the stand-ins under stubs/ for tests: each one once per JVM, as
 * {@code python3 stubs/<name>/server.py <port> [args]} on a free loopback port, waited for until it
 * accepts connections, and stopped when the JVM exits.
 */
public final class StubServers {

    private static final Map<String, Integer> PORTS = new HashMap<>();
    private static Map<String, byte[]> files;
    private static int filesPort;

    private StubServers() {}

    /**
     * Creates MusicService and lets bindService reach it, as Android would for the app's session;
     * the caller destroys it (the session id is app-wide, so one service at a time).
     */
    public static ServiceController<MusicService> musicService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
        ComponentName component = new ComponentName(app, MusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.get().onBind(
                new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)));
        return service;
    }

    /**
     * Base URL ("http://127.0.0.1:<port>/") of stubs/lxserver: one process per JVM, so its accounts
     * and their lists are shared by every test class that runs in it.
     */
    public static String lxserver() {
        return "http://127.0.0.1:" + start("lxserver") + "/";
    }

    /**
     * Starts stubs/platforms on the ports the platform URLs name (80 and 443) unless one answers
     * there already; the JVM reaches it through the hosts file and trust store set in the pom.
     */
    public static synchronized void platforms() {
        if (PORTS.containsKey("platforms")) return;
        try {
            if (!answers(443)) {
                Process process = new ProcessBuilder("python3",
                        new File("stubs/platforms/server.py").getAbsolutePath(), "80", "443")
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
                waitUntilListening(process, 443);
            }
            PORTS.put("platforms", 443);
        } catch (IOException | InterruptedException error) {
            throw new IllegalStateException("stand-in platforms did not start", error);
        }
    }

    /**
     * Starts stubs/{name}/server.py on a free port unless it is running already, and returns that
     * port. Extra arguments follow the port; LXSERVER_DATA points at a fresh temporary folder.
     */
    public static synchronized int start(String name, String... args) {
        Integer running = PORTS.get(name);
        if (running != null) return running;
        try {
            int port = freePort();
            String[] command = new String[3 + args.length];
            command[0] = "python3";
            command[1] = new File("stubs/" + name + "/server.py").getAbsolutePath();
            command[2] = String.valueOf(port);
            System.arraycopy(args, 0, command, 3, args.length);
            ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD);
            builder.environment().put("LXSERVER_DATA",
                    Files.createTempDirectory("stub-" + name).toString());
            Process process = builder.start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            waitUntilListening(process, port);
            PORTS.put(name, port);
            return port;
        } catch (IOException | InterruptedException error) {
            throw new IllegalStateException("stand-in " + name + " did not start", error);
        }
    }

    /**
     * Serves text at the returned address (http://127.0.0.1:<port>/<name>) from a small HTTP
     * server in this JVM, e.g. a source script to import.
     */
    public static synchronized String serve(String name, String text) {
        try {
            if (files == null) {
                files = new java.util.concurrent.ConcurrentHashMap<>();
                com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                        new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
                server.createContext("/", exchange -> {
                    byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
                    exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                    if (body != null) exchange.getResponseBody().write(body);
                    exchange.close();
                });
                server.start();
                filesPort = server.getAddress().getPort();
            }
            files.put(name, text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return "http://127.0.0.1:" + filesPort + "/" + name;
        } catch (IOException error) {
            throw new IllegalStateException("file server did not start", error);
        }
    }

    /** The text of stubs/sources/source.js with its addresses pointed at the running stubs/lxserver. */
    public static String sourceScript() {
        try {
            String script = Files.readString(new File("stubs/sources/source.js").toPath());
            return script.replace("http://127.0.0.1:9090", "http://127.0.0.1:" + start("lxserver"));
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Runs the main looper until the value is set (callbacks may be posted there or arrive on
     * other threads), failing after twenty seconds.
     */
    public static <T> T await(AtomicReference<T> value) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (value.get() == null) {
            if (System.currentTimeMillis() > deadline) fail("no result within 20 s");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException error) {
                throw new IllegalStateException(error);
            }
        }
        return value.get();
    }

    /** Runs the main looper, its clock moving on so that layouts run too, until the condition holds. */
    public static void await(java.util.function.BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("condition not met within 20 s");
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    /** The first text field in a view tree (a dialog's or a screen's), or null. */
    public static EditText firstEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException notListening) {
            return false;
        }
    }

    private static void waitUntilListening(Process process, int port) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            if (!process.isAlive()) break;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
                return;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        process.destroy();
        throw new IllegalStateException("stand-in on port " + port + " is not answering");
    }
}
