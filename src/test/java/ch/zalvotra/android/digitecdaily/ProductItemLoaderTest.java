/*
 * Tests ProductItemLoader.fetchAndParse, which turns the offers page into ProductItem objects. One
 * test parses a stored copy of the page with the cached flag set. The other points the loader's
 * private URL at a path that the stub server answers with an error page. It then expects the same
 * three offers from the cache file and requires that file to be left unchanged.
 */
package ch.zalvotra.android.digitecdaily;

import static org.junit.Assert.assertEquals;

import ch.zalvotra.android.digitecdaily.stubs.OffersServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J12: the plain-Java scrape of the offers page, and the cached copy that Main falls back to. In
 * Robolectric, as OkHttp takes Android's classes for the platform where they are on the class path.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductItemLoaderTest {

    /**
     * The stored page lives in the stubs directory, which the stubs.dir system property can point
     * elsewhere.
     */
    private static final File PAGE = new File(System.getProperty("stubs.dir", "stubs"), "LiveShopping.html");

    @Test
    public void cachedPageGivesEachOfferWithSoldOutAndMissingOldPrice() throws Exception {
        ArrayList<ProductItem> items = ProductItemLoader.fetchAndParse(PAGE, true);

        assertEquals(3, items.size());
        ProductItem phone = items.get(0);
        assertEquals("Zephyr Phone X 128 GB", phone.mTitle);
        // Both prices appear as doubles joined as new / old.
        assertEquals("1049.0 / 1299.0", phone.mPriceTag);
        assertEquals("12 / 50", phone.mStockTag);
        assertEquals("15.12.2026", phone.mDate);
        assertEquals("https://www.digitec.ch/en/product/zephyr-phone-x-128-gb-10001", phone.mProductUrl);

        // A sold-out offer reads as -1 pieces left, while its total stays known.
        assertEquals(-1, items.get(1).mPiecesLeft);
        assertEquals(30, items.get(1).mPiecesTotal);
        assertEquals("89.95 / 159.0", items.get(1).mPriceTag);
        // An offer without an old price has -1.0 in its place.
        assertEquals("199.0 / -1.0", items.get(2).mPriceTag);
    }

    /** The page is asked of the stub server, which answers 404 with an error page. */
    @Test
    public void errorPageFallsBackToTheCachedCopyAndKeepsIt() throws Exception {
        File cache = File.createTempFile("cache", ".html");
        Files.copy(PAGE.toPath(), cache.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Field url = ProductItemLoader.class.getDeclaredField("URL");
        url.setAccessible(true);
        // The private static URL is replaced by reflection with the stub server's error path.
        url.set(null, OffersServer.shared().url("/xx/LiveShopping"));
        Locale locale = Locale.getDefault();
        // The default locale is switched only for the call and restored in finally, so later tests
        // keep their own locale.
        Locale.setDefault(Locale.JAPANESE);
        try {
            assertEquals(3, ProductItemLoader.fetchAndParse(cache, false).size());
        } finally {
            Locale.setDefault(locale);
        }
        // The cache file must still hold the stored page byte for byte, so the error page has not
        // overwritten it.
        assertEquals(new String(Files.readAllBytes(PAGE.toPath())), new String(Files.readAllBytes(cache.toPath())));
    }
}
