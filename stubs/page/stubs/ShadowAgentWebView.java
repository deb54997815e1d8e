/*
 * Part of the agent page stand-in (see AgentPage): Robolectric's WebView, with its loads handed to
 * the page. Registered in src/test/resources/robolectric.properties.
 */
package stubs;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowAgentWebView extends ShadowWebView {
    @RealObject
    private WebView webView;

    /**
     * A javascript: URL runs in the page and leaves the web view's URL and history alone.
     */
    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) {
            AgentPage.of(webView).javascript(url);
            return;
        }
        super.loadUrl(url);
        if (url.startsWith("http")) {
            AgentPage.of(webView).open(url);
        }
    }
}
