/*
 * Maps each call the driver makes on the page to its JavaScript function name, which is kept in
 * jsName and read through getJsName.
 */
package app.core.host;

/**
 * The functions of the page's ralderelDeviceResponse object that the driver calls.
 */
public enum JsEvent {
  DEVICE_RESPONSE("deviceResponse"),
  DEVICE_RESPONSE_EXCEPTION("deviceResponseException"),
  EMIT_EVENT("emitEvent"),
  CALL_WITH_RESPONSE("callWithResponse");

  private final String jsName;

  JsEvent(String jsName) {
    this.jsName = jsName;
  }

  public String getJsName() {
    return jsName;
  }
}
