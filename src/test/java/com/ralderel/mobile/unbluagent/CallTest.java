/*
 * Drives the call module through the agent page: each request goes out with a fresh call id, the
 * test waits for its answer, and the answer becomes either its payload or that payload prefixed
 * with "error: ". Events the module emits are filtered by module name, and the last one of each
 * name is read. The main test walks a whole call: permissions, session, publisher, a second
 * Session publishing as the visitor, video layout, audio route, snapshots and disconnect. Along
 * the way it checks the window's keep-screen-on flag and the callActive hook. Other tests cover a
 * publisher replaced from another thread, calls refused without a session, and denied permissions.
 */
package com.ralderel.mobile.unbluagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.AgentPage;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallTest extends AppTest {
  private static final String CALL = "RalderelCallModule";

  /**
   * Keeps only events whose "module" is CALL. optString gives "" for a missing key, so events
   * without a module are dropped rather than throwing.
   */
  private static List<JSONObject> events(AgentPage page) {
    List<JSONObject> events = new ArrayList<>();
    for (JSONObject event : page.emitted()) {
      if (event.optString("module").equals(CALL)) {
        events.add(event);
      }
    }
    return events;
  }

  /**
   * The data of the last event of that name; events may reach the page out of order.
   */
  private static Object event(AgentPage page, String name) {
    // Later matches overwrite earlier ones, so the last event of that name wins. A null result
    // means none has arrived yet, which the idleUntil conditions rely on.
    Object data = null;
    for (JSONObject event : events(page)) {
      if (event.optString("name").equals(name)) {
        // An event with no "data" yields its own name, so callers can still test for non-null on
        // events that carry nothing, such as PublishedEvent.
        data = event.opt("data") == null ? name : event.opt("data");
      }
    }
    return data;
  }

  /**
   * The bridge takes the call id as the first argument, so it is put in front of the caller's
   * arguments. Element 0 of the answer is its kind and element 2 its payload. For example, a
   * deviceResponse with payload "" returns "", and a failure whose payload starts "Session should
   * be initialized" returns "error: Session should be initialized...", which the tests match with
   * startsWith.
   */
  private static String call(AgentPage page, String method, Object... args) {
    String callId = page.nextCallId();
    Object[] withId = new Object[args.length + 1];
    withId[0] = callId;
    System.arraycopy(args, 0, withId, 1, args.length);
    page.call(CALL, method, withId);
    // Blocks by idling the main looper until at least one answer for this call id exists; only the
    // first answer is read.
    idleUntil(method + " is answered", () -> !page.answersTo(callId).isEmpty());
    List<String> answer = page.answersTo(callId).get(0);
    return answer.get(0).equals("deviceResponse") ? answer.get(2) : "error: " + answer.get(2);
  }

  /**
   * A visitor in the same video session, publishing from another device.
   */
  private Publisher visitorPublishes(Session visitor) {
    // Every callback is ignored; the visitor is observed only through the events emitted to the
    // agent page.
    visitor.setSessionListener(new Session.SessionListener() {
      @Override
      public void onConnected(Session session) {
      }

      @Override
      public void onDisconnected(Session session) {
      }

      @Override
      public void onStreamReceived(Session session, Stream stream) {
      }

      @Override
      public void onStreamDropped(Session session, Stream stream) {
      }

      @Override
      public void onError(Session session, OpentokError error) {
      }
    });
    // Connects with the same token the agent used, then publishes a camera named "Visitor"; its
    // stream reaches the page as StreamRecivedEvent.
    visitor.connect("token-1");
    Publisher camera = new Publisher.Builder(context).name("Visitor").build();
    visitor.publish(camera);
    return camera;
  }

  @Test
  public void aCallConnectsPublishesSubscribesAndEnds() throws Exception {
    MainActivity activity = loggedIn();
    AgentPage page = AgentPage.current();
    WebView webView = page.getWebView();
    // Both permissions are granted before the request, so requestPublishingPermissions answers ""
    // here, unlike the denied case in the last test.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    List<Boolean> callActive = new ArrayList<>();
    // Nothing here keeps a reference to this Recorder; the test reads only what it adds to
    // callActive, in order, so the end can demand exactly [true, false].
    new CoreBridgeTest.Recorder(context) {
      @Override
      protected void onCallActiveChanged(boolean active) {
        callActive.add(active);
      }
    };

    assertEquals("", call(page, "requestPublishingPermissions"));
    assertEquals("", call(page, "initSession", "session-1", "token-1"));
    assertEquals("", call(page, "connectToSession", "token-1"));
    idleUntil("the session is connected", () -> callActive.contains(true));
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertEquals("", call(page, "initPublisher", "Agent", true, true, "HIGH"));
    assertEquals("", call(page, "publishLocalStreamToSession"));
    // Both events are awaited together because they may reach the page in either order.
    idleUntil("the stream is published", () -> "SPEAKER".equals(event(page, "AudioOutputChangedEvent"))
        && event(page, "PublishedEvent") != null);
    // published again after an unpublish, the same publisher tells of its sound
    assertEquals("", call(page, "unpublishLocalStreamFromSession"));
    assertEquals("", call(page, "publishLocalStreamToSession"));
    assertEquals("", call(page, "publishAudio", false));
    // Boolean.FALSE.equals keeps waiting while the event is absent, since event returns null until
    // then.
    idleUntil("the page hears the sound is off", () -> Boolean.FALSE.equals(event(page, "AudioPublishedChangedEvent")));

    Session visitor = new Session.Builder(context, "session-1", "token-1").build();
    Publisher visitorCamera = visitorPublishes(visitor);
    idleUntil("the visitor's stream arrives", () -> event(page, "StreamRecivedEvent") != null);
    // The event's data is a JSONObject, and its streamId is what subscribeToStream needs.
    String streamId = ((JSONObject) event(page, "StreamRecivedEvent")).getString("streamId");
    assertEquals("", call(page, "subscribeToStream", streamId));
    // The arguments are x, y, width and height, as the layout checks below show: 10 becomes the
    // layout x and 100 its width.
    assertEquals("", call(page, "adjustSubscriberContainerPosition", 10f, 20f, 100f, 80f));
    assertEquals("", call(page, "adjustPublisherContainerPosition", 200f, 20f, 60f, 80f));
    // Layout happens only after idling, so the wait also requires the first child to have a
    // non-zero width.
    idleUntil("both videos are laid out", () -> webView.getChildCount() == 2 && webView.getChildAt(0).getWidth() > 0);
    // the publisher's own video stays in front
    assertEquals("Agent", webView.getChildAt(1).getContentDescription());
    View subscriber = webView.getChildAt(0);
    View publisher = webView.getChildAt(1);
    AbsoluteLayout.LayoutParams subscriberLayout = (AbsoluteLayout.LayoutParams) subscriber.getLayoutParams();
    assertEquals(10, subscriberLayout.x);
    assertEquals(100, subscriberLayout.width);

    // The route toggles from SPEAKER, reported on publishing, to EARPIECE, and the answer is the
    // new route.
    assertEquals("EARPIECE", call(page, "changeAudioOutput"));
    assertFalse(context.getSystemService(AudioManager.class).isSpeakerphoneOn());
    // The answer is a JSON array with one object per subscriber, holding its streamId and a base64
    // PNG of its current frame.
    JSONObject snapshot = new JSONArray(call(page, "getSubscriberSnapshots")).getJSONObject(0);
    assertEquals(streamId, snapshot.getString("streamId"));
    byte[] png = Base64.decode(snapshot.getString("base64Data"), Base64.DEFAULT);
    Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
    assertEquals(0xFF2E7D32, picture.getPixel(50, 40));

    // Stopping the visitor's video emits StreamPublishStateChangedEvent and hides the subscriber's
    // view; disconnecting the visitor then emits StreamDroppedEvent.
    visitorCamera.setPublishVideo(false);
    idleUntil("the visitor's video stops", () -> event(page, "StreamPublishStateChangedEvent") != null);
    idleUntil("its view hides", () -> subscriber.getVisibility() == View.GONE);
    visitor.disconnect();
    idleUntil("the visitor's stream is dropped", () -> event(page, "StreamDroppedEvent") != null);

    assertEquals("", call(page, "disconnectFromSession"));
    // callActive must hold exactly true then false, so a second true or a repeated false fails the
    // test.
    idleUntil("the call ends", () -> callActive.equals(List.of(true, false)));
    idleUntil("the page hears of it", () -> event(page, "SessionDisconnectedEvent") != null);
    idleUntil("the screen may sleep", () -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
    // the camera is let go
    assertEquals(0, webView.getChildCount());
    // The publisher view is both removed from the web view and set GONE.
    assertEquals(View.GONE, publisher.getVisibility());
    // a new session has neither until the page makes them
    assertEquals("", call(page, "initSession", "session-1", "token-1"));
    // After a new initSession, both the publisher and the subscriber from the earlier session are
    // gone, so these calls fail.
    assertTrue(call(page, "publishAudio", true).startsWith("error: Publisher should be initialized"));
    assertTrue(call(page, "getSubscriberSnapshots").startsWith("error: Subscriber should be initialized"));
  }

  @Test
  public void aPublisherMadeAgainFromTheBridgesThreadReplacesTheFirst() throws Exception {
    loggedIn();
    AgentPage page = AgentPage.current();
    WebView webView = page.getWebView();
    assertEquals("", call(page, "initPublisher", "Agent", true, true, "HIGH"));
    idleUntil("its video shows", () -> webView.getChildCount() == 1);
    View first = webView.getChildAt(0);

    // the web view calls the bridge on a thread of its own
    Thread bridge = new Thread(() -> page.call(CALL, "initPublisher", page.nextCallId(), "Agent", true, true, "LOW"));
    // join makes sure the second initPublisher call has been made before the main looper is idled;
    // its answer is not awaited.
    bridge.start();
    bridge.join();
    // The child count stays 1 with a different view, so the second publisher replaces the first
    // instead of being stacked on it.
    idleUntil("the new video shows", () -> webView.getChildCount() == 1 && webView.getChildAt(0) != first);
    assertEquals(View.GONE, first.getVisibility());
  }

  @Test
  public void withoutASessionCallsAreRefused() {
    loggedIn();
    AgentPage page = AgentPage.current();
    // Methods that take one argument get a dummy "x"; they are refused before it is looked at.
    for (String method : new String[]{"connectToSession", "subscribeToStream"}) {
      assertTrue(call(page, method, "x").startsWith("error: Session should be initialized"));
    }
    for (String method : new String[]{"publishLocalStreamToSession", "cycleVideo", "changeAudioOutput", "getSubscriberSnapshots"}) {
      assertTrue(call(page, method).startsWith("error: Session should be initialized"));
    }
    assertTrue(call(page, "publishAudio", true).startsWith("error: Session should be initialized"));
    assertTrue(call(page, "adjustPublisherContainerPosition", 0f, 0f, 1f, 1f).startsWith("error: Session should be initialized"));
    // These two succeed without a session, even with a quality name the module does not know.
    assertEquals("", call(page, "initPublisher", "Agent", true, false, "NO_SUCH_QUALITY"));
    assertEquals("", call(page, "disconnectFromSession"));

    assertEquals("", call(page, "initSession", "session-2", "token-2"));
    // With a session, an unknown stream id fails as an invalid argument rather than for lack of a
    // session.
    assertTrue(call(page, "subscribeToStream", "no-such-stream").startsWith("error: Invalid argument"));
  }

  @Test
  public void deniedPermissionsRejectTheCallAndSaySo() {
    MainActivity activity = loggedIn();
    AgentPage page = AgentPage.current();
    String callId = page.nextCallId();
    // Sent without the call helper so that the raw answer kind, deviceResponseException, can be
    // checked.
    page.call(CALL, "requestPublishingPermissions", callId);
    idleUntil("the permissions are asked for", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
    // Robolectric's permission result carries the names and a matching results array; -1 is
    // PackageManager.PERMISSION_DENIED, so both are denied.
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA})
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{-1, -1}));
    idleUntil("the call is rejected", () -> !page.answersTo(callId).isEmpty());
    assertEquals("deviceResponseException", page.answersTo(callId).get(0).get(0));
    assertTrue(page.answersTo(callId).get(0).get(2).startsWith("Call was rejected"));
    assertEquals("Camera and microphone are needed for calls", ShadowToast.getTextOfLatestToast());
  }
}
