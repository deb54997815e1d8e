/*
 * Tests MainActivity's screens and their wiring to the SDK. Covered are logging out through the
 * back dialog, a second login hearing each event once, and rotation keeping the chat fragment with
 * the web view's container placed under the toolbar. Also covered are the top offset following the
 * open conversation, SDK events reaching the current fragment, intent extras choosing a fragment,
 * and teardown on destroy. Many checks read Robolectric's log entries under the "BaseFragment"
 * tag.
 */
package com.ralderel.mobile.unbluagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralderel.mobile.unbluagent.chat.ChatFragment;
import com.ralderel.mobile.unbluagent.chat.HomeFragment;
import com.ralderel.mobile.unbluagent.chat.SettingsFragment;
import com.ralderel.mobile.unbluagent.notification.NotificationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.RalderelCoreApi;
import stubs.AgentPage;

public class ChatScreenTest extends AppTest {

  /**
   * Matches whole log messages only, so partial text does not count.
   */
  private static boolean logged(String text) {
    return ShadowLog.getLogsForTag("BaseFragment").stream().anyMatch(log -> log.msg.equals(text));
  }

  @Test
  public void backAsksToLogOutAndOkEndsTheSessionAndClearsTheLogin() {
    MainActivity activity = loggedIn();
    WebView webView = AgentPage.current().getWebView();

    // Back shows a dialog whose message mentions "terminate"; its positive button logs out.
    activity.onBackPressed();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("terminate"));
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

    idleUntil("the login screen is back", () -> currentFragment(activity) instanceof HomeFragment);
    // Logging out leaves the SDK neither visible nor initialized, destroys the web view, clears
    // the email field and restores the title.
    assertFalse(RalderelCoreApi.getInstance().isUiVisible());
    assertFalse(RalderelCoreApi.getInstance().isInitialized());
    assertTrue(shadowOf(webView).wasDestroyCalled());
    assertEquals("", ((TextView) activity.findViewById(R.id.email)).getText().toString());
    assertEquals(" Chat Agent", activity.getSupportActionBar().getTitle());
  }

  @Test
  public void aSecondLoginHearsEachEventOnce() {
    MainActivity activity = loggedIn();
    activity.onBackPressed();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idleUntil("the login screen is back", () -> currentFragment(activity) instanceof HomeFragment);
    // The receiver is registered only after the first logout, so only the second login's
    // broadcasts are counted.
    List<Boolean> initialized = new ArrayList<>();
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        initialized.add(intent.getBooleanExtra("isInitialized", false));
      }
    }, new IntentFilter("com.ralderel.event.ApiIsInitialized"));

    loggedIn(activity);
    // Exactly one true shows that the second login did not deliver the initialized broadcast
    // twice.
    assertEquals(1, Collections.frequency(initialized, true));
    AgentPage page = AgentPage.current();
    LocalBroadcastManager.getInstance(context).sendBroadcast(
        new Intent("com.ralderel.internal.event.uiOpenConversation").putExtra("conversationId", "conversation-1"));
    idleUntil("the page is asked", () -> !page.callsTo("openConversation").isEmpty());
    // One more idle lets any duplicate openConversation call through before counting, so a double
    // registration would show as 2.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, page.callsTo("openConversation").size());
  }

  @Test
  public void rotatingKeepsTheChatAndTellsThePage() {
    MainActivity activity = loggedIn();
    AgentPage page = AgentPage.current();
    // A landscape copy of the configuration is delivered to both the application and the activity
    // controller.
    Configuration landscape = new Configuration(activity.getResources().getConfiguration());
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    activity.getApplication().onConfigurationChanged(landscape);
    controller.configurationChange(landscape);

    idleUntil("the page hears of the orientation", () -> page.emitted().toString().contains("LANDSCAPE"));
    // The same activity instance survives, so the change is handled without recreating it.
    assertSame(activity, controller.get());
    assertTrue(currentFragment(activity) instanceof ChatFragment);
    View container = (View) page.getWebView().getParent();
    // The web view's container hangs off the content view, with a top margin equal to the
    // toolbar's height.
    assertSame(activity.findViewById(android.R.id.content), container.getParent());
    assertEquals(activity.findViewById(R.id.main_toolbar).getHeight(), ((FrameLayout.LayoutParams) container.getLayoutParams()).topMargin);
  }

  @Test
  public void toolbarOffsetFollowsTheOpenConversation() {
    MainActivity activity = loggedIn();
    int toolbarHeight = activity.findViewById(R.id.main_toolbar).getHeight();
    FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) ((android.view.View) AgentPage.current().getWebView().getParent()).getLayoutParams();
    assertEquals(toolbarHeight, layout.topMargin);

    // An open conversation moves the UI to the top (top space 0); JSONObject.NULL sends a JSON
    // null meaning none is open, which puts it back under the toolbar.
    AgentPage.current().sendEvent("RalderelConversationModule", "openConversationChanged", "conversation-1");
    idleUntil("the UI moves up", () -> RalderelCoreApi.getInstance().getTopSpace() == 0);
    layout = (FrameLayout.LayoutParams) ((android.view.View) AgentPage.current().getWebView().getParent()).getLayoutParams();
    assertEquals(0, layout.topMargin);

    AgentPage.current().sendEvent("RalderelConversationModule", "openConversationChanged", JSONObject.NULL);
    idleUntil("the UI moves under the toolbar", () -> RalderelCoreApi.getInstance().getTopSpace() == toolbarHeight);
  }

  @Test
  public void sdkEventsReachTheCurrentScreen() {
    MainActivity activity = loggedIn();
    assertTrue(logged("onApiIsInitialized: true"));

    AgentPage.current().sendEvent("RalderelCoreModule", "NotificationEvent",
        new JSONObject(java.util.Map.of("title", "New message", "body", "Hello", "tag", "MESSAGE")));
    idleUntil("the notification arrives", () -> logged("onNotification: New message, Hello, MESSAGE"));

    // An action the receiver does not handle is logged with the Intent's toString.
    activity.ralderelBroadcastReceiver.onReceive(activity, new Intent("com.example.Other"));
    assertTrue(logged("onUnknownEventReceive: Intent { act=com.example.Other }"));
  }

  @Test
  public void intentWithAScreenClassOpensItAndOtherExtrasAreIgnored() {
    MainActivity activity = launch();
    Object home = currentFragment(activity);
    String screenKey = NotificationHelper.Companion.getFragmentClassKey();

    // A string is not a fragment class, so the extra is ignored and home stays.
    controller.newIntent(new Intent(activity, MainActivity.class).putExtra(screenKey, "not a screen"));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(currentFragment(activity) instanceof HomeFragment);

    // A fragment class opens that screen, the open-chat flag is passed on as its argument, and one
    // back stack entry is added.
    controller.newIntent(new Intent(activity, MainActivity.class).putExtra(screenKey, SettingsFragment.class)
        .putExtra(NotificationHelper.Companion.getOpenChatKey(), true));
    idleUntil("the settings open", () -> currentFragment(activity) instanceof SettingsFragment);
    assertTrue(currentFragment(activity).getArguments().getBoolean(NotificationHelper.Companion.getOpenChatKey()));
    assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());

    // the home screen, kept for the back stack, opens as it is
    controller.newIntent(new Intent(activity, MainActivity.class).putExtra(screenKey, HomeFragment.class));
    idleUntil("home is back", () -> currentFragment(activity) instanceof HomeFragment);
    // The very same home fragment instance is shown again rather than a new one.
    assertSame(home, currentFragment(activity));
  }

  @Test
  public void closingUnregistersTheReceiversAndCancelsTheNotification() {
    MainActivity activity = launch();
    NotificationManager notifications = activity.getSystemService(NotificationManager.class);
    // Posts a notification with id 1 on the "agent_app" channel so that destroy can be seen
    // cancelling it.
    notifications.notify(1, new NotificationCompat.Builder(activity, "agent_app").setSmallIcon(R.drawable.ic_launcher).build());

    controller.pause().stop().destroy();

    assertNull(shadowOf(notifications).getNotification(1));
    // Clearing the log removes the earlier initialized message, so only a receiver still
    // registered after destroy could write it.
    ShadowLog.clear();
    LocalBroadcastManager.getInstance(activity).sendBroadcast(
        new Intent("com.ralderel.event.ApiIsInitialized").putExtra("isInitialized", true));
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(logged("onApiIsInitialized: true"));
  }
}
