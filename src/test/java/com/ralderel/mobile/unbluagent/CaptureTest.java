/*
 * Tests the capturing module through the agent page. captureScreen answers with a JSON array of
 * tiles, each with an id, a width and base64 JPEG data; decoded tiles are compared with a drawing
 * of the activity's decor view, allowing a per-channel tolerance. The extra windows the app adds
 * through the window manager are found via Robolectric's shadow: a LinearLayout that takes touches
 * while capturing, and a RelativeLayout for markers. The tests cover low- then high-resolution
 * capture, pause, continue, stop and the error state answering with no tiles, touch forwarding,
 * and a marker that disappears after a while.
 */
package com.ralderel.mobile.unbluagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.AgentPage;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest extends AppTest {
  private static final String CAPTURING = "RalderelCapturingModule";

  /**
   * Waits for the answer and parses its payload, element 2, as the tile array.
   */
  private static JSONArray capture(AgentPage page) throws Exception {
    String request = page.nextCallId();
    page.call(CAPTURING, "captureScreen", request);
    idleUntil("the tiles arrive", () -> !page.answersTo(request).isEmpty());
    return new JSONArray(page.answersTo(request).get(0).get(2));
  }

  /**
   * Linear scan by id; a missing tile fails with the number of tiles seen, which makes a wrong
   * grid size easy to spot.
   */
  private static JSONObject tile(JSONArray tiles, String id) throws Exception {
    for (int i = 0; i < tiles.length(); i++) {
      if (tiles.getJSONObject(i).getString("id").equals(id)) {
        return tiles.getJSONObject(i);
      }
    }
    throw new AssertionError("No " + id + " in " + tiles.length() + " tiles");
  }

  /**
   * Tiles are JPEG, which is lossy, so pixel checks go through assertNear rather than equality.
   */
  private static Bitmap decode(JSONObject tile) throws Exception {
    byte[] jpeg = Base64.decode(tile.getString("data"), Base64.DEFAULT);
    return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
  }

  /**
   * Compares red, green and blue separately and ignores alpha; the failure message shows both
   * colors in hex.
   */
  private static void assertNear(int expected, int actual, int tolerance) {
    assertTrue(Integer.toHexString(actual) + " is not near " + Integer.toHexString(expected),
        Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance
            && Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance
            && Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance);
  }

  /**
   * Only windows whose context is this activity count, so windows belonging to other contexts are
   * left out.
   */
  private static List<View> windows(MainActivity activity) {
    return ((ShadowWindowManagerImpl) shadowOf(activity.getWindowManager())).getViews().stream()
        .filter(view -> view.getContext() == activity).collect(Collectors.toList());
  }

  @Test
  public void captureSendsLowThenHighResolutionTilesOfTheScreen() throws Exception {
    MainActivity activity = loggedIn();
    AgentPage page = AgentPage.current();
    View window = activity.getWindow().getDecorView();
    // Draws the decor view into a bitmap as the reference the tiles are compared against.
    Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(screen));
    // The web view's top in window coordinates is its container's top plus the content view's top.
    int webViewTop = ((View) page.getWebView().getParent()).getTop() + activity.findViewById(android.R.id.content).getTop();

    // The first capture answers with low-resolution tiles and the second with high-resolution
    // tiles.
    JSONArray low = capture(page);
    JSONArray high = capture(page);

    // Ceiling division by the 128-pixel tile size, so a partial tile still counts: a
    // 320-pixel-wide screen gives (320 + 127) / 128 = 3 columns.
    int columns = (screen.getWidth() + 127) / 128;
    int rows = (screen.getHeight() + 127) / 128;
    assertEquals(columns * rows, low.length());
    assertEquals(low.length(), high.length());
    JSONObject first = tile(high, "tile-1");
    assertEquals(129, first.getInt("width"));
    assertEquals(tile(low, "tile-1").getInt("width"), first.getInt("width"));
    // The tolerance is 60 for the low-resolution tile and 12 for the high-resolution one, since
    // the low tile keeps less detail.
    assertNear(screen.getPixel(10, 10), decode(tile(low, "tile-1")).getPixel(10, 10), 60);
    assertNear(screen.getPixel(10, 10), decode(first).getPixel(10, 10), 12);
    // the web view is attached for highlighting: a red frame is painted around it
    assertNear(Color.RED, decode(tile(high, "tile-1")).getPixel(64, webViewTop + 1), 80);
  }

  @Test
  public void pausedAndStoppedCapturingAcknowledgeAndSendNoMoreTiles() throws Exception {
    loggedIn();
    AgentPage page = AgentPage.current();
    capture(page);
    capture(page);

    // The four calls go out back to back without waiting. The third capture after two earlier ones
    // gets no tiles, because the stop that follows answers it with an empty array.
    String paused = page.nextCallId();
    page.call(CAPTURING, "pauseCapturing", paused);
    String resumed = page.nextCallId();
    page.call(CAPTURING, "continueCapturing", resumed);
    String waiting = page.nextCallId();
    page.call(CAPTURING, "captureScreen", waiting);
    String stopped = page.nextCallId();
    page.call(CAPTURING, "stopCapturing", stopped);
    idleUntil("all are answered", () -> !page.answersTo(paused).isEmpty() && !page.answersTo(resumed).isEmpty()
        && !page.answersTo(stopped).isEmpty() && !page.answersTo(waiting).isEmpty());
    assertEquals("[]", page.answersTo(waiting).get(0).get(2));

    // Capturing starts again after a stop; the helper waits for each answer.
    capture(page);
    String afterError = page.nextCallId();
    capture(page);
    // This third capture stays pending until the broadcast state change from READY to ERROR, after
    // which it is answered with an empty array.
    page.call(CAPTURING, "captureScreen", afterError);
    LocalBroadcastManager.getInstance(context).sendBroadcast(new android.content.Intent("com.ralderel.internal.event.RalderelApiStateChange")
        .putExtra("oldState", "READY").putExtra("newState", "ERROR"));
    idleUntil("the error stops capturing", () -> !page.answersTo(afterError).isEmpty());
    assertEquals("[]", page.answersTo(afterError).get(0).get(2));
  }

  @Test
  public void touchesOnTheActivityReachThePageWhileCapturing() throws Exception {
    MainActivity activity = loggedIn();
    AgentPage page = AgentPage.current();
    capture(page);
    // The touch window only appears once capturing has started, so it is awaited.
    idleUntil("the touch window is there", () -> windows(activity).stream().anyMatch(view -> view instanceof LinearLayout));
    View touchWindow = windows(activity).stream().filter(view -> view instanceof LinearLayout).findFirst().get();

    long now = SystemClock.uptimeMillis();
    // A single ACTION_OUTSIDE event at (40, 90) reaches the page as both TOUCH_START and TOUCH_END
    // at the same point.
    touchWindow.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 40, 90, 0));
    // Advances the main looper's clock by 100 ms so that delayed work runs before counting.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    idleUntil("both touches arrive", () -> touches(page).size() == 2);
    // events may reach the page out of order
    assertTrue(touches(page).containsAll(List.of("TOUCH_START 40 90", "TOUCH_END 40 90")));

    // After a pause, a touch at (5, 5) must add nothing, so the count stays at 2.
    page.call(CAPTURING, "pauseCapturing", page.nextCallId());
    touchWindow.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 5, 5, 0));
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(2, touches(page).size());
  }

  /**
   * Flattens each touchEvent's data to "type x y", for example "TOUCH_START 40 90".
   */
  private static List<String> touches(AgentPage page) {
    return page.emitted().stream().filter(event -> event.optString("name").equals("touchEvent"))
        .map(event -> event.optJSONObject("data"))
        .map(data -> data.optString("type") + " " + data.optInt("x") + " " + data.optInt("y"))
        .collect(Collectors.toList());
  }

  @Test
  public void aMarkerShowsOverTheActivityForAWhile() throws Exception {
    MainActivity activity = loggedIn();
    AgentPage page = AgentPage.current();
    // A rectangle marker at (20, 100), sized 80 by 40, with a color given as red, green and blue.
    page.sendEvent(CAPTURING, "MarkerEvent", new JSONObject().put("isPoint", false).put("posX", 20).put("posY", 100)
        .put("width", 80).put("height", 40).put("markerId", "m-1")
        .put("color", new JSONObject().put("red", 255).put("green", 200).put("blue", 0)));
    RelativeLayout container = (RelativeLayout) windows(activity).stream().filter(view -> view instanceof RelativeLayout).findFirst().get();
    View marker = container.getChildAt(0);
    // The marker is the container's first child; its margins place it at posX and posY, and its
    // width exceeds the given 80.
    RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) marker.getLayoutParams();
    assertEquals(20, layout.leftMargin);
    assertEquals(100, layout.topMargin);
    assertTrue(layout.width > 80);

    // The marker window is removed on its own once the looper has run long enough.
    idleUntil("the marker is gone", () -> windows(activity).stream().noneMatch(view -> view instanceof RelativeLayout));
  }
}
