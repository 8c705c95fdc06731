package ch.zalvotra.android.digitecdaily;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;

/** J12: the plain-Java scrape of the offers page, here the cached copy that Main falls back to. */
public class ProductItemLoaderTest {

    @Test
    public void cachedPageGivesEachOfferWithSoldOutAndMissingOldPrice() throws Exception {
        File page = new File(System.getProperty("stubs.dir", "stubs"), "LiveShopping.html");
        ArrayList<ProductItem> items = ProductItemLoader.fetchAndParse(page, true);

        assertEquals(3, items.size());
        ProductItem phone = items.get(0);
        assertEquals("Zephyr Phone X 128 GB", phone.mTitle);
        assertEquals("349.0 / 429.0", phone.mPriceTag);
        assertEquals("12 / 50", phone.mStockTag);
        assertEquals("15.12.2026", phone.mDate);
        assertEquals("https://www.digitec.ch/en/product/zephyr-phone-x-128-gb-10001", phone.mProductUrl);

        assertEquals(-1, items.get(1).mPiecesLeft);
        assertEquals(30, items.get(1).mPiecesTotal);
        assertEquals("199.0 / -1.0", items.get(2).mPriceTag);
    }
}
