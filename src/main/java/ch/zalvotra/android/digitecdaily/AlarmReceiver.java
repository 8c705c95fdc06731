/*
 * Runs when the alarm fires and shows a notification for at most one current offer. A background
 * thread creates a JsProductItemLoader and calls load(true), so it uses the cached script. The
 * loader's callback then picks the first product whose mNotify is set and queues that product's
 * image on the application's loader. When the bitmap arrives, the application posts the
 * notification. Nothing is shown if the list is empty, no item is flagged, or the image never
 * loads.
 */
package ch.zalvotra.android.digitecdaily;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.util.ArrayList;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Util.log("alarm received, checking new items");

        final DigitecDailyApplication application = (DigitecDailyApplication) context.getApplicationContext();

        // load makes blocking HTTP requests, which Android does not allow on the main thread, so
        // the work runs on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JsProductItemLoader loader = new JsProductItemLoader(application, new JsProductItemLoader.JsProductItemLoaderCallback() {
                        @Override
                        public void onProductsLoaded(JsProductItemLoader jsLoader, final ArrayList<ProductItem> productItems, boolean fromCache) {
                            // A null or empty list, for example after the script failed to parse,
                            // ends the check with no notification.
                            if (productItems == null || productItems.size() <= 0)
                                return;

                            // get first item with notification
                            for (int i=0;i<productItems.size();i++) {
                                ProductItem item = productItems.get(i);
                                if (item.mNotify) {
                                    // loadItem only queues the item, and onImageLoaded later runs
                                    // on the application's image loader thread. If the queue is
                                    // full, an older queued item is dropped and reported through
                                    // onImageCancelled, which is ignored here.
                                    application.loadItem(item, new DigitecDailyApplication.IUrlLoadCallback() {
                                        @Override
                                        public void onImageLoaded(ProductItem productItem, Bitmap bitmap) {
                                            application.showNotification(productItem, bitmap);
                                        }

                                        @Override
                                        public void onImageCancelled(ProductItem productItem) {
                                        }
                                    });

                                    // Stops after the first flagged item, so one check posts at
                                    // most one notification.
                                    break;
                                }
                            }
                        }
                    });

                    // If no script is cached, or the page cannot be fetched, load returns false
                    // and the callback above never runs.
                    loader.load(true);
                }
                catch (Exception ex) {
                    // Every failure, including those from load, is only printed, and the receiver
                    // has already returned by then.
                    ex.printStackTrace();
                }
            }
        }, "Html Loader Thread")
        .start();
    }
}
