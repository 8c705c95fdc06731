/*
 * Holds process-wide state for loading product images and posting notifications. loadItem pushes
 * items onto the front of a bounded deque. A single loader thread, started in onCreate, takes
 * items from the front and first looks for a cached file named after the URL's last path segment.
 * On a miss it downloads the image with OkHttp, caches the bytes, and hands the bitmap to the most
 * recently registered callback. When the deque is full, the oldest item is dropped and reported
 * cancelled, and the running download is cancelled. showNotification and bindRemoteView turn a
 * product and its bitmap into a notification with an expanded custom layout.
 */
package ch.zalvotra.android.digitecdaily;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingDeque;

public class DigitecDailyApplication extends Application {

  public interface IUrlLoadCallback {
    void onImageLoaded(ProductItem productItem, Bitmap bitmap);
    void onImageCancelled(ProductItem productItem);
  }

  /**
   * Holds at most 10 items. offerFirst and take both work at the head, so the newest request is
   * loaded first and the tail holds the oldest.
   */
  private final LinkedBlockingDeque<ProductItem> mUrls = new LinkedBlockingDeque<ProductItem>(10);

  private final OkHttpClient mClient = new OkHttpClient();

  /**
   * Volatile because the cancelling thread reads it while the loader thread assigns it.
   */
  private volatile Call mCurrentCall = null;
  /**
   * Guards assigning and cancelling mCurrentCall, so a cancel sees either null or a complete call.
   */
  private final static Object[] sLock = new Object[]{};
  /**
   * Only one callback is kept. Each loadItem replaces it, so results for earlier items are
   * delivered to whichever callback was registered last.
   */
  private IUrlLoadCallback mIUrlLoadCallback = null;

  private int mNumber = 0;

  public DigitecDailyApplication() {
  }

  /**
   * Returns false only if offerFirst finds the deque full, for example when another thread filled
   * the freed slot first.
   */
  public boolean loadItem(ProductItem productItem, IUrlLoadCallback callback) {
    mIUrlLoadCallback = callback;

    // When the deque is full, the back item is reported cancelled and the in-flight HTTP call is
    // cancelled. The cancel runs on a new thread so this method never waits for sLock.
    if (mUrls.remainingCapacity() == 0) {
      ProductItem toRemove = mUrls.removeLast();
      mIUrlLoadCallback.onImageCancelled(toRemove);

      new Thread(new Runnable() {
        @Override
        public void run() {
          Util.log("cancelling current http call");
          synchronized (sLock) {
            if (mCurrentCall != null)
              mCurrentCall.cancel();
          }
        }
      }).start();
      Util.log("dismissing load image, date: %s", toRemove.mBitmapUrl);
    }

    return mUrls.offerFirst(productItem);
  }

  /**
   * MODE_PRIVATE replaces any existing file with the same name.
   */
  private void cacheImage(String imageName, byte[] bytes) throws IOException {
    OutputStream os = openFileOutput(imageName, MODE_PRIVATE);
    os.write(bytes);
    os.close();
  }

  /**
   * Reads the whole file in 4096-byte chunks. A missing file makes openFileInput throw, which the
   * loader treats as a cache miss.
   */
  private byte[] loadCachedImage(String imageName) throws IOException {
    InputStream is = openFileInput(imageName);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    while (true) {
      int len = is.read(buffer, 0, buffer.length);
      // read returns -1 at end of stream; any count that is not positive ends the loop.
      if (len > 0)
        bos.write(buffer, 0, len);
      else
        break;
    }
    is.close();

    return bos.toByteArray();
  }

  /**
   * Static, so only one loader thread runs per process even if onCreate runs again.
   */
  private static Thread sLoaderThread = null;

  private final Runnable mLoaderRunnable = new Runnable() {
    @Override
    public void run() {
      // loop endlessly
      while (true) {
        try {
          // this method blocks
          ProductItem productItem = mUrls.take();
          Util.log("loading url %s", productItem.mBitmapUrl);

          byte[] bytes = null;
          Bitmap bitmap = null;

          try {
            // The cache name is the text after the last '/', so "a/b/pic.jpg" becomes "pic.jpg".
            // Different URLs ending in the same name share one cache file. A missing or
            // undecodable file leaves bitmap null and falls through to the download.
            bytes = loadCachedImage(productItem.mBitmapUrl.substring(productItem.mBitmapUrl.lastIndexOf("/") + 1, productItem.mBitmapUrl.length()));
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
          }
          catch (Exception ex) {
          }

          if (bitmap == null) {
            try {
              Request request = new Request.Builder()
              .url(productItem.mBitmapUrl)
              .build();

              synchronized (sLock) {
                // The call is created under the lock, so a cancel from loadItem can reach it while
                // execute blocks.
                mCurrentCall = mClient.newCall(request);
              }
              // Blocks until the response arrives. Cancelling the call makes it throw, and the
              // catch below then skips this item.
              Response response = mCurrentCall.execute();

              bytes = response.body().bytes();
              Util.log("resp %d", response.code());
              response.body().close();

              synchronized (sLock) {
                mCurrentCall = null;
              }

              // TODO: not checking the http reponse here
              bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (Exception ex) {
              Util.err("call exception");
              ex.printStackTrace();
            }
          }
          
          // Only bytes that decode to a bitmap are written, so a failed response never replaces a
          // good cache file. A cache hit rewrites the same bytes.
          if (bitmap != null) {
            try {
              cacheImage(productItem.mBitmapUrl.substring(productItem.mBitmapUrl.lastIndexOf("/") + 1, productItem.mBitmapUrl.length()), bytes);

              // The callback runs on this loader thread, not on the main thread.
              if (mIUrlLoadCallback != null)
                mIUrlLoadCallback.onImageLoaded(productItem, bitmap);
            }
            catch (Exception ex) {
              ex.printStackTrace();
            }
          }
        }
        catch (Exception ex) {
          // Catching here keeps the endless loop and its thread alive after any failure.
          ex.printStackTrace();
        }
      }
    }
  };

  @Override
  public void onCreate() {
    // Starts the thread before super.onCreate, so loadItem calls made afterwards are served.
    if (sLoaderThread == null) {
      sLoaderThread = new Thread(mLoaderRunnable, "Image URL Loader");
      sLoaderThread.start();
    }

    super.onCreate();
  }

  public void showNotification(ProductItem item, Bitmap bitmap) {
    // Only items flagged for notification produce one.
    if (!item.mNotify)
      return;

    Intent notifyIntent = new Intent(this, MainActivity.class);
    // These flags make a tap start MainActivity in a fresh task that replaces any existing one.
    notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

    RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.product_item_notification);

    bindRemoteView(item, bitmap, remoteViews);

    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates it each time.
    PendingIntent notifyPendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    String price;
    // A previous price of "-1" means there is no old price, so only the current price is shown.
    // Otherwise the title reads "current / before".
    if (item.mPriceBefore.equals("-1"))
      price = item.getPrice();
    else
      price = String.format("%s / %s", item.getPrice(), item.getPriceBefore());

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
            .setContentTitle("Digitec Daily: " + price)
            .setAutoCancel(true)
            .setContentText(item.mTitle)
                    .setLargeIcon(bitmap)
            .setSmallIcon(R.drawable.ic_stat_digitec)
            .setContentIntent(notifyPendingIntent)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

    Notification notification = builder.build();
    // The custom layout is the expanded view, while the builder's title and text form the
    // collapsed view.
    notification.bigContentView = remoteViews;
    notification.flags &= ~Notification.FLAG_SHOW_LIGHTS;

    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // The fixed id 0 makes each new notification replace the previous one.
    notificationManager.notify(0, notification);

    Util.log("posted notification");
  }

  public void bindRemoteView(ProductItem item, Bitmap thumb, RemoteViews remoteViews) {
    remoteViews.setTextViewText(R.id.tv_title, item.mTitle);
    remoteViews.setTextViewText(R.id.tv_category, item.mCategory);
    remoteViews.setTextViewText(R.id.tv_date, item.mDate);

    // A negative count is shown in red as zero left. For example, -1 with a total of 50 shows "0 /
    // 50".
    if (item.mPiecesLeft >= 0) {
      remoteViews.setTextColor(R.id.tv_pieces, Color.BLACK);
      remoteViews.setTextViewText(R.id.tv_pieces, String.format("%d / %d", item.mPiecesLeft, item.mPiecesTotal));
    }
    else {
      remoteViews.setTextColor(R.id.tv_pieces, Color.RED);
      remoteViews.setTextViewText(R.id.tv_pieces, String.format("0 / %d", item.mPiecesTotal));
    }

    String price;
    if (item.mPriceBefore.equals("-1"))
      price = item.getPrice();
    else
      price = String.format("%s / %s", item.getPrice(), item.getPriceBefore());

    remoteViews.setTextViewText(R.id.tv_price, String.format("%s", price));
    remoteViews.setImageViewBitmap(R.id.iv_thumb, thumb);
  }
}
