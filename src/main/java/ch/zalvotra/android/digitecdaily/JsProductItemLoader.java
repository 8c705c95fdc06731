/*
 * Gets the current offers by running a script inside a hidden WebView. load fetches the script,
 * from the cache file or the web, and finds the offers page URL in its NXDD_OFFERS_URL line. It
 * then downloads that page and posts a loadData of it to the main thread. When the page finishes
 * loading, jQuery from the assets and the script are injected, nxddGetOffers() is evaluated, and
 * the returned JSON is turned into ProductItems for the callback. The constructor and load post to
 * the same main-thread Handler, which runs its posts in order, so the WebView exists before
 * loadData uses it. load makes blocking HTTP calls and must run off the main thread.
 */
package ch.zalvotra.android.digitecdaily;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsProductItemLoader {

    public interface JsProductItemLoaderCallback {
        public void onProductsLoaded(JsProductItemLoader loader, ArrayList<ProductItem> productItems, boolean fromCache);
    }

    /**
     * The system property digitecdaily.url.javascript points the script endpoint elsewhere.
     */
    public static final String URL_JAVASCRIPT = System.getProperty("digitecdaily.url.javascript", "https://app.example/digitecdaily/endpoints/nx-digitecdaily.js");
    public static final String ASSET_JQUERY = "js/jquery.js";

    /**
     * One HTTP client is shared by every loader.
     */
    private static final OkHttpClient sClient = new OkHttpClient();
    /**
     * Each loader has its own WebView, script and page, so a newer loader leaves an older one's
     * load alone.
     */
    private boolean mFromCache = false;

    private WebView mWebView;
    private String mJavascript;
    private String mHtml;

    private final Context mApp;
    private Handler mHandler;
    public static final String CACHE_FILE_JAVASCRIPT = "nx-digitecdaily.js";
    public static final String CACHE_FILE_HTML = "digitec.html";

    public JsProductItemLoader(Context app, final JsProductItemLoaderCallback callback) {
        mApp = app;
        // WebView must be created and used on the main thread, so all WebView work is posted
        // through this Handler.
        mHandler = new Handler(mApp.getMainLooper());

        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebView = new WebView(JsProductItemLoader.this.mApp);
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);

                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        Util.log("onPageFinished");

                        // jQuery is injected before mJavascript. Each injection appends a script
                        // element to the head, in call order.
                        InputStream is = null;
                        try {
                            is = mApp.getAssets().open(ASSET_JQUERY);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        injectScriptFile(is);
                        injectScriptFile(mJavascript);
                        // Calls the nxddGetOffers function that the injected script defines. The
                        // return value arrives on the main thread as a JSON-encoded string.
                        view.evaluateJavascript("(function() {return nxddGetOffers();})();", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                Log.d("onReceiveValue", s);

                                // parse json and pass the items to onProductsLoaded
                                ArrayList<ProductItem> productItems = new ArrayList<ProductItem>();
                                try {
                                    // A JSONException anywhere ends parsing. Items built before it
                                    // are kept, and the callback still runs, possibly with an
                                    // empty list.
                                    JSONObject obj = new JSONObject(s);
                                    JSONArray arr = obj.getJSONArray("products");
                                    for (int i=0;i<arr.length();i++) {
                                        JSONObject o = arr.getJSONObject(i);
                                        // The value is discarded, but getString still throws if
                                        // the key is missing, so every product must carry "id" and
                                        // "stock".
                                        o.getString("id");
                                        String bitmapUrl = o.getString("bitmapUrl");
                                        String productUrl = o.getString("productUrl");
                                        o.getString("stock");
                                        String price = o.getString("price");
                                        String priceBefore = o.getString("priceBefore");
                                        String brand = o.getString("brand");
                                        String name = o.getString("name");
                                        String date = o.getString("date");
                                        String piecesTotal = o.getString("piecesTotal");
                                        String piecesLeft = o.getString("piecesLeft");
                                        String category = o.getString("category");
                                        boolean notify = o.getBoolean("notify");
                                        String price_tag = o.getString("price_tag");
                                        String name_tag = o.getString("name_tag");
                                        String stock_tag = o.getString("stock_tag");
                                        String color_primary = o.getString("color_primary");
                                        String color_secondary = o.getString("color_secondary");
                                        String color_tertiary = o.getString("color_tertiary");


                                        // Both default to 1. If "50" parses but piecesLeft is
                                        // "n/a", the item gets 50 total and 1 left.
                                        int totalPieces = 1;
                                        int leftPieces = 1;
                                        try {
                                            totalPieces = Integer.valueOf(piecesTotal.trim());
                                            leftPieces = Integer.valueOf(piecesLeft.trim());
                                        }
                                        catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                        productItems.add(new ProductItem(totalPieces, leftPieces, price, priceBefore, brand,
                                                        name, category, price_tag, name_tag, stock_tag,
                                                        bitmapUrl, productUrl,
                                                        date,
                                                        notify,
                                                        color_primary, color_secondary, color_tertiary));
                                    }
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Runs once per completed page load, whatever the parse produced.
                                callback.onProductsLoaded(JsProductItemLoader.this, productItems, mFromCache);

                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Returns true only when both the script and the page were obtained and loadData was posted.
     * On false, the callback never fires.
     */
    public boolean load(boolean fromcache) throws Exception {
        boolean result = false;

        mFromCache = fromcache;
        mJavascript = loadJavascript(fromcache);
        if (mJavascript != null) {
            String url = getUrlFromJavascript(mJavascript);

            mHtml = loadHtml(url);
            if (mHtml != null) {
                this.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The HTML is passed Base64-encoded with the "base64" encoding, so
                        // characters such as '#' or '%' in the page are not read as URL syntax.
                        mWebView.loadData(Base64.encodeToString(mHtml.getBytes(), Base64.NO_WRAP), "text/html; charset=UTF-8", "base64");
                    }
                });
                result = true;
            }
        }

        return result;
    }

    private String getUrlFromJavascript(String javascript) throws IOException {
        BufferedReader br = new BufferedReader(new StringReader(javascript));
        String line;
        // Used as is when no line in the script defines the offers URL.
        String url = "https://www.digitec.ch/en/LiveShopping";

        while((line = br.readLine()) != null) {
            if (line.trim().startsWith("var NXDD_OFFERS_URL")) {
                // Takes the text between '=' and ';' and removes the first and last characters,
                // which are the quotes. For example, var NXDD_OFFERS_URL = 'X/$(LANG)/Y'; yields
                // X/$(LANG)/Y.
                url = line.substring(line.indexOf('=') + 1, line.indexOf(';')).trim();
                url = url.substring(1, url.length()-1);
                break;
            }
        }

        // no offers url in the script, use the default one as is
        if (line == null)
            return url;

        String sysLang = Locale.getDefault().getLanguage();
        // Only de, fr, it and en are kept; any other language, such as "es", becomes "en".
        if (!sysLang.equalsIgnoreCase("de") &&
            !sysLang.equalsIgnoreCase("fr") &&
            !sysLang.equalsIgnoreCase("it") &&
            !sysLang.equalsIgnoreCase("en"))
                sysLang = "en";

        // The regex matches the literal text $(LANG) and replaces every occurrence, so X/$(LANG)/Y
        // becomes X/en/Y.
        url = url.replaceAll("\\$\\(LANG\\)", sysLang.toLowerCase());
        Log.d("URL", url);

        return url;
    }

    public String loadJavascript(boolean cached) {
        // The cached path never falls back to the web. A missing cache file yields null, so load
        // returns false.
        return cached ? loadJavascriptFromCache() : loadJavascriptFromWeb();
    }

    public String loadJavascriptFromWeb()  {
        Util.log("loading javascript from web");
        String result = null;
        try {
            Request request = new Request.Builder()
                    .url(URL_JAVASCRIPT)
                    .build();
            Response response = sClient.newCall(request).execute();
            Util.log("HTTP response: %s", response.message());
            // Only status 200 is accepted, and the body is closed on both paths. A successful
            // fetch is saved so that a later load(true) can use it.
            if (response.code() == 200) {
                result = response.body().string();
                response.body().close();
                File cacheFile = new File(mApp.getCacheDir(), CACHE_FILE_JAVASCRIPT);
                Util.saveStringToFile(cacheFile, result);
            } else {
                response.body().close();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Any failure, including network errors, yields null.
            result = null;
        }

        return result;
    }

    public String loadJavascriptFromCache() {
        Util.log("loading javascript from cache");

        String result = null;
        File cacheFile = new File(mApp.getCacheDir(), CACHE_FILE_JAVASCRIPT);
        if (!cacheFile.exists())
            Util.log("javascript cache file does not exist");
        else {
            try {
                result = Util.loadStringFromCache(cacheFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Same pattern as loadJavascriptFromWeb. It returns the page for status 200 and saves it to
     * CACHE_FILE_HTML; any other status or failure gives null.
     */
    public String loadHtml(String url) {
        String result = null;

        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Response response = sClient.newCall(request).execute();
            Util.log("HTTP response: %s", response.message());
            if (response.code() == 200) {
                result = response.body().string();
                response.body().close();
                File cacheFile = new File(mApp.getCacheDir(), CACHE_FILE_HTML);
                Util.saveStringToFile(cacheFile, result);
            } else {
                response.body().close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        }


        return result;
    }

    public void injectScriptFile(InputStream script) {
        try {
            // Reads the stream with one read into a buffer sized by available(), then closes it
            // before passing the bytes on.
            byte[] buffer = new byte[script.available()];
            script.read(buffer);
            script.close();
            injectScriptFile(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void injectScriptFile(String script)
    {
        // getBytes uses the platform default charset, which is UTF-8 on Android and matches the
        // UTF-8 decoding done in the page.
        injectScriptFile(script.getBytes());
    }

    /**
     * The script is Base64-encoded so its quotes and newlines cannot break the javascript: URL.
     * atob decodes it in the page to one character per byte, which escape and decodeURIComponent
     * read back as UTF-8, and it is appended to head as a script element.
     */
    public void injectScriptFile(byte[] buffer) {
            // String-ify the script byte-array using BASE64 encoding
            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
            // A javascript: URL runs in the currently loaded page, so this has an effect only
            // after a page is loaded, as it is in onPageFinished.
            mWebView.loadUrl("javascript:(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var script = document.createElement('script');" +
                    "script.type = 'text/javascript';" +
                    "script.innerHTML = decodeURIComponent(escape(window.atob('" + encoded + "')));" +
                    "parent.appendChild(script)" +
                    "})()");
    }
}
