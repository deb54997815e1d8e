/*
 * Collects device and app facts into a JSONObject, with each builder setter storing one key. build
 * wraps that same object without copying it, and toJson returns it, so later setter calls on the
 * builder still show up in a DeviceInfo already built.
 */
package app.core.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device facts the page asks for, as built by DeviceInfoBuilder.
 */
public class DeviceInfo {
  private final JSONObject json;

  private DeviceInfo(JSONObject json) {
    this.json = json;
  }

  public JSONObject toJson() {
    return json;
  }

  public static class DeviceInfoBuilder {
    private final JSONObject json = new JSONObject();

    /**
     * put with a null value removes the key instead of storing it; a checked JSONException is
     * rethrown unchecked, so the setters need no throws clause.
     */
    private void put(String key, Object value) {
      try {
        json.put(key, value);
      } catch (JSONException e) {
        throw new IllegalArgumentException("No valid device info!?!", e);
      }
    }

    public void setDeviceName(String deviceName) {
      put("deviceName", deviceName);
    }

    public void setModel(String model) {
      put("model", model);
    }

    public void setOsName(String osName) {
      put("osName", osName);
    }

    public void setOsVersion(String osVersion) {
      put("osVersion", osVersion);
    }

    public void setDeviceId(String deviceId) {
      put("deviceId", deviceId);
    }

    public void setDeviceType(DeviceType deviceType) {
      // Stored as the enum name, PHONE or TABLET; a null type throws NullPointerException at
      // name().
      put("deviceType", deviceType.name());
    }

    public void setAppId(String appId) {
      put("appId", appId);
    }

    public void setAppName(String appName) {
      put("appName", appName);
    }

    public void setAppVersion(String appVersion) {
      put("appVersion", appVersion);
    }

    public void setAppBuild(String appBuild) {
      put("appBuild", appBuild);
    }

    public void setSdkVersion(String sdkVersion) {
      put("sdkVersion", sdkVersion);
    }

    public DeviceInfo build() {
      return new DeviceInfo(json);
    }
  }
}
