/*
 * Supplies the core API with the objects it needs. createSession builds a WebViewDriver, creates
 * the capturing, call, core, UI and conversation bridge modules on it, and then starts loading.
 * The getters return the navigation resolver and the modules of the latest session. The two
 * modules are therefore null until createSession has run once. execute runs each task at once on
 * the calling thread.
 */
package com.ralderel.agentsdk;

import android.app.Application;

import app.BooleanPredicate;
import app.KeyValueStore;
import app.SessionCallbacks;
import app.capture.module.CapturingModule;
import app.conversation.ConversationApi;
import app.conversation.ConversationModule;
import app.core.bridge.BridgeExtension;
import app.core.bridge.CoreModule;
import app.core.host.UiStateController;
import app.core.host.WebViewDriver;
import app.sdk.core.internal.bridge.call.CallModule;
import app.ui.UiLoadCallback;
import app.ui.UiModule;

import com.ralderel.agentsdk.navigation.FragmentNavigationResolver;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import sdk.core.ApiComponents;

/**
 * Builds the agent session: the web view driver for the agent UI page with its bridge modules.
 */
public class RalderelAgentComponents implements ApiComponents {
  /**
   * createSession replaces this resolver each time, and getUiRegistry returns the current one.
   */
  private FragmentNavigationResolver navigation = new FragmentNavigationResolver();
  private ConversationModule conversationModule;
  private UiModule uiModule;

  @Override
  public void execute(Task task, ApiMarker callback) {
    task.call();
  }

  @Override
  public ConversationApi getStateTracker() {
    return conversationModule;
  }

  @Override
  public UiStateController getUiRegistry() {
    return navigation;
  }

  @Override
  public UiLoadCallback getNotifier() {
    return uiModule;
  }

  /**
   * Each session gets its own navigation state, so its UI counts as never shown until it is.
   */
  @Override
  public WebViewDriver createSession(Application application, KeyValueStore authProvider, SessionCallbacks callbacks,
                                     String baseUrl, String contextPath, String apiKey, String locale, String theme,
                                     List<Pattern> externalLinkPatterns, List<Pattern> allowedPatterns,
                                     Map<String, String[]> initialCookies, Set<Integer> highlightIds,
                                     boolean clearCache, boolean requestCameraPermission, BooleanPredicate backInterceptor) {
    // The resolver is replaced before the driver is built, so the driver and getUiRegistry share
    // the new one.
    navigation = new FragmentNavigationResolver();
    WebViewDriver driver = new WebViewDriver(application, navigation, authProvider, callbacks, baseUrl, contextPath,
        apiKey, locale, theme, externalLinkPatterns, allowedPatterns, requestCameraPermission, backInterceptor);
    CapturingModule capturingModule = new CapturingModule(driver, application, highlightIds);
    CallModule callModule = new CallModule(driver, application);
    // The core module takes the capturing and call modules as its extensions; no reference to it
    // is kept here.
    new CoreModule(driver, application, authProvider, new BridgeExtension[]{capturingModule, callModule});
    uiModule = new UiModule(driver, application);
    conversationModule = new ConversationModule(driver, application);
    // Loading comes last, after every module has been created with this driver; the cookies and
    // clearCache apply to this load.
    driver.load(capturingModule, baseUrl, initialCookies, clearCache);
    return driver;
  }
}
