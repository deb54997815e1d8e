/*
 * Runs the lifecycle of one web-backed session. configure stores settings and registers listeners,
 * initializeApi logs in over HTTP, creates the session and waits for its ready broadcast, and
 * reconnect or deInitialize tear it down. Login cookies, pending callbacks, the session and its
 * floating UI controller are shared state guarded by the instance monitor; callbacks from the
 * background login and from local broadcasts re-enter it. configure must run before initializeApi,
 * and openConversation or showUi only succeed once a session is ready. Notification intents and
 * conversation-open broadcasts reach the session through inner listener classes.
 */
package sdk.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ApiConfig;
import app.BaseApplication;
import app.BaseListener;
import app.BooleanPredicate;
import sdk.mobile.app.Callback;
import app.CompletionListener;
import app.RalderelCoreApi;
import app.ErrorCode;
import app.ErrorListener;
import app.ExecutionErrorType;
import app.IntentTokens;
import app.KeyValueStore;
import app.SessionCallbacks;
import app.VoidCallback;
import app.VoidCompletionCallback;
import app.ZoneListener;
import sdk.mobile.app.core.bus.ApiReadyEvent;
import app.core.event.EventBus;
import app.floatingui.FloatingUiController;
import app.core.host.WebViewDriver;
import app.core.model.ActivityState;
import app.core.model.ApiState;
import app.core.support.ActivityListener;
import app.core.support.CookieUtils;
import app.core.support.DownloadHandler;
import app.core.support.Logger;
import app.core.support.Result;
import app.core.support.SharedPreferencesStore;
import app.core.support.VisibilityStateListener;
import app.event.ViewFactory;

import com.ralderel.coresdk.internal.notification.RalderelNotificationService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Subclasses supply the components object; every session, the UI registry and the notifier come
 * from it.
 */
public abstract class ApiCore<T extends ApiComponents> {
    private static final String TAG = RalderelCoreApi.class.getSimpleName();

    private Application application;
    private KeyValueStore cookieJar;
    private SessionCallbacks sessionCallbacks;
    private String baseUrl;
    private String contextPath;
    private String apiKey;
    private String username;
    private String password;
    private boolean preloadEnabled;
    /**
     * Null until awaitSession creates it and again after resetSession; isInitialized reads its
     * state.
     */
    private WebViewDriver session;
    private StateEventReceiver stateReceiver;
    private ActivityTracker activityTracker;
    private FloatingUiController uiController;
    private BooleanPredicate backInterceptor;
    private ViewFactory eventListener;
    /**
     * Set by configure and never cleared; it guards initializeApi and the unregistering of both
     * listeners.
     */
    private boolean configured = false;
    private List<Pattern> externalLinkPatterns = new ArrayList<>();
    private List<Pattern> allowedPatterns = new ArrayList<>();
    private Map<String, String> initialCookies = new HashMap<>();
    private Set<Integer> highlightIds = new HashSet<>();
    private boolean rootNavigationAllowed = false;
    /**
     * Conversation requested before the UI could show it; showUi opens and clears it once the UI
     * appears.
     */
    private String pendingConversationId;
    private String locale = null;
    private String theme = null;
    private boolean stateful = true;
    private boolean secure = false;
    /**
     * Null before a login completes or when no credentials are set; resetSession leaves an empty
     * map. Maps a cookie name to a [value, path] array.
     */
    private Map<String, String[]> loginCookies;
    /**
     * Callbacks waiting on the login in flight. The set is replaced rather than cleared, so a
     * completed login's dispatch loop keeps iterating its own set.
     */
    private Set<VoidCallback> pendingCallbacks = new HashSet<>();
    private Set<ErrorListener> pendingErrorHandlers = new HashSet<>();
    /**
     * Read through getHeight; zero until setUiSize runs.
     */
    private int height = 0;
    /**
     * Last notification thread handled; repeats of it are skipped until the app goes to the
     * background.
     */
    private String lastThreadId;
    private int width = 0;

    private T components;

    protected ApiCore(T components) {
        this.components = components;
        Logger.info(TAG, String.format("Created nimbus API with SDK version: %s", "2.6.1"));
    }

    /**
     * Turns the login reply into cookies or an error. Only status 200 with a body that parses as
     * true, ignoring case, counts as success, so "TRUE" passes while "1" or an empty body fails. A
     * successful reply must also carry at least one Set-Cookie header, otherwise the headers are
     * reported in the error. Any other status, 302 included, becomes an error with the status
     * code, status message and body.
     */
    private Result<Map<String, String[]>, ApiException> parseLoginResponse(final HttpURLConnection connection,
                                                                           final int responseCode, final String responseBody) throws IOException {
        if (responseCode == HttpURLConnection.HTTP_OK) {
            // check response
            final boolean valid = Boolean.parseBoolean(responseBody);
            if (!valid) {
                return new Result<>(new ApiException("Invalid credentials for login"));
            } else {
                final Map<String, List<String>> headers = connection.getHeaderFields();
                final Map<String, String[]> cookies = extractCookies(headers);
                if (cookies.isEmpty()) {
                    return new Result<>(new ApiException("Did not receive valid cookies after authentication. Headers: " + headers));
                } else {
                    return new Result<>(cookies);
                }
            }
        } else {
            return new Result<>(new ApiException("Failed to login. StatusCode: " + connection.getResponseCode()
                    + "; StatusText: " + connection.getResponseMessage() + "; Details: " + responseBody));
        }
    }

    /**
     * Delivers onInit or onError once the session is usable. An existing session answers from its
     * state at once, or through a new InitReceiver while still INIT; any other state calls
     * neither. Without a session, the receiver is registered before createSession so a broadcast
     * sent during creation is not missed. The session is then built from the merged cookies and a
     * copy of highlightIds.
     */
    private synchronized void awaitSession(VoidCallback onInit, ErrorListener onError) {
        if (session != null) {
            switch (session.getState()) {
                case READY:
                    if (onInit != null) onInit.onResult(null);
                    break;
                case ERROR:
                    if (onError != null) onError.onStart();
                    break;
                case INIT:
                    waitForReady(onInit, onError);
                    break;
                default:
                    break;
            }
            return;
        }

        // set up listener before creating the session
        waitForReady(onInit, onError);

        // retrieve cookies
        Map<String, String[]> cookies = mergeCookies(initialCookies);
        // create session
        session = components.createSession(
                getApplication(), cookieJar, sessionCallbacks, baseUrl, contextPath,
                apiKey, locale, theme, externalLinkPatterns, allowedPatterns,
                cookies, new HashSet<>(highlightIds), false, secure, backInterceptor
        );
        // Each new session gets its own UI controller right after creation; resetSession hides and
        // drops it.
        session.setRootNavigationAllowed(rootNavigationAllowed);
        // set up UI controller
        uiController = new FloatingUiController(getApplication(), session, components.getUiRegistry());
    }


    /**
     * Posts the stored credentials to the login endpoint on the AsyncTask thread pool and reports
     * the outcome on the main thread. Without a username or password it calls onSuccess with null
     * at once, so the session starts with configured cookies only.
     */
    @SuppressLint("StaticFieldLeak")
    private void authenticate(
            final String baseUrl, final String contextPath, final String restBasePath, Map<String, String> cookies,
            final ValueCallback<Map<String, String[]>> onSuccess, final ValueCallback<String> onError) {
        // The credentials are captured now, so a configure during the request does not change what
        // is sent.
        final String username = this.username;
        final String password = this.password;
        if (username == null || password == null) {
            onSuccess.onReceiveValue(null);
            return;
        }

        new AsyncTask<Void, Void, Result<Map<String, String[]>, ApiException>>() {
            @Override
            protected Result<Map<String, String[]>, ApiException> doInBackground(final Void... params) {
                HttpURLConnection connection = null;
                try {
                    // With contextPath "/ctx" and restBasePath "/rest" this appends
                    // "/ctx/rest/authenticator/login" to baseUrl; no separators are added.
                    final String loginUrl = baseUrl + contextPath + restBasePath + "/authenticator/login";
                    // the credentials go in a form body, not in the URL that servers and proxies log
                    final String credentials = new Uri.Builder()
                            .appendQueryParameter("username", username)
                            .appendQueryParameter("password", password)
                            .build()
                            .getEncodedQuery();

                    connection = (HttpURLConnection) new URL(loginUrl).openConnection();

                    // enrich and set cookies
                    final Map<String, String> requestCookies = CookieUtils.addDeviceIdentifier(cookieJar, cookies);
                    // The map returned by CookieUtils.addDeviceIdentifier for the jar and the
                    // configured cookies goes out as one Cookie header, which is left off when the
                    // map is empty.
                    if (!requestCookies.isEmpty()) {
                        connection.setRequestProperty("Cookie", CookieUtils.toCookieString(requestCookies));
                    }

                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Try-with-resources closes the body stream before the response is read.
                    try (OutputStream body = connection.getOutputStream()) {
                        body.write(credentials.getBytes(StandardCharsets.UTF_8));
                    }

                    final int responseCode = connection.getResponseCode();
                    // an error status has its details in the error stream
                    final InputStream stream = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
                    // A missing stream, which getErrorStream can return, yields an empty body;
                    // with status 200 that reads as invalid credentials.
                    final String responseBody = stream == null ? "" : IOUtils.toString(stream, StandardCharsets.UTF_8);

                    return parseLoginResponse(connection, responseCode, responseBody);

                } catch (IOException e) {
                    // Network and stream failures become an error result that keeps the
                    // IOException as its cause.
                    return new Result<>(new ApiException("Could not contact nimbus server for login. Details: " + e.getMessage(), e));
                } finally {
                    if (connection != null) {
                        // The connection is released on every path, including error results.
                        connection.disconnect();
                    }
                }
            }

            // Runs on the main thread; the text handed to onError is the ApiException message.
            @Override
            protected void onPostExecute(final Result<Map<String, String[]>, ApiException> result) {
                if (result.isError()) {
                    Logger.error(TAG, "Failed to login with the given credentials!", result.getError(), " Error: ", result.getError().getMessage());
                    onError.onReceiveValue(result.getError().getMessage());
                } else {
                    onSuccess.onReceiveValue(result.getValue());
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Builds the cookie map for a new session. Configured cookies become one-element arrays, then
     * login cookies ([value, path]) are written over them. For example, configured sid=a and login
     * sid=b give sid -> [b, path]. With no login cookies only the configured ones remain.
     */
    private synchronized Map<String, String[]> mergeCookies(Map<String, String> customCookies) {
        Map<String, String[]> namedCookies = new HashMap<>();
        for (Map.Entry<String, String> cookie : customCookies.entrySet()) {
            namedCookies.put(cookie.getKey(), new String[]{cookie.getValue()});
        }
        if (loginCookies != null) {
            namedCookies.putAll(loginCookies);
        }
        return namedCookies;
    }


    /**
     * Tears down the current session. Pending login callbacks and error handlers are dropped
     * without being called, the pending conversation is forgotten and loginCookies becomes an
     * empty map. The callback is passed to the UI controller's hide, or called directly when there
     * is no controller.
     */
    private synchronized void resetSession(VoidCallback callback) {
        pendingConversationId = null;
        loginCookies = new HashMap<>();
        // cancel pending callbacks
        pendingCallbacks = new HashSet<>();
        pendingErrorHandlers = new HashSet<>();
        if (session != null) {
            session.destroy();
            session = null;
        }
        if (uiController != null) {
            uiController.hide(callback);
            uiController = null;
        } else {
            if (callback != null) callback.onResult(null);
        }
    }

    /**
     * Starts a login or joins one already running. Every caller is queued, but only a caller that
     * finds the queue empty starts authenticate; later callers wait for that result. On success
     * all queued callbacks run and the error handlers are discarded. On failure each non-null
     * error handler gets AUTHENTICATION and the success callbacks are discarded. The sets are
     * swapped under the lock and dispatched after it, so callbacks run without the monitor held.
     */
    private synchronized void initializeSession(VoidCallback callback, ErrorListener errorListener) {
        loginCookies = null;

        pendingCallbacks.add(callback);
        pendingErrorHandlers.add(errorListener);

        // already pending
        if (pendingCallbacks.size() > 1) return;

        // get cookies
        authenticate(baseUrl, contextPath, components.getUiRegistry().getRestBasePath(), initialCookies, cookies -> {
            Set<VoidCallback> callbacks;
            synchronized (ApiCore.this) {
                // A null value here means no credentials were set; mergeCookies then uses only the
                // configured cookies.
                loginCookies = cookies;
                // reset callbacks
                callbacks = pendingCallbacks;
                pendingCallbacks = new HashSet<>();
                pendingErrorHandlers = new HashSet<>();
            }
            // dispatch callbacks
            for (VoidCallback callbackSync : callbacks) {
                callbackSync.onResult(null);
            }
        }, errorMessage -> {
            Set<ErrorListener> errorHandlers;
            synchronized (ApiCore.this) {
                loginCookies = null;
                // reset handles but do not dispatch
                errorHandlers = pendingErrorHandlers;
                pendingCallbacks = new HashSet<>();
                pendingErrorHandlers = new HashSet<>();
            }
            // dispatch error handlers
            for (ErrorListener pendingErrorHandler : errorHandlers) {
                if (pendingErrorHandler != null) {
                    pendingErrorHandler.onError(ErrorCode.AUTHENTICATION, errorMessage);
                }
            }
        });

    }

    /**
     * Resets the session in the way its state needs. Without a session the callback runs at once.
     * A READY session is reset through components.execute with the wrapped ready callback, while
     * INIT or ERROR are reset directly. Any other state leaves the callback uncalled.
     */
    private synchronized void runWhenReady(VoidCallback callback, Callback readyCallback) {
        if (session == null) {
            Callbacks.dispatch(callback, null);
            return;
        }

        switch (session.getState()) {
            case READY:
                components.execute(() -> resetSession(callback), new ReadyCallback(readyCallback));
                break;
            case INIT:
            case ERROR:
                resetSession(callback);
                break;
            default:
                break;
        }
    }

    /**
     * Acts only with preloading enabled: it asks for a UI load and then calls onComplete. If the
     * API is not initialized when the posted check runs, onError gets INTERNAL. With preloading
     * off, neither is called.
     */
    private void preloadUi(VoidCompletionCallback onInit, ErrorListener onError) {
        if (preloadEnabled) {
            preloadUiAsync(
                    result -> {
                        if (onInit != null) onInit.onComplete();
                    },
                    () -> {
                        Logger.warn(TAG, "Not initialized error received when calling preloadUi after init!?");
                        if (onError != null)
                            onError.onError(ErrorCode.INTERNAL, "Failed to preload UI. Please contact nimbus support if this occurs.");
                    }
            );
        }

    }

    /**
     * Extracts all cookies, by taking every "Set-Cookie" header and parsing it into {@link HttpCookie}
     * instances.
     *
     * @param cookieStrings Relevant headers, for which to parse cookies
     * @return Map from Cookie name to the cookie value and cookie path
     */
    private Map<String, String[]> extractCookies(Map<String, List<String>> cookieStrings) {
        Map<String, String[]> cookies = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : cookieStrings.entrySet()) {
            // The header name must match exactly; putting the literal first lets the null key
            // HttpURLConnection uses for the status line be skipped without error.
            if (!"Set-Cookie".equals(entry.getKey())) continue;
            // there can be multiple set-cookie fields
            for (String cookieString : entry.getValue()) {
                // parse cookies
                for (HttpCookie cookie : HttpCookie.parse(cookieString)) {
                    // A later cookie with the same name replaces an earlier one; the path is null
                    // when the header sets none.
                    cookies.put(cookie.getName(), new String[]{cookie.getValue(), cookie.getPath()});
                }
            }
        }
        return cookies;
    }

    /**
     * Each call registers a fresh one-shot InitReceiver; its broadcast registration is what keeps
     * it reachable.
     */
    private void waitForReady(VoidCallback callback, ErrorListener errorListener) {
        new InitReceiver(callback, errorListener);
    }

    /**
     * Tears down any session without a caller callback, removes the listeners configure registered
     * and drops the application. After that, getApplication throws until setApplication runs
     * again.
     */
    protected synchronized void deInitialize() {
        // This runs before the application is cleared because the reset callback posts an event
        // through getApplication.
        reconnect(null, NoOpCallback.INSTANCE);
        // the receivers exist once configure ran, and unregister through the application
        if (configured) {
            activityTracker.unregister();
            stateReceiver.unregister();
        }
        application = null;
    }

    /**
     * The size is stored before the controller relayouts; without a controller it is only kept for
     * getWidth and getHeight.
     */
    protected void setUiSize(int width, int height) {
        this.width = width;
        this.height = height;
        if (this.uiController != null) {
            this.uiController.updateLayoutParams();
        }
    }

    /**
     * A non-BaseApplication only triggers a warning and is still stored.
     */
    protected void setApplication(Application application) {
        if (!(application instanceof BaseApplication)) {
            Logger.warn(TAG, String.format("The application is not an instance of %s! Please ensure the application used in the manifest inherits from it!", BaseApplication.class.getSimpleName()));
        }
        this.application = application;
    }

    /**
     * Posts to the main looper, so the initialized check happens when the post runs, not at call
     * time. When the API is initialized it registers with the notifier and forwards the load
     * result to callback; otherwise onInitError gets onUpdate.
     */
    protected synchronized void preloadUiAsync(VoidCallback callback, BaseListener onInitError) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (ApiCore.this) {
                if (!isInitialized()) {
                    Logger.error(TAG, "Failed to preload UI. Api is not initialized");
                    if (onInitError != null) onInitError.onUpdate();
                    return;
                }

                // wait for load callback
                components.getNotifier().onResult(result -> Callbacks.dispatch(callback, result));
            }
        });
    }

    /**
     * Resets the session through runWhenReady. After the reset, an ApiReadyEvent(false) is posted
     * and the caller's callback runs. readyCallback is wrapped together with this instance in an
     * ApiCallback.
     */
    protected synchronized void reconnect(VoidCallback callback, Callback readyCallback) {
        runWhenReady(
                result -> {
                    EventBus.post(getApplication(), new ApiReadyEvent(false));
                    Callbacks.dispatch(callback, null);
                },
                new ApiCallback(this, readyCallback)
        );
    }

    /**
     * Requires configure, otherwise errorListener gets onStop. Login, session creation and
     * preloading run in that order: initializeSession's success starts awaitSession, whose ready
     * callback triggers preloadUi and then callback.onResult. Any failure on the way reaches
     * errorListener through onError. With preloading enabled, the callback gets both onResult and
     * onComplete.
     */
    protected synchronized void initializeApi(VoidCompletionCallback callback, ErrorListener errorListener) {
        // api not configured
        if (!this.configured) {
            Logger.error(TAG, "Cannot initialize api as configure was not yet called!");
            if (errorListener != null) errorListener.onStop();
            return;
        }

        // register callbacks and log in before initializing
        initializeSession(
                resetResult -> awaitSession(
                        wrapResult -> {
                            // optionally preload UI
                            preloadUi(callback, errorListener);
                            // return result
                            if (callback != null) callback.onResult(null);
                        },
                        errorListener
                ),
                errorListener
        );
    }

    /**
     * Refused with IllegalStateException while a session is READY; a session still in INIT does
     * not block it. Values are copied from the config as named. When no auth provider or callbacks
     * are given, a SharedPreferencesStore and a DownloadHandler are built from the application, so
     * setApplication must run first in that case. Both listeners are then recreated.
     */
    protected synchronized void configure(ApiConfig<?> config) {
        if (isInitialized()) {
            Logger.error(TAG, "Failed to configure api. Api already initialized");
            throw new IllegalStateException("Nimbus api is already initialized! Please deInitialize it first before configuring it.");
        }

        baseUrl = config.getBaseUrl();
        contextPath = config.getContextPath();
        apiKey = config.getClientId();
        externalLinkPatterns = config.getExternalLinkPatterns();
        allowedPatterns = config.getAllowedPatterns();
        preloadEnabled = config.isEnabled();
        initialCookies = config.getCustomHeaders();
        locale = config.getAppKey();
        theme = config.getAppVersion();
        stateful = config.isAutoStart();
        secure = config.isSecure();
        username = config.getLegacyUser();
        password = config.getLegacyPassword();
        cookieJar = config.getAuthProvider() != null ? config.getAuthProvider() : new SharedPreferencesStore(getApplication());
        sessionCallbacks = config.getCallbacks() != null ? config.getCallbacks() : new DownloadHandler(getApplication());

        // the listeners of an earlier configure go first, as in deInitialize
        if (configured) {
            activityTracker.unregister();
            stateReceiver.unregister();
        }
        activityTracker = new ActivityTracker();
        stateReceiver = new StateEventReceiver();
        // the activity already shown (e.g. launched from a notification) is handled as one that appears later
        activityTracker.onActivityChanged(app.core.support.ActivityTracker.getInstance().getCurrentActivity());

        configured = true;
    }

    /**
     * Needs an initialized API and a UI that has been shown at least once. An uninitialized API
     * calls onUpdate. A never-shown UI calls onClose, which the broadcast receiver uses to keep
     * the conversation for showUi. A failed open is logged and the zone and message go to
     * onZoneError.
     */
    protected synchronized void openConversation(String conversationId, VoidCallback callback, ZoneListener zoneListener) {
        if (!isInitialized()) {
            Logger.error(TAG, "Failed to open conversation. Api is not initialized!");
            if (zoneListener != null) zoneListener.onUpdate();
            return;
        }

        if (components.getUiRegistry().isNeverShown()) {
            Logger.error(TAG, "Failed to open conversation. Ui was never shown! It needs to shown at least once.");
            if (zoneListener != null) zoneListener.onClose();
            return;
        }

        components.getStateTracker().openConversation(
                conversationId,
                rawResponse -> {
                    if (callback != null) callback.onResult(rawResponse);
                },
                (zone, message) -> {
                    Logger.error(TAG, "Failed to open conversation.", " ConversationId: ", conversationId, "; Error: ", zone, "; Details: ", message);
                    if (zoneListener != null) zoneListener.onZoneError(zone, message);
                }
        );
    }

    /**
     * Not synchronized; requires an initialized API, otherwise onInitError gets onUpdate. Showing
     * passes onInitError on to the controller and, once the UI is shown, opens a conversation left
     * pending before calling back. Hiding slides the UI out.
     */
    protected void showUi(boolean visible, boolean quick, VoidCallback callback, CompletionListener onInitError) {
        if (!isInitialized()) {
            Logger.error(TAG, "Failed to show UI. Api is not initialized!");
            if (onInitError != null) onInitError.onUpdate();
            return;
        }

        if (visible) {
            uiController.show(quick, result -> {
                if (pendingConversationId != null) {
                    // open requested conversation
                    String tmpThreadId = pendingConversationId;
                    // The field is cleared before opening, so the pending conversation is opened
                    // only once even if showUi runs again.
                    pendingConversationId = null;
                    // No listeners are passed, so a failure here is only logged by
                    // openConversation.
                    openConversation(tmpThreadId, null, null);
                }
                Callbacks.dispatch(callback, result);
            }, onInitError);
        } else {
            uiController.slideOut(quick, callback);
        }
    }

    /**
     * Throws rather than returning null, so callers get a clear message when the application was
     * never set or deInitialize cleared it.
     */
    protected Application getApplication() {
        if (application == null) {
            throw new IllegalStateException("There is no application object inside the nimbus SDK. " +
                    "Maybe you forgot to use the RalderelVisitorApplication/RalderelAgentApplication or a subclass of it inside " +
                    "your application manifest as name attribute of the application tag?");
        }
        return application;
    }

    protected ViewFactory getEventListener() {
        return eventListener;
    }

    protected int getHeight() {
        return height;
    }

    protected int getWidth() {
        return width;
    }

    /**
     * Only READY counts; INIT, ERROR or no session all report false.
     */
    protected synchronized boolean isInitialized() {
        if (session == null) return false;
        return session.getState() == ApiState.READY;
    }

    protected boolean isStateful() {
        return stateful;
    }

    /**
     * False with no controller, that is, before the first session or after a reset.
     */
    protected synchronized boolean isUiVisible() {
        if (uiController == null) return false;
        return uiController.isShowing();
    }

    /**
     * Listens on local broadcasts for API state changes and conversation-open requests until
     * unregister is called. It resolves the application through the core API singleton rather than
     * through this instance.
     */
    private class StateEventReceiver extends BroadcastReceiver {
        StateEventReceiver() {
            // save localBroadcast instance and register broadcast receivers
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(RalderelCoreApi.getInstance().getApplication());
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ralderel.internal.event.RalderelApiStateChange");
            intentFilter.addAction("com.ralderel.internal.event.uiOpenConversation");
            localBroadcastManager.registerReceiver(this, intentFilter);
        }

        /**
         * Posts an ApiReadyEvent only when readiness flips: INIT to READY posts true, READY to
         * ERROR posts false, and INIT to ERROR posts nothing. An unknown state name is logged and
         * counts as not ready.
         */
        private void handleStateChange(Intent intent) {
            ApiState oldState = null;
            ApiState newState = null;

            // get states
            try {
                oldState = ApiState.valueOf(intent.getStringExtra("oldState"));
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, "Invalid api state change received!", " Error: ", e.getMessage());
            }
            try {
                newState = ApiState.valueOf(intent.getStringExtra("newState"));
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, "Invalid api state change received!", " Error: ", e.getMessage());
            }

            if ((oldState == ApiState.READY) != (newState == ApiState.READY)) {
                EventBus.post(RalderelCoreApi.getInstance().getApplication(), new ApiReadyEvent(newState == ApiState.READY));
            }
        }

        /**
         * Opens the requested conversation right away when the API is initialized. When it is not
         * initialized, or when the UI was never shown, the id is stored for showUi to open later;
         * other failures are only logged.
         */
        private void handleOpenConversation(Intent intent) {
            final String conversationId = intent.getStringExtra("conversationId");

            if (RalderelCoreApi.getInstance().isInitialized()) {
                RalderelCoreApi.getInstance().openConversation(
                        conversationId,
                        result -> {
                            // ignore result
                        },
                        new ZoneListener() {
                            @Override
                            public void onZoneError(final ExecutionErrorType errorType, final String errorMessage) {
                                Logger.warn(TAG, "Failed to open conversation, after it was requested by notification.",
                                        " ConversationId: ",
                                        conversationId,
                                        "; Error: ",
                                        errorType,
                                        "; Details: ",
                                        errorMessage
                                );
                            }

                            @Override
                            public void onUpdate() {
                                /*
                                 * This case should be impossible to reach based on the above condition.
                                 * If this method is called an api was initialized. However a concurrent api reset
                                 * could cause this method to be called.
                                 */
                                Logger.warn(TAG, "Failed to open conversation, after it was requested by notification. Api was not initialized!?!");
                            }

                            @Override
                            public void onClose() {
                                // The UI was never shown, so the conversation waits for showUi.
                                pendingConversationId = conversationId;
                            }
                        });
            } else {
                pendingConversationId = conversationId;
            }
        }

        public void unregister() {
            LocalBroadcastManager.getInstance(RalderelCoreApi.getInstance().getApplication()).unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are ignored.
            if (intent.getAction() == null) return;

            switch (intent.getAction()) {
                case "com.ralderel.internal.event.RalderelApiStateChange":
                    handleStateChange(intent);
                    break;
                case "com.ralderel.internal.event.uiOpenConversation":
                    handleOpenConversation(intent);
                    break;
                default:
                    Logger.warn(TAG, "Received unknown event in InternalRalderelCoreApi#InternalRalderelEventReceiver!",
                            " Intent: ", intent);
            }
        }
    }

    /**
     * Watches the foreground activity for notification intents and watches the app's visibility to
     * reset the duplicate check. It registers with the shared activity tracker on construction and
     * must be unregistered before a replacement is made.
     */
    private class ActivityTracker implements ActivityListener, VisibilityStateListener {
        private ActivityTracker() {
            app.core.support.ActivityTracker.getInstance().addActivityListener(this);
            app.core.support.ActivityTracker.getInstance().addStateListener(this);
        }

        /**
         * Handles a notification intent once. It needs the token and clears the current activity's
         * intent so a later activity change does not replay it. A thread id equal to the last one
         * handled is skipped, and every non-null extra is passed as a string to the notification
         * service. For example, two intents for thread t1 while in the foreground hand over only
         * the first.
         */
        private void handleNotification(Intent intent) {
            if (!IntentTokens.hasRalderelToken(intent)) return;
            // reset intent after it has been used
            Activity current = app.core.support.ActivityTracker.getInstance().getCurrentActivity();
            if (current != null) {
                current.setIntent(null);
            }
            final String threadId = intent.getExtras().getString("threadId");
            if (threadId == null || threadId.equals(lastThreadId)) return;
            lastThreadId = threadId;
            final Map<String, String> parameters = new HashMap<>();
            for (final String key : intent.getExtras().keySet()) {
                final Object value = intent.getExtras().get(key);
                if (value != null) {
                    parameters.put(key, String.valueOf(value));
                }
            }
            RalderelNotificationService.handleInitialMessage(getApplication(), parameters);
        }

        void unregister() {
            app.core.support.ActivityTracker.getInstance().removeActivityListener(this);
            app.core.support.ActivityTracker.getInstance().removeStateListener(this);
        }

        @Override
        public void onActivityChanged(Activity current) {
            if (current == null) return;
            handleNotification(current.getIntent());
        }

        @Override
        public void onStateChanged(ActivityState state) {
            // Going to the background forgets the last thread, so a notification for the same
            // thread is handled again after the app returns.
            if (state == ActivityState.BACKGROUND || state == ActivityState.WILL_GO_BACKGROUND) {
                lastThreadId = null;
            }
        }
    }

    /**
     * One-shot listener for the outcome of a session start. It stays registered until READY
     * arrives or an error broadcast comes in. An ERROR state only stops the wait, so a following
     * error broadcast still reaches handleError.
     */
    private class InitReceiver extends BroadcastReceiver {
        private boolean waitingForReady = true;
        private final VoidCallback readyCallback;
        private final ErrorListener errorCallback;

        public InitReceiver(VoidCallback callback, ErrorListener errorListener) {

            this.readyCallback = callback;
            this.errorCallback = errorListener;

            // save localBroadcast instance and register broadcast receiver
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplication());
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ralderel.internal.event.RalderelApiStateChange");
            intentFilter.addAction("com.ralderel.event.Error");
            localBroadcastManager.registerReceiver(this, intentFilter);
        }

        /**
         * Handles an error broadcast whether or not the wait has ended and resets the session. It
         * then reports the sent type, or INTERNAL when the type is unknown, together with the
         * message.
         */
        private synchronized void handleError(Intent intent) {
            // deregister receiver immediately (error = unsuccessful init)
            LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(this);

            // make sure the session is reset properly
            resetSession(resetResult -> {
                        ErrorCode type = ErrorCode.INTERNAL;
                        try {
                            type = ErrorCode.valueOf(intent.getStringExtra("type"));
                        } catch (IllegalArgumentException e) {
                            Logger.error(TAG, "Invalid error type received!", " Error: ", e.getMessage());
                        }
                        final String message = intent.getStringExtra("message");
                        if (errorCallback != null) {
                            errorCallback.onError(type, message);
                        }
                    }
            );
        }

        private synchronized void handleStateChange(Intent intent) {
            if (!waitingForReady) {
                return;
            }

            // Defaults to ERROR, so an unknown state ends the wait without calling readyCallback.
            ApiState state = ApiState.ERROR;
            try {
                state = ApiState.valueOf(intent.getStringExtra("newState"));
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, "Invalid api state change received!", " Error: ", e.getMessage());
            }

            // INIT is an intermediate state, so the receiver keeps waiting.
            if (state == ApiState.INIT) {
                return;
            }

            waitingForReady = false;

            // fire callback && deregister receiver
            if (state == ApiState.READY) {
                LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(this);
                if (readyCallback != null) {
                    readyCallback.onResult(null);
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Routes by action; the null checks send intents without an action to the warning
            // path.
            if (intent.getAction() != null && intent.getAction().equals("com.ralderel.internal.event.RalderelApiStateChange")) {
                handleStateChange(intent);
            } else if (intent.getAction() != null && intent.getAction().equals("com.ralderel.event.Error")) {
                handleError(intent);
            } else {
                Logger.warn(TAG, "Unknown initialize event received!", " Intent: ", intent);
            }
        }
    }
}
