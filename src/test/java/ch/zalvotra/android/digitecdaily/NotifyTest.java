/*
 * Robolectric tests of the notification for the first offer flagged to notify. setUp resets the
 * stub server, gives this test's Application its own image loader and keeps a shadow of the
 * notification manager. The menu test waits for the card thumbnails and then posts through the
 * menu item. The alarm tests schedule and fire the real daily alarm, which runs the cached script
 * and then asks the server for the offers page. The cached script is varied so that it flags no
 * offer or a different one, or is left uncached.
 */
package ch.zalvotra.android.digitecdaily;

import static ch.zalvotra.android.digitecdaily.TestSupport.app;
import static ch.zalvotra.android.digitecdaily.TestSupport.cacheScript;
import static ch.zalvotra.android.digitecdaily.TestSupport.cacheScriptChangingOffers;
import static ch.zalvotra.android.digitecdaily.TestSupport.idle;
import static ch.zalvotra.android.digitecdaily.TestSupport.server;
import static ch.zalvotra.android.digitecdaily.TestSupport.startImageLoader;
import static ch.zalvotra.android.digitecdaily.TestSupport.startWithOffers;
import static ch.zalvotra.android.digitecdaily.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import ch.zalvotra.android.digitecdaily.stubs.OffersServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** J4 and J6: the notification of the first flagged offer, from the menu and from the daily alarm. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class NotifyTest {

    private OffersServer server;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = server();
        startImageLoader();
        notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void menuNotifyPostsTheFirstFlaggedOffer() throws Exception {
        MainActivity activity = startWithOffers();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // All three thumbnails are loaded before notifying, so the large icon asserted below has
        // an image to show.
        for (int i = 0; i < 3; i++) {
            ImageView thumb = list.getChildAt(i).findViewById(R.id.iv_thumb);
            waitFor(() -> thumb.getDrawable() != null);
        }
        shadowOf(activity).clickMenuItem(R.id.menu_action_notify);
        waitFor(() -> notifications.size() == 1);
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Digitec Daily: 1049 / 1299", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Zephyr Phone X 128 GB", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.getLargeIcon());
        assertEquals(R.layout.product_item_notification, notification.bigContentView.getLayoutId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
    }

    /** Fires the alarm that AlarmHelper scheduled, as the system does each day. */
    private static void fireDailyAlarm() {
        // The production scheduling runs here, so the fired alarm carries the same PendingIntent
        // that the system would broadcast.
        AlarmHelper.setupAlarm(app());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // fireAlarm sends that PendingIntent's broadcast, which reaches AlarmReceiver.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void dailyAlarmPostsTheFirstFlaggedOfferThroughTheCachedScript() throws Exception {
        // An empty suffix caches the server's script unchanged. The alarm path takes the script
        // only from cache, so the first request the server sees is the page.
        cacheScript("");
        fireDailyAlarm();
        waitFor(() -> notifications.size() == 1);
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Digitec Daily: 1049 / 1299", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("/en/LiveShopping", server.requests.get(0));
    }

    @Test
    public void dailyAlarmPostsNothingWithoutACachedScript() throws Exception {
        // No script is cached, so the alarm path posts nothing and sends no request at all, not
        // even a download of the script.
        fireDailyAlarm();
        idle(1000);
        assertEquals(0, notifications.size());
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void noFlaggedOfferPostsNothing() throws Exception {
        // Every product's notify flag is cleared, so the page is loaded but no offer qualifies.
        cacheScriptChangingOffers("$.each(o.products, function (i, p) { p.notify = false; });");
        fireDailyAlarm();
        // Waiting for the page request first ensures the load has run before the empty count is
        // checked, and the extra second lets a late notification appear.
        waitFor(() -> server.requests.contains("/en/LiveShopping"));
        idle(1000);
        assertEquals(0, notifications.size());
    }

    @Test
    public void offerWithoutOldPriceShowsThePriceAlone() throws Exception {
        // With the first product unflagged, the first flagged offer is the coffee machine, which
        // has no old price, so the title shows its price alone.
        cacheScriptChangingOffers("o.products[0].notify = false;");
        fireDailyAlarm();
        waitFor(() -> notifications.size() == 1);
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Digitec Daily: 199", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Brevo Coffee Machine", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
