/*
 * Downloads the live-shopping page in the device language and turns each offer article into a
 * ProductItem using jsoup selectors and regular expressions. fetchAndParse either parses the
 * cached HTML directly or fetches the page, parses it and only then overwrites the cache. Any
 * failure on the network path (connection, non-200 status, parse error) falls back to parsing the
 * cache, and a failure there propagates to the caller. Values the page lacks stay at -1 or empty.
 */
package ch.zalvotra.android.digitecdaily;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ProductItemLoader {

    private static final OkHttpClient sClient = new OkHttpClient();
    private static final String BASE_URL = "https://www.digitec.ch";
    /**
     * Overwritten by fetchAndParse for de, fr, it and en; any other language keeps the last value
     * set, which starts as the English page.
     */
    private static String URL = "https://www.digitec.ch/en/LiveShopping";

    private static final Pattern sNumberPattern = Pattern.compile("\\d+");
    /**
     * Whole francs, their thousands grouped by an apostrophe (plain or typographic), and up to two
     * decimals, e.g. 1'299.95. The separators are dropped before the number is read.
     */
    private static final String THOUSANDS_SEPARATOR = "['\u2019]";
    /**
     * For example "1'299.95" matches whole, and stripping the separators gives "1299.95".
     */
    private static final Pattern sPricePattern = Pattern.compile("\\d+(" + THOUSANDS_SEPARATOR + "\\d{3})*(\\.\\d{1,2})?");
    private static final Pattern sUrlPattern = Pattern.compile("url\\((.*/?)\\)");

    public static ArrayList<ProductItem> fetchAndParse(File cache, boolean loadCached) throws Exception {

        String lang = Locale.getDefault().getLanguage();
        Util.log("Locale.getDefault().getLanguage() is " + lang);
        if (lang.equalsIgnoreCase("de")) {
            URL = "https://www.digitec.ch/de/LiveShopping";
        } else if (lang.equalsIgnoreCase("fr")) {
            URL = "https://www.digitec.ch/fr/LiveShopping";
        } else if (lang.equalsIgnoreCase("it")) {
            URL = "https://www.digitec.ch/it/LiveShopping";
        } else if (lang.equalsIgnoreCase("en")) {
            URL = "https://www.digitec.ch/en/LiveShopping";
        }

        ArrayList<ProductItem> list;
        if (loadCached) {
            list = parse(Util.loadStringFromCache(cache));
        } else {
            try {
                Request request = new Request.Builder().url(URL).build();
                Response response = sClient.newCall(request).execute();
                Util.log("HTTP response: %s", response.message());
                // The body is read and closed before the status check, so the connection is
                // released on error statuses too.
                String html = response.body().string();
                response.body().close();
                // An error page is not parsed, so the cached copy is used and kept.
                if (response.code() != 200) throw new IOException("HTTP " + response.code());
                list = parse(html);
                // Saved only after parse succeeds, so HTML that fails to parse never replaces a
                // good cache.
                Util.saveStringToFile(cache, html);
            } catch (Exception e) {
                e.printStackTrace();
                // If the cache cannot be loaded either, this exception leaves the method uncaught.
                list = parse(Util.loadStringFromCache(cache));
            }
        }
        return list;
    }

    public static ArrayList<ProductItem> parse(String html) throws Exception {

        ArrayList<ProductItem> items = new ArrayList<>();
        Document doc = Jsoup.parse(html);
        // Each matching article becomes one item; a page without matches yields an empty list.
        Elements products = doc.select("article.daily-offer");
        
        for (int i = 0; i < products.size(); i++) {
            Element e = products.get(i);
            // -1 marks a value not found on the page.
            int piecesLeft = -1;
            int piecesTotal = -1;
            float priceBefore = -1;
            float price = -1;
            String num;
            String category = "";
            String bitmapUrl = "";
            Matcher matcher;
            String productUrl;
            // The first run of digits in the top stock line is pieces left, and in the bottom line
            // it is pieces total.
            num = e.select("div.daily-offer__stock > div.top").text();
            matcher = sNumberPattern.matcher(num);
            if (matcher.find()) piecesLeft = Integer.valueOf(matcher.group());
            num = e.select("div.daily-offer__stock > div.bottom").text();
            matcher = sNumberPattern.matcher(num);
            if (matcher.find()) {
                piecesTotal = Integer.valueOf(matcher.group());
            } else {
                num = e.select("div.daily-offer__stock > div.bottom").text();
                matcher = sNumberPattern.matcher(num);
                if (matcher.find()) piecesTotal = Integer.valueOf(matcher.group());
            }
            String date = e.select("div.daily-offer__date").text().replaceAll("&nbsp;", " ");
            Elements ePriceOld = e.select("span.product-price-appendix");
            // Superscript elements are removed so their digits don't run into the price text
            // before matching.
            ePriceOld.select("sup").remove();
            num = ePriceOld.text();
            matcher = sPricePattern.matcher(num);
            if (matcher.find()) {
                try {
                    priceBefore = Float.valueOf(matcher.group().replaceAll(THOUSANDS_SEPARATOR, ""));
                } catch (NumberFormatException exception) {
                    // keep -1
                }
            }
            Elements ePrice = e.select("div.product-price");
            // Currency and old-price spans are removed first, so the pattern's first match is the
            // current price.
            ePrice.select("span.product-price-currency").remove();
            ePrice.select("span.product-price-appendix").remove();
            ePrice.select("sup").remove();
            num = ePrice.text();
            Util.log("Price now:");
            Util.log(num);
            matcher = sPricePattern.matcher(num);
            if (matcher.find()) {
                Util.log("matcher.group = " + matcher.group());
                try {
                    price = Float.valueOf(matcher.group().replaceAll(THOUSANDS_SEPARATOR, ""));
                } catch (NumberFormatException exception) {
                    // keep -1
                }
            }
            String title = e.select("h5.product-name").text();
            String brand = "Generic";
            String img = e.select("div.daily-offer__image-wrapper > div.daily-offer__image > div > noscript > img").attr("src");
            // The image source has no scheme, so "https:" is prepended; pipes and spaces are
            // percent-escaped. A missing image gives the bare string "https:".
            bitmapUrl = "https:" + img.replaceAll("\\|", "%7C").replaceAll(" ", "%20");

            Util.log(title);
            Util.log(category);
            if (piecesLeft >= 0) {
                Util.log("%d / %d", piecesLeft, piecesTotal);
            } else {
                Util.log("%d sold out", piecesTotal);
            }
            Util.log("price %f / %f", price, priceBefore);
            Util.log("date %s", date);
            Util.log("");

            // The overlay link's href is a path, appended to the site root.
            productUrl = BASE_URL + e.select("a.overlay").attr("href");
            boolean notify = true;
            // Every item gets brand "Generic", an empty category and notify set to true.
            ProductItem item = new ProductItem(piecesTotal, piecesLeft, price, priceBefore, brand, title, category, date, bitmapUrl, productUrl, notify);
            items.add(item);
        }
        return items;
    }
}
