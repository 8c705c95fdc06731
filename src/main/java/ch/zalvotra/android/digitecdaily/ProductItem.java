/*
 * Holds one product offer as an immutable record: stock counts, prices kept as strings, brand,
 * title, category, date, image and product URLs, a notify flag, three display tags and three
 * colour strings. The first two constructors build the tags from the other fields and set fixed
 * default colours, while the third takes every value as given. MainActivity reads mNotify to pick
 * the item it sends as a notification.
 */
package ch.zalvotra.android.digitecdaily;

public class ProductItem {

    public final int mPiecesTotal;
    public final int mPiecesLeft;

    public final String mPriceTag;
    public final String mNameTag;
    public final String mStockTag;

    public final String mBrand;
    public final String mTitle;

    public final String mPrice;
    public final String mPriceBefore;
    public final String mCategory;
    public final String mDate;
    public final String mBitmapUrl;
    public final String mProductUrl;

    public final boolean mNotify;

    public final String mColorPrimary;
    public final String mColorSecondary;
    public final String mColorTertiary;

    public String getPrice() {
        return mPrice;
    }

    public String getPriceBefore() {
        return mPriceBefore;
    }

    /**
     * Prices become text through String.valueOf, so 19.9f becomes "19.9" and 20f becomes "20.0".
     * The price tag then reads "19.9 / 20.0", and with 3 of 10 pieces left the stock tag reads "3
     * / 10".
     */
    public ProductItem(final int piecesTotal,
                       final int piecesLeft,
                       final float price,
                       final float priceBefore,
                       final String brand,
                       final String title,
                       final String category,
                       final String date,
                       final String bitmapUrl,
                       final String productUrl,
                       final boolean notify) {
        this.mPiecesTotal = piecesTotal;
        this.mPiecesLeft = piecesLeft;
        this.mPrice = String.valueOf(price);
        this.mPriceBefore = String.valueOf(priceBefore);
        this.mBrand = brand;
        this.mTitle = title;
        this.mCategory = category;
        this.mDate = date;
        this.mBitmapUrl = bitmapUrl;
        this.mProductUrl = productUrl;
        this.mNotify = notify;
        this.mPriceTag = mPrice + " / " + mPriceBefore;
        this.mNameTag = mTitle;
        this.mStockTag = mPiecesLeft + " / " + mPiecesTotal;

        this.mColorPrimary = "#e6ffe94f";
        this.mColorSecondary = "#FFFEE21D";
        this.mColorTertiary = "#FFFEE21D";
    }

    /**
     * Builds the tags the same way as the float version but keeps the price strings unchanged; a
     * null price appears as "null" inside the price tag.
     */
    public ProductItem(final int piecesTotal,
                       final int piecesLeft,
                       final String price,
                       final String priceBefore,
                       final String brand,
                       final String title,
                       final String category,
                       final String date,
                       final String bitmapUrl,
                       final String productUrl,
                       final boolean notify) {
        this.mPiecesTotal = piecesTotal;
        this.mPiecesLeft = piecesLeft;
        this.mPrice = price;
        this.mPriceBefore = priceBefore;
        this.mBrand = brand;
        this.mTitle = title;
        this.mCategory = category;
        this.mDate = date;
        this.mBitmapUrl = bitmapUrl;
        this.mProductUrl = productUrl;
        this.mNotify = notify;
        this.mPriceTag = mPrice + " / " + mPriceBefore;
        this.mNameTag = mTitle;
        this.mStockTag = mPiecesLeft + " / " + mPiecesTotal;

        this.mColorPrimary = "#e6ffe94f";
        this.mColorSecondary = "#FFFEE21D";
        this.mColorTertiary = "#FFFEE21D";
    }

    /**
     * The parameter order differs from the other constructors: the three tags follow category, and
     * date comes after the product URL. Any call that passes arguments by position must be checked
     * against this order, since swapped strings still compile.
     */
    public ProductItem(final int piecesTotal,
                       final int piecesLeft,
                       final String price,
                       final String priceBefore,
                       final String brand,
                       final String title,
                       final String category,
                       final String priceTag,
                       final String nameTag,
                       final String stockTag,
                       final String bitmapUrl,
                       final String productUrl,
                       final String date,
                       final boolean notify,
                       final String colorPrimary,
                       final String colorSecondary,
                       final String colorTertiary) {
        this.mPiecesTotal = piecesTotal;
        this.mPiecesLeft = piecesLeft;
        this.mPrice = price;
        this.mPriceBefore = priceBefore;
        this.mBrand = brand;
        this.mTitle = title;
        this.mCategory = category;
        this.mPriceTag = priceTag;
        this.mNameTag = nameTag;
        this.mStockTag = stockTag;
        this.mBitmapUrl = bitmapUrl;
        this.mProductUrl = productUrl;
        this.mNotify = notify;
        this.mDate = date;
        this.mColorPrimary = colorPrimary;
        this.mColorSecondary = colorSecondary;
        this.mColorTertiary = colorTertiary;
    }
}
