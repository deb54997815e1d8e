/*
 * Links conversation traffic on the bridge to the application's event bus. Incoming calls go
 * through handleCall by function name: "openConversationChanged" stores the conversation id,
 * "layersChanged" parses the layer list and works out whether my own mobile cobrowsing is active,
 * and "requestHideUI" posts a hide request. Outgoing, openConversation emits to the bridge and
 * maps the error code it gets back onto ExecutionErrorType. The conversationId and layersActive
 * fields remember the last state, so OpenConversationChangedEvent and CobrowsingActiveEvent are
 * posted only when that state changes.
 */
package app.conversation;

import android.app.Application;
import android.webkit.WebView;

import app.ErrorCode;
import app.ExecutionErrorType;
import app.VoidCallback;
import app.core.bridge.BridgeModule;
import app.conversation.layer.Layer;
import app.conversation.layer.LayerState;
import app.conversation.layer.LayerType;
import app.event.ui.OpenConversationChangedEvent;
import app.event.ui.UiHideRequestEvent;
import app.core.event.CobrowsingActiveEvent;
import app.core.event.EventBus;
import app.core.host.WebViewDriver;
import app.core.support.JsonUtils;
import app.core.support.Logger;
import app.event.CobrowsingStartEvent;

import com.ralderel.coresdk.internal.driver.exception.InvalidFunctionArgumentsException;
import com.ralderel.coresdk.internal.driver.exception.UnknownEventException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationModule extends BridgeModule implements ConversationApi {

  private static final String TAG = "c";

  private Application application;
  /**
   * Holds the last conversation id received and starts as null. It is compared with
   * Objects.equals, so two nulls in a row post nothing.
   */
  private String conversationId;

  /**
   * Holds the outcome of the last layer list. It starts false, so a first list without an active
   * layer of my own posts no event.
   */
  private boolean layersActive = false;

  public ConversationModule(WebViewDriver webViewDriver, Application application) {
    super(webViewDriver);
    new ArrayList<>();
    this.application = application;
  }

  /**
   * Builds one Layer for each array element, in order, and an empty array gives an empty list. A
   * missing or unknown type falls back to UNKNOWN and a missing or unknown state falls back to
   * INITIAL, each with a warning. A missing id, myLayer, displayed or switchAllowed throws
   * JSONException, which handleCall turns into InvalidFunctionArgumentsException.
   */
  private static List<Layer> parseLayers(JSONArray data) throws JSONException {
    final List<Layer> layers = new ArrayList<>();
    for (int i = 0; i < data.length(); i++) {
      JSONObject layerObject = data.getJSONObject(i);
      final String id = layerObject.getString("id");
      LayerType type = null;
      try {
        // valueOf is case-sensitive, so "mobile_cobrowsing" is not matched and falls back to
        // UNKNOWN.
        type = LayerType.valueOf(layerObject.getString("type"));
      } catch (JSONException | IllegalArgumentException e) {
        type = LayerType.UNKNOWN;
        Logger.warn(TAG,
          "Unknown layer type received.", " Fallback to: ", type.name(),
          "; Received: ", layerObject
          );
      }
      LayerState state = null;
      try {
        state = LayerState.valueOf(layerObject.getString("state"));
      } catch (JSONException | IllegalArgumentException e) {
        state = LayerState.INITIAL;
        Logger.warn(TAG,
          "Unknown layer state received.", " Fallback to: ", state.name(),
          "; Received: ", layerObject
          );
      }
      final String layerOwnerPersonId = JsonUtils.optStringOrNull(layerObject, "layerOwnerPersonId");
      final boolean isMine = layerObject.getBoolean("myLayer");
      final boolean displayed = layerObject.getBoolean("displayed");
      final boolean isSwitchAllowed = layerObject.getBoolean("switchAllowed");
      layers.add(new Layer(
        id,
        type,
        state,
        layerOwnerPersonId,
        isMine,
        displayed,
        isSwitchAllowed
      ));
    }
    return layers;
  }

  @Override
  protected void onAttach(WebView webView) {}

  /**
   * Posts OpenConversationChangedEvent only when the id changes. For example, receiving "a" twice
   * posts once. null is accepted and clears the id.
   */
  public void setConversationId(String conversationId) {
    if (Objects.equals(this.conversationId, conversationId)) {
      return;
    }
    this.conversationId = conversationId;
    EventBus.post(application, new OpenConversationChangedEvent(conversationId));
  }

  @Override
  protected void onDetach() {}

  /**
   * Posts every time it is called, with no check against the previous request.
   */
  public void sendUiRequest(CobrowsingStartEvent reason, String conversationId) {
    EventBus.post(application, new UiHideRequestEvent(reason, conversationId));
  }

  @Override
  public void openConversation(String conversationId, final VoidCallback onSuccess, final ErrorCallback<ExecutionErrorType> onError) {
    // Sends the id as a string array with one element. The success callback ignores any returned
    // data and gets null.
    emitStrings("openConversation", new String[] { conversationId }, data -> onSuccess.onResult(null),
      (errorType, errorMsg) -> {
        // Only ErrorCode.EXECUTION maps to UNEXPECTED_EXECUTION_ERROR, and every other code is
        // reported as FATAL_ERROR.
        ExecutionErrorType executionErrorType = errorType == ErrorCode.EXECUTION ?
          ExecutionErrorType.UNEXPECTED_EXECUTION_ERROR: ExecutionErrorType.FATAL_ERROR;
        onError.onError(executionErrorType, errorMsg);
      });
  }

  @Override
  public <T> void handleCall(final String functionName, final T data)
    throws InvalidFunctionArgumentsException, UnknownEventException {
    if ("openConversationChanged".equals(functionName)) {
      // null gets through this check so that it can clear the id. Any payload that is not a String
      // is rejected.
      if (data != null && !(data instanceof String)) {
        throw new InvalidFunctionArgumentsException("RalderelConversationModule", functionName, data);
      }
      setConversationId((String) data);
    } else if ("layersChanged".equals(functionName)) {
      if (!(data instanceof JSONArray)) {
        throw new InvalidFunctionArgumentsException("RalderelConversationModule", functionName, data);
      }
      final List<Layer> layers;
      try {
        // A JSONException in any one element rejects the whole call, so a partly parsed list is
        // never applied.
        layers = parseLayers((JSONArray) data);
      } catch (JSONException e) {
        throw new InvalidFunctionArgumentsException("RalderelConversationModule", functionName, data);
      }
      updateLayers(layers);
    } else if ("requestHideUI".equals(functionName)) {
      if (!(data instanceof JSONArray)) {
        throw new InvalidFunctionArgumentsException("RalderelConversationModule", functionName, data);
      }
      CobrowsingStartEvent reason;
      try {
        // Element 0 names the reason. A missing element or an unknown name falls back to OTHER and
        // does not fail the call.
        reason = CobrowsingStartEvent.valueOf(((JSONArray) data).getString(0));
      } catch (JSONException | IllegalArgumentException e) {
        CobrowsingStartEvent otherReason = CobrowsingStartEvent.OTHER;
        Logger.warn(TAG,
          String.format("Unknown %s. Falling back to %s;", CobrowsingStartEvent.class.getSimpleName(), otherReason.name()),
          " Got: ", data
          );
        reason = otherReason;
      }
      // Element 1 carries the conversation id that goes with the hide request.
      sendUiRequest(reason, JsonUtils.optStringAt((JSONArray) data, 1));
    } else {
      // Any function name not handled above is rejected.
      throw new UnknownEventException("RalderelConversationModule", functionName);
    }
  }

  /**
   * Reduces the list to one flag and posts CobrowsingActiveEvent only when that flag flips. It
   * goes from false to true when a layer that is mine, ACTIVE and MOBILE_COBROWSING appears, and
   * back to false when no such layer remains. A repeated list with the same outcome posts nothing.
   */
  public void updateLayers(List<Layer> layers) {
    final boolean layersActive = doLayersContainActiveCobrowsing(layers);
    if (this.layersActive == layersActive) {
      return;
    }
    this.layersActive = layersActive;
    EventBus.post(application, new CobrowsingActiveEvent(layersActive));
  }

  /**
   * Returns true only if a single layer meets all three conditions at once. Other types such as
   * SCREEN_SHARING, or states such as ACTIVATING, do not count, and an empty list gives false.
   */
  private boolean doLayersContainActiveCobrowsing(List<Layer> layers) {
    for (Layer layer: layers) {
      if (layer.type == LayerType.MOBILE_COBROWSING && layer.isMine && layer.state == LayerState.ACTIVE) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String getName() {
    // Uses the same name that handleCall puts into its exceptions.
    return "RalderelConversationModule";
  }
}
