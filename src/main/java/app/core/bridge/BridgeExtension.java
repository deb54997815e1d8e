package app.core.bridge;

import app.core.model.AppConfiguration;

import org.json.JSONObject;

/**
 * Bridge extension interface to extend the bridge module with custom configuration or events.
 */
public interface BridgeExtension {
  /**
   * Extension entrypoint to extend the configuration which will be sent to the webview.
   *
   * @param builder configuration builder created by the default driver
   * @return the extended configuration builder
   */
  AppConfiguration.ConfigurationBuilder extendConfiguration(AppConfiguration.ConfigurationBuilder builder);

  /**
   * Will be called when the webview module is initialized
   *
   * @param config configuration received from the webview
   */
  void onInitialize(AppConfiguration config);

  /**
   * Will be called when localized texts for the views are received
   *
   * @param localizedTexts localized texts received from the web side
   */
  void onLocalizedTexts(JSONObject localizedTexts);
}
