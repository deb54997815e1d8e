/*
 * Connects a webview to the native app in both directions. A private JsBridge is exposed under the
 * module name when the module is attached, so web-side calls for initialization, configuration,
 * device data, API state and event forwarding land in its methods, which answer through the host's
 * bridge using the caller's call id. Native changes go the other way: the orientation listener,
 * the activity-state listener and a local broadcast receiver push updates to the web side, while
 * handleCall turns named web events into EventBus posts or error reports. The viewport size and
 * the extensions array are shared between initialize and getConfiguration, and onDetach undoes the
 * receiver and listener registrations made in the constructor.
 */
package app.core.bridge;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.RalderelCoreApi;
import app.ErrorCode;
import app.KeyValueStore;
import app.NotificationTag;
import app.R;
import app.common.Labeled;
import app.core.event.AppStateEvent;
import app.core.event.EventBus;
import app.core.event.NotificationEvent;
import app.core.event.UiPreloadedEvent;
import app.core.event.UiReadyEvent;
import app.core.event.UnreadCountEvent;
import app.core.host.WebViewDriver;
import app.core.model.ActivityState;
import app.core.model.ApiState;
import app.core.model.AppConfiguration;
import app.core.model.ColorConfig;
import app.core.model.DeviceInfo;
import app.core.model.DeviceType;
import app.core.model.Event;
import app.core.model.Orientation;
import app.core.support.ActivityTracker;
import app.core.support.CookieStorage;
import app.core.support.JsonUtils;
import app.core.support.Logger;
import app.core.support.OrientationListener;
import app.core.support.OrientationTracker;
import app.core.support.ScreenUtils;
import app.core.support.Size;
import app.core.support.VisibilityStateListener;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ralderel.coresdk.internal.driver.exception.BridgeException;
import com.ralderel.coresdk.internal.driver.exception.InvalidArgumentException;
import com.ralderel.coresdk.internal.driver.exception.InvalidFunctionArgumentsException;
import com.ralderel.coresdk.internal.driver.exception.MissingCallIdException;
import com.ralderel.coresdk.internal.driver.exception.MissingCallbackException;
import com.ralderel.coresdk.internal.driver.exception.UnknownEventException;
import com.ralderel.coresdk.internal.ui.utils.DefaultViews;

import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The superclass constructor registers this instance with the host before any field below is
 * assigned, so the host already holds the module while application, preferences and extensions are
 * still null, until this constructor finishes.
 */
public class CoreModule extends BridgeModule implements OrientationListener, VisibilityStateListener {
  private static final String TAG = "c";

  private final Application application;
  private final OrientationTracker orientationTracker;
  private final ActivityTracker activityTracker;
  private final KeyValueStore preferences;
  /**
   * Viewport size taken from the last initialize call that had a set viewport. It stays 0 by 0
   * until then, and getConfiguration sends it back unchanged.
   */
  private int viewportWidth = 0;
  private int viewportHeight = 0;
  /**
   * Last value given to setUnreadCount. It is only used to skip posting an event when the same
   * count is reported again.
   */
  private int unreadCount = 0;
  /**
   * Created in the constructor through createReceiver, which registers it on creation; onDetach
   * unregisters this same instance.
   */
  private ApiStateReceiver receiver;
  /**
   * Consulted in array order by getConfiguration, initialize and setLocalizedTexts. The array is
   * stored as passed, so a null array would make each of those loops throw a NullPointerException.
   */
  private final BridgeExtension[] extensions;

  /**
   * Subclasses can override this to supply their own receiver. It runs inside the constructor
   * after application is assigned, which the receiver needs in order to register with
   * LocalBroadcastManager.
   */
  protected ApiStateReceiver createReceiver() {
    return new ApiStateReceiver();
  }

  /**
   * Inner class so it can reach application and sendPushToken on the enclosing module.
   * Constructing it registers it with the app-local broadcast manager for the API state change
   * action only.
   */
  protected class ApiStateReceiver extends BroadcastReceiver {
    public ApiStateReceiver() {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.ralderel.internal.event.RalderelApiStateChange");
      LocalBroadcastManager.getInstance(application)
              .registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // The action is checked again even though the filter admits only this action, so a null or
      // different action ends in the warning branch instead of a failed comparison.
      if (intent.getAction() != null && intent.getAction().equals("com.ralderel.internal.event.RalderelApiStateChange")) {
        ApiState newState;
        // A state name that matches no ApiState constant is treated as ERROR. Only READY leads to
        // a push token request, so INIT and ERROR are ignored here.
        try {
          newState = ApiState.valueOf(intent.getStringExtra("newState"));
        } catch (IllegalArgumentException e) {
          newState = ApiState.ERROR;
        }

        if (newState == ApiState.READY) {
          requestPushToken();
        }
      } else {
        Logger.warn(TAG, "Unknown event for core module received!", " Intent: ", intent);
      }
    }

    /**
     * Sends either a token or null to the web side. Null is sent when Firebase is unavailable or
     * when the instance-id task fails, and the token is sent when the task succeeds. The
     * completion listener checks isPushEnabled only once the task has finished, and sends nothing
     * at all if push is disabled at that moment.
     */
    private void requestPushToken() {
      if (RalderelCoreApi.getInstance().isFirebaseAvailable()) {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                  if (RalderelCoreApi.getInstance().isPushEnabled()) {
                    if (!task.isSuccessful()) {
                      Logger.error(TAG, "Failed to get device token.", task.getException());
                      sendPushToken(null);
                      return;
                    }

                    @Nullable String token = task.getResult().getToken();
                    sendPushToken(token);
                  }
                });
      } else {
        sendPushToken(null);
      }
    }
  }

  /**
   * Order matters here: application must be assigned before createReceiver, because the receiver's
   * constructor registers with LocalBroadcastManager through it. The listeners are added to shared
   * tracker singletons and are removed only in onDetach.
   */
  public CoreModule(WebViewDriver host, @NonNull Application application, @NonNull KeyValueStore preferences, BridgeExtension[] extensions) {
    super(host);
    this.application = application;
    this.preferences = preferences;
    this.extensions = extensions;
    this.receiver = createReceiver();

    orientationTracker = OrientationTracker.getInstance();
    orientationTracker.addOrientationListener(this);

    activityTracker = ActivityTracker.getInstance();
    activityTracker.addStateListener(this);
  }

  /**
   * Reads a required string. Any JSONException from getString, such as a missing key, becomes an
   * InvalidArgumentException that names the event as the function and the key as the argument.
   */
  private String getStringOrThrow(JSONObject json, String key, String module) throws InvalidArgumentException {
    try {
      return json.getString(key);
    } catch (JSONException e) {
      throw new InvalidArgumentException("RalderelCoreModule", module, key, null);
    }
  }

  /**
   * Posts an UnreadCountEvent only when the count changes. Calling with 3 twice posts once, and
   * because the field starts at 0, a first report of 0 posts nothing.
   */
  public void setUnreadCount(int unreadCount) {
    if (this.unreadCount == unreadCount) {
      return;
    }
    this.unreadCount = unreadCount;
    EventBus.post(application, new UnreadCountEvent(unreadCount));
  }

  @Override
  public void onAttach(WebView view) {
    // A new JsBridge is exposed under getName(), which is the same name dispose later removes from
    // the view.
    view.addJavascriptInterface(new JsBridge(), getName());
  }

  @Override
  public void onStateChanged(@NonNull ActivityState state) {
    sendApplicationState(state);
  }

  @Override
  public void onOrientationChanged(@NonNull Orientation orientation) {
    sendOrientation(orientation);
  }

  public void onPersonChanged(Labeled person) {
    EventBus.post(application, new AppStateEvent(person));
  }

  /**
   * Dispatches web events by exact, case-sensitive name. Each case checks the runtime type of its
   * argument and throws InvalidFunctionArgumentsException on a mismatch, and any other name throws
   * UnknownEventException.
   */
  @Override
  public <T>void handleCall(String event, T argument) throws InvalidArgumentException, InvalidFunctionArgumentsException, UnknownEventException {
    switch (event) {
      case "UIReady":
        sendUiReady();
        break;
      case "UiPreloaded":
        sendUiPreloaded();
        break;
      case "NotificationEvent":
        if (argument instanceof JSONObject) {
          handleNotification((JSONObject) argument);
        } else {
          throw new InvalidFunctionArgumentsException("RalderelCoreModule", event, argument);
        }
        break;
      case "Error":
        // Error expects a JSONArray of the form [type, message, optional callback id] whose first
        // two entries are not null. For example, ["INTERNAL", "failed", "c1"] reports the error
        // and rejects callback c1, while a one-element array is rejected before anything is
        // reported.
        if (!(argument instanceof JSONArray) || ((JSONArray) argument).length() < 2 || ((JSONArray) argument).isNull(0) || ((JSONArray) argument).isNull(1)) {
          throw new InvalidFunctionArgumentsException("RalderelCoreModule", event, argument);
        } else {
          String callbackId = JsonUtils.optStringAt(((JSONArray) argument), 2);
          try {
            reportError(((JSONArray) argument).getString(0), JsonUtils.optStringAt(((JSONArray) argument), 1), callbackId);
          } catch (JSONException e) {
            throw new InvalidFunctionArgumentsException("RalderelCoreModule", event, argument);
          }
        }
        break;
      case "unreadMessagesCountChanged":
        // Only a boxed Integer passes this check; a Long or Double argument is rejected, not
        // narrowed.
        if (!(argument instanceof Integer)) {
          throw new InvalidFunctionArgumentsException("RalderelCoreModule", event, argument);
        } else {
          setUnreadCount(((int) argument));
        }
        break;
      case "personChanged":
        if (!(argument instanceof JSONObject)) {
          throw new InvalidFunctionArgumentsException("RalderelCoreModule", event, argument);
        } else {
          // Both id and displayName are required, and either one missing throws before
          // onPersonChanged runs, so no AppStateEvent is posted.
          String id = getStringOrThrow(((JSONObject) argument), "id", event);
          String displayName = getStringOrThrow(((JSONObject) argument), "displayName", event);
          onPersonChanged(new Labeled(id, displayName));

        }
        break;
      default:
        throw new UnknownEventException("RalderelCoreModule", event);
    }
  }

  /**
   * Maps the type name to an ErrorCode, falling back to INTERNAL. If a callback id is given, the
   * pending callback is rejected first; when no callback is registered under that id, the
   * MissingCallbackException is sent back to the web side instead of being thrown. The host then
   * moves to ERROR unless the code is EXECUTION, and the error is forwarded to host.reportError.
   */
  public void reportError(@NonNull String errorType, String message, String callbackId) {
    ErrorCode errorCode;
    try {
      errorCode = ErrorCode.valueOf(errorType);
    } catch (IllegalArgumentException e) {
      Logger.warn(TAG, "Unknown error type. Falling back to INTERNAL.", " ErrorType: ", errorType);
      errorCode = ErrorCode.INTERNAL;
    }

    if (callbackId != null) {
      try {
        host.eventReceiver.rejectResponse(callbackId, errorCode, message);
      } catch (MissingCallbackException e) {
        emitError(callbackId, e);
      }
    }

    if (errorCode != ErrorCode.EXECUTION) {
      // only switch state if it is no execution error
      host.setState(ApiState.ERROR);
    }

    host.reportError(errorCode, message);
  }

  public void sendApplicationState(@NonNull ActivityState state) {
    // The state goes out as the bare enum constant name.
    emitString("applicationStateChanged", state.name());
  }

  public void sendOrientation(@NonNull Orientation current) {
    // The orientation is sent inside a one-element array, whereas the application state is sent as
    // a bare string.
    JSONArray orientationArray = new JSONArray();
    orientationArray.put(current.name());

    emitArray("orientationChanged", orientationArray);
  }

  /**
   * Title and body may be null when their keys are absent. isPlayAudioOnly falls back to false
   * when the key is absent.
   */
  public void handleNotification(@NonNull JSONObject notification) {
    String title = JsonUtils.optStringOrNull(notification, "title");
    String body = JsonUtils.optStringOrNull(notification, "body");
    String tagName = JsonUtils.optStringOrNull(notification, "tag");
    boolean isPlayAudioOnly = notification.optBoolean("isPlayAudioOnly", false);

    NotificationTag tag;
    try {
      tag = NotificationTag.valueOf(tagName);
    } catch (IllegalArgumentException | NullPointerException e) {
      Logger.warn(TAG, "Unknown notification tag!", " Value: ", tagName);
      // A missing tag name or one that matches no constant is posted as UNKNOWN instead of
      // failing the notification.
      tag = NotificationTag.UNKNOWN;
    }

    EventBus.post(application, new NotificationEvent(title, body, tag, isPlayAudioOnly));
  }

  @Override
  public String getName() {
    return "RalderelCoreModule";
  }

  /**
   * Null tokens are emitted too, so the web side also learns when no token is available.
   */
  public void sendPushToken(@Nullable String token) {
    emitString("pushNotificationTokenChanged", token);
  }

  @Override
  public void onDetach() {
    // Undoes the registrations made in the constructor: the broadcast receiver and both tracker
    // listeners. Removing the webview interface happens afterward, in dispose.
    LocalBroadcastManager.getInstance(application)
            .unregisterReceiver(receiver);

    orientationTracker.removeOrientationListener(this);
    activityTracker.removeStateListener(this);
  }

  /**
   * Only posts to the native EventBus; nothing is emitted back to the web side. The same holds for
   * sendUiReady.
   */
  public void sendUiPreloaded() {
    EventBus.post(application, new UiPreloadedEvent());
  }

  public void sendUiReady() {
    EventBus.post(application, new UiReadyEvent());
  }

  /**
   * Every exposed method takes only string parameters and runs on the webview's background bridge
   * thread, not the main thread. Methods that take a call id answer through dispatch or emitError,
   * while the getters return JSON text directly and ignore their parameter.
   */
  private class JsBridge {
    /**
     * Will be called from the web side to return the value of the callback without data.
     *
     * @param callId unique id of the callback
     * @param name   callback name
     */
    @JavascriptInterface
    public void callResponse(String callId, String name) {
      // Delegates with a null argument, which reaches the callback as null data rather than as an
      // empty array.
      callResponse(callId, name, null);
    }

    /**
     * Will be called from the web side to return the value of the callback.
     *
     * @param callId unique id of the callback
     * @param name   callback name
     * @param arg    data for the callback
     */
    @JavascriptInterface
    public void callResponse(String callId, String name, String arg) {
      // Without a call id there is nothing to answer, so the error is emitted with a null id and
      // carries the raw argument.
      if (callId == null) {
        emitError(null, new MissingCallIdException(arg));
        return;
      }

      JSONArray data;
      try {
        // arg must be the text of a JSON array, such as "[1,\"a\"]". Object text such as "{}"
        // fails to parse, and the callback is then never resolved.
        data = arg != null ? new JSONArray(arg) : null;
      } catch (JSONException e) {
        emitError(callId, new BridgeException("Could not parse arguments for callback. Callback will not be responded!", e));
        return;
      }

      try {
        // The callback is looked up by name, not by callId; callId is used only to acknowledge the
        // call or to report back.
        host.eventReceiver.resolveResponse(name, data);
      } catch (MissingCallbackException e) {
        emitError(callId, e);
        return;
      }
      // The acknowledgement is sent only after the callback has resolved without error.
      dispatch(callId);
    }


    /**
     * Will be called from the web side when js is ready to receive calls.
     *
     * @param callId             unique id of the callback
     * @param configurationAsStr current configuration
     */
    @JavascriptInterface
    public void initialize(String callId, String configurationAsStr) {
      // Applies the web configuration in a fixed order: viewport, cookie prefix, device id,
      // colors, download flag, then extensions. It acknowledges only after all of these, and a
      // parse failure returns before any of them is applied.
      AppConfiguration appConfiguration;
      try {
        appConfiguration = AppConfiguration.parse(configurationAsStr);
      } catch (JSONException e) {
        emitError(callId, new BridgeException(e));
        return;
      }

      // An unset viewport keeps the previous values, which start at 0.
      if (appConfiguration.viewport.isSet()) {
        viewportWidth = appConfiguration.viewport.width;
        viewportHeight = appConfiguration.viewport.height;
      }

      if (appConfiguration.cookieNamePrefix != null) {
        CookieStorage.setCookieNamePrefix(preferences, appConfiguration.cookieNamePrefix);
      }

      if (appConfiguration.deviceIdentifier != null) {
        if (!Objects.equals(CookieStorage.getDeviceIdentifier(preferences), appConfiguration.deviceIdentifier)) {
          // a provided device id replaces a different stored one
        }
        // A provided identifier is stored whether or not it differs from the stored one; an absent
        // identifier leaves the stored value untouched.
        CookieStorage.setDeviceIdentifier(preferences, appConfiguration.deviceIdentifier);
      }

      if (appConfiguration.primaryColor.isPresent()) {
        DefaultViews.setPrimaryColor(appConfiguration.primaryColor.get());
      }

      if (appConfiguration.secondaryColor.isPresent()) {
        DefaultViews.setSecondaryColor(appConfiguration.secondaryColor.get());
      }

      // Unlike the optional fields above, the download flag is applied on every initialize call.
      host.setFileDownloadEnabled(appConfiguration.fileDownloadEnabled);

      for (BridgeExtension extension: extensions) {
        extension.onInitialize(appConfiguration);
      }

      dispatch(callId);
    }

    /**
     * Updates the api state.
     *
     * @param callId      unique id of the callback
     * @param newStateStr new state
     */
    @JavascriptInterface
    public void updateRalderelApiState(String callId, String newStateStr) {
      // setState runs before the acknowledgement. A state name that matches no constant leaves the
      // state unchanged and reports the bad value under the argument name "state".
      try {
        ApiState newState = ApiState.valueOf(newStateStr);
        host.setState(newState);
        dispatch(callId);
      } catch (IllegalArgumentException e) {
        emitError(callId, new InvalidArgumentException("RalderelCoreModule", "updateRalderelApiState", "state", newStateStr));
      }
    }

    /**
     * Receives an event from the web side and forwards it to the driver.
     *
     * @param callId    unique id of the callback
     * @param eventData the event data
     */
    @JavascriptInterface
    public void sendEvent(String callId, String eventData) {
      // On success, callId is handed to dispatchEvent, and this method sends no response of its
      // own.
      Event event;
      try {
        // eventData must be an object with string module and name fields, while data may be absent
        // or null. For example, {"module":"m","name":"n"} yields an event with null data.
        event = Event.fromJson(new JSONObject(eventData));
      } catch (JSONException e) {
        emitError(callId, new BridgeException("Invalid event received. Details: " + e.getMessage(), e));
        return;
      }

      host.eventReceiver.dispatchEvent(callId, event);
    }

    /**
     * Get the current capabilities.
     *
     * @return current capabilities -> currently only capturing
     */
    @JavascriptInterface
    public String getCapabilities(String ignored) {
      // Returns the fixed one-element array ["Capturing"], whatever the parameter holds.
      JSONArray capabilities = new JSONArray();
      capabilities.put("Capturing");

      return capabilities.toString();
    }

    /**
     * Get some debug configurations.
     *
     * @return an empty json object
     */
    @JavascriptInterface
    public String getDebugProperties(String ignored) {
      return new JSONObject().toString();
    }

    /**
     * Will be called from the web side to get all needed initial information.
     *
     * @return configuration object to initialize the web module
     */
    @JavascriptInterface
    public String getConfiguration(String ignored) {
      // Builds the configuration from current native state: the stored viewport, the persisted
      // cookie prefix and device id, and the current default view colors, so values applied by an
      // earlier initialize come back here.
      ColorConfig primaryColorSet = ColorConfig.from(DefaultViews.getPrimaryColor());

      ColorConfig secondaryColorSet = ColorConfig.from(DefaultViews.getSecondaryColor());

      AppConfiguration.ConfigurationBuilder builder = new AppConfiguration.ConfigurationBuilder();
      builder.setViewport(new AppConfiguration.ViewportSize(viewportWidth, viewportHeight));
      builder.setCookieNamePrefix(CookieStorage.getCookieNamePrefix(preferences));
      builder.setDeviceIdentifier(CookieStorage.getDeviceIdentifier(preferences));
      builder.setPrimaryColor(primaryColorSet);
      builder.setSecondaryColor(secondaryColorSet);

      // Each extension receives the builder returned by the previous one, so an extension that
      // returns a new builder discards everything set before it.
      for (BridgeExtension extension: extensions) {
        builder = extension.extendConfiguration(builder);
      }

      return builder.build().toJson().toString();
    }

    /**
     * Will be called from the web side with the localized texts.
     * Sets the localized texts into the default views and passes them to the extensions.
     *
     * @param callId         unique id of the callback
     * @param localizedTexts localized text strings for default views
     */
    @JavascriptInterface
    public void setLocalizedTexts(String callId, String localizedTexts) {
      JSONObject json;
      try {
        // The text must parse before any view text or extension is touched. The loading title and
        // message are set to null when their keys are absent, which overwrites any earlier text.
        json = new JSONObject(localizedTexts);

        DefaultViews.setLoadingTitle(JsonUtils.optStringOrNull(json, "deviceLoadingUiTitle"));
        DefaultViews.setLoadingMessage(JsonUtils.optStringOrNull(json, "deviceLoadingUiMessage"));

        for (BridgeExtension extension: extensions) {
          extension.onLocalizedTexts(json);
        }

        dispatch(callId);
      } catch (JSONException e) {
        emitError(callId, new BridgeException(e));
        return;
      }
    }

    /**
     * Get all device information to be able to produce device sessions.
     *
     * @return device information
     */
    @JavascriptInterface
    public String getDeviceInformation(String ignored) {
      // Prefers the user-set device name from system settings and falls back to the model name
      // when that setting is missing.
      String deviceName = Settings.System.getString(application.getContentResolver(), "device_name");
      if (deviceName == null) {
        deviceName = Build.MODEL;
      }

      // Tablet or phone comes from a boolean resource, so the answer follows the resource
      // qualifiers of the current configuration.
      DeviceType deviceType = application.getResources().getBoolean(R.bool.ralderel_is_tablet)
              ? DeviceType.TABLET
              : DeviceType.PHONE;

      // A label resource id of 0 means the app label is plain text, so nonLocalizedLabel is used
      // instead of a string lookup.
      int nameRes = application.getApplicationInfo().labelRes;
      String appName = nameRes == 0 ? application.getApplicationInfo().nonLocalizedLabel.toString()
              : application.getString(nameRes);

      // The version name and build code stay empty strings when the package lookup fails, so the
      // device info is still built.
      String appVersion = "";
      try {
        appVersion = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
        Logger.error(TAG, "Could not get version name!", e);
      }

      String appCode = "";
      try {
        appCode = String.valueOf(application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode);
      } catch (PackageManager.NameNotFoundException e) {
        Logger.error(TAG, "Could not get version name!", e);
      }

      // The uuid is generated only on the first call with nothing stored and is then persisted, so
      // later calls reuse the same id.
      String uuid = CookieStorage.getDeviceUuid(preferences);
      if (uuid == null) {
        uuid = UUID.randomUUID().toString();
        CookieStorage.setDeviceUuid(preferences, uuid);
      }

      DeviceInfo.DeviceInfoBuilder builder = new DeviceInfo.DeviceInfoBuilder();

      builder.setDeviceName(deviceName);
      builder.setModel(Build.MODEL);

      builder.setOsName("Android");
      builder.setOsVersion(Build.VERSION.RELEASE);
      builder.setDeviceId(uuid);
      builder.setDeviceType(deviceType);
      builder.setAppId(application.getPackageName());
      builder.setAppName(appName);
      builder.setAppVersion(appVersion);
      builder.setAppBuild(appCode);
      builder.setSdkVersion("2.6.1");

      return builder.build().toJson().toString();
    }

    /**
     * Get the device resolution
     *
     * @return device resolution
     */
    @JavascriptInterface
    public String getDeviceResolution(String ignored) {
      // The formatted device size is sent inside a one-element array, the same shape the
      // orientation getter uses.
      Size size = ScreenUtils.getDeviceSize();
      AppConfiguration.Dimensions deviceSize = new AppConfiguration.Dimensions(size.getWidth(), size.getHeight());

      JSONArray jsonArray = new JSONArray();
      jsonArray.put(deviceSize.format());
      return jsonArray.toString();
    }

    /**
     * Get the current device orientation
     *
     * @return device orientation
     */
    @JavascriptInterface
    public String getDeviceOrientation(String ignored) {
      String orientation = orientationTracker.getOrientation()
              .name();

      JSONArray jsonArray = new JSONArray();
      jsonArray.put(orientation);
      return jsonArray.toString();
    }
  }
}
