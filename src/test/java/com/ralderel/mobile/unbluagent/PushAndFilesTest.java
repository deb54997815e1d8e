/*
 * Covers push notifications, notification taps, file picking, downloads and shutdown against the
 * stubbed agent page. Push tests build data bundles with payload, feed them straight to
 * RalderelNotificationService, and read NotificationManager through Robolectric shadows. UI
 * requests and conversation changes are recorded into heard by an EventReceiver. File tests call
 * the WebView's chrome client, answer the activity results the app starts, and then check what
 * reaches the page's callback and the upload service.
 */
package com.ralderel.mobile.unbluagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.ralderel.agentsdk.RalderelAgentApi;
import com.ralderel.coresdk.internal.driver.exception.FileUploadService;
import com.ralderel.coresdk.internal.notification.RalderelNotificationService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.AppLifecycle;
import app.RalderelCoreApi;
import app.event.EventReceiver;
import app.event.NotificationReason;
import stubs.AgentPage;

public class PushAndFilesTest extends AppTest {
  /**
   * Filled by listenForUiRequests with entries in the form reason plus account id, or conversation
   * plus id.
   */
  private final List<String> heard = new ArrayList<>();

  /**
   * Nothing keeps a reference to the receiver, so the tests depend on constructing it being enough
   * to receive events.
   */
  private void listenForUiRequests() {
    new EventReceiver(context) {
      @Override
      protected void onNotification(NotificationReason reason, String accountId) {
        heard.add(reason + " " + accountId);
      }

      @Override
      protected void onConversationChanged(String conversationId) {
        heard.add("conversation " + conversationId);
      }
    };
  }

  /**
   * Starts from a full base payload for thread-1 and account-1, then applies the pairs in more in
   * order, so a later pair overwrites a base field. For example, payload("NEW_MESSAGE", "version",
   * "2.0.0") keeps every field but the version. An odd number of values in more throws
   * ArrayIndexOutOfBoundsException at the last key.
   */
  private static Bundle payload(String type, String... more) {
    Bundle data = new Bundle();
    data.putString("ralderel-token", "ralderel");
    data.putString("version", "1.0.0");
    data.putString("notificationType", type);
    data.putString("threadId", "thread-1");
    data.putString("accountId", "account-1");
    for (int i = 0; i < more.length; i += 2) {
      data.putString(more[i], more[i + 1]);
    }
    return data;
  }

  private NotificationManager notifications() {
    return context.getSystemService(NotificationManager.class);
  }

  @Test
  public void pushMessagesShowCancelAndRequestTheUi() {
    launch();
    listenForUiRequests();
    assertNotNull(notifications().getNotificationChannel("NEW_MESSAGES"));
    // Sets the app's process as the foreground process before the service is created.
    ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), 1, null);
    app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(List.of(app));
    // Creating the service must add the INCOMING_CALLS channel. NEW_MESSAGES already exists after
    // launch.
    RalderelNotificationService service = Robolectric.buildService(RalderelNotificationService.class).create().get();
    assertNotNull(notifications().getNotificationChannel("INCOMING_CALLS"));

    // A different version, a different token and an unknown type must each be dropped, so no
    // notification is posted.
    service.onMessageReceived(new RemoteMessage(payload("NEW_MESSAGE", "notificationCount", "2", "version", "2.0.0")));
    service.onMessageReceived(new RemoteMessage(payload("NEW_MESSAGE", "notificationCount", "2", "ralderel-token", "other")));
    service.onMessageReceived(new RemoteMessage(payload("SOMETHING_ELSE")));
    assertEquals(0, shadowOf(notifications()).size());

    // With the notification fields present, the message is posted with its thread id as tag and id
    // 0 on the NEW_MESSAGES channel, and its tap intent carries the thread id.
    service.onMessageReceived(new RemoteMessage(payload("NEW_MESSAGE", "notificationCount", "2",
        "gcm.n.e", "1", "gcm.n.title", "Anna", "gcm.n.body", "Are you there?", "gcm.n.sound", "default")));
    Notification shown = shadowOf(notifications()).getNotification("thread-1", 0);
    assertEquals("Anna", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Are you there?", shown.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("thread-1", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("threadId"));
    assertEquals("NEW_MESSAGES", shown.getChannelId());
    // A second thread gets its own notification under tag thread-2, without touching thread-1.
    service.onMessageReceived(new RemoteMessage(payload("NEW_MESSAGE", "notificationCount", "1", "threadId", "thread-2",
        "gcm.n.e", "1", "gcm.n.title", "Ben", "gcm.n.body", "Hello")));
    Notification second = shadowOf(notifications()).getNotification("thread-2", 0);
    assertEquals("thread-2", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("threadId"));

    // A count of 0 for thread-1 cancels that thread's notification.
    service.onMessageReceived(new RemoteMessage(payload("NEW_MESSAGE", "notificationCount", "0")));
    assertNull(shadowOf(notifications()).getNotification("thread-1", 0));

    // A CALLING call state must request the UI with reason INCOMING_CALL for the payload's
    // account.
    service.onMessageReceived(new RemoteMessage(payload("CALL", "callState", "CALLING")));
    idleUntil("the UI is requested", () -> heard.contains("INCOMING_CALL account-1"));
    // Posts the earlier notification again, so that the IDLE message has a notification to cancel.
    notifications().notify("thread-1", 0, shown);
    service.onMessageReceived(new RemoteMessage(payload("CALL", "callState", "IDLE")));
    assertNull(shadowOf(notifications()).getNotification("thread-1", 0));
  }

  /**
   * Starting MainActivity twice from the same tapped intent must request the UI only once.
   * Counting the NEW_MESSAGES entries after the second start shows that it did not repeat the
   * request.
   */
  @Test
  public void anActivityStartedFromANotificationOpensItsConversationOnce() {
    loggedIn();
    listenForUiRequests();
    Intent tapped = new Intent(context, MainActivity.class);
    tapped.putExtras(payload("NEW_MESSAGE", "conversationId", "conversation-1"));

    Robolectric.buildActivity(MainActivity.class, tapped).setup();
    idleUntil("the UI is requested and the conversation opens",
        () -> heard.contains("NEW_MESSAGES account-1") && heard.contains("conversation conversation-1"));
    Robolectric.buildActivity(MainActivity.class, tapped).setup();
    // Runs any pending work from the second start before counting, so a late duplicate would still
    // show up.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals(1, heard.stream().filter(request -> request.startsWith("NEW_MESSAGES")).count());
  }

  /**
   * When the tap starts the app before login, the conversation must be opened through the page
   * after login, exactly once. The fifth field of the recorded call holds the arguments as a JSON
   * array.
   */
  @Test
  public void aNotificationThatStartedTheAppOpensItsConversationAfterLogin() {
    Intent tapped = new Intent(context, MainActivity.class);
    tapped.putExtras(payload("NEW_MESSAGE", "conversationId", "conversation-1"));

    loggedIn(launch(tapped));
    AgentPage page = AgentPage.current();
    idleUntil("the page is asked", () -> !page.callsTo("openConversation").isEmpty());
    // Idling again gives a second openConversation call the chance to arrive before the count is
    // checked.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals(1, page.callsTo("openConversation").size());
    assertEquals("[\"conversation-1\"]", page.callsTo("openConversation").get(0).get(4));
  }

  /**
   * Minimal FileChooserParams for opening a single file of any type, without capture.
   */
  private static WebChromeClient.FileChooserParams chooser() {
    return new WebChromeClient.FileChooserParams() {
      @Override
      public int getMode() {
        return MODE_OPEN;
      }

      @Override
      public String[] getAcceptTypes() {
        return new String[]{"*/*"};
      }

      @Override
      public boolean isCaptureEnabled() {
        return false;
      }

      @Override
      public CharSequence getTitle() {
        return null;
      }

      @Override
      public String getFilenameHint() {
        return null;
      }

      @Override
      public Intent createIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
      }
    };
  }

  /**
   * Collects the actions of the extra intents the chooser offers beside its main one. If the
   * chooser has no EXTRA_INITIAL_INTENTS, the loop throws NullPointerException.
   */
  private static List<String> offered(Intent chooser) {
    List<String> actions = new ArrayList<>();
    for (android.os.Parcelable intent : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
      actions.add(((Intent) intent).getAction());
    }
    return actions;
  }

  /**
   * With the camera granted, the chooser offers image, video and sound capture. The picked URI
   * must reach the page's callback and must also be handed to FileUploadService as the intent
   * data.
   */
  @Test
  public void pickedFilesGoToThePageAndAreUploaded() {
    MainActivity activity = loggedIn();
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    WebView webView = AgentPage.current().getWebView();
    List<Uri[]> picked = new ArrayList<>();

    // Returning true tells the WebView that the app has taken over the file request.
    assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, picked::add, chooser()));
    idleUntil("the chooser opens", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(List.of("android.media.action.IMAGE_CAPTURE", "android.media.action.VIDEO_CAPTURE",
        "android.provider.MediaStore.RECORD_SOUND"), offered(chooser));
    Uri file = Uri.parse("content://files/report.pdf");
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));

    idleUntil("the page gets the file", () -> picked.size() == 1);
    assertEquals(file, picked.get(0)[0]);
    Intent upload = shadowOf(activity.getApplication()).getNextStartedService();
    assertEquals(FileUploadService.class.getName(), upload.getComponent().getClassName());
    assertEquals(file, upload.getData());
    // the system starts the sticky service again without an intent after it killed it
    assertEquals(Service.START_STICKY, Robolectric.buildService(FileUploadService.class).create().get().onStartCommand(null, 0, 1));
  }

  /**
   * Without the camera permission, the app first asks for it. A denial (-1,
   * PackageManager.PERMISSION_DENIED) leaves only sound recording on offer, and cancelling the
   * chooser answers the page with an empty array rather than null.
   */
  @Test
  public void withoutTheCameraACancelledChooserAnswersEmpty() {
    MainActivity activity = loggedIn();
    WebView webView = AgentPage.current().getWebView();
    List<Uri[]> picked = new ArrayList<>();

    shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, picked::add, chooser());
    idleUntil("the camera is asked for", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA})
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{-1}));
    idleUntil("the chooser opens", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(List.of("android.provider.MediaStore.RECORD_SOUND"), offered(chooser));
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);

    idleUntil("the page hears of it", () -> picked.size() == 1);
    assertEquals(0, picked.get(0).length);
  }

  /**
   * The download listener must hand the file to DownloadManager, with the title taken from the
   * content disposition and a Cookie header that carries the session's JSESSIONID.
   */
  @Test
  public void aDownloadGoesToTheDownloadManagerWithTheSessionCookie() {
    loggedIn();
    WebView webView = AgentPage.current().getWebView();
    String file = server.getBaseUrl() + "/ralderel/fileDownload/f-1";

    shadowOf(webView).getDownloadListener().onDownloadStart(file, "agent", "attachment; filename=\"report.pdf\"", "application/pdf", 1234);

    DownloadManager downloads = context.getSystemService(DownloadManager.class);
    assertEquals(1, shadowOf(downloads).getRequestCount());
    DownloadManager.Request request = shadowOf(downloads).getRequest(0);
    assertEquals(Uri.parse(file), shadowOf(request).getUri());
    assertEquals("report.pdf", shadowOf(request).getTitle());
    assertTrue(shadowOf(request).getRequestHeaders().stream()
        .anyMatch(header -> header.first.equals("Cookie") && header.second.contains("JSESSIONID=")));
  }

  /**
   * Terminating the application must shut the SDK down: getInstance then throws
   * IllegalStateException, and the WebView is destroyed.
   */
  @Test
  public void terminatingTheAppShutsTheSdkDown() {
    loggedIn();
    WebView webView = AgentPage.current().getWebView();

    ((android.app.Application) context).onTerminate();

    assertThrows(IllegalStateException.class, RalderelCoreApi::getInstance);
    assertTrue(shadowOf(webView).wasDestroyCalled());
    // the host terminates the app once more after the test: give it an API to shut down
    AppLifecycle.initialize((android.app.Application) context, new RalderelAgentApi());
  }
}
