/*
 * Part of the agent page stand-in (see AgentPage): Robolectric's WebView, with its loads handed to
 * the page. Registered in src/test/resources/robolectric.properties.
 */
package stubs;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(WebView.class)
public class ShadowAgentWebView extends ShadowWebView {
    @RealObject
    private WebView webView;

    /**
     * A javascript: URL runs in the page and leaves the web view's URL and history alone; a URL
     * that only changes the fragment navigates inside the page, without loading it again.
     */
    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) {
            AgentPage.of(webView).javascript(url);
            return;
        }
        String before = getUrl();
        super.loadUrl(url);
        // Only a URL starting with http whose part before '#' differs from the previous URL
        // reaches AgentPage; a file: or data: URL is only recorded by Robolectric's loadUrl,
        // though Android's WebView would load it.
        if (url.startsWith("http") && (before == null || !withoutFragment(before).equals(withoutFragment(url)))) {
            AgentPage.of(webView).open(url);
        }
    }

    /**
     * Keys go to the web view's key listener first, as in Android's WebView.
     */
    @Implementation
    protected boolean dispatchKeyEvent(KeyEvent event) {
        return reflector(ViewReflector.class, webView).dispatchKeyEvent(event);
    }

    /**
     * The web view takes the frame its parent lays it out in, as Android's WebView does.
     */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewReflector.class, webView).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean dispatchKeyEvent(KeyEvent event);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    private static String withoutFragment(String url) {
        return url.contains("#") ? url.substring(0, url.indexOf('#')) : url;
    }
}
