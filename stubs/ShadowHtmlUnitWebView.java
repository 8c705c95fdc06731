/*
 * Stand-in for the WebView's browser engine: Robolectric's WebView runs no JavaScript, so this
 * shadow (registered in robolectric.properties) hands the page, the javascript: URLs and
 * evaluateJavascript to HtmlUnit. Sub-resources load empty and nothing goes to the network.
 */
package ch.zalvotra.android.digitecdaily.stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.htmlunit.BrowserVersion;
import org.htmlunit.MockWebConnection;
import org.htmlunit.ScriptResult;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

@Implements(WebView.class)
public class ShadowHtmlUnitWebView extends ShadowWebView {

    private static final String PAGE_URL = "http://webview.invalid/";
    /** HtmlUnit parses script.innerHTML as markup; a browser takes it as the script's text. */
    private static final String SCRIPT_TEXT_FIX = "Object.defineProperty(HTMLScriptElement.prototype, 'innerHTML',"
            + " {get: function () { return this.text; }, set: function (t) { this.text = t; }, configurable: true});";

    private WebClient mClient;
    private HtmlPage mPage;

    /**
     * The data makes a data: URL, as in a WebView: base64 is decoded, and other data is URL text,
     * which ends at the first '#'.
     */
    @Implementation
    @Override
    protected void loadData(String data, String mimeType, String encoding) {
        String page = "base64".equals(encoding)
                ? new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8) : data.split("#", 2)[0];
        if (mClient != null)
            mClient.close();
        mClient = new WebClient(BrowserVersion.BEST_SUPPORTED);
        mClient.getOptions().setCssEnabled(false);
        mClient.getOptions().setThrowExceptionOnScriptError(false);
        MockWebConnection connection = new MockWebConnection();
        // Every request but the page itself gets an empty body here, where a WebView would fetch
        // scripts, images and styles from the network; CSS is off too.
        connection.setDefaultResponse("");
        connection.setResponse(url(), page, "text/html", StandardCharsets.UTF_8);
        mClient.setWebConnection(connection);
        try {
            // Scripts see PAGE_URL as their location, not the data: URL a WebView gives to
            // loadData.
            mPage = mClient.getPage(url());
            mPage.executeJavaScript(SCRIPT_TEXT_FIX);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Robolectric posts onPageStarted and onPageFinished for this load alone.
        performSuccessfulPageLoadClientCallbacks();
        super.loadData(data, mimeType, encoding);
        performNoPageLoadClientCallbacks();
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        // The script runs at once, inside loadUrl, where a WebView runs it later.
        if (url.startsWith("javascript:") && mPage != null)
            mPage.executeJavaScript(url.substring("javascript:".length()));
    }

    /** Posts the result's JSON text ("null" for undefined) on the main looper, as a WebView does. */
    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        ScriptResult result = mPage.executeJavaScript("JSON.stringify(eval(" + quote(script) + "))");
        Object value = result.getJavaScriptResult();
        final String json = ScriptResult.isUndefined(result) || value == null ? "null" : value.toString();
        if (callback != null)
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(json));
    }

    private static URL url() {
        try {
            return new URL(PAGE_URL);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String text) {
        return "'" + text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + "'";
    }
}
