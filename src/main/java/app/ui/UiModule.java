/*
 * Connects UI state to the bridge in both directions. An inner receiver on LocalBroadcastManager
 * turns visibility broadcasts and the API becoming ready into "visibilityChanged" emits. The
 * module also forwards the incoming "callUiOpenChanged" call to the event bus as
 * CallOpenChangedEvent. onResult asks the bridge to "preloadUi". The receiver registers itself
 * when the module is constructed and is unregistered only in onDetach, so it listens from
 * construction until detach, not just while the module is attached.
 */
package app.ui;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.RalderelCoreApi;
import app.VoidCallback;
import app.core.bridge.BridgeModule;
import app.event.ui.CallOpenChangedEvent;
import app.core.event.EventBus;
import app.core.host.WebViewDriver;
import app.core.model.ApiState;
import app.core.support.Logger;

import com.ralderel.coresdk.internal.driver.exception.InvalidFunctionArgumentsException;
import com.ralderel.coresdk.internal.driver.exception.UnknownEventException;

public class UiModule extends BridgeModule implements UiLoadCallback {

  private static final String TAG = "d";

  private Application application;
  /**
   * Must be unregistered in onDetach, or it keeps receiving broadcasts after the module is
   * detached.
   */
  private UiEventReceiver eventReceiver;

  public UiModule(WebViewDriver webViewDriver, Application application) {
    super(webViewDriver);
    this.application = application;
    // Creating the receiver also registers it with the application's LocalBroadcastManager.
    eventReceiver = new UiEventReceiver();
  }

  public void sendVisibility(boolean isVisible) {
    emitBoolean("visibilityChanged", isVisible);
  }

  @Override
  public void onResult(VoidCallback onSuccess) {
    // On success the callback gets null. A failure is only logged, so onSuccess is never called on
    // error and the caller is not told about it.
    emitWithCallbacks("preloadUi", data -> onSuccess.onResult(null),
      (errorType, errorMsg) -> Logger.error(TAG,
          "Failed to preload Ui.",
          " Error: ", errorType,
          "; Reason: ", errorMsg));
  }

  @Override
  protected void onAttach(WebView webView) {}

  /**
   * Posts on every call, even when the value has not changed.
   */
  public void setUiOpen(boolean isUiOpen) {
    EventBus.post(application, new CallOpenChangedEvent(isUiOpen));
  }

  @Override
  protected void onDetach() {
    LocalBroadcastManager.getInstance(application).unregisterReceiver(eventReceiver);
  }

  @Override
  public <T> void handleCall(final String functionName, final T data)
    throws InvalidFunctionArgumentsException, UnknownEventException {
    if ("callUiOpenChanged".equals(functionName)) {
      // Only a Boolean payload is accepted. null, or a string such as "true", is rejected.
      if (!(data instanceof Boolean)) {
        throw new InvalidFunctionArgumentsException("RalderelUiModule", functionName, data);
      }
      setUiOpen((Boolean) data);
    } else {
      throw new UnknownEventException("RalderelUiModule", functionName);
    }
  }

  @Override
  public String getName() {
    return "RalderelUiModule";
  }

  private class UiEventReceiver extends BroadcastReceiver {
    public UiEventReceiver() {
      IntentFilter eventsFilter = new IntentFilter();
      eventsFilter.addAction("com.ralderel.internal.event.uiUiVisibilityChange");
      eventsFilter.addAction("com.ralderel.internal.event.RalderelApiStateChange");
      // Registers against the application context, so the receiver is tied to the module and not
      // to any activity.
      LocalBroadcastManager.getInstance(application).registerReceiver(this, eventsFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      if ("com.ralderel.internal.event.uiUiVisibilityChange".equals(intent.getAction())) {
        // If the extra is missing, the UI counts as not visible.
        sendVisibility(intent.getBooleanExtra("visible", false));
      } else if ("com.ralderel.internal.event.RalderelApiStateChange".equals(intent.getAction())) {
        ApiState newState;
        try {
          // An unknown state name is treated as ERROR, which never triggers a visibility update.
          newState = ApiState.valueOf(intent.getStringExtra("newState"));
        } catch (IllegalArgumentException e) {
          newState = ApiState.ERROR;
        }
        // Sends visible=true only when the state is READY and the core API reports itself
        // initialized. Any other state sends nothing at all, and this branch never sends false.
        if (newState == ApiState.READY && RalderelCoreApi.getInstance().isInitialized()) {
          sendVisibility(true);
        }
      } else {
        // An action outside the two registered ones is only logged.
        Logger.warn(TAG, "Unknown event for UI module received!", " Intent: ", intent);
      }
    }

  }
}
