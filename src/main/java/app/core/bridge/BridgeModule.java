package app.core.bridge;

import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core.host.WebViewDriver;

import com.ralderel.coresdk.internal.driver.exception.BridgeException;
import com.ralderel.coresdk.internal.driver.exception.InvalidArgumentException;
import com.ralderel.coresdk.internal.driver.exception.InvalidFunctionArgumentsException;
import com.ralderel.coresdk.internal.driver.exception.UnknownEventException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a javascript module that will be added to a webview.
 * It utilizes the {@link android.webkit.JavascriptInterface} to realize its functionality.
 */
public abstract class BridgeModule {
  protected final WebViewDriver host;
  private WebView webView;

  /**
   * Registration with the host happens here, before any subclass constructor body runs, so the
   * host can see this module while subclass fields are still unset.
   */
  protected BridgeModule(WebViewDriver host) {
    this.host = host;
    this.host.registerModule(this);
  }

  /**
   * Will be called when the module is attached to a view.
   * Implementations add their javascript interface to the view here.
   *
   * @param view the view which the module should be attached to
   */
  protected abstract void onAttach(WebView view);

  /**
   * Will be called when the module is disposed, before its javascript interface is removed from the view.
   */
  protected abstract void onDetach();

  /**
   * Handles a call for the given event.
   *
   * @param event    event name
   * @param argument argument
   * @throws InvalidArgumentException           if invalid id or name received
   * @throws InvalidFunctionArgumentsException  if invalid data received
   * @throws UnknownEventException              if the event is unknown
   */
  public abstract <T>void handleCall(String event, T argument) throws InvalidArgumentException, InvalidFunctionArgumentsException, UnknownEventException;

  /**
   * All emit helpers send under getName() as the module name, so the web side routes by that name.
   */
  protected void emitBoolean(@NonNull String name, boolean arg) {
    host.jsBridge.emitBoolean(getName(), name, arg);
  }

  protected void emitStrings(@NonNull String name, @Nullable String[] args, @Nullable WebViewDriver.ResultCallback resultCallback, @Nullable WebViewDriver.ErrorCallback errorCallback) {
    host.jsBridge.callWithResponse(getName(), name, args, resultCallback, errorCallback);
  }

  protected void emitWithCallbacks(@NonNull String name, @Nullable WebViewDriver.ResultCallback resultCallback, @Nullable WebViewDriver.ErrorCallback errorCallback) {
    host.jsBridge.callWithCallbacks(getName(), name, resultCallback, errorCallback);
  }

  protected void emitString(@NonNull String name, @Nullable String arg) {
    host.jsBridge.emitString(getName(), name, arg);
  }

  protected void emitArray(@NonNull String name, @NonNull JSONArray arg) {
    host.jsBridge.emitArray(getName(), name, arg);
  }

  /**
   * Errors are not tagged with the module name, and callId may be null when the failing call
   * carried none.
   */
  protected void emitError(@Nullable String callId, @NonNull BridgeException cause) {
    host.jsBridge.respondWithError(callId, cause);
  }

  protected void emitObject(@NonNull String name, @Nullable JSONObject arg) {
    host.jsBridge.emitObject(getName(), name, arg);
  }

  protected void emit(@NonNull String name) {
    host.jsBridge.emitNull(getName(), name);
  }

  /**
   * Sends an empty success result for callId; the dispatch helpers answer a pending web call, and
   * the emit helpers start a new event.
   */
  protected void dispatch(@NonNull String callId) {
    host.jsBridge.respondWithEmpty(callId);
  }

  protected void dispatchPair(@NonNull String callId, @NonNull String param) {
    host.jsBridge.respondWithData(callId, param);
  }

  protected void dispatchArray(@NonNull String callId, @NonNull JSONArray jsonArray) {
    host.jsBridge.respondWithArray(callId, jsonArray);
  }

  public abstract String getName();

  /**
   * Must run after attach, since webView is set only there. onDetach runs while the javascript
   * interface is still installed, and the host forgets the module last.
   */
  public final void dispose() {
    onDetach();
    webView.removeJavascriptInterface(getName());
    this.host.unregisterModule(this);
  }

  /**
   * The view is stored before onAttach so that dispose can later remove the interface. onAttach
   * must register it under getName(), the name dispose removes.
   */
  public final void attach(WebView view) {
    this.webView = view;
    onAttach(view);
  }
}
