/*
 * Robolectric tests of a product card. Each test starts the activity with the stub server's three
 * offers and presses the middle of the first card with synthetic touch events. The state of the
 * thumbnail CircleView, read by reflection, and the padding of the link row show what happened. A
 * short tap opens and closes the row, and a long press only gives touch feedback. Two quick clicks
 * on the opened link must start only one view intent.
 */
package ch.zalvotra.android.digitecdaily;

import static ch.zalvotra.android.digitecdaily.TestSupport.app;
import static ch.zalvotra.android.digitecdaily.TestSupport.idle;
import static ch.zalvotra.android.digitecdaily.TestSupport.server;
import static ch.zalvotra.android.digitecdaily.TestSupport.startWithOffers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J8 and J9: taps on a card and on its link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CardTest {

    private RecyclerView list;
    private View card;
    private View container;

    @Before
    public void setUp() throws Exception {
        server();
        list = startWithOffers().findViewById(R.id.recycler_view);
        card = list.getChildAt(0);
        container = card.findViewById(R.id.linkview_container);
    }

    /** A finger put on the middle of the first card, or lifted from it. */
    private void touch(int action, long downTime) {
        float x = card.getLeft() + card.getWidth() / 2f;
        float y = card.getTop() + card.getHeight() / 2f;
        // The coordinates are in the list's frame because the event goes to the list, which routes
        // it to the card under that point. The down and the up of one press share the same down
        // time.
        list.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private void press(long millis) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down);
        // The hold between down and up decides whether the card sees a tap: 50 ms counts as one,
        // while the full second in pressThatIsNoTapGivesOnlyFeedback does not.
        idle(millis);
        touch(MotionEvent.ACTION_UP, down);
    }

    private String circleState() throws Exception {
        // mState is private, so it is read by reflection and its toString is compared with names
        // such as EXTRACTING.
        Field state = CircleView.class.getDeclaredField("mState");
        state.setAccessible(true);
        return state.get(card.findViewById(R.id.iv_thumb)).toString();
    }

    @Test
    public void tapOpensAndClosesTheLinkRow() throws Exception {
        int hidden = container.getPaddingTop();
        press(50);
        assertEquals("EXTRACTING", circleState());
        idle(1000);
        // Equal top and bottom padding means the row has slid fully into view.
        assertEquals(container.getPaddingBottom(), container.getPaddingTop());
        assertEquals(Color.WHITE, ((TextView) card.findViewById(R.id.more_options)).getCurrentTextColor());

        press(50);
        assertEquals("RETRACTING", circleState());
        idle(1000);
        assertEquals(-ProductItemAdapter.ViewHolder.sLinkHeight, container.getPaddingTop());
        assertEquals(hidden, container.getPaddingTop());
    }

    @Test
    public void pressThatIsNoTapGivesOnlyFeedback() throws Exception {
        int hidden = container.getPaddingTop();
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down);
        assertEquals("EXTRACTING", circleState());
        idle(1000);
        touch(MotionEvent.ACTION_UP, down);
        assertEquals("RETRACTING", circleState());
        idle(1000);
        assertEquals(hidden, container.getPaddingTop());
    }

    @Test
    public void linkOpensTheOfferOnceForTwoQuickTaps() throws Exception {
        press(50);
        idle(1000);
        View link = card.findViewById(R.id.more_options);
        link.performClick();
        idle(100);
        link.performClick();
        // The second click comes 100 ms after the first, so only one started activity may be
        // queued, and the second getNextStartedActivity must return null.
        idle(300);
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server().url("/en/product/zephyr-phone-x-128-gb-10001"), view.getDataString());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
