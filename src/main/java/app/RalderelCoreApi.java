package app;

import android.annotation.SuppressLint;
import android.app.Application;

import sdk.core.ApiComponents;
import sdk.core.ApiCore;
import sdk.mobile.app.Callback;
import app.event.ViewFactory;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Constructing any subclass registers that object as the process-wide instance returned by
 * getInstance.
 */
abstract public class RalderelCoreApi<T extends ApiComponents> extends ApiCore<T> {

  public static boolean loggingEnabled = false;
  public static boolean traceEnabled = false;

  /**
   * The static reference keeps the API object, and everything it references, reachable until
   * destroyInstance clears it.
   */
  @SuppressLint("StaticFieldLeak")
  private static RalderelCoreApi instance = null;
  /**
   * VERBOSE is the lowest level, so by default no level is before it.
   */
  private static LogLevel logLevel = LogLevel.VERBOSE;
  /**
   * The space in pixels that the floating UI leaves free above and below it.
   */
  private int topSpace = 0;
  private int bottomSpace = 0;

  protected RalderelCoreApi(T components) {
    super(components);
    // The most recently constructed object replaces any earlier one, and the earlier one is not
    // deinitialized here.
    instance = this;
  }

  /**
   * Static synchronized locks the class object, not the instance, so this does not exclude the
   * instance's synchronized methods. A second call finds null and only clears the field again.
   */
  static synchronized void destroyInstance() {
    if (instance != null) {
      instance.deInitialize();
    }
    instance = null;
  }

  public static LogLevel getLogLevel() {
    return logLevel;
  }

  /**
   * Provides the current instance for generic access to the API.
   * @return the current instance
   * @throws IllegalStateException if no instance was created yet
   */
  @SuppressWarnings("unchecked")
  public synchronized static <D extends ApiComponents > RalderelCoreApi<D> getInstance() {
    if (instance == null) {
      throw new IllegalStateException("RalderelCoreApi was not initialized by RalderelVisitorApi or RalderelAgentApi!");
    }
    // The cast is unchecked, so D is whatever the caller requests. A mismatch surfaces later,
    // where the components are used.
    return (RalderelCoreApi<D>) instance;
  }

  /**
   * Sets the initial size of the UI in pixels. See {@link #preloadUiAsync(VoidCallback, BaseListener)} for details.
   */
  @Override
  public void setUiSize(int widthInPx, int heightInPx) {
    super.setUiSize(widthInPx, heightInPx);
  }

  /**
   * Loads the UI in the background, so it is ready to be opened, for example by invoking
   * {@link #showUi(boolean, VoidCallback, CompletionListener)} or {@link #openConversation(String, VoidCallback, ZoneListener)}.
   */
  @Override
  public synchronized void preloadUiAsync(VoidCallback success, BaseListener listener) {
    super.preloadUiAsync(success, listener);
  }

  /**
   * Reconnects the API.
   * @param success a success callback
   * @param listener a status listener
   */
  @Override
  public synchronized void reconnect(VoidCallback success, Callback listener) {
    super.reconnect(success, listener);
  }

  /**
   * Initializes the API.
   * @param success the success callback
   * @param errorListener the error listener to provide initialization errors to
   */
  @Override
  public synchronized void initializeApi(VoidCompletionCallback success, ErrorListener errorListener) {
    super.initializeApi(success, errorListener);
  }

  /**
   * Provides the configuration object for the API.
   * @param config the configuration object
   */
  @Override
  public synchronized void configure(ApiConfig config) {
    super.configure(config);
  }

  /**
   * Opens the conversation UI with the given conversation loaded.
   * @param id the ID of the conversation to be loaded
   * @param success the success callback
   * @param listener the listener for additional information during the process of opening
   */
  @Override
  public synchronized void openConversation(String id, VoidCallback success, ZoneListener listener) {
    super.openConversation(id, success, listener);
  }

  /**
   * Displays the UI in the requested state, preloading it first when not already available.
   * @param visible whether the UI should be displayed or dismissed
   * @param success the success callback
   * @param listener an optional status listener
   * @see #showUi(boolean, boolean, VoidCallback, CompletionListener)
   */
  public void showUi(boolean visible, VoidCallback success, CompletionListener listener) {
    // Preloading is always requested here, because loadFirst is passed as true.
    showUi(visible, true, success, listener);
  }

  /**
   * Displays the UI (if already loaded) in the requested state. Optionally, the UI will be preloaded.
   * @param visible whether the UI should be displayed or dismissed
   * @param loadFirst whether the UI should be preloaded first when not already available
   * @param success the success callback
   * @param listener an optional status listener
   */
  @Override
  public void showUi(boolean visible, boolean loadFirst, VoidCallback success, CompletionListener listener) {
    super.showUi(visible, loadFirst, success, listener);
  }

  @Override
  public Application getApplication() {
    return super.getApplication();
  }

  /**
   * Package-private. AppLifecycle.initialize calls it before activity tracking starts.
   */
  void attachApplication(Application application) {
    super.setApplication(application);
  }

  @Override
  public ViewFactory getEventListener() {
    return super.getEventListener();
  }

  @Override
  public int getHeight() {
    return super.getHeight();
  }

  @Override
  public int getWidth() {
    return super.getWidth();
  }

  @Override
  public synchronized boolean isInitialized() {
    return super.isInitialized();
  }

  @Override
  public boolean isStateful() {
    return super.isStateful();
  }

  @Override
  public synchronized boolean isUiVisible() {
    return super.isUiVisible();
  }

  /**
   * Sets the space in pixels that the UI leaves free above and below it, for example for the
   * host's toolbar, and lays the UI out again.
   */
  public void setUiSpace(int top, int bottom) {
    topSpace = top;
    bottomSpace = bottom;
    setUiSize(getWidth(), getHeight());
  }

  public int getTopSpace() {
    return topSpace;
  }

  public int getBottomSpace() {
    return bottomSpace;
  }

  /**
   * True when the app has initialized a FirebaseApp, which push tokens need.
   */
  public boolean isFirebaseAvailable() {
    return !FirebaseApp.getApps(getApplication()).isEmpty();
  }

  /**
   * True while Firebase messaging may fetch and use a push token.
   */
  public boolean isPushEnabled() {
    return isFirebaseAvailable() && FirebaseMessaging.getInstance().isAutoInitEnabled();
  }
}
