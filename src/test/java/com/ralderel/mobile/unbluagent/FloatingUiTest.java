/*
 * Exercises the floating agent UI against a stubbed agent page and the test server: showing and
 * hiding it, opening conversations, events pushed from the page, back navigation, URL rules and a
 * page the server refuses. Each test records what callbacks, listeners and broadcast receivers
 * hear into the shared heard list, in arrival order, then compares that list with the expected
 * sequence. idleUntil keeps running the app until a condition holds. Setting answers to false on
 * the stub page lets a test reply to a recorded call itself, for example with an Error event that
 * carries the second field of that recorded call.
 */
package com.ralderel.mobile.unbluagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralderel.mobile.unbluagent.chat.HomeFragment;
import com.ralderel.mobile.unbluagent.notification.AgentManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import app.CompletionListener;
import app.ExecutionErrorType;
import app.RalderelCoreApi;
import app.ZoneListener;
import app.core.host.WebViewDriver;
import app.event.CobrowsingStartEvent;
import app.event.EventReceiver;
import app.event.TransitionType;
import kotlin.Unit;
import sdk.core.ApiCore;
import stubs.AgentPage;

public class FloatingUiTest extends AppTest {
  /**
   * Shared by every recorder in a test, and several asserts compare it as a whole list, so its
   * order matters. JUnit builds a new test instance for each test, so it starts empty every time.
   */
  private final List<String> heard = new ArrayList<>();

  /**
   * Writes down what the listeners, callbacks and the app's UI receivers hear.
   */
  private class Listener implements CompletionListener, ZoneListener {
    @Override
    public void onFinished() {
      heard.add("finished");
    }

    /**
     * Labelled for the case the tests use it for: beforeInitializationTheListenerHearsIt expects
     * this once for each call made before the API is initialized.
     */
    @Override
    public void onUpdate() {
      heard.add("not initialized");
    }

    /**
     * Labelled for the case the tests use it for: opening a conversation before the UI was ever
     * shown is expected to end here, synchronously.
     */
    @Override
    public void onClose() {
      heard.add("never shown");
    }

    /**
     * Keeps only the enum name, so tests compare against ExecutionErrorType constants by name,
     * such as UNEXPECTED_EXECUTION_ERROR or FATAL_ERROR.
     */
    @Override
    public void onZoneError(ExecutionErrorType type, String message) {
      heard.add(type.name());
    }
  }

  /**
   * The receiver is never stored, so the tests depend on constructing it being enough to receive
   * events. Call this before the action whose broadcasts must be heard.
   */
  private void listenToUiEvents() {
    new EventReceiver(context) {
      @Override
      protected void onVisibilityTransition(TransitionType type) {
        heard.add(type.name());
      }

      @Override
      protected void onIsVisible(boolean visible) {
        heard.add("visible " + visible);
      }

      @Override
      protected void onConversationChanged(String conversationId) {
        heard.add("conversation " + conversationId);
      }

      @Override
      protected void onCobrowsingStarting(CobrowsingStartEvent reason, String conversationId) {
        heard.add("hide " + reason + " " + conversationId);
      }

      @Override
      protected void onUiOpenChanged(boolean open) {
        heard.add("call ui " + open);
      }
    };
  }

  /**
   * Picks the visibilityChanged events that the app emitted into the page and keeps their data in
   * emission order. optString means an event without a name never matches instead of throwing.
   */
  private static List<String> visibilityPushes(AgentPage page) {
    List<String> pushes = new ArrayList<>();
    for (JSONObject event : page.emitted()) {
      if (event.optString("name").equals("visibilityChanged")) {
        pushes.add(event.optString("data"));
      }
    }
    return pushes;
  }

  /**
   * Hiding must run the callback first, then FADE_OUT, FADED_OUT and the visibility broadcast. It
   * must also detach the WebView's old container from the window and move the WebView out of it.
   * Showing must put the WebView back under the activity's content view.
   */
  @Test
  public void showAndHideMoveTheWebViewAndTellEveryone() {
    MainActivity activity = loggedIn();
    AgentPage page = AgentPage.current();
    WebView webView = page.getWebView();
    View container = (View) webView.getParent();
    listenToUiEvents();
    RalderelCoreApi<?> api = RalderelCoreApi.getInstance();

    api.showUi(false, result -> heard.add("hidden"), null);
    idleUntil("the UI is hidden", () -> heard.contains("visible false"));
    assertEquals(List.of("hidden", TransitionType.FADE_OUT.name(), TransitionType.FADED_OUT.name(), "visible false"), heard);
    assertFalse(api.isUiVisible());
    assertNull(container.getParent());
    assertNotSame(container, webView.getParent());
    // The page must also be told of the change through a visibilityChanged push with data false.
    idleUntil("the page hears it", () -> visibilityPushes(page).contains("false"));

    heard.clear();
    // A Listener is passed this time, so onFinished adds "finished". Its order relative to the
    // callback is not checked, so both entries are removed before the order of the UI events is
    // compared.
    api.showUi(true, result -> heard.add("shown"), new Listener());
    idleUntil("the UI shows", () -> heard.contains("visible true"));
    assertTrue(api.isUiVisible());
    assertTrue(heard.containsAll(List.of("shown", "finished")));
    heard.removeAll(List.of("shown", "finished"));
    assertEquals(List.of(TransitionType.FADE_IN.name(), TransitionType.FADED_IN.name(), "visible true"), heard);
    // The WebView's new parent sits directly in the activity's content view.
    assertEquals(activity.findViewById(android.R.id.content), ((View) webView.getParent()).getParent());
    // Only the last push is checked, because the earlier hide already left "false" in the list.
    idleUntil("the page hears it", () -> visibilityPushes(page).get(visibilityPushes(page).size() - 1).equals("true"));

    heard.clear();
    // With answers off, the stub page does not reply to the preload, and the test answers it with
    // an error below.
    page.answers = false;
    // Counting the earlier calls first means the call made by this preload is found at index
    // asked.
    int asked = page.callsTo("preloadUi").size();
    api.preloadUiAsync(result -> heard.add("preloaded"), null);
    idleUntil("the page is asked", () -> page.callsTo("preloadUi").size() > asked);
    // The Error data is the type, the message and the second field of the recorded preload call,
    // which ties the failure to that call.
    String failed = page.sendEvent("RalderelCoreModule", "Error",
        new JSONArray().put("EXECUTION").put("no").put(page.callsTo("preloadUi").get(asked).get(1)));
    // A non-empty answer shows the app has handled the event. After that the success callback must
    // not have run, and with a null listener nothing else gets recorded.
    idleUntil("the failure is in", () -> !page.answersTo(failed).isEmpty());
    assertFalse(heard.contains("preloaded"));
  }

  /**
   * launch() without logging in leaves the API uninitialized. Each of the three calls is expected
   * to be refused through its own listener's onUpdate, and no success callback may run.
   */
  @Test
  public void beforeInitializationTheListenerHearsIt() {
    launch();
    RalderelCoreApi<?> api = RalderelCoreApi.getInstance();
    api.showUi(true, result -> heard.add("shown"), new Listener());
    api.openConversation("conversation-1", result -> heard.add("opened"), new Listener());
    api.preloadUiAsync(result -> heard.add("preloaded"), new Listener());
    idleUntil("each hears it", () -> heard.size() == 3);
    assertEquals(List.of("not initialized", "not initialized", "not initialized"), heard);
  }

  @Test
  public void conversationsOpenThroughThePageAndWaitForTheUi() {
    launch();
    listenToUiEvents();
    // A one-element array lets the lambda set the flag. The Kotlin callbacks must return
    // Unit.INSTANCE.
    boolean[] initialized = {false};
    // Initializes the API directly through AgentManager, without the login form, so no UI has been
    // shown yet.
    AgentManager.getLazyInstance().getValue().reinitialize(server.getBaseUrl(), server.getApiKey(), ADMIN, ADMIN_PASSWORD,
        () -> {
          initialized[0] = true;
          return Unit.INSTANCE;
        }, error -> Unit.INSTANCE);
    idleUntil("the API is initialized", () -> initialized[0]);
    RalderelCoreApi<?> api = RalderelCoreApi.getInstance();

    api.openConversation("conversation-1", result -> heard.add("opened"), new Listener());
    // Checked without idling: the refusal must come synchronously from openConversation itself.
    assertEquals(List.of("never shown"), heard);
    // The internal uiOpenConversation broadcast for conversation-1, followed by showing the UI,
    // must lead to the conversation-changed event once the UI is up.
    LocalBroadcastManager.getInstance(context).sendBroadcast(
        new Intent("com.ralderel.internal.event.uiOpenConversation").putExtra("conversationId", "conversation-1"));
    api.showUi(true, null, null);
    idleUntil("the waiting conversation opens", () -> heard.contains("conversation conversation-1"));

    heard.clear();
    // conversation-1 is expected to succeed and conversation-9 to fail with
    // UNEXPECTED_EXECUTION_ERROR. Both are waited for together, because their order is not fixed.
    api.openConversation("conversation-1", result -> heard.add("opened"), new Listener());
    api.openConversation("conversation-9", result -> heard.add("opened"), new Listener());
    idleUntil("both are answered", () -> heard.contains("opened") && heard.contains(ExecutionErrorType.UNEXPECTED_EXECUTION_ERROR.name()));
    AgentPage page = AgentPage.current();
    page.answers = false;
    int asked = page.callsTo("openConversation").size();
    api.openConversation("conversation-1", result -> heard.add("opened"), new Listener());
    idleUntil("the page is asked", () -> page.callsTo("openConversation").size() > asked);
    // An INTERNAL error sent by the page for this call is expected to reach the listener as
    // FATAL_ERROR.
    page.sendEvent("RalderelCoreModule", "Error",
        new JSONArray().put("INTERNAL").put("broken").put(page.callsTo("openConversation").get(asked).get(1)));
    idleUntil("the error arrives", () -> heard.contains(ExecutionErrorType.FATAL_ERROR.name()));
  }

  /**
   * Only layers of type MOBILE_COBROWSING with myLayer true drive the co-browsing state. Another
   * layer alone gives nothing, mine gives true, mine plus another gives no change, and an empty
   * list gives false. So exactly two cobrowsing entries come before the hide request and the call
   * UI event.
   */
  @Test
  public void thePagesConversationEventsReachTheApp() throws Exception {
    loggedIn();
    listenToUiEvents();
    new app.RalderelEventReceiver(context) {
      @Override
      protected void onCoBrowsingChanged(boolean active) {
        heard.add("cobrowsing " + active);
      }
    };
    AgentPage page = AgentPage.current();
    JSONObject mine = new JSONObject().put("id", "l1").put("type", "MOBILE_COBROWSING").put("state", "ACTIVE")
        .put("myLayer", true).put("displayed", true).put("switchAllowed", true);
    // Copying through the JSON text keeps mine unchanged when myLayer is set to false on the copy.
    JSONObject others = new JSONObject(mine.toString()).put("myLayer", false);
    page.sendEvent("RalderelConversationModule", "layersChanged", new JSONArray().put(others));
    page.sendEvent("RalderelConversationModule", "layersChanged", new JSONArray().put(mine));
    page.sendEvent("RalderelConversationModule", "layersChanged", new JSONArray().put(mine).put(others));
    page.sendEvent("RalderelConversationModule", "layersChanged", new JSONArray());
    page.sendEvent("RalderelConversationModule", "requestHideUI", new JSONArray().put("MOBILE_COBROWSING_STARTING").put("conversation-1"));
    page.sendEvent("RalderelUiModule", "callUiOpenChanged", true);
    // Waiting for exactly four entries and then comparing the full list also shows that the first
    // and third layer updates produce no event, as long as such an event would have arrived within
    // the wait.
    idleUntil("all arrive", () -> heard.size() == 4);
    assertEquals(List.of("cobrowsing true", "cobrowsing false", "hide MOBILE_COBROWSING_STARTING conversation-1", "call ui true"), heard);
  }

  /**
   * Sends only ACTION_DOWN, and the tests expect that to be enough to trigger back handling.
   */
  private static void back(WebView webView) {
    webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
  }

  /**
   * Back follows the page's hash routes: from a file view to its conversation, and from messaging
   * to the overview. At the root, back does nothing until root navigation is allowed; after that
   * it hides the UI.
   */
  @Test
  public void backInTheWebViewFollowsThePageAndLeavesAtTheRootWhenAllowed() throws Exception {
    loggedIn();
    WebView webView = AgentPage.current().getWebView();
    String page = webView.getUrl();

    webView.loadUrl(page + "#/conversation/c-1/files/report");
    back(webView);
    assertEquals(page + "#/conversation/c-1", webView.getUrl());
    webView.loadUrl(page + "#/conversation/c-1/messaging");
    back(webView);
    assertEquals(page + "#/overview", webView.getUrl());
    back(webView);
    // Back at the overview is swallowed while root navigation is not allowed, so the UI stays
    // visible.
    assertTrue(RalderelCoreApi.getInstance().isUiVisible());

    // The driver is reached by reflection through ApiCore's private session field on the API
    // instance. The cast assumes that the session is a WebViewDriver.
    Field session = ApiCore.class.getDeclaredField("session");
    session.setAccessible(true);
    ((WebViewDriver) session.get(RalderelCoreApi.getInstance())).setRootNavigationAllowed(true);
    back(webView);
    idleUntil("the UI is hidden", () -> !RalderelCoreApi.getInstance().isUiVisible());
  }

  /**
   * Requests for resources on other hosts get a 403 response, while the server's own resources
   * pass through (null). Links to other hosts and mailto links open an outside activity, and other
   * schemes are swallowed without starting anything.
   */
  @Test
  public void urlRulesGuardTheWebView() throws Exception {
    MainActivity activity = loggedIn();
    AgentPage page = AgentPage.current();
    WebView webView = page.getWebView();
    WebViewClient client = shadowOf(webView).getWebViewClient();

    assertEquals(403, client.shouldInterceptRequest(webView, AgentPage.request("https://elsewhere.example/x.js")).getStatusCode());
    assertNull(client.shouldInterceptRequest(webView, AgentPage.request(server.getBaseUrl() + "/ralderel/app.js")));
    assertTrue(client.shouldOverrideUrlLoading(webView, AgentPage.request("https://elsewhere.example/help")));
    assertEquals("https://elsewhere.example/help", shadowOf(activity).getNextStartedActivity().getDataString());
    assertTrue(client.shouldOverrideUrlLoading(webView, AgentPage.request("mailto:support@helpdesk.test")));
    assertEquals("mailto:support@helpdesk.test", shadowOf(activity).getNextStartedActivity().getDataString());
    // ftp is consumed (true), yet no activity may be started for it.
    assertTrue(client.shouldOverrideUrlLoading(webView, AgentPage.request("ftp://elsewhere.example/file")));
    assertNull(shadowOf(activity).getNextStartedActivity());

    // The download URL stays in the WebView (false) until the page's initialize call sets
    // fileDownloadEnabled to false. After that it is blocked.
    String download = server.getBaseUrl() + "/ralderel/fileDownload/f-1";
    assertFalse(client.shouldOverrideUrlLoading(webView, AgentPage.request(download)));
    page.call("RalderelCoreModule", "initialize", page.nextCallId(), "{\"fileDownloadEnabled\":false}");
    assertTrue(client.shouldOverrideUrlLoading(webView, AgentPage.request(download)));

    List<String> errors = new ArrayList<>();
    // Reuses CoreBridgeTest's Recorder and overrides only onErrorEvent.
    new CoreBridgeTest.Recorder(context) {
      @Override
      protected void onErrorEvent(app.ErrorCode type, String message) {
        errors.add(type.name());
      }
    };
    // A WebView authentication error and then an HTTP 401 on the page URL must arrive as
    // AUTHENTICATION and AUTHORIZATION, in that order, and must leave the API uninitialized.
    client.onReceivedError(webView, AgentPage.request(webView.getUrl()), new android.webkit.WebResourceError() {
      @Override
      public int getErrorCode() {
        return WebViewClient.ERROR_AUTHENTICATION;
      }

      @Override
      public CharSequence getDescription() {
        return "proxy login";
      }
    });
    client.onReceivedHttpError(webView, AgentPage.request(webView.getUrl()),
        new android.webkit.WebResourceResponse("text/plain", "UTF-8", 401, "Unauthorized", null, null));
    idleUntil("both errors arrive", () -> errors.size() == 2);
    assertEquals(List.of("AUTHENTICATION", "AUTHORIZATION"), errors);
    assertFalse(RalderelCoreApi.getInstance().isInitialized());
  }

  @Test
  public void aPageTheServerRefusesFailsTheLogin() {
    // Stored before launch, so the app uses the wrong key from the start and the server refuses
    // the page during login.
    com.ralderel.mobile.unbluagent.settings.AgentSettings.Companion.setApiKey(context, "not-the-key");
    MainActivity activity = launch();
    typeAndLogin(activity, AGENT, AGENT_PASSWORD);
    idleUntil("the error shows", () -> {
      TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
      return text != null && text.getText().toString().contains("Forbidden");
    });
    // A refused page must keep the user on the home fragment instead of opening chat.
    assertTrue(currentFragment(activity) instanceof HomeFragment);
  }
}
