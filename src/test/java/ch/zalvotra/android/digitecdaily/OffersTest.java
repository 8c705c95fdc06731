/*
 * Robolectric tests of loading offers into MainActivity's list through JsProductItemLoader, which
 * runs a script against the offers page. The first start fetches and caches the script, the page
 * and the thumbnails. Pull-to-refresh reuses the cached script and downloads it again when it
 * yields no offers, while the fetch menu item always downloads. Further tests cover two fetches or
 * two loaders at once, a recycled card, a failing script download and a product missing a key. The
 * tests check the stub server's request log and wait on the main looper through TestSupport.
 */
package ch.zalvotra.android.digitecdaily;

import static ch.zalvotra.android.digitecdaily.TestSupport.app;
import static ch.zalvotra.android.digitecdaily.TestSupport.cacheScript;
import static ch.zalvotra.android.digitecdaily.TestSupport.cacheScriptChangingOffers;
import static ch.zalvotra.android.digitecdaily.TestSupport.idle;
import static ch.zalvotra.android.digitecdaily.TestSupport.server;
import static ch.zalvotra.android.digitecdaily.TestSupport.startImageLoader;
import static ch.zalvotra.android.digitecdaily.TestSupport.startWithOffers;
import static ch.zalvotra.android.digitecdaily.TestSupport.text;
import static ch.zalvotra.android.digitecdaily.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import ch.zalvotra.android.digitecdaily.stubs.OffersServer;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J1 to J3: loading the offers through the script, the page and the WebView, and its error paths. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class OffersTest {

    private static final String PAGE = "/en/LiveShopping";

    @Test
    public void startListsTheOffersWithThumbnails() throws Exception {
        OffersServer server = server();
        startImageLoader();
        MainActivity activity = startWithOffers();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        View card = list.getChildAt(0);
        assertEquals("Zephyr Phone X 128 GB", text(card, R.id.tv_title));
        assertEquals("Smartphone", text(card, R.id.tv_category));
        assertEquals("15.12.2026", text(card, R.id.tv_date));
        // Pieces are shown as left / total and a sold-out offer as "sold out"; the third card has
        // no old price, so it shows its price alone.
        assertEquals("12 / 50", text(card, R.id.tv_pieces));
        assertEquals("CHF 1049 / 1299", text(card, R.id.tv_price));
        assertEquals("sold out", text(list.getChildAt(1), R.id.tv_pieces));
        assertEquals("CHF 199", text(list.getChildAt(2), R.id.tv_price));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.swiperefresh).getVisibility());

        // The script and the page came from the server and are cached; so are the thumbnails.
        assertTrue(server.requests.contains(OffersServer.SCRIPT_PATH));
        assertTrue(new File(app().getCacheDir(), JsProductItemLoader.CACHE_FILE_JAVASCRIPT).exists());
        assertTrue(new File(app().getCacheDir(), JsProductItemLoader.CACHE_FILE_HTML).exists());
        // Thumbnails load on their own thread, so the third one is awaited before its file is
        // checked in the files directory.
        waitFor(() -> ((ImageView) list.getChildAt(2).findViewById(R.id.iv_thumb)).getDrawable() != null);
        assertTrue(new File(app().getFilesDir(), "coffee.png").exists());
    }

    @Test
    public void pullToRefreshReadsTheCachedScriptAndFallsBackToTheNetworkOnAnEmptyResult() throws Exception {
        OffersServer server = server();
        MainActivity activity = startWithOffers();
        RecyclerView list = activity.findViewById(R.id.recycler_view);

        server.requests.clear();
        // Each load binds new offers, so a tag that differs by reference from this one tells a new
        // load from the old list.
        Object shown = firstItem(list);
        pull(activity);
        awaitNewOffers(list, shown);
        assertTrue(server.requests.contains(PAGE));
        // The refresh took the script from cache and asked the server only for the page.
        assertFalse(server.requests.contains(OffersServer.SCRIPT_PATH));

        // The cached script now returns no products, so the next refresh must download the script
        // again, and the list of three comes from the server's script.
        cacheScript("nxddGetOffers = function () { return {products: []}; };");
        Object cached = firstItem(list);
        pull(activity);
        awaitNewOffers(list, cached);
        assertTrue(server.requests.contains(OffersServer.SCRIPT_PATH));
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swiperefresh)).isRefreshing());
    }

    /** The offer bound to the first card; each load binds new ones. */
    private static Object firstItem(RecyclerView list) {
        // Reads the tag on the first card's link view, or null before any card is laid out.
        return list.getChildCount() == 0 ? null : list.getChildAt(0).findViewById(R.id.more_options).getTag();
    }

    private static void awaitNewOffers(RecyclerView list, Object shown) throws InterruptedException {
        // Requiring both a new first tag and a full list keeps a partly laid-out list from
        // passing.
        waitFor(() -> firstItem(list) != shown && list.getChildCount() == 3);
    }

    /**
     * A finger drawn down the list from its top. Robolectric draws no frames, so the spinner's
     * animation, at whose end SwipeRefreshLayout hands the pull to its listener, is ended here.
     */
    private static void pull(MainActivity activity) throws Exception {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swiperefresh);
        long down = SystemClock.uptimeMillis();
        // The pull starts 10 px below the top at x 100 and moves in 30 px steps down to 600 px,
        // which carries it past the refresh trigger, as the assertion below checks.
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 600; y += 30)
            swipe.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down + 620, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(swipe.isRefreshing());
        // mListener is SwipeRefreshLayout's private field holding the listener that MainActivity
        // set, and the listener is called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void menuFetchLoadsScriptAndPageFromTheNetwork() throws Exception {
        OffersServer server = server();
        MainActivity activity = startWithOffers();
        RecyclerView list = activity.findViewById(R.id.recycler_view);

        server.requests.clear();
        Object shown = firstItem(list);
        shadowOf(activity).clickMenuItem(R.id.menu_action_fetch);
        awaitNewOffers(list, shown);
        assertTrue(server.requests.contains(PAGE));
        // A menu fetch downloads the script before anything else.
        assertEquals(OffersServer.SCRIPT_PATH, server.requests.get(0));

        // Two fetches at once: each load replaces the list, so every offer is listed once.
        int[] loads = {0};
        // onChanged counts the whole-list notifications, one for each load that replaces the list.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                loads[0]++;
            }
        });
        shadowOf(activity).clickMenuItem(R.id.menu_action_fetch);
        shadowOf(activity).clickMenuItem(R.id.menu_action_fetch);
        // Two changes mean both fetches delivered; three items and not six show that the second
        // load replaced the first one instead of appending to it.
        waitFor(() -> loads[0] == 2);
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void twoLoadersAtOnceEachReportTheirOwnOffers() throws Exception {
        cacheScript("");
        String[] reports = new String[2];
        // Each listener records its own loader's item count and the cached flag, so results
        // delivered to the wrong listener would show as swapped strings.
        JsProductItemLoader first = new JsProductItemLoader(app(), (loader, items, cached) -> reports[0] = items.size() + " " + cached);
        JsProductItemLoader second = new JsProductItemLoader(app(), (loader, items, cached) -> reports[1] = items.size() + " " + cached);
        idle(0);
        // The argument given to load comes back as the third listener parameter, as the expected
        // strings show.
        assertTrue(first.load(true));
        assertTrue(second.load(false));
        waitFor(() -> reports[0] != null && reports[1] != null);
        assertArrayEquals(new String[] {"3 true", "3 false"}, reports);
    }

    /** A card recycled for an offer without a thumbnail, before the last offer's thumbnail came. */
    @Test
    public void recycledCardGetsNoThumbnailOfTheOfferItShowedBefore() throws Exception {
        cacheScriptChangingOffers("o.products[1].bitmapUrl = '';");
        RecyclerView list = startWithOffers().findViewById(R.id.recycler_view);
        ProductItemAdapter adapter = (ProductItemAdapter) list.getAdapter();
        ProductItemAdapter.ViewHolder card = adapter.onCreateViewHolder(list, 0);
        File phone = new File(app().getFilesDir(), "phone.png");
        // The deleted image must be downloaded again, so the phone thumbnail is still pending when
        // the card is rebound.
        phone.delete();
        adapter.onBindViewHolder(card, 0);
        // The card is bound to the phone offer and at once rebound to the offer without a
        // thumbnail. The loader starts only afterwards, so the phone image arrives late and must
        // not land on this card.
        adapter.onBindViewHolder(card, 1);
        startImageLoader();
        waitFor(phone::exists);
        idle(500);
        idle(0); // runs what the loader posted during the wait
        assertNull(card.mImageView.getDrawable());
    }

    @Test
    public void scriptServerErrorShowsNoListAndEndsTheLoading() throws Exception {
        OffersServer server = server();
        server.scriptFails = true;
        // Built directly, because startWithOffers would wait for three cards that never come.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.progressbar).getVisibility() != View.VISIBLE);
        idle(500);
        // The script is requested once with no retry, and the page is never requested, as there is
        // no script to run against it.
        assertEquals(1, server.requests.stream().filter(OffersServer.SCRIPT_PATH::equals).count());
        assertFalse(server.requests.contains(PAGE));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildCount());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swiperefresh)).isRefreshing());
        assertFalse(new File(app().getCacheDir(), JsProductItemLoader.CACHE_FILE_JAVASCRIPT).exists());
    }

    @Test
    public void productLackingAKeyEndsTheListAfterTheProductsBeforeIt() throws Exception {
        // Removing price from the second product makes reading that product fail.
        cacheScriptChangingOffers("delete o.products[1].price;");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor(() -> list.getChildCount() == 1);
        // The extra half second gives the list time to grow, so a count of one shows that the
        // products after the broken one are not listed.
        idle(500);
        assertEquals(1, list.getChildCount());
        assertEquals("Zephyr Phone X 128 GB", text(list.getChildAt(0), R.id.tv_title));
    }
}
