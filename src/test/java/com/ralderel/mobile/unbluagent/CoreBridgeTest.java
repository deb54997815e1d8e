/*
 * Tests the core module's bridge between the page and the app. Calls that return a value directly
 * use page.call's return, while those answered later are read through answersTo. The tests cover
 * configuration exchange, device facts, localized texts, broadcast API state changes, page events
 * reaching an app's RalderelEventReceiver, and answering calls the device starts exactly once.
 * Recorder writes down each hook it hears and is also subclassed by the call tests to watch
 * onCallActiveChanged.
 */
package com.ralderel.mobile.unbluagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralderel.coresdk.internal.ui.utils.DefaultViews;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import app.ErrorCode;
import app.NotificationTag;
import app.RalderelCoreApi;
import app.RalderelEventReceiver;
import app.common.Labeled;
import stubs.AgentPage;

public class CoreBridgeTest extends AppTest {
  private static final String CORE = "RalderelCoreModule";

  /**
   * An app's receiver of the SDK's events, writing down each hook it hears.
   */
  static class Recorder extends RalderelEventReceiver {
    /**
     * Hooks are recorded in arrival order, so tests can compare the whole list.
     */
    final List<String> heard = new ArrayList<>();

    Recorder(Context context) {
      super(context);
    }

    @Override
    protected void onUiReady() {
      heard.add("ui ready");
    }

    @Override
    protected void onUiPreloaded() {
      heard.add("ui preloaded");
    }

    @Override
    protected void onUnreadCountChanged(int count) {
      heard.add("unread " + count);
    }

    @Override
    protected void onPersonChanged(Labeled person) {
      heard.add("person " + person);
    }

    @Override
    protected void onErrorEvent(ErrorCode type, String message) {
      heard.add("error " + type + " " + message);
    }

    @Override
    protected void onNotificationEvent(String title, String body, NotificationTag tag) {
      heard.add("notification " + title + " " + body + " " + tag);
    }

    @Override
    protected void onApiInitialized(boolean initialized) {
      heard.add("initialized " + initialized);
    }
  }

  /**
   * Asserts that there is exactly one answer, which is how the tests check that nothing is
   * answered twice, and returns its kind.
   */
  private static String answer(AgentPage page, String callId) {
    idleUntil("the device answers " + callId, () -> !page.answersTo(callId).isEmpty());
    assertEquals(1, page.answersTo(callId).size());
    return page.answersTo(callId).get(0).get(0);
  }

  private static JSONObject configuration(AgentPage page) throws Exception {
    // getConfiguration returns its JSON directly, so an empty call id is passed.
    return new JSONObject((String) page.call(CORE, "getConfiguration", ""));
  }

  private static List<String> emitted(AgentPage page, String name) {
    // A missing data value is written as the string "null", so a null push token can be compared
    // as text.
    return page.emitted().stream().filter(event -> event.optString("name").equals(name))
        .map(event -> event.opt("data") == null ? "null" : String.valueOf(event.opt("data"))).collect(Collectors.toList());
  }

  @Test
  public void configurationIsExchangedWithThePage() throws Exception {
    loggedIn();
    AgentPage page = AgentPage.current();
    JSONObject sent = configuration(page);
    assertEquals("x-ralderel-", sent.getString("cookieNamePrefix"));
    assertTrue(sent.getString("deviceIdentifier").startsWith("device-"));
    assertEquals(95, sent.getJSONObject("primaryColor").getInt("green"));
    assertEquals(128, sent.getInt("tileSize"));
    assertTrue(sent.getJSONObject("dimensions").getInt("width") > 0);

    String applied = page.nextCallId();
    // initialize overrides the viewport, tile size and cookie prefix; the next getConfiguration
    // reflects all three.
    page.call(CORE, "initialize", applied, "{\"viewport\":{\"width\":300,\"height\":500},\"tileSize\":64,\"cookieNamePrefix\":\"p-\"}");
    assertEquals("deviceResponse", answer(page, applied));
    sent = configuration(page);
    assertEquals(300, sent.getJSONObject("viewport").getInt("width"));
    assertEquals(64, sent.getInt("tileSize"));
    assertEquals("p-", sent.getString("cookieNamePrefix"));

    String malformed = page.nextCallId();
    // Malformed JSON is rejected with a deviceResponseException answer rather than being ignored.
    page.call(CORE, "initialize", malformed, "{viewport");
    assertEquals("deviceResponseException", answer(page, malformed));
  }

  @Test
  public void deviceFactsAndTextsReachThePage() throws Exception {
    loggedIn();
    AgentPage page = AgentPage.current();
    JSONObject device = new JSONObject((String) page.call(CORE, "getDeviceInformation", ""));
    assertEquals("PHONE", device.getString("deviceType"));
    assertEquals(context.getPackageName(), device.getString("appId"));
    assertEquals("Chat Agent", device.getString("appName"));
    assertEquals("1.0", device.getString("appVersion"));
    assertEquals("Android", device.getString("osName"));
    // The device id is the same across calls.
    assertEquals(device.getString("deviceId"),
        new JSONObject((String) page.call(CORE, "getDeviceInformation", "")).getString("deviceId"));
    // The resolution is a one-element array of the form "WIDTHxHEIGHT".
    assertTrue(new JSONArray((String) page.call(CORE, "getDeviceResolution", "")).getString(0).matches("\\d+x\\d+"));
    assertEquals("[\"PORTRAIT\"]", page.call(CORE, "getDeviceOrientation", ""));
    assertEquals("[\"Capturing\"]", page.call(CORE, "getCapabilities", ""));
    assertEquals("{}", page.call(CORE, "getDebugProperties", ""));

    String texts = page.nextCallId();
    // The localized loading title is what the SDK's default loading view then shows.
    page.call(CORE, "setLocalizedTexts", texts, "{\"deviceLoadingUiTitle\":\"Bitte warten\"}");
    assertEquals("deviceResponse", answer(page, texts));
    assertEquals("Bitte warten", DefaultViews.createLoadingView(context).getText().toString());
  }

  @Test
  @Config(qualifiers = "sw600dp")
  public void aTabletSaysSo() throws Exception {
    loggedIn();
    assertEquals("TABLET", new JSONObject((String) AgentPage.current().call(CORE, "getDeviceInformation", "")).getString("deviceType"));
  }

  @Test
  public void statesAreBroadcastAndReadySendsThePushToken() {
    loggedIn();
    AgentPage page = AgentPage.current();
    Recorder recorder = new Recorder(context);
    List<String> states = new ArrayList<>();
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        states.add(intent.getStringExtra("oldState") + ">" + intent.getStringExtra("newState"));
      }
    }, new IntentFilter("com.ralderel.internal.event.RalderelApiStateChange"));
    // The count of tokens sent so far is taken first, so only the token sent after READY is
    // checked.
    int tokens = emitted(page, "pushNotificationTokenChanged").size();

    String unknown = page.nextCallId();
    // A state name the module does not know is rejected.
    page.call(CORE, "updateRalderelApiState", unknown, "SLEEPING");
    assertEquals("deviceResponseException", answer(page, unknown));

    // READY to INIT un-initializes the API; INIT to READY initializes it again. Each change is
    // broadcast as oldState>newState, giving exactly the two entries asserted below.
    page.call(CORE, "updateRalderelApiState", page.nextCallId(), "INIT");
    idleUntil("not initialized", () -> recorder.heard.contains("initialized false"));
    assertFalse(RalderelCoreApi.getInstance().isInitialized());
    page.call(CORE, "updateRalderelApiState", page.nextCallId(), "READY");
    idleUntil("initialized again", () -> recorder.heard.contains("initialized true"));
    assertEquals(List.of("READY>INIT", "INIT>READY"), states);
    idleUntil("the token is sent", () -> emitted(page, "pushNotificationTokenChanged").size() == tokens + 1);
    // Reaching READY sends the push token, which is null here.
    assertEquals("null", emitted(page, "pushNotificationTokenChanged").get(tokens));
  }

  @Test
  public void pageEventsReachTheAppsReceiver() throws Exception {
    loggedIn();
    AgentPage page = AgentPage.current();
    Recorder recorder = new Recorder(context);

    page.sendEvent(CORE, "UIReady", null);
    page.sendEvent(CORE, "UiPreloaded", null);
    page.sendEvent(CORE, "NotificationEvent", new JSONObject().put("title", "Call").put("body", "Anna calls").put("tag", "CALL"));
    // A notification without a tag reaches the receiver as UNKNOWN.
    page.sendEvent(CORE, "NotificationEvent", new JSONObject().put("title", "Chat").put("body", "Untagged"));
    page.sendEvent(CORE, "unreadMessagesCountChanged", 3);
    // Sending the same count twice is heard once: the expected list holds "unread 3" only once, so
    // an unchanged count is not passed on.
    page.sendEvent(CORE, "unreadMessagesCountChanged", 3);
    page.sendEvent(CORE, "unreadMessagesCountChanged", 0);
    // The person reaches the receiver formatted as displayName(id).
    page.sendEvent(CORE, "personChanged", new JSONObject().put("id", "p-1").put("displayName", "Anna"));
    // An Error event's data is [error code, message], with an optional call id as a third element.
    page.sendEvent(CORE, "Error", new JSONArray().put("EXECUTION").put("not now"));
    idleUntil("the events arrive", () -> recorder.heard.size() == 8);
    assertEquals(List.of("ui ready", "ui preloaded", "notification Call Anna calls CALL", "notification Chat Untagged UNKNOWN", "unread 3", "unread 0",
        "person Anna(p-1)", "error EXECUTION not now"), recorder.heard);
    // An EXECUTION error leaves the API initialized, while the AUTHORIZATION error below
    // un-initializes it.
    assertTrue(RalderelCoreApi.getInstance().isInitialized());

    // The call id named in the error is answered with an exception, while the event itself is
    // acknowledged normally.
    String failed = page.sendEvent(CORE, "Error", new JSONArray().put("AUTHORIZATION").put("denied").put("no-such-call"));
    idleUntil("the error arrives", () -> recorder.heard.contains("error AUTHORIZATION denied"));
    assertFalse(RalderelCoreApi.getInstance().isInitialized());
    assertEquals("deviceResponseException", answer(page, "no-such-call"));
    assertEquals("deviceResponse", answer(page, failed));

    // An unknown module or event name is answered with an exception.
    assertEquals("deviceResponseException", answer(page, page.sendEvent("NoSuchModule", "UIReady", null)));
    assertEquals("deviceResponseException", answer(page, page.sendEvent(CORE, "NoSuchEvent", null)));
  }

  @Test
  public void devicesCallsAreAnsweredOnceByThePage() throws Exception {
    loggedIn();
    AgentPage page = AgentPage.current();
    // With answers switched off, the test answers the device's preloadUi call itself through
    // callResponse.
    page.answers = false;
    // Earlier preloadUi calls are counted first, so the one made here is picked out by index.
    int askedToPreload = page.callsTo("preloadUi").size();
    AtomicInteger preloaded = new AtomicInteger();
    RalderelCoreApi.getInstance().preloadUiAsync(result -> preloaded.incrementAndGet(), null);
    idleUntil("the page is asked", () -> page.callsTo("preloadUi").size() > askedToPreload);
    // Element 1 of a recorded call is the call id the device chose.
    String preload = page.callsTo("preloadUi").get(askedToPreload).get(1);

    String first = page.nextCallId();
    // The first response completes the call and runs the callback; a second response for the same
    // id is rejected, and the callback count stays 1.
    page.call(CORE, "callResponse", first, preload, "[]");
    assertEquals("deviceResponse", answer(page, first));
    String again = page.nextCallId();
    page.call(CORE, "callResponse", again, preload, "[]");
    assertEquals("deviceResponseException", answer(page, again));
    assertEquals(1, preloaded.get());

    List<String> errors = new ArrayList<>();
    RalderelCoreApi.getInstance().openConversation("conversation-1", null, new app.ZoneListener() {
      @Override
      public void onZoneError(app.ExecutionErrorType type, String message) {
        errors.add(type + " " + message);
      }

      @Override
      public void onClose() {
      }

      @Override
      public void onUpdate() {
      }
    });
    idleUntil("the page is asked", () -> !page.callsTo("openConversation").isEmpty());
    String open = page.callsTo("openConversation").get(0).get(1);
    // An EXECUTION error naming the open call rejects it, and the listener hears
    // UNEXPECTED_EXECUTION_ERROR with the message.
    page.sendEvent(CORE, "Error", new JSONArray().put("EXECUTION").put("busy").put(open));
    idleUntil("the call is rejected", () -> errors.size() == 1);
    assertEquals("UNEXPECTED_EXECUTION_ERROR busy", errors.get(0));
    // A second error for the already rejected call is answered with an exception, and the listener
    // is not called again.
    page.sendEvent(CORE, "Error", new JSONArray().put("EXECUTION").put("again").put(open));
    assertEquals("deviceResponseException", answer(page, open));
    assertEquals(1, errors.size());
  }

  @Test
  public void appStateAndOrientationChangesReachThePage() {
    loggedIn();
    AgentPage page = AgentPage.current();
    // Pausing and stopping the activity reports BACKGROUND; starting and resuming it reports
    // FOREGROUND.
    controller.pause().stop();
    idleUntil("the page hears of the background", () -> emitted(page, "applicationStateChanged").contains("BACKGROUND"));
    controller.start().resume();
    idleUntil("the page hears of the foreground", () -> emitted(page, "applicationStateChanged").contains("FOREGROUND"));

    Configuration landscape = new Configuration(context.getResources().getConfiguration());
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    ((android.app.Application) context).onConfigurationChanged(landscape);
    idleUntil("the page hears of the orientation", () -> emitted(page, "orientationChanged").contains("[\"LANDSCAPE\"]"));
    assertEquals("[\"LANDSCAPE\"]", page.call(CORE, "getDeviceOrientation", ""));
  }
}
