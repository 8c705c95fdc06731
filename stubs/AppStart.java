/*
 * Stand-in for the device: the start. Runs the app as its host does here, in Robolectric with the
 * project's manifest and resources, against OffersServer; launches MainActivity, waits (bounded)
 * for the cards and their thumbnails and prints what the screen shows. Not one of the tests:
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package ch.zalvotra.android.digitecdaily.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ch.zalvotra.android.digitecdaily.MainActivity;
import ch.zalvotra.android.digitecdaily.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        OffersServer.shared();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // On a device the main looper runs on its own, but here the loop must advance it with
        // idleFor while the sleep gives work off the main thread real time to finish.
        for (int i = 0; i < 300 && !(list.getChildCount() > 0 && thumbnails(list) == list.getChildCount()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        StringBuilder screen = new StringBuilder("\n===== screen =====\n");
        screen.append(toolbar.getTitle()).append(" - ").append(toolbar.getSubtitle()).append('\n');
        if (list.getChildCount() == 0)
            screen.append("(no offers)\n");
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            screen.append(String.format("%n%s%n  %s | %s%n  stock %s | price %s | thumbnail %s%n",
                    text(card, R.id.tv_title), text(card, R.id.tv_category), text(card, R.id.tv_date),
                    text(card, R.id.tv_pieces), text(card, R.id.tv_price),
                    ((ImageView) card.findViewById(R.id.iv_thumb)).getDrawable() != null ? "shown" : "missing"));
        }
        System.out.println(screen.append("==================\n"));
    }

    private static int thumbnails(RecyclerView list) {
        int count = 0;
        for (int i = 0; i < list.getChildCount(); i++)
            if (((ImageView) list.getChildAt(i).findViewById(R.id.iv_thumb)).getDrawable() != null)
                count++;
        return count;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }
}
