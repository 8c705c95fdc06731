/*
 * Binds a list of ProductItem objects to RecyclerView rows: colors parsed from the item, HTML
 * texts, a stock ratio and thumbnail on a CircleView, and a link panel that opens the product
 * page. setProductItems replaces the list and resets every item's link flag to false. showLink,
 * toggleShowLink and isLinkShown read or change that flag by position, but none of them notifies
 * the RecyclerView, so a change shows once the row is bound again. Thumbnails are requested from
 * the application with one shared callback, and mCallbackMap records which holder waits for which
 * item, so a late bitmap only reaches a holder still showing that item.
 */
package ch.zalvotra.android.digitecdaily;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class ProductItemAdapter extends RecyclerView.Adapter<ProductItemAdapter.ViewHolder> {

    private final MainActivity mMainActivity;
    private final DigitecDailyApplication mApplication;
    private final Handler mHandler;
    private final ArrayList<ProductItem> mProductItems = new ArrayList<>();
    /**
     * Holder waiting for each item's thumbnail, keyed by the item itself. An entry is removed once
     * its bitmap is delivered, its load is cancelled or its holder is bound to another item.
     */
    private final HashMap<ProductItem, ProductItemAdapter.ViewHolder> mCallbackMap = new HashMap<>();
    /**
     * Per-item flag for an expanded link panel; an item missing from the map reads as null and is
     * treated as hidden when binding.
     */
    private final HashMap<ProductItem, Boolean> mLinkMap = new HashMap<>();
    public final LinkedList<CircleView> mActiveHolders = new LinkedList<>();
    private volatile boolean mConfigChanged = false;

    private final DigitecDailyApplication.IUrlLoadCallback mIUrlLoadCallback = new DigitecDailyApplication.IUrlLoadCallback() {
        @Override
        public void onImageLoaded(final ProductItem productItem, final Bitmap bitmap) {
            // The map is checked when the posted runnable runs on the main looper, not when the
            // bitmap arrives, so a holder rebound in the meantime no longer matches and the bitmap
            // is not set.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallbackMap.get(productItem) != null) {
                        mCallbackMap.get(productItem).mImageView.setImageBitmap(bitmap);
                        mCallbackMap.remove(productItem);
                    }
                }
            });
        }

        @Override
        public void onImageCancelled(final ProductItem productItem) {
            // A cancelled load only drops the waiting holder; the row keeps whatever image it has.
            if (mCallbackMap.get(productItem) != null) {
                mCallbackMap.remove(productItem);
            }
        }
    };

    public ProductItemAdapter(DigitecDailyApplication application, MainActivity mainActivity) {
        mApplication = application;
        mMainActivity = mainActivity;
        // Bound to the activity's main looper so posted work touches views on the UI thread.
        mHandler = new Handler(mainActivity.getMainLooper());
    }

    @Override
    public ProductItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.product_item, parent, false);
        return new ProductItemAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ProductItemAdapter.ViewHolder holder, int position) {
        Util.log("onBindViewHolder");

        ProductItem productItem = mProductItems.get(position);
        // Defaults used when the item's color strings fail to parse.
        int colorPrimary = mApplication.getResources().getColor(R.color.transparentYellow);
        int colorSecondary = mApplication.getResources().getColor(R.color.dark_yellow);
        int colorTertiary = mApplication.getResources().getColor(R.color.dark_yellow);
        // Color.parseColor throws on a malformed or null string; the catch keeps the default
        // instead of failing the bind.
        try {
            colorPrimary = Color.parseColor(productItem.mColorPrimary);
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.itemView.setBackgroundColor(colorPrimary);
        holder.mImageView.setColor(colorPrimary);
        try {
            colorSecondary = Color.parseColor(productItem.mColorSecondary);
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.mSeparator.setBackgroundColor(colorSecondary);
        holder.mTitle.setText(Html.fromHtml(productItem.mNameTag));
        holder.mCategory.setText(Html.fromHtml(productItem.mCategory));
        holder.mDate.setText(Html.fromHtml(productItem.mDate));
        holder.mPieces.setText(Html.fromHtml(productItem.mStockTag));
        // Fraction of stock left, e.g. 3 of 10 pieces gives 0.3.
        holder.mImageView.setAvailability((float) productItem.mPiecesLeft / (float) productItem.mPiecesTotal);
        // Both counts at zero means no stock data, so the count text is hidden while its layout
        // space is kept.
        if (productItem.mPiecesLeft == 0 && productItem.mPiecesTotal == 0) {
            holder.mPieces.setVisibility(View.INVISIBLE);
        } else {
            holder.mPieces.setVisibility(View.VISIBLE);
        }
        holder.mPrice.setText(Html.fromHtml(productItem.mPriceTag));
        /** recycle old image if exists **/
        if (holder.mImageView.getDrawable() != null) {
            Bitmap bitmap = ((BitmapDrawable) holder.mImageView.getDrawable()).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            holder.mImageView.setImageDrawable(null);
            holder.mImageView.retract();
        }
        /** fetch image if new **/
        mCallbackMap.values().remove(holder);
        // The holder is registered only when loadItem returns true, so only then can the callback
        // deliver a bitmap to it.
        if (mApplication.loadItem(productItem, mIUrlLoadCallback)) {
            mCallbackMap.put(productItem, holder);
        }
        /** show or hide link **/
        try {
            Boolean showLink = mLinkMap.get(productItem);
            // The bottom padding is reused for every side; hiding sets the top padding to minus
            // sLinkHeight, which pulls the panel up out of view.
            int p = holder.mLinkViewContainer.getPaddingBottom();
            if (showLink != null && showLink) {
                holder.mLinkViewContainer.setPadding(p, p, p, p);
                holder.mImageView.extract();
            } else {
                holder.mLinkViewContainer.setPadding(p, -holder.sLinkHeight, p, p);
                holder.mImageView.retract();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.mLinkView.setTag(productItem);
        // A new listener is set on every bind, and the item is read from the view's tag at click
        // time. Clicks within 200 ms cancel the pending runnable, so a double tap opens the page
        // once.
        holder.mLinkView.setOnClickListener(new View.OnClickListener() {
            ShowLinkRunnable mShowLinkRunnable;

            @Override
            public void onClick(View v) {
                ProductItem item = (ProductItem) v.getTag();
                String url = item.mProductUrl;
                if (mShowLinkRunnable != null) v.removeCallbacks(mShowLinkRunnable);
                mShowLinkRunnable = new ShowLinkRunnable(url);
                v.postDelayed(mShowLinkRunnable, 200);
            }
        });
        int linkColor = Color.BLUE;
        try {
            linkColor = Color.parseColor(productItem.mColorTertiary);
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.mLinkView.setTextColor(linkColor);
    }

    /**
     * sLinkHeight is static and shared by all holders: the first holder measures it and later
     * holders reuse it.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public static int sLinkHeight = 0;
        public final LinearLayout mParent;
        public final CircleView mImageView;
        public final TextView mCategory;
        public final TextView mPieces;
        public final TextView mDate;
        public final TextView mPrice;
        public final TextView mTitle;
        public final TextView mLinkView;
        public final RelativeLayout mLinkViewContainer;
        public final View mSeparator;
        public ViewHolder(LinearLayout parent) {
            super(parent);
            mParent = parent;
            mImageView = (CircleView) parent.findViewById(R.id.iv_thumb);
            mCategory = (TextView) parent.findViewById(R.id.tv_category);
            mPieces = (TextView) parent.findViewById(R.id.tv_pieces);
            mDate = (TextView) parent.findViewById(R.id.tv_date);
            mPrice = (TextView) parent.findViewById(R.id.tv_price);
            mTitle = (TextView) parent.findViewById(R.id.tv_title);
            mLinkView = (TextView) parent.findViewById(R.id.more_options);
            mLinkViewContainer = (RelativeLayout) parent.findViewById(R.id.linkview_container);
            mSeparator = parent.findViewById(R.id.separator);
            // measure the inflated layout to find the height of the link container
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.EXACTLY);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.EXACTLY);
            parent.measure(widthMeasureSpec, heightMeasureSpec);
            // Twice the container's measured height, so the negative top padding hides the panel
            // fully.
            if (sLinkHeight == 0) sLinkHeight = mLinkViewContainer.getMeasuredHeight() *2;
            Util.log("link height: %d px", sLinkHeight);
            // Every new holder starts with the link panel hidden.
            mLinkViewContainer.setPadding(
                mLinkViewContainer.getPaddingLeft(),
                -sLinkHeight,
                mLinkViewContainer.getPaddingRight(),
                mLinkViewContainer.getPaddingBottom()
            );
        }
    }

    /**
     * Opens the stored URL with ACTION_VIEW; FLAG_ACTIVITY_NEW_TASK is needed because the start
     * goes through the application context, not an activity. If no app can handle the URL, the
     * exception is caught and nothing opens.
     */
    private class ShowLinkRunnable implements Runnable {

        String mUrl;

        ShowLinkRunnable(String url) {
            mUrl = url;
        }

        @Override
        public void run() {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse(mUrl));
            try {
                mApplication.startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return mProductItems.size();
    }

    /**
     * Copies the items so later changes to the caller's list don't affect the adapter.
     */
    public void setProductItems(ArrayList<ProductItem> productItems) {
        mProductItems.clear();
        mProductItems.addAll(productItems);

        /** initialize link-view flag map **/
        mLinkMap.clear();
        for (ProductItem i : productItems) {
            mLinkMap.put(i, false);
        }
    }

    /**
     * Show link view for an item
     * @param pos
     */
    public void showLink(int pos) {
        try {
            // An out-of-range position throws inside the try and is ignored.
            mLinkMap.put(mProductItems.get(pos), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggle link view for an item
     * @param pos
     * @return true if link is shown, else false
     */
    public boolean toggleShowLink(int pos) {
        boolean showLink = false;
        try {
            // Unboxing a missing flag throws NullPointerException, which is caught, so the method
            // returns false and leaves the map unchanged.
            boolean before = mLinkMap.get(mProductItems.get(pos));
            mLinkMap.put(mProductItems.get(pos), !before);
            showLink = !before;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return showLink;
    }

    /**
     * Is link view shown for item?
     * @param pos
     * @return true if link is shown, else false
     */
    public boolean isLinkShown(int pos) {
        boolean linkShown = false;
        try {
            // A bad position or an item with no flag returns false.
            linkShown = mLinkMap.get(mProductItems.get(pos));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return linkShown;
    }
}
