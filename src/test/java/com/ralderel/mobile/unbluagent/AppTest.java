/*
 * Base class for Robolectric tests of the app. Before each test it resets shared singletons and
 * starts a collaboration server with an admin account, an agent account and one conversation. It
 * then points both the autoconfig property and the saved settings at that server. Helpers launch
 * MainActivity, type credentials into the home screen, and drive the main looper until a condition
 * holds. Subclasses combine launch, typeAndLogin and idleUntil, or call loggedIn to do all three.
 */
package com.ralderel.mobile.unbluagent;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralderel.mobile.unbluagent.chat.ChatFragment;
import com.ralderel.mobile.unbluagent.settings.AgentSettings;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import app.RalderelCoreApi;
import stubs.AgentPage;
import stubs.CollaborationServer;

/**
 * Runs the app against the stand-in collaboration server, with the settings pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  protected static final String ADMIN = "admin@mail.example";
  protected static final String ADMIN_PASSWORD = "admin-secret";
  protected static final String AGENT = "agent";
  protected static final String AGENT_PASSWORD = "agent-secret";

  /**
   * A new server is created for each test and closed after it.
   */
  protected CollaborationServer server;
  protected Context context;
  protected ActivityController<MainActivity> controller;

  @Before
  public void startServer() throws IOException {
    // Robolectric keeps static fields from test to test: each test's app gets its own broadcasts
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    // and its own snackbar queue, which an earlier test's snackbar would hold up
    ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(),
        "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
    server = new CollaborationServer();
    server.addAccount(ADMIN, ADMIN_PASSWORD);
    server.addAccount("admin+agent@mail.example", AGENT_PASSWORD);
    server.addConversation("conversation-1");
    // Set before the app runs, so login URLs built from this property reach this server.
    System.setProperty("autoconfig.server", server.getBaseUrl());
    context = RuntimeEnvironment.getApplication();
    // Stored before launch, so MainActivity starts already configured for this server.
    AgentSettings.Companion.setBaseUrl(context, server.getBaseUrl());
    AgentSettings.Companion.setApiKey(context, server.getApiKey());
    AgentSettings.Companion.setAdminUser(context, ADMIN);
    AgentSettings.Companion.setAdminPassword(context, ADMIN_PASSWORD);
  }

  @After
  public void stopServer() {
    server.close();
  }

  /**
   * Runs the main looper, with its clock, until the condition holds.
   */
  protected static void idleUntil(String what, BooleanSupplier condition) {
    // The 20 s deadline is wall-clock time, while each round advances the looper clock by 10 ms; a
    // delayed post such as the 300 ms fade needs about 30 rounds.
    long deadline = System.currentTimeMillis() + 20_000;
    while (System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      // The condition is checked only after idling, so even one that is already true costs a 10 ms
      // step.
      if (condition.getAsBoolean()) {
        return;
      }
      try {
        Thread.sleep(2);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }
    fail("Timed out waiting until " + what);
  }

  protected static Fragment currentFragment(MainActivity activity) {
    // Returns whichever fragment occupies the root frame, or null before one is added.
    return activity.getFragmentManager().findFragmentById(R.id.frame_root_layout);
  }

  protected MainActivity launch() {
    return launch(null);
  }

  protected MainActivity launch(Intent intent) {
    // setup runs create, start, post-create, resume and visible; the extra idle then drains the
    // work they posted.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return controller.get();
  }

  /**
   * Types the credentials into the home screen and taps the login button.
   */
  protected static void typeAndLogin(MainActivity activity, String login, String password) {
    ((EditText) activity.findViewById(R.id.email)).setText(login);
    ((EditText) activity.findViewById(R.id.password)).setText(password);
    activity.findViewById(R.id.btn_login).performClick();
  }

  /**
   * Logs in as the agent and waits for the chat screen with the floating UI.
   */
  protected MainActivity loggedIn() {
    return loggedIn(launch());
  }

  protected static MainActivity loggedIn(MainActivity activity) {
    typeAndLogin(activity, AGENT, AGENT_PASSWORD);
    idleUntil("the chat shows the floating UI", () -> currentFragment(activity) instanceof ChatFragment
        && RalderelCoreApi.getInstance().isUiVisible() && AgentPage.current().getWebView().getParent() != null);
    return activity;
  }
}
