/*
 * Stand-in for the agent web UI page. The WebView here runs no JavaScript, so this plays the page:
 * it fetches the page from the server with the web view's cookies, reports the load to the web view
 * client, boots through the registered @JavascriptInterface objects as the page's script would
 * (configuration, texts, state READY) and answers the calls the bridge sends it as javascript: URLs.
 * It decides nothing for the app: what it answers comes from the page the server sent.
 */
package stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.shadow.api.Shadow.extract;

public class AgentPage {
    private static final Map<WebView, AgentPage> PAGES = Collections.synchronizedMap(new WeakHashMap<>());
    private static AgentPage current;

    private final WebView webView;
    private final List<List<String>> received = new CopyOnWriteArrayList<>();
    private JSONObject page;
    private int callIds = 0;
    /**
     * While false the page leaves the device's calls unanswered, for the caller to answer.
     */
    public boolean answers = true;

    private AgentPage(WebView webView) {
        this.webView = webView;
    }

    public static AgentPage of(WebView webView) {
        return PAGES.computeIfAbsent(webView, AgentPage::new);
    }

    /**
     * The page last opened in any web view.
     */
    public static AgentPage current() {
        return current;
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Every javascript: call the page received: the function name, then its arguments.
     */
    public List<List<String>> received() {
        return received;
    }

    /**
     * The answers the device sent for one of the page's calls: deviceResponse or
     * deviceResponseException, then the data.
     */
    public List<List<String>> answersTo(String callId) {
        List<List<String>> answers = new ArrayList<>();
        for (List<String> call : received) {
            if (call.get(0).startsWith("deviceResponse") && call.get(1).equals(callId)) {
                answers.add(call);
            }
        }
        return answers;
    }

    /**
     * The device's calls of one function of the page, in the order they arrived: callWithResponse,
     * the response id, the module, the function and its arguments.
     */
    public List<List<String>> callsTo(String function) {
        List<List<String>> calls = new ArrayList<>();
        for (List<String> call : received) {
            if (call.get(0).equals("callWithResponse") && call.get(3).equals(function)) {
                calls.add(call);
            }
        }
        return calls;
    }

    /**
     * The events the device emitted to the page, as their JSON.
     */
    public List<JSONObject> emitted() {
        List<JSONObject> events = new ArrayList<>();
        for (List<String> call : received) {
            if (call.get(0).equals("emitEvent")) {
                try {
                    events.add(new JSONObject(call.get(1)));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return events;
    }

    public String nextCallId() {
        return "page-" + (++callIds);
    }

    /**
     * Calls a method of a registered JavaScript interface as the page's script does; only
     * @JavascriptInterface methods are reachable.
     */
    public Object call(String module, String method, Object... args) {
        Object bridge = ((ShadowWebView) extract(webView)).getJavascriptInterface(module);
        if (bridge == null) {
            throw new IllegalStateException("No JavaScript interface " + module);
        }
        for (Method candidate : bridge.getClass().getDeclaredMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length
                && candidate.isAnnotationPresent(JavascriptInterface.class)) {
                try {
                    candidate.setAccessible(true);
                    return candidate.invoke(bridge, args);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(e.getCause());
                }
            }
        }
        throw new IllegalArgumentException("No method " + module + "." + method + " with " + args.length + " arguments");
    }

    /**
     * Sends an event through RalderelCoreModule.sendEvent and returns its call id.
     */
    public String sendEvent(String module, String name, Object data) {
        String callId = nextCallId();
        try {
            call("RalderelCoreModule", "sendEvent", callId,
                new JSONObject().put("module", module).put("name", name).put("data", data).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return callId;
    }

    /**
     * A URL the web view loads: the page is fetched with the web view's cookies, and what the
     * page does then runs on the main thread, as the web view's callbacks would.
     */
    void open(String url) {
        current = this;
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int status;
            String body;
            String reason;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                String cookies = CookieManager.getInstance().getCookie(url);
                if (cookies != null) {
                    connection.setRequestProperty("Cookie", cookies);
                }
                status = connection.getResponseCode();
                reason = connection.getResponseMessage();
                InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                body = stream == null ? "" : IOUtils.toString(stream, StandardCharsets.UTF_8);
            } catch (IOException e) {
                main.post(() -> loadFailed(url, e.getMessage()));
                return;
            }
            main.post(() -> loaded(url, status, reason, body));
        }).start();
    }

    private void loadFailed(String url, String description) {
        WebViewClient client = ((ShadowWebView) extract(webView)).getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onReceivedError(webView, request(url), new android.webkit.WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return description;
            }
        });
        client.onPageFinished(webView, url);
    }

    private void loaded(String url, int status, String reason, String body) {
        WebViewClient client = ((ShadowWebView) extract(webView)).getWebViewClient();
        client.onPageStarted(webView, url, null);
        if (status >= 400) {
            client.onReceivedHttpError(webView, request(url),
                new WebResourceResponse("text/plain", "UTF-8", status, reason, null, null));
            client.onPageFinished(webView, url);
            return;
        }
        int start = body.indexOf('>', body.indexOf("id=\"ralderel-page\"")) + 1;
        try {
            page = new JSONObject(body.substring(start, body.indexOf("</script>", start)));
            call("RalderelCoreModule", "getConfiguration", "");
            call("RalderelCoreModule", "initialize", nextCallId(), page.getJSONObject("configuration").toString());
            call("RalderelCoreModule", "setLocalizedTexts", nextCallId(), page.getJSONObject("localizedTexts").toString());
            call("RalderelCoreModule", "updateRalderelApiState", nextCallId(), "READY");
            sendEvent("RalderelCoreModule", "personChanged", page.getJSONObject("person"));
            sendEvent("RalderelCoreModule", "UIReady", null);
        } catch (JSONException e) {
            throw new IllegalStateException("The server's page holds no valid page data", e);
        }
        client.onPageFinished(webView, url);
    }

    /**
     * A GET request of the main frame, as the web view hands its client.
     */
    public static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /**
     * A javascript: URL: calls to the page's ralderelDeviceResponse object are recorded, and the
     * device's calls are answered; other script is not run.
     */
    void javascript(String url) {
        String prefix = "javascript:ralderelDeviceResponse.";
        if (!url.startsWith(prefix)) {
            return;
        }
        String function = url.substring(prefix.length(), url.indexOf('('));
        List<String> call = new ArrayList<>();
        call.add(function);
        call.addAll(arguments(url.substring(url.indexOf('(') + 1, url.lastIndexOf(')'))));
        received.add(call);
        if (function.equals("callWithResponse") && answers) {
            answer(call.get(1), call.get(2), call.get(3), call.get(4));
        }
    }

    /**
     * The page's answers to the device's calls: the UI preloads, a conversation of the page's list
     * opens (and the page reports it open), anything else is an execution error.
     */
    private void answer(String responseId, String module, String name, String args) {
        try {
            JSONArray arguments = new JSONArray(args);
            if (module.equals("RalderelUiModule") && name.equals("preloadUi")) {
                call("RalderelCoreModule", "callResponse", nextCallId(), responseId, "[]");
            } else if (module.equals("RalderelConversationModule") && name.equals("openConversation")
                && contains(page.getJSONArray("conversations"), arguments.optString(0))) {
                call("RalderelCoreModule", "callResponse", nextCallId(), responseId, "[]");
                sendEvent("RalderelConversationModule", "openConversationChanged", arguments.getString(0));
            } else {
                sendEvent("RalderelCoreModule", "Error",
                    new JSONArray().put("EXECUTION").put("Cannot " + name + " " + args).put(responseId));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The quoted, ECMAScript-escaped arguments of a call: 'a', 'b\'c'.
     */
    private static List<String> arguments(String list) {
        List<String> arguments = new ArrayList<>();
        StringBuilder argument = null;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (argument == null) {
                if (c == '\'') {
                    argument = new StringBuilder();
                }
            } else if (c == '\\') {
                argument.append(c).append(list.charAt(++i));
            } else if (c == '\'') {
                arguments.add(StringEscapeUtils.unescapeEcmaScript(argument.toString()));
                argument = null;
            } else {
                argument.append(c);
            }
        }
        return arguments;
    }
}
