/*
 * Shows a list of product offers in a RecyclerView and lets the user refresh it, open a side
 * drawer and turn notifications on or off. Every load goes through loadItems, which clears the
 * shared item list and starts a background thread. The loader callback refills that list, hands it
 * to the adapter and posts the redraw to the UI thread, while empty or failed loads queue another
 * attempt from the network. A view touch listener detects taps on a row and opens or closes a link
 * strip under it with animations. The notify switch, saved under the "notify" preference key,
 * controls the boot receiver and the alarms.
 */
package ch.zalvotra.android.digitecdaily;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    /**
     * Opened in a browser by openNexusWebsite.
     */
    public final static String URL_NEXUS = "http://www.vendor.example";

    /**
     * The application context cast to its own type; notifyItem uses it to load item images and
     * post notifications.
     */
    private DigitecDailyApplication mApplication;
    private Toolbar mToolbar;
    private NavigationView mNavigationViewLeft;
    private DrawerLayout mDrawerLayout;
    private RecyclerView mRecyclerView;
    /**
     * Kept so touch handling can turn a row view back into its adapter position.
     */
    private LinearLayoutManager mLayoutManager;
    private ProductItemAdapter mProductItemAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Each loadItems call clears this list. The loader callback then refills it with its own items
     * alone, so two loads that overlap list each item once, and the same list object is handed to
     * the adapter, so both always see the same contents.
     */
    private final ArrayList<ProductItem> mProductItems = new ArrayList<>(10);
    private SwitchCompat mSwitchNotify;
    private ProgressBar mProgressBar;

    /**
     * Pull-to-refresh reloads from the cache first, with one network retry left if that load
     * fails; the fetch thread's finally block stops the spinner.
     */
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            queueLoadItems(true);
        }
    };

    /**
     * Keeps three things in step with the switch: whether the boot receiver is enabled, the
     * scheduled alarms, and the saved "notify" flag that onCreate reads back on the next start.
     */
    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            enableReceiver(isChecked);
            if (isChecked)
                AlarmHelper.setupAlarm(MainActivity.this);
            else
                AlarmHelper.cancelAlarms(MainActivity.this);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            // commit writes synchronously, so the flag is stored before the listener returns.
            prefs.edit().putBoolean("notify", isChecked).commit();
        }
    };

    /**
     * Only single taps are reported as handled, so onTouchEvent returns true for the release that
     * completes a tap; the row touch listener relies on this to tell taps from other events.
     */
    private final GestureDetector mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    });

    /**
     * Returns false from onInterceptTouchEvent, so RecyclerView does not take over the gesture and
     * the rows and mRecyclerViewOnTouchListener still receive the events.
     */
    private final RecyclerView.OnItemTouchListener mOnItemTouchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            Util.log("onTouchEvent: " + e.getAction());
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    };

    /**
     * Handles all row interaction. A confirmed tap toggles the row's link strip with animations,
     * while pressing and releasing a row whose strip is closed only extends and retracts its
     * thumbnail as touch feedback.
     */
    private final View.OnTouchListener mRecyclerViewOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            try {
                // A touch between or below rows gives a null child, the position lookup on it then
                // throws, and the outer catch swallows the event.
                View childView = mRecyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                // Every event must reach the detector before the action checks. The tap is
                // reported only on release, so a press always falls through to the ACTION_DOWN
                // branch.
                if (mGestureDetector.onTouchEvent(motionEvent)) {
                    Util.log("singleTap");
                    final int position = mLayoutManager.getPosition(childView);
                    try {
                        // The adapter flips the row's state and returns the new one, so true means
                        // the strip is now opening.
                        final boolean show = mProductItemAdapter.toggleShowLink(position);
                        final RelativeLayout container = (RelativeLayout) childView.findViewById(R.id.linkview_container);
                        final TextView tv = (TextView) container.findViewById(R.id.more_options);
                        final CircleView cv = (CircleView) childView.findViewById(R.id.iv_thumb);

                        // The text starts invisible and fades in only after the strip has opened;
                        // when closing it simply stays hidden.
                        tv.setTextColor(Color.TRANSPARENT);
                        // On Lollipop and later the background is cleared during the slide so the
                        // circular reveal can paint it afterwards; older versions keep their
                        // background.
                        if (show && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            container.setBackgroundColor(Color.TRANSPARENT);
                        }
                        // Opening slides the top padding from its current value to the bottom
                        // padding. Closing moves it from the bottom padding to minus the link
                        // height, which pushes the strip up out of view: with a bottom padding of
                        // 8 and a link height of 48, the top padding goes from 8 to -48.
                        ValueAnimator va;
                        if (show)
                            va = ValueAnimator.ofInt(container.getPaddingTop(), container.getPaddingBottom());
                        else
                            va = ValueAnimator.ofInt(container.getPaddingBottom(), -ProductItemAdapter.ViewHolder.sLinkHeight);
                        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                container.setPadding(container.getPaddingLeft(), (int) (valueAnimator.getAnimatedValue()), container.getPaddingRight(), container.getPaddingBottom());
                                // When the last row expands, scrolling 20 px on every frame keeps
                                // the growing strip on screen.
                                if (position == mProductItemAdapter.getItemCount() - 1)
                                    mRecyclerView.scrollBy(0, 20);
                            }
                        });
                        final ValueAnimator.AnimatorListener listener = new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                // Closing needs no colour work, so only the opening path
                                // continues.
                                if (!show)
                                    return;
                                // dark grey start colour for the text fade and the reveal background
                                int colorFrom = 0xFF323232;
                                int colorTo = Color.WHITE;
                                final ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                        tv.setTextColor((Integer) valueAnimator.getAnimatedValue());
                                    }
                                });
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    container.setBackgroundColor(colorFrom);
                                    // The reveal grows from the top-left corner, radius 0 to the
                                    // container width, and the text fade starts only when it ends.
                                    Animator circularReveal = ViewAnimationUtils.createCircularReveal(container, 0, 0, 0, container.getWidth());
                                    circularReveal.addListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animator) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animator) {
                                            colorAnimation.start();
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animator) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animator) {
                                        }
                                    });
                                    circularReveal.start();
                                } else {
                                    // Without the reveal API, the text fade runs straight after
                                    // the slide.
                                    colorAnimation.start();
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        };

                        va.addListener(listener);
                        va.setDuration(300);
                        va.setInterpolator(new AccelerateDecelerateInterpolator());
                        va.start();

                        // The thumbnail stays extended while the strip is open, matching the press
                        // feedback below.
                        if (show)
                            cv.extract();
                        else
                            cv.retract();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    int position = mLayoutManager.getPosition(childView);
                    boolean show = mProductItemAdapter.isLinkShown(position);
                    // A row with an open strip already shows the extended thumbnail, so the press
                    // effect is skipped.
                    if (!show) {
                        CircleView iv = (CircleView) childView.findViewById(R.id.iv_thumb);
                        iv.extract();
                    }

                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    int position = mLayoutManager.getPosition(childView);
                    boolean show = mProductItemAdapter.isLinkShown(position);
                    // A release that did not complete a tap, such as the end of a scroll, puts the
                    // thumbnail back for rows whose strip is closed.
                    if (!show) {
                        CircleView iv = (CircleView) childView.findViewById(R.id.iv_thumb);
                        iv.retract();
                    }
                }
            } catch (Exception ignored) {
            }
            // Returning false leaves scrolling and the rest of RecyclerView's touch handling
            // untouched.
            return false;
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mApplication = (DigitecDailyApplication) getApplicationContext();
        mProductItemAdapter = new ProductItemAdapter(mApplication, this);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mNavigationViewLeft = (NavigationView) findViewById(R.id.navigation_view_left);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mSwitchNotify = (SwitchCompat) mNavigationViewLeft.findViewById(R.id.sw_notify);
        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mProductItemAdapter);
        mRecyclerView.addOnItemTouchListener(mOnItemTouchListener);
        mRecyclerView.setOnTouchListener(mRecyclerViewOnTouchListener);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("Digitec Daily");
        mToolbar.setBackgroundColor(getResources().getColor(R.color.blue));
        mToolbar.setTitleTextColor(Color.WHITE);
        mToolbar.setNavigationIcon(R.drawable.ic_action_navigation_menu);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.openDrawer(mNavigationViewLeft);
            }
        });

        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_menu);
        mToolbar.setSubtitle("by Example Vendor");

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);

        // The progress bar covers the list until the first load's finally block hides it.
        showLoading(true);
        queueLoadItems(true);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean hasNotify = prefs.getBoolean("notify", false);
        // The saved state is restored before the listener is attached, so setting it here does not
        // re-run the receiver, alarm and preference work.
        mSwitchNotify.setChecked(hasNotify);
        // While notifications are on, the alarms are set up again on each start.
        if (hasNotify)
            AlarmHelper.setupAlarm(this);

        mSwitchNotify.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }

    /**
     * Posts the load to the UI thread, so loads requested from the fetch thread still clear
     * mProductItems on the UI thread; when called from the UI thread it runs at once.
     */
    private void queueLoadItems(final boolean loadCachedFirst, final int retries) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadItems(loadCachedFirst, retries);
            }
        });
    }

    /**
     * Starts a load chain with one network retry. For example, a failed cache load retries from
     * the network with 0 left, and a second failure ends the chain.
     */
    private void queueLoadItems(final boolean loadCachedFirst) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadItems(loadCachedFirst, 1);
            }
        });
    }

    /**
     * Clears the list at once, then runs the blocking load on a new thread named "Fetcher Thread".
     * The loader callback publishes the results, and a false return from load triggers the retry.
     */
    private void loadItems(final boolean cache, final int retries) {
        try {
            mProductItems.clear();
            final Thread t = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        final JsProductItemLoader jsProductItemLoader = new JsProductItemLoader((DigitecDailyApplication) getApplicationContext(), new JsProductItemLoader.JsProductItemLoaderCallback() {
                            @Override
                            public void onProductsLoaded(final JsProductItemLoader jsLoader, final ArrayList<ProductItem> items, final boolean cached) {
                                // An empty cache result starts a fresh network load with its own
                                // retry, while an empty network result is only logged. In both
                                // cases the empty list is still published below.
                                if (items.isEmpty() && cached) {
                                    Util.log("products array is empty.. try re-loading from internet");
                                    queueLoadItems(false);
                                } else if (items.isEmpty() && !cached) {
                                    Util.log("products array is empty.. but we already tried loading from internet.. aborting now");
                                }

                                mProductItems.clear();
                                mProductItems.addAll(items);
                                mProductItemAdapter.setProductItems(mProductItems);

                                // The adapter redraw is posted to the UI thread because views may
                                // only be changed there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProductItemAdapter.notifyDataSetChanged();
                                    }
                                });

                            }
                        });
                        if (cache)
                            Util.log("loading from cache...");
                        else
                            Util.log("loading from internet...");
                        boolean loaded = jsProductItemLoader.load(cache);
                        if (!loaded) {
                            Util.log("html or javascript not loaded..");
                            // retries counts the network attempts still allowed, so 1 permits one
                            // more and 0 ends the chain.
                            if (retries > 0) {
                                Util.log("try re-loading from internet");
                                queueLoadItems(false, retries - 1);
                            } else {
                                Util.log("no more retries.. aborting now");
                            }
                        }
                    } catch (final Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // This runs after every attempt, failed or not, so the spinner and the
                        // progress bar are cleared even while a retry is still queued.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeRefreshLayout.setRefreshing(false);
                                showLoading(false);
                            }
                        });
                    }

                }
            }, "Fetcher Thread");
            t.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the item's image through the application and shows a notification with it on the UI
     * thread; a cancelled image load shows nothing.
     */
    private void notifyItem(final ProductItem productItem) {
        mApplication.loadItem(productItem, new DigitecDailyApplication.IUrlLoadCallback() {
            @Override
            public void onImageLoaded(final ProductItem productItem, final Bitmap bitmap) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mApplication.showNotification(productItem, bitmap);
                    }
                });
            }

            @Override
            public void onImageCancelled(ProductItem productItem) {

            }
        });
    }

    /**
     * Switches the BootReceiver component on or off in the package manager; DONT_KILL_APP keeps
     * the running process alive through the change.
     */
    private void enableReceiver(boolean enable) {
        ComponentName receiver = new ComponentName(this, BootReceiver.class);
        PackageManager pm = this.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Waits 200 ms before opening the site. The intent is started from the application context,
     * which is why FLAG_ACTIVITY_NEW_TASK is set.
     */
    public void openNexusWebsite(View v) {
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setData(Uri.parse(URL_NEXUS));
                mApplication.startActivity(i);
            }
        }, 200);
    }

    /**
     * Exactly one of the progress bar and the list is visible at a time; INVISIBLE keeps their
     * layout space.
     */
    public void showLoading(boolean loading) {
        mProgressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        mSwipeRefreshLayout.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result stays false for the notify action, so that case is also passed on to the
        // superclass call at the end.
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                result = true;
                // The home button opens the drawer, the same as the toolbar's navigation click.
                mDrawerLayout.openDrawer(Gravity.START);
                break;
            case R.id.menu_action_fetch:
                result = true;
                // A manual fetch skips the cache and goes straight to the network.
                showLoading(true);
                queueLoadItems(false);
                break;
            case R.id.menu_action_notify:
                // Notifies only the first item flagged mNotify; nothing happens if no item is
                // flagged or the list is empty.
                for (int i = 0; i < mProductItems.size(); i++) {
                    ProductItem productItem = mProductItems.get(i);
                    if (productItem.mNotify) {
                        notifyItem(productItem);
                        break;
                    }
                }
                break;
            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }
}
