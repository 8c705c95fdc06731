package ch.zalvotra.android.digitecdaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import ch.zalvotra.android.digitecdaily.stubs.OffersServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class OffersTest {

    private OffersServer server;

    @Before
    public void setUp() throws Exception {
        server = OffersServer.shared();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void startListsTheOffers() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor(() -> list.getChildCount() == 3);
        View card = list.getChildAt(0);
        assertEquals("Zephyr Phone X 128 GB", text(card, R.id.tv_title));
        assertEquals("Smartphone", text(card, R.id.tv_category));
        assertEquals("15.12.2026", text(card, R.id.tv_date));
        assertEquals("12 / 50", text(card, R.id.tv_pieces));
        assertEquals("CHF 349 / 429", text(card, R.id.tv_price));
        assertEquals("sold out", text(list.getChildAt(1), R.id.tv_pieces));
        assertEquals("CHF 199", text(list.getChildAt(2), R.id.tv_price));
    }
}
