/*
 * Helpers shared by the Robolectric tests. server resets the shared stub server. waitFor and idle
 * advance the main looper and real time together, so work on background threads and the results
 * posted back from it both progress. startWithOffers and cacheScript prepare the activity and the
 * cached script that the loaders read. Tests that need thumbnails call startImageLoader.
 */
package ch.zalvotra.android.digitecdaily;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import ch.zalvotra.android.digitecdaily.stubs.OffersServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared by the Robolectric tests: the stub server, waiting on the main looper, reading cards. */
final class TestSupport {

    static OffersServer server() throws Exception {
        OffersServer server = OffersServer.shared();
        // The server is shared by all tests, so its failure switch and request log are reset for
        // each test.
        server.scriptFails = false;
        server.requests.clear();
        return server;
    }

    static DigitecDailyApplication app() {
        return (DigitecDailyApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (and its clock) until the condition holds, or fails after about 12 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of idle(20); the condition is tested before each round, so a
        // condition that already holds costs nothing.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            idle(20);
        // Tested once more after the loop, so that a timeout fails with the message.
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    static void idle(long millis) throws InterruptedException {
        // Advancing the looper clock runs delayed main-thread tasks. The real sleep lets threads
        // outside the looper, such as loaders and the server, make progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(millis);
    }

    static MainActivity startWithOffers() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The stub server serves three offers, and the wait ends once all three cards are laid
        // out.
        waitFor(() -> list.getChildCount() == 3);
        return activity;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The image loader thread is static and serves only the first Application of a JVM, as in one
     * app process; each test has a new Application, so it gets its own thread here.
     */
    static void startImageLoader() throws Exception {
        Field thread = DigitecDailyApplication.class.getDeclaredField("sLoaderThread");
        thread.setAccessible(true);
        // Clearing the static thread makes onCreate start a new one for the current Application.
        thread.set(null, null);
        app().onCreate();
    }

    /** Caches the server's script with the given JavaScript appended, as a later load reads it. */
    static void cacheScript(String appended) throws Exception {
        OffersServer server = server();
        // The download goes through a plain URL and not through the app's loader, yet the request
        // still lands in the server log, which is cleared below.
        try (InputStream in = new URL(server.url(OffersServer.SCRIPT_PATH)).openStream()) {
            String script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Util.saveStringToFile(new File(app().getCacheDir(), JsProductItemLoader.CACHE_FILE_JAVASCRIPT), script + appended);
        }
        server.requests.clear();
    }

    /** Caches the server's script with nxddGetOffers' result changed by the given statements on o. */
    static void cacheScriptChangingOffers(String change) throws Exception {
        // The original function is saved and called, and its result o is then changed: for
        // example, "o.products[0].notify = false;" unflags the first product.
        cacheScript("var nxddAllOffers = nxddGetOffers;"
                + " nxddGetOffers = function () { var o = nxddAllOffers(); " + change + " return o; };");
    }
}
