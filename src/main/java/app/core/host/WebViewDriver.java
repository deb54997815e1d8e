/*
 * Hosts one WebView that loads the server UI page and connects that page to native code. The
 * constructor derives the page URL and the URL filters. load clears and syncs cookies, configures
 * the view and loads the page. The view then moves between the current activity's window, where it
 * sits as a hidden 1x0 view, and a container handed in through attachToContainer. WebClient checks
 * every request and navigation against the allowed and navigable patterns, tracks load state and
 * reports failures, while ChromeClient forwards console output and runs file picking with optional
 * camera capture. JsBridge runs scripts in the page, EventReceiver routes page events to
 * registered BridgeModule instances and settles callbacks that JsBridge keeps in pendingCallbacks
 * under a random response id, and destroy releases the view so later script dispatch is skipped.
 */
package app.core.host;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import app.BooleanPredicate;
import app.ErrorCode;
import app.KeyValueStore;
import app.LogLevel;
import app.SessionCallbacks;
import app.RalderelCoreApi;
import app.core.bridge.BridgeModule;
import app.capture.module.CaptureOverlay;
import app.core.event.ErrorEvent;
import app.core.event.EventBus;
import app.core.event.StateChangeEvent;
import app.core.model.ApiState;
import app.core.model.Event;
import app.core.support.ActivityListener;
import app.core.support.ActivityTracker;
import app.core.support.CookieUtils;
import app.core.support.Logger;
import app.event.ui.UiVisibilityChangeEvent;

import com.ralderel.coresdk.internal.driver.exception.BridgeException;
import com.ralderel.coresdk.internal.driver.exception.CallRejectedException;
import com.ralderel.coresdk.internal.driver.exception.FileUploadService;
import com.ralderel.coresdk.internal.driver.exception.MissingCallbackException;
import com.ralderel.coresdk.internal.ui.utils.ActivityResultHelper;
import com.ralderel.coresdk.internal.ui.utils.PermissionRequester;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.text.StrBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * load registers the driver with the activity tracker and destroy removes it, so onActivityChanged
 * can move the view into each new foreground activity. Methods that move the view, navigate or run
 * scripts synchronize on the driver instance so they do not interleave.
 */
public class WebViewDriver implements ActivityListener {

    /**
     * Parent layout which holds the web-view.
     */
    private RelativeLayout container;

    /**
     * Provides the path, the visibility and the back navigation of the UI.
     */
    private final UiStateController uiController;

    /**
     * Interface to invoke callback functions.
     */
    private SessionCallbacks callbacks;


    /**
     * The key listener passes this predicate a flag that is true when the resolved back action
     * would navigate inside the page. When it returns true the driver does not navigate itself. A
     * null interceptor means every back press is handled by navigate.
     */
    private BooleanPredicate backInterceptor;

    /**
     * Base url of the server.
     */
    private final String baseUrl;

    /**
     * Pattern to test for valid file downloads.
     */
    private final Pattern fileDownloadPattern;

    /**
     * Same shape as fileDownloadPattern but for the export path. A URL matching either pattern
     * counts as a download in isLoadingUrl, which changes error handling, state resets and
     * override decisions.
     */
    private final Pattern conversationExportPattern;

    /**
     * The caller's patterns plus one final pattern that matches anything starting with the base
     * URI, so the server's own pages always pass isAllowedUrl.
     */
    private final Pattern[] allowedUrlPatterns;

    /**
     * URLs that are not allowed inside the view but may be opened in an external app through an
     * ACTION_VIEW intent. These are only checked after a URL has failed isAllowedUrl.
     */
    private final Pattern[] navigableUrlPatterns;

    /**
     * Class which handles js events and responses.
     */
    public final EventReceiver eventReceiver;

    /**
     * Class which can trigger events in js.
     */
    public final JsBridge jsBridge;

    /**
     * Map of bridge module instances where key is module name.
     */
    private Map<String, BridgeModule> modules;

    /**
     * Base web-view instance which loads and displays js content.
     */
    protected WebView webView;
    /**
     * Indicates whether back navigation may leave the scope of the web-view.
     */
    private boolean rootNavigationAllowed = false;
    /**
     * While false, shouldOverrideUrlLoading blocks navigations to download or export URLs, but
     * only once the state is READY and the URL differs from the current page.
     */
    private boolean fileDownloadEnabled = false;
    /**
     * When true, the file chooser offers camera image and video capture and first asks for the
     * camera permission if it is denied. When false, the chooser offers only content picking and
     * sound recording.
     */
    private final boolean requestCameraPermission;

    /**
     * Android application instance.
     */
    private final Application application;

    /**
     * Only ever cleared, never set back to true in this class, so goBack takes its double step at
     * most once per driver.
     */
    private boolean firstBackPending = true;

    /**
     * Supplies the current activity in load, notifies onActivityChanged later, and runs the
     * service stop in destroy once an activity is available.
     */
    private final ActivityTracker activityTracker;

    /**
     * Set by load and by onActivityChanged and may be null. It is used as the window that hosts
     * the hidden view, to start external links and to launch the file chooser, which refuses to
     * open while it is null.
     */
    private Activity activity;

    /**
     * Passed to CookieUtils so a device cookie can be added to every cookie sync.
     */
    private final KeyValueStore store;

    /**
     * Pending callbacks which can be invoked by js response.
     */
    private final Map<String, Pair<ResultCallback, ErrorCallback>> pendingCallbacks;

    /**
     * Starts at INIT and is reset to INIT by onPageStarted for every page that is not a download.
     * Load errors set it to ERROR. READY only arrives through the public setState, and
     * shouldOverrideUrlLoading applies its download and same-URL checks only in READY.
     */
    private ApiState state = ApiState.INIT;


    /**
     * Builds URLs, patterns and helper objects only; no settings are applied and nothing loads
     * until load. The view is created with the application context, so it is not tied to one
     * activity and can move between activity windows and containers.
     */
    public WebViewDriver(Application application,
                         UiStateController uiController,
                         KeyValueStore store,
                         SessionCallbacks sessionCallbacks,
                         String serverUrl,
                         String contextPath,
                         String apiKey,
                         String lang,
                         String namedarea,
                         List<Pattern> allowedUrls,
                         List<Pattern> navigableUrls,
                         boolean requestCameraPermission,
                         BooleanPredicate backInterceptor) {
        this.application = application;
        this.uiController = uiController;
        this.store = store;
        this.callbacks = sessionCallbacks;
        this.backInterceptor = backInterceptor;

        // Example: if serverUrl plus contextPath forms base B, the source name is "ui", apiKey is
        // "k" and lang is "de", the result is B/ui?apiKey=k&lang=de. A null lang or namedarea
        // simply leaves that parameter out.
        Uri baseUri = Uri.parse(serverUrl + contextPath);
        Uri.Builder baseUrl = baseUri.buildUpon()
                .appendPath(uiController.getSourceName())
                .appendQueryParameter("apiKey", apiKey);

        if (lang != null) {
            baseUrl.appendQueryParameter("lang", lang);
        }

        if (namedarea != null) {
            baseUrl.appendQueryParameter("namedarea", namedarea);
        }

        this.baseUrl = baseUrl.build().toString();
        // Pattern.quote keeps the base URI literal. For base B, both B/fileDownload/a.pdf and
        // B/node/n-1/fileDownload/a.pdf match, but B/fileDownload/ does not, because at least one
        // non-space character must follow. A node id may hold only word characters and hyphens.
        this.fileDownloadPattern = Pattern.compile("^" + Pattern.quote(baseUri.toString())
                + "(" + Pattern.quote("/node/") + "[\\w-]+)?"
                + Pattern.quote("/fileDownload/") + "[^\\s]+");
        this.conversationExportPattern = Pattern.compile("^" + Pattern.quote(baseUri.toString()) // basePath of request
                + "(" + Pattern.quote("/node/") + "[\\w-]+)?" // optional node
                + Pattern.quote("/conversations/export/") + "[^\\s]+"); // path to conversations export with anything after

        // The caller's list is copied, so adding the base pattern does not change the list that
        // was passed in.
        List<Pattern> allowedPatterns = new ArrayList<>(allowedUrls);
        allowedPatterns.add(Pattern.compile("^" + Pattern.quote(baseUri.toString()) + ".*"));
        this.allowedUrlPatterns = allowedPatterns.toArray(new Pattern[0]);
        this.navigableUrlPatterns = navigableUrls.toArray(new Pattern[0]);

        // Both helpers are inner classes that read this driver's modules, webView and
        // pendingCallbacks. createJsBridge is protected so a subclass can return its own bridge.
        eventReceiver = new EventReceiver();
        jsBridge = createJsBridge();

        webView = new WebView(application.getApplicationContext());

        activityTracker = ActivityTracker.getInstance();

        // A plain HashMap. EventReceiver and JsBridge lock on the map itself whenever they add or
        // remove entries.
        pendingCallbacks = new HashMap<>();
        modules = new HashMap<>();

        // A null container means the view belongs to the activity window. attachToContainer and
        // detachContainer switch between the two hosts.
        container = null;

        this.requestCameraPermission = requestCameraPermission;
    }

    /**
     * Receives the action that uiController.resolve derived from the current URL on a back key
     * press. Synchronized so that navigation cannot run while a container swap or destroy is
     * moving or releasing the view.
     */
    private synchronized void navigate(NavigationAction action, Uri uri) {
        switch (action) {
            case NAVIGATE_TO:
                webView.loadUrl(uri.toString());
                break;

            case NAVIGATE_BACK:
                if (webView.canGoBack()) {
                    goBack();
                } else if (rootNavigationAllowed) {
                    // With no page history left, back press hides the whole UI, but only if root
                    // navigation was allowed; otherwise the press is swallowed and nothing
                    // happens.
                    RalderelCoreApi.getInstance().showUi(false, null, null);
                }
                break;

            // Hides the UI directly when allowed, without first trying the page history.
            case NAVIGATE_STACK_EMPTY:
                if (rootNavigationAllowed) {
                    RalderelCoreApi.getInstance().showUi(false, null, null);
                }
                break;

            default:
                // Reached only if NavigationAction gains a value that this switch does not list.
                throw new IllegalStateException("Unknown " + NavigationAction.class.getSimpleName() + " received! " + action);
        }
    }

    private void attachWebView() {
        if (activity != null && webView != null) {
            // Layout params of 1 pixel wide and 0 high keep the view in the activity's window, and
            // so alive, without showing it.
            activity.getWindow().addContentView(webView, new ViewGroup.LayoutParams(1, 0));
            if (!uiController.isResumed()) {
                // keep the hidden web view paused while the UI is not visible
                webView.onPause();
            }
        }
    }

    /**
     * Lollipop and later take an asynchronous callback, here an empty one, so the call returns
     * before the cookies are actually gone. Older levels get null.
     */
    private void clearSessionCookies() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager().removeSessionCookies(result -> {
            });
        } else {
            cookieManager().removeSessionCookies(null);
        }
    }

    /**
     * Called by load before any page is loaded. Handlers and settings must be in place first
     * because the first request, download or key press already depends on them. It also attaches
     * the view to the activity window when an activity is known and ends by starting the session
     * callbacks.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        if (activity != null) {
            attachWebView();
        }

        // identify the mobile SDK in the user agent
        String ua = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(ua + " RalderelMobileSDK/3.0");

        // Only modules registered before load are attached here; registerModule only stores a
        // module and never attaches it itself.
        for (BridgeModule module : modules.values()) {
            module.attach(webView);
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setAllowContentAccess(true);
        // File and content URLs may be loaded, while the two settings below stop file pages from
        // reading other files or other origins.
        webView.getSettings().setAllowFileAccess(true);
        cookieManager().setAcceptCookie(true);
        // Third-party cookies and mixed content compatibility mode exist only from Lollipop on, so
        // older levels keep the WebView defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager().setAcceptThirdPartyCookies(webView, true);
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // check if the app we are running in indicates it is a debug build
        ApplicationInfo appInfo = application.getApplicationInfo();
        boolean isDebuggable = ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        if (isDebuggable) {
            // debugging can only be on in debug builds
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.setWebChromeClient(new ChromeClient());
        webView.setWebViewClient(new WebClient());
        // Downloads are not handled by the view; each one is passed to the session callbacks
        // together with the cookie string the manager holds for that URL.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                callbacks.onSessionEvent(url, userAgent, contentDisposition, mimeType, contentLength, cookieManager().getCookie(url)));
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Only a back key press in the down phase is consumed. Other keys and every key-up return
        // false, so the view handles them as usual.
        webView.setOnKeyListener((View v, int keyCode, KeyEvent keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        Pair<NavigationAction, Uri> action = uiController.resolve(Uri.parse(webView.getUrl()));
                        // The && binds tighter than ||, so the flag is true for NAVIGATE_TO, or
                        // for NAVIGATE_BACK only while history exists. NAVIGATE_STACK_EMPTY and a
                        // back with no history give false.
                        boolean isResolveAction = action.first == NavigationAction.NAVIGATE_TO || action.first == NavigationAction.NAVIGATE_BACK && webView.canGoBack();
                        // The interceptor is asked first. Navigation happens when there is no
                        // interceptor or when it returns false.
                        if (backInterceptor == null || !backInterceptor.test(isResolveAction)) {
                            navigate(action.first, action.second);
                        }
                        // Returns true even when the interceptor took over, so back never reaches
                        // the activity from this view.
                        return true;
                    default:
                        return false;
                }
            } else {
                return false;
            }
        });

        // Runs at the end of every load, which makes it the start point of each loaded session.
        callbacks.onSessionStart();
    }

    /**
     * The very first back step goes back two history entries and every later call goes back one.
     * For example, with history [A, B, C] the first press lands on A, and after returning to C a
     * press lands on B.
     */
    private void goBack() {
        webView.goBack();

        if (firstBackPending) {
            firstBackPending = false;
            webView.goBack();
        }
    }

    /**
     * Removes the view from whichever parent holds it, whether that is the activity window content
     * or a container. A view with no parent is left as is.
     */
    private void detachWebView() {
        if (webView == null) {
            return;
        }

        ViewParent parent = this.webView.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(this.webView);
        }
    }

    /**
     * Protected so tests or subclasses can swap the manager. Each call returns the process-wide
     * singleton.
     */
    protected CookieManager cookieManager() {
        return CookieManager.getInstance();
    }

    protected JsBridge createJsBridge() {
        return new JsBridge();
    }

    /**
     * The field is updated even for null, but the view only moves when a new activity exists and
     * no container owns it. Then it is pulled from the old window and added to the new one, which
     * also pauses it again if the UI is not resumed.
     */
    @Override
    public void onActivityChanged(Activity activity) {
        this.activity = activity;
        synchronized (this) {
            if (activity != null) {
                if (webView != null && container == null) {
                    detachWebView();
                    attachWebView();
                }
            }
        }
    }

    /**
     * Attaches the webView to a relativeLayout.
     *
     * @param container relative layout to attach the webView
     */
    public synchronized void attachToContainer(RelativeLayout container) {
        // Passing the current container again returns early, so no second visibility event is
        // posted. The container must not be null.
        if (this.container == container) {
            return;
        }

        // A view may have only one parent, so it must leave the activity window or the old
        // container before addView, or addView would throw.
        detachWebView();

        this.container = container;

        this.container.addView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Resumes the view paused by attachWebView while it was hidden, and gives it focus so the
        // back key listener receives key events.
        webView.onResume();
        webView.requestFocus();

        EventBus.post(application, new UiVisibilityChangeEvent(true));
    }

    /**
     * Posts a StateChangeEvent carrying the old and new value only on a real change. Setting the
     * same state twice posts once.
     */
    public void setState(ApiState state) {
        if (state == this.state) {
            return;
        }
        ApiState oldState = this.state;
        this.state = state;
        EventBus.post(application, new StateChangeEvent(oldState, state));
    }

    /**
     * Keyed by module name, so a module with an already registered name replaces the earlier one.
     */
    public void registerModule(BridgeModule module) {
        modules.put(module.getName(), module);
    }

    /**
     * Loads the selected view from js.
     *
     * @param cookies array of cookies to send in header
     */
    public void load(CaptureOverlay overlay, String url, Map<String, String[]> cookies, boolean clearCache) {
        // Order matters: session cookies are cleared before syncCookies so the fresh cookies
        // survive, and cookies are set before loadUrl so the first page request carries them.
        this.clearSessionCookies();

        // The capture overlay receives the view before configuration.
        overlay.attachView(this.webView);

        // The current activity is taken before configureWebView so the view can be attached to its
        // window at once. Registering the listener keeps it attached after later activity
        // switches.
        activity = activityTracker.getCurrentActivity();
        activityTracker.addActivityListener(this);

        configureWebView();

        if (clearCache) {
            webView.clearCache(true);
        }

        // Cookies are set for the given url, while the page itself always loads from baseUrl.
        syncCookies(url, cookies);

        webView.loadUrl(baseUrl);
    }

    /**
     * Logs and posts the error on the event bus at error level. It does not change the state;
     * callers such as reportLoadError set ERROR themselves.
     */
    public void reportError(ErrorCode code, String message) {
        EventBus.post(application, new ErrorEvent(code, message), LogLevel.ERROR);
    }

    /**
     * CookieUtils merges a device cookie from the store into the given map. Each entry becomes one
     * Set-Cookie header string for url. With an empty merged map nothing is set and nothing is
     * flushed.
     */
    public void syncCookies(String url, Map<String, String[]> cookies) {
        Map<String, String[]> allCookies = CookieUtils.addDeviceCookie(store, cookies);

        if (!allCookies.isEmpty()) {
            for (Map.Entry<String, String[]> entry : allCookies.entrySet()) {
                String cookieString = CookieUtils.buildSetCookieHeader(entry.getKey(), entry.getValue());
                // The empty callback makes setCookie asynchronous on levels that accept it, so the
                // call does not wait for the cookie to be stored.
                cookieManager().setCookie(url, cookieString, valueCallback -> {
                });
            }

            // Flush writes the cookies to storage on Lollipop and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager().flush();
            }
        }
    }

    /**
     * Indicates if back navigation may leave the web-view when there is nothing left to go back to.
     *
     * @param rootNavigationAllowed set true if back navigation may leave the web-view.
     */
    public void setRootNavigationAllowed(boolean rootNavigationAllowed) {
        this.rootNavigationAllowed = rootNavigationAllowed;
    }

    /**
     * Synchronized with script dispatch, so once webView is null no queued script can run against
     * the destroyed view.
     */
    public synchronized void destroy() {
        activityTracker.removeActivityListener(this);
        // The upload service started for picked files is stopped through whichever activity
        // becomes available, since stopping a service needs a context.
        activityTracker.runWhenActivityAvailable(activity -> activity.stopService(new Intent(activity.getApplicationContext(), FileUploadService.class)));

        if (!modules.isEmpty()) {
            // Iterates over a copy, so the loop stays valid even if a module's dispose removes it
            // from the map, for example through unregisterModule.
            for (BridgeModule module : new ArrayList<>(modules.values())) {
                Logger.warn(Constants.TAG, "Removing module in driver#onDeInit. This should only happen if API is in error state!", " Module: ", module.getName());
                module.dispose();
            }
        }

        // The session end callback runs before the view is removed and destroyed. Nulling the
        // field makes later page hooks and dispatches skip their work.
        callbacks.onSessionEnd();
        if (webView != null) {
            detachWebView();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Removes by name, so any module registered under the same name is removed, not only this
     * instance.
     */
    public void unregisterModule(BridgeModule module) {
        modules.remove(module.getName());
    }

    public void setFileDownloadEnabled(boolean fileDownloadEnabled) {
        this.fileDownloadEnabled = fileDownloadEnabled;
    }

    /**
     * Returns early when no container holds the view, so a second call posts no second hidden
     * event.
     */
    public synchronized void detachContainer() {
        if (container == null) {
            return;
        }

        container = null;

        // move the web view back to the activity window while no container shows it
        detachWebView();
        attachWebView();

        EventBus.post(application, new UiVisibilityChangeEvent(false));
    }

    public ApiState getState() {
        return state;
    }

    /**
     * Installed per configureWebView call. It decides which URLs load, and its callbacks drive
     * state between INIT and ERROR.
     */
    private class WebClient extends WebViewClient {

        /**
         * For the main frame only. Negative codes are WebViewClient network errors, while HTTP
         * status codes are positive. So download and export URLs suppress only network errors; an
         * HTTP error on them is still reported.
         */
        private void reportLoadError(int errorCode, boolean isHttpError, String description, String url) {
            if (isLoadingUrl(url) && errorCode < 0) {
                // errors of file downloads and exports are ignored
            } else {
                if (isHttpError) {
                    Logger.error(Constants.TAG, "Received http error in webView.",
                            " HttpCode: ", errorCode,
                            "; Details: ", description,
                            "; Url: ", url
                    );
                } else {
                    Logger.error(Constants.TAG, "Received error in webView.",
                            " ErrorCode: ", errorCode,
                            "; Details: ", description,
                            "; Url: ", url
                    );
                }
                // Every reported error puts the driver into ERROR, which also stops onPageFinished
                // from injecting the fallback bridge.
                setState(ApiState.ERROR);

                // Example mapping: a network ERROR_AUTHENTICATION becomes AUTHENTICATION, an HTTP
                // 401 becomes AUTHORIZATION, and anything else, including HTTP 500 or a network
                // timeout, becomes INTERNAL.
                if (!isHttpError && errorCode == ERROR_AUTHENTICATION) {
                    reportError(ErrorCode.AUTHENTICATION, "Acme sdk could not connect to acme server due to an authentication issue. Details: " + description + "; Url: " + url);
                } else if (isHttpError && errorCode == 401) {
                    reportError(ErrorCode.AUTHORIZATION, "Acme sdk could not connect to acme server due to an authorization issue. Details: " + description + "; Url: " + url);
                } else {
                    reportError(ErrorCode.INTERNAL, "Acme-MobileDeviceDriverCoreApi; Error while loading content: " + description + "; ErrorCode: " + errorCode + "; HttpErrorCode: " + isHttpError + "; Url: " + url);
                }
            }
        }

        private void injectDummyBridge(WebView webView) {
            // The function names of the two response entries come from JsEvent, so they match the
            // names dispatchToJs calls. callWithResponse and emitEvent are given by literal names.
            String code = "javascript:" +
                "setTimeout(function() {" +
                // check if any dummy bridge has been injected, yet
                "if(window['ralderelDeviceResponse'] == null) {" +
                // if not, inject a dummy bridge which only logs its calls
                "window['ralderelDeviceResponse'] = {" +
                "'" + JsEvent.DEVICE_RESPONSE.getJsName() + "': function(){console.debug('Only dummy callback called. Arguments:', arguments)}," +
                "'" + JsEvent.DEVICE_RESPONSE_EXCEPTION.getJsName() + "': function(){console.debug('Only dummy exception callback called. Arguments:', arguments)}," +
                "'callWithResponse': function(){console.debug('Only dummy callWithResponse callback called. Arguments:', arguments)}," +
                "'emitEvent': function(){console.debug('Only dummy emitEvent callback called. Arguments:', arguments)}};" +
                // report that the server page could not be loaded
                "RalderelCoreModule.sendEvent('-1','" +
                "{\"module\":\"RalderelCoreModule\",\"name\":\"Error\",\"data\":[\"" + ErrorCode.SERVER_UNREACHABLE.name() + "\",\"Could not load server page!\"]}" +
                "');" +
                "}" +
                "}, 30000);";

            // Uses the parameter, which shadows the driver field, so it targets the view that
            // reported the finished page.
            if (webView != null) {
                webView.loadUrl(code);
            }
        }

        /**
         * The fragment is blanked before matching, so links that differ only after # get the same
         * decision. Patterns must match the whole string because matches is used, not find.
         */
        private boolean isNavigableUrl(Uri url) {
            String urlString = url.buildUpon().fragment("").toString();

            for (Pattern pattern : navigableUrlPatterns) {
                if (pattern.matcher(urlString).matches()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Takes the raw string, fragment included, and tests both the download and export
         * patterns.
         */
        private boolean isLoadingUrl(String urlString) {
            return fileDownloadPattern.matcher(urlString).matches() || conversationExportPattern.matcher(urlString).matches();
        }

        /**
         * Same fragment handling as isNavigableUrl. The base pattern added in the constructor
         * makes every URL under the server base pass.
         */
        private boolean isAllowedUrl(Uri url) {
            String urlString = url.buildUpon().fragment("").toString();

            for (Pattern pattern : allowedUrlPatterns) {
                if (pattern.matcher(urlString).matches()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Synchronized on this client object, not on the driver.
         */
        @Override
        public synchronized void onPageFinished(WebView view, String url) {
            if (state == ApiState.ERROR) {
                // loading already failed, no dummy bridge is needed
            } else {
                if (webView != null) {
                    injectDummyBridge(webView);
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Starting a download or export keeps the current state, so a READY page stays READY
            // while a file is fetched.
            if (isLoadingUrl(url)) {
                return;
            }

            // Any other page start goes back to INIT until READY is set again by code outside this
            // class.
            setState(ApiState.INIT);
        }

        /**
         * Called by older WebView versions. It carries no frame information, so every error is
         * treated as a main frame error.
         */
        @Override
        @Deprecated
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            reportLoadError(errorCode, false, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failures of sub-resources such as images or scripts are only logged and do not move
            // the driver into ERROR.
            if (request.isForMainFrame()) {
                reportLoadError(error.getErrorCode(), false, error.getDescription() != null ? error.getDescription().toString() : null, request.getUrl().toString());
            } else {
                Logger.warn(Constants.TAG, "Received error on request which is ignored because it was not for the main frame.",
                        " ErrorCode: ", error.getErrorCode(),
                        "; Description: ", error.getDescription(),
                        "; Request: ", request.getUrl()
                );
            }
        }

        /**
         * HTTP errors use the status code as errorCode with isHttpError true, so 401 maps to
         * AUTHORIZATION in reportLoadError.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (request.isForMainFrame()) {
                reportLoadError(errorResponse.getStatusCode(), true, errorResponse.getReasonPhrase(), request.getUrl().toString());
            } else {
                Logger.warn(Constants.TAG, "Received HTTP error on request which is ignored because it was not for the main frame.",
                        " HttpCode: ", errorResponse.getStatusCode(),
                        "; Description: ", errorResponse.getReasonPhrase(),
                        "; Request: ", request.getUrl()
                );
            }
        }

        /**
         * Runs on a background thread for every resource, including sub-resources, so the allow
         * list also covers scripts, images and API calls. The super call returns null, which lets
         * the WebView fetch the resource normally.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // we need to intercept all URLs before they are sent to check if we are fine to sending the request
            if (isAllowedUrl(request.getUrl())) {
                return super.shouldInterceptRequest(view, request);
            } else {
                // A blocked request gets a local 403 plain-text response and never reaches the
                // network.
                return new WebResourceResponse("text/plain", "UTF-8", HttpURLConnection.HTTP_FORBIDDEN, "Forbidden SDK URL", null, null);
            }
        }

        /**
         * Returning false lets the view load the URL itself; returning true cancels the load in
         * the view.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();

            if (isAllowedUrl(url)) {
                // this is an allowed url
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && request.isRedirect()) {
                    // Redirects of allowed URLs are followed without further checks. isRedirect
                    // exists only from Nougat on.
                    return false;
                }

                // Before READY every allowed navigation loads, downloads included, whatever
                // fileDownloadEnabled says.
                if (state != ApiState.READY) {
                    return false;
                }

                // Reloading the current URL is always let through.
                if (webView.getUrl().equals(url.toString())) {
                    return false;
                }

                // A download or export URL is cancelled when downloads are disabled and logged
                // with a warning.
                if (isLoadingUrl(url.toString())) {
                    if (fileDownloadEnabled) {
                        return false;
                    } else {
                        Logger.warn(Constants.TAG, "File download is disabled. Ignoring download. ", "Url: ", url);
                        return true;
                    }
                }

                //do nothing and let webView load the url
                return false;
            } else {
                // URLs outside the allow list never load in the view. Navigable ones open
                // externally when an activity is known; others are only logged.
                if (isNavigableUrl(url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, url);
                    if (activity != null) {
                        activity.startActivity(intent);
                    }
                } else {
                    Logger.warn(Constants.TAG, "Link not opened in the browser because it is not whitelisted.", " Url: ", url);
                }
                // True in both branches, so a disallowed URL cannot replace the SDK page.
                return true;
            }
        }

    }

    /**
     * Installed by configureWebView. It holds at most one open file chooser at a time.
     */
    private class ChromeClient extends WebChromeClient {

        /**
         * The chooser that still owes its callback a value. It is cleared when the chooser
         * finishes or is cancelled.
         */
        private FileChooser fileChooser;

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String msg = String.format(Locale.ENGLISH, "%s @ %d: %s",
                    consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
            // LOG and TIP go to info, WARNING to warn and ERROR to error. DEBUG and any other
            // level fall through unlogged.
            switch (consoleMessage.messageLevel()) {
                case LOG:
                case TIP:
                    Logger.info(Constants.JS_TAG, msg);
                    break;
                case WARNING:
                    Logger.warn(Constants.JS_TAG, msg);
                    break;
                case ERROR:
                    Logger.error(Constants.JS_TAG, msg);
                    break;
                default:
                    break;
            }

            // The superclass result is returned, so the message is still handled in its default
            // way after logging.
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            Arrays.toString(request.getResources());
        }

        /**
         * Returning true promises that filePathCallback will be called. Without an activity there
         * is nothing to launch from, so false is returned and the callback is not kept.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            if (activity == null) {
                return false;
            }

            openFileChooser(filePathCallback, fileChooserParams);

            return true;
        }

        /**
         * A chooser still open is cancelled first, which answers its callback with null, before
         * the new one takes the field.
         */
        private void openFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams fileChooserParams) {
            if (fileChooser != null) {
                fileChooser.cancel();
            }
            fileChooser = new FileChooser(callback, fileChooserParams);
            fileChooser.requestPermissionsAndOpen();
        }

        /**
         * Holds one callback and its params from the request until a value is delivered. Every
         * path ends in exactly one onReceiveValue: cancel, or the result of the launched chooser.
         */
        class FileChooser {
            private final ValueCallback<Uri[]> callback;
            private WebChromeClient.FileChooserParams params;

            private FileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
                this.callback = callback;
                this.params = params;
            }

            /**
             * Returns a file URI for a fresh empty temp file, or null when the directory is null,
             * for example when external storage is unavailable, or when the file cannot be
             * created.
             */
            private Uri createTempUri(File tempDir, String prefix, String suffix) {
                Uri uri = null;
                if (tempDir != null) {
                    File file = null;
                    try {
                        file = File.createTempFile(
                                prefix,
                                suffix,
                                tempDir
                        );
                    } catch (IOException e) {
                        // without a temporary file no capture intent is offered
                    }

                    if (file != null) {
                        uri = Uri.fromFile(file);
                    }
                }
                return uri;
            }

            /**
             * Builds the extra chooser entries in order: image capture, video capture, then sound
             * recording. Each capture entry appears only when its temp file exists and writes into
             * that file. Sound recording is always offered.
             */
            private List<Intent> buildChooserIntents(Uri imageUri, Uri videoUri) {
                List<Intent> intents = new ArrayList<>();

                if (imageUri != null) {
                    Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    intents.add(imageCaptureIntent);
                } else {
                    Logger.warn(Constants.TAG, "Could not create temporary file for taking new image via the camera.");
                }

                if (videoUri != null) {
                    Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    videoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
                    intents.add(videoCaptureIntent);
                } else {
                    Logger.warn(Constants.TAG, "Could not create temporary file for taking new video via the camera.");
                }

                Intent soundCaptureIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                intents.add(soundCaptureIntent);

                return intents;
            }

            /**
             * Clears the shared field and answers the callback with null, which the WebView treats
             * as no file picked.
             */
            private void cancel() {
                fileChooser = null;
                if (callback != null) {
                    callback.onReceiveValue(null);
                }
            }

            /**
             * Temp files are only created when camera entries are wanted, so without the camera
             * permission no empty files are made.
             */
            private void launchChooser(boolean addCameraEventIntents) {
                Uri imageUri = addCameraEventIntents ? imageUri() : null;
                Uri videoUri = addCameraEventIntents ? videoUri() : null;

                List<Intent> chooserIntents = buildChooserIntents(imageUri, videoUri);

                Intent contentIntent = params.createIntent();

                // The content intent from the page's params is the main choice, and the capture
                // intents appear as extra options through EXTRA_INITIAL_INTENTS.
                Intent chooserIntent = Intent.createChooser(contentIntent, null);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, chooserIntents.toArray(new Intent[0]));

                // The result lambda keeps the same imageUri and videoUri, so it can check whether
                // the camera wrote into them. Clearing fileChooser first lets a new chooser open
                // without cancelling this finished one.
                ActivityResultHelper.getInstance().launch(chooserIntent, 1043, (resultActivity, requestCode, resultCode, data) -> {
                    fileChooser = null;

                    Uri[] uris = parseChooserResult(resultActivity, resultCode, data, imageUri, videoUri);
                    if (callback != null) {
                        callback.onReceiveValue(uris);
                    }
                });
            }

            /**
             * Picked files come from parseResult. When that is null but the result is OK, the
             * camera path is assumed. Any other outcome yields an empty array rather than null.
             */
            private Uri[] parseChooserResult(Activity activity, int resultCode, Intent data, Uri imageUri, Uri videoUri) {
                Uri[] uris = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                // Each picked URI also starts the upload service with read permission granted, so
                // the service can open content owned by other apps.
                if (uris != null) {
                    for (Uri uri : uris) {
                        Intent intent = new Intent(activity.getApplicationContext(), FileUploadService.class);
                        intent.setData(uri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startService(intent);
                    }
                } else if (resultCode == Activity.RESULT_OK) {
                    // createTempFile made both files empty, so a length above zero shows the
                    // camera actually wrote. Example: an image file of 2048 bytes wins; if it is
                    // still 0 bytes, the video file is checked; if both are empty the result is an
                    // empty array. Camera files are not sent to the upload service.
                    if (imageUri != null && new File(URI.create(imageUri.toString())).exists() && new File(URI.create(imageUri.toString())).length() > 0) {
                        return new Uri[]{imageUri};
                    } else if (videoUri != null && new File(URI.create(videoUri.toString())).exists() && new File(URI.create(videoUri.toString())).length() > 0) {
                        return new Uri[]{videoUri};
                    }

                    Logger.warn(Constants.TAG, "File chooser terminated with RESULT_OK, but no URI was given to the data.");
                    uris = new Uri[0];
                } else {
                    // A cancel is silent, while any other code is logged; both deliver an empty
                    // array.
                    if (resultCode != Activity.RESULT_CANCELED) {
                        Logger.warn(Constants.TAG, "Received unknown result code for file upload.", " Code: ", resultCode);
                    }
                    uris = new Uri[0];
                }
                return uris;
            }

            /**
             * Uses the app's external pictures directory, which needs no storage permission. A
             * null directory makes createTempUri return null and drops the image entry.
             */
            private Uri imageUri() {
                return createTempUri(activity.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "acme-sdk-image-", "-.jpg");
            }

            private Uri videoUri() {
                return createTempUri(activity.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES), "acme-sdk-video-", ".mpg");
            }

            /**
             * Answers the callback at once with null if the activity has gone away since the
             * chooser was requested.
             */
            private void requestPermissionsAndOpen() {
                if (activity == null) {
                    cancel();
                    return;
                }

                // Decides whether the chooser will offer camera capture. The permission check
                // below only matters when this is true.
                boolean isEnabled = requestCameraPermission;

                // the camera permission is only requested if camera intents are wanted and the permission is denied
                if (!isEnabled || ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_DENIED) {
                    launchChooser(isEnabled);
                    return;
                }

                // Asks for the camera permission and opens the chooser whatever the answer.
                // Example: if the user denies it, launchChooser(false) offers only the content
                // picker and sound recording.
                PermissionRequester.getInstance().requestPermissions(
                        new String[]{Manifest.permission.CAMERA},
                        1045,
                        (requestCode, permissions, grantResults) -> {
                            // The permission counts as granted only if the first entry is CAMERA
                            // and it was granted. An empty result, as from an interrupted request,
                            // counts as refused.
                            boolean hasPermission = permissions.length > 0 && permissions[0].equals(Manifest.permission.CAMERA) && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                            launchChooser(hasPermission);
                        }
                );
            }
        }
    }

    /**
     * Entry point for messages coming from the page. Page events go to modules by name, and
     * replies to native calls settle entries in pendingCallbacks.
     */
    public class EventReceiver {
        /**
         * Dispatches an event from js to the bridge module which handles it.
         *
         * @param responseId transaction id of event.
         * @param event      event which is send by JS.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void dispatchEvent(String responseId, Event<?> event) {
            // Exactly one reply is sent for each responseId: an error for an unknown module or a
            // BridgeException, and an empty success otherwise. Exceptions other than
            // BridgeException are not caught here and leave the page without a reply.
            BridgeModule module = modules.get(event.module);
            if (module == null) {
                jsBridge.respondWithError(responseId, new BridgeException("Could not find module to handle event. Module: " + event.module + "; EventName: " + event.name + "; Data: " + event.data));
            } else {
                try {
                    module.handleCall(event.name, event.data);
                } catch (BridgeException exception) {
                    jsBridge.respondWithError(responseId, exception);
                    return;
                }
                jsBridge.respondWithEmpty(responseId);
            }
        }

        /**
         * Rejects a pending call by invoking its error callback.
         *
         * @param responseId transaction id of event.
         * @param errorCode  error code to send.
         * @param message    error message to send.
         * @throws MissingCallbackException if no error callback is known with given id.
         */
        public void rejectResponse(String responseId, ErrorCode errorCode, String message) throws MissingCallbackException {
            // The entry is removed under the map's lock, so each id is settled at most once. A
            // second reject or resolve for the same id finds nothing and throws.
            Pair<ResultCallback, ErrorCallback> callbacks;
            synchronized (pendingCallbacks) {
                callbacks = pendingCallbacks.remove(responseId);
            }
            if (callbacks == null) {
                throw new MissingCallbackException(responseId, new JSONArray().put(errorCode).put(message));
            }

            // The entry is removed even when its error half is null, so such an id throws now and
            // on every later attempt.
            if (callbacks.second != null) {
                callbacks.second.onError(errorCode, message);
            } else {
                throw new MissingCallbackException(responseId, new JSONArray().put(errorCode).put(message));
            }
        }

        /**
         * Resolves a pending call by invoking its result callback.
         *
         * @param responseId transaction id of event.
         * @param data       json data of response.
         * @throws MissingCallbackException if no result callback is known with given id.
         */
        public void resolveResponse(String responseId, JSONArray data) throws MissingCallbackException {
            // Same removal rule as rejectResponse. The callback runs after the lock is released,
            // so code inside it does not hold the map's lock.
            Pair<ResultCallback, ErrorCallback> callback;
            synchronized (pendingCallbacks) {
                callback = pendingCallbacks.remove(responseId);
            }
            if (callback == null) {
                throw new MissingCallbackException(responseId, data);
            }

            if (callback.first != null) {
                callback.first.onResult(data);
            } else {
                throw new MissingCallbackException(responseId, data);
            }
        }
    }

    /**
     * Every outgoing message is a script calling a function on the page's ralderelDeviceResponse
     * object. Responses answer page events by id, emits send fire-and-forget events, and
     * callWithResponse stores callbacks for a later page reply.
     */
    public class JsBridge {

        /**
         * The event is serialised to JSON and passed as the only argument of the EMIT_EVENT
         * function.
         */
        private <T> void emitEvent(String module, String name, T data) {
            Event<T> event = new Event<>(module, name, data);
            dispatchToJs(JsEvent.EMIT_EVENT, new String[]{event.toJson().toString()});
        }

        /**
         * Only CallRejectedException counts as known. respondWithError sends other exceptions with
         * error logging.
         */
        private boolean isKnownException(BridgeException exception) {
            return exception instanceof CallRejectedException;
        }

        /**
         * The success flag selects the response or the exception function. The page receives the
         * id and the data as two string arguments.
         */
        private void respond(String responseId, String data, boolean success) {
            JsEvent event = success ? JsEvent.DEVICE_RESPONSE : JsEvent.DEVICE_RESPONSE_EXCEPTION;
            jsBridge.dispatchToJs(event, new String[]{responseId, data});
        }

        /**
         * Invokes given JS event function on web-view instance. Evaluates given arguments as encoded string.
         *
         * @param event JS event name.
         * @param args  array of arguments to pass to the js function.
         */
        @SuppressLint("StaticFieldLeak")
        protected void dispatchToJs(JsEvent event, String[] args) {
            // The script text is built on a pool thread and run on the main thread in
            // onPostExecute. Because the pool runs tasks in parallel, two quick dispatches may
            // reach the page in either order.
            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    // With no arguments the call gets an empty argument list, for example
                    // ralderelDeviceResponse.f().
                    String arguments = "";
                    if (args != null && args.length != 0) {
                        StrBuilder argumentsBuilder = new StrBuilder();

                        for (String arg : args) {
                            // appendSeparator adds ", " only when the builder is not empty.
                            // Example: args a'b and c become 'a\'b', 'c', with each argument
                            // escaped for JavaScript and wrapped in single quotes.
                            argumentsBuilder.appendSeparator(", ");
                            argumentsBuilder.append("'").append(StringEscapeUtils.escapeEcmaScript(arg)).append("'");
                        }
                        arguments = argumentsBuilder.toString();
                    }
                    return "javascript:" + "ralderelDeviceResponse." + event.getJsName() + "(" + arguments + ")";
                }

                @Override
                protected void onPostExecute(String js) {
                    // Locking on the driver pairs with the synchronized destroy, so the null check
                    // and loadUrl cannot be split by the view being destroyed.
                    synchronized (WebViewDriver.this) {
                        if (webView != null) {
                            try {
                                webView.loadUrl(js);
                            } catch (Exception e) {
                                Logger.error(Constants.TAG, "Failed to execute javascript.", e, " JS: ", js);
                            }
                        }
                    }
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Triggers the result callback function in javascript with empty data for given call mapped by generated response id.
         *
         * @param responseId transaction id of event.
         */
        public void respondWithEmpty(String responseId) {
            respond(responseId, "", true);
        }

        /**
         * Triggers the error callback function in javascript for given call mapped by generated response id.
         *
         * @param responseId transaction responseId of event.
         * @param exception  exception to send.
         */
        public void respondWithError(String responseId, BridgeException exception) {
            // Only unexpected exceptions are logged. In either case the page receives the
            // exception message as the error data.
            if (!isKnownException(exception)) {
                Logger.error(Constants.TAG, "Sending exception back to javascript", exception);
            }
            respond(responseId, exception.getMessage(), false);
        }

        /**
         * Submits an event to js. This event does not wait for a js response. Passed data is typed as null.
         *
         * @param module    name of js module,
         * @param eventName name of event.
         */
        public void emitNull(String module, String eventName) {
            this.emitEvent(module, eventName, null);
        }

        /**
         * Triggers a js function and provides a result- and error-callback which are mapped by unique generated response id.
         *
         * @param module     name of js module,
         * @param eventName  name of event.
         * @param onResponse result callback.
         * @param onError    error callback.
         */
        public void callWithCallbacks(String module, String eventName, ResultCallback onResponse, ErrorCallback onError) {
            this.callWithResponse(module, eventName, null, onResponse, onError);
        }

        /**
         * Submits an event to js. This event does not wait for a js response. Passed data is typed as String.
         *
         * @param module    name of js module,
         * @param eventName name of event.
         * @param data      data to pass.
         */
        public void emitString(String module, String eventName, String data) {
            this.emitEvent(module, eventName, data);
        }

        /**
         * Submits an event to js. This event does not wait for a js response. Passed data is typed as JSONArray.
         *
         * @param module    name of js module,
         * @param data      data to pass.
         * @param eventName name of event.
         */
        public void emitArray(String module, String eventName, JSONArray data) {
            this.emitEvent(module, eventName, data);
        }

        /**
         * Submits an event to js. This event does not wait for a js response. Passed data is typed as JSONObject.
         *
         * @param module    name of js module,
         * @param eventName name of event.
         * @param data      data to pass.
         */
        public void emitObject(String module, String eventName, JSONObject data) {
            this.emitEvent(module, eventName, data);
        }

        /**
         * Submits an event to js. This event does not wait for a js response. Passed data is typed as boolean.
         *
         * @param module    name of js module,
         * @param eventName name of event.
         * @param data      data to pass.
         */
        public void emitBoolean(String module, String eventName, boolean data) {
            this.emitEvent(module, eventName, data);
        }

        /**
         * Triggers a js event which will return results encoded as one string array.
         *
         * @param module     name of js module,
         * @param eventName  name of event.
         * @param args       data to pass.
         * @param onResponse result callback.
         * @param onError    error callback.
         */
        public void callWithResponse(String module, String eventName, String[] args, ResultCallback onResponse, ErrorCallback onError) {
            // A random UUID keys the callbacks, so parallel calls never share an entry.
            String responseId = UUID.randomUUID().toString();

            if (args == null) {
                args = new String[0];
            }

            JSONArray data = new JSONArray();

            for (String arg : args) {
                data.put(arg);
            }

            // The page receives four strings: id, module, event name and the arguments as a JSON
            // array text. Example: args {"x"} give the fourth argument ["x"].
            String[] argsToPass = new String[]{responseId, module, eventName, data.toString()};

            // The callbacks are stored before the script is dispatched, so a reply that arrives
            // quickly still finds its entry.
            synchronized (pendingCallbacks) {
                pendingCallbacks.put(responseId, Pair.create(onResponse, onError));
            }

            dispatchToJs(JsEvent.CALL_WITH_RESPONSE, argsToPass);
        }

        /**
         * Triggers the result callback function in javascript for given call mapped by generated response id.
         *
         * @param responseId transaction id of event.
         * @param data       result data.
         */
        public void respondWithArray(String responseId, JSONArray data) {
            respond(responseId, data.toString(), true);
        }

        /**
         * Triggers the result callback function in javascript for given call mapped by generated response id.
         *
         * @param responseId transaction id of event.
         * @param data       result data.
         */
        public void respondWithData(String responseId, String data) {
            respond(responseId, data, true);
        }

    }

    /**
     * Invoked at most once per call, by EventReceiver.rejectResponse, with the code and message
     * the page sent.
     */
    public interface ErrorCallback {
        void onError(ErrorCode code, String error);
    }

    /**
     * Invoked at most once per call, by EventReceiver.resolveResponse, with the JSON array the
     * page returned.
     */
    public interface ResultCallback {
        void onResult(JSONArray result);
    }

    /**
     * Console output from the page is logged under JS_TAG, and the driver's own messages under
     * TAG.
     */
    private static class Constants {
        static final String TAG = WebViewDriver.class.getSimpleName();
        static final String JS_TAG = TAG + ".Javascript";
    }

}
