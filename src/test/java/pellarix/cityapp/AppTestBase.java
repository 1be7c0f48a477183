/*
 * Gives each test a fresh temporary copy of stubs/data, and on the first launch starts the Python
 * content server for that copy. The app reaches the server through the JVM's HTTP proxy
 * properties. launch runs the splash activity until it starts the cover, and follow checks and
 * builds each next activity from the recorded intents. The server lives for the whole test and is
 * destroyed afterwards, so a subclass must set serverUp before its first launch.
 */
package pellarix.cityapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pellarix.cityapp.activity.SplashActivity;
import pellarix.cityapp.activity.TopicsActivity;

/** Runs the app from its launcher against the content-server stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** This test's copy of stubs/data: what the server serves. */
    protected File data;
    /**
     * Read only when the server starts, that is, at a test's first launch.
     */
    protected boolean serverUp = true;
    private Process server;

    @Before
    public void copyData() throws IOException {
        // A relative path, so the tests must run with the project directory as the working
        // directory.
        Path from = Paths.get("stubs/data");
        Path to = Files.createTempDirectory("data");
        try (Stream<Path> files = Files.walk(from)) {
            // The cast lets a for-each loop run over the stream so that the copy may throw
            // IOException; walk lists each directory before its entries, so the directory exists
            // before any file is copied into it.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path q = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(q);
                } else {
                    Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        data = to.toFile();
    }

    @After
    public void stopServer() {
        // null when serverUp was false or when the test never launched.
        if (server != null) {
            server.destroy();
        }
    }

    /** Points the JVM's proxy at the stand-in (or, with serverUp false, at a closed port). */
    private void startServer() throws IOException {
        int port;
        // Binding port 0 gets a free port from the OS; the socket is closed so that the server
        // process can bind the same port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // These properties are process-wide, so all plain HTTP requests from the app go to this
        // port whatever host their URLs name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        if (!serverUp) {
            return;
        }
        server = new ProcessBuilder("python3", "stubs/content_server.py", String.valueOf(port), data.getPath())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server's first output line; stderr is merged in, so a startup error
        // shows up in this assertion's message.
        assertEquals("ready", out.readLine());
    }

    /** Starts the launcher, waits for the sync and returns the cover page it opens. */
    protected TopicsActivity launch() throws Exception {
        // Later launches in the same test reuse the running server and its data directory.
        if (server == null) {
            startServer();
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        // Polls up to 1000 times with 20 ms pauses, about 20 s in all, running the main looper
        // each time so the sync's posted callbacks can start the next activity.
        for (int i = 0; i < 1000 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("no cover page after the sync", next);
        return follow(next, TopicsActivity.class);
    }

    protected static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** The text of the TextView with this id in an activity or view. */
    protected static String text(Object parent, int id) {
        // parent must be an Activity or a View; the found view must be a TextView.
        View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    protected <T extends Activity> T follow(Activity from, Class<T> cls) {
        // Reading the next started intent from the shadow consumes it, so each intent can be
        // followed only once.
        return follow(shadowOf(from).getNextStartedActivity(), cls);
    }

    private <T extends Activity> T follow(Intent next, Class<T> cls) {
        assertNotNull("nothing started", next);
        // Compares class names, so a wrong destination fails here and the message shows both
        // names.
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }
}
