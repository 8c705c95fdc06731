/*
 * Robolectric tests of the navigation drawer and the daily alarm it controls. The notify switch
 * takes its state from the default shared preference "notify". Toggling it must disable or enable
 * BootReceiver, cancel or set the alarm, and store the new value, all together. A boot broadcast
 * to an enabled BootReceiver must schedule the same alarm. The vendor item must open
 * MainActivity.URL_NEXUS, and the toolbar's navigation button must open the drawer once frames are
 * drawn. setUp keeps the ShadowAlarmManager through which the scheduled alarms are inspected.
 */
package ch.zalvotra.android.digitecdaily;

import static ch.zalvotra.android.digitecdaily.TestSupport.app;
import static ch.zalvotra.android.digitecdaily.TestSupport.idle;
import static ch.zalvotra.android.digitecdaily.TestSupport.server;
import static ch.zalvotra.android.digitecdaily.TestSupport.startWithOffers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** J5, J7, J10 and J11: the drawer, its notify switch and vendor link, and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class DrawerTest {

    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        server();
        alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private void assertDailyAlarm() {
        // Exactly one alarm must be scheduled: AlarmHelper reuses one PendingIntent, so setting it
        // again replaces the alarm, and any second alarm fails the check.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // The saved intent of the PendingIntent names its target component, which must be
        // AlarmReceiver.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    private static int bootReceiverState() {
        // Returns the COMPONENT_ENABLED_STATE constant that the package manager holds for
        // BootReceiver.
        return app().getPackageManager().getComponentEnabledSetting(new ComponentName(app(), BootReceiver.class));
    }

    @Test
    public void notifySwitchIsRestoredAndTurnsReceiverAlarmAndPreferenceOnAndOff() throws Exception {
        // The preference is stored before the activity starts, so the switch must come up checked
        // and the alarm must already be set.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("notify", true).commit();
        SwitchCompat notify = startWithOffers().findViewById(R.id.sw_notify);
        assertTrue(notify.isChecked());
        assertDailyAlarm();

        notify.performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("notify", true));

        notify.performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());
        assertDailyAlarm();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("notify", false));
    }

    @Test
    public void bootReArmsTheAlarm() throws Exception {
        // BootReceiver is enabled explicitly, so the broadcast reaches it whatever state the
        // package manager held before.
        app().getPackageManager().setComponentEnabledSetting(new ComponentName(app(), BootReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered through the main looper, so the looper has to run before the
        // alarm can be checked.
        idle(20);
        assertDailyAlarm();
    }

    @Test
    public void vendorLinkOpensTheVendorSite() throws Exception {
        View drawer = startWithOffers().findViewById(R.id.navigation_view_left);
        ArrayList<View> links = new ArrayList<>();
        // The drawer item is found by its visible text, the R.string.vendor string, and not by an
        // id.
        drawer.findViewsWithText(links, app().getString(R.string.vendor), View.FIND_VIEWS_WITH_TEXT);
        links.get(0).performClick();
        idle(300);
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(MainActivity.URL_NEXUS, view.getDataString());
    }

    @Test
    public void navigationIconOpensTheDrawer() throws Exception {
        MainActivity activity = startWithOffers();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Every ImageButton child of the toolbar is clicked, and the navigation icon is one of
        // them.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        // The drawer slides while the screen is drawn, which Robolectric does not do by itself.
        View window = activity.getWindow().getDecorView();
        // A bitmap the size of the window gives draw a target. Sixty frames of 16 ms, about one
        // second, is the time allowed for the slide to finish.
        Canvas screen = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            idle(16);
            window.draw(screen);
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }
}
