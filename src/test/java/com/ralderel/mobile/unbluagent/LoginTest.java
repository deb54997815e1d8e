/*
 * Checks the login form against the test server. A successful login opens the Chat screen with the
 * stub page's WebView placed under the toolbar and opens no conversation. A wrong password shows
 * the server's refusal in a snackbar and stays on the home fragment.
 */
package com.ralderel.mobile.unbluagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderel.mobile.unbluagent.chat.HomeFragment;

import org.junit.Test;

import stubs.AgentPage;

public class LoginTest extends AppTest {

  @Test
  public void loginOpensChatWithTheWebViewUnderTheToolbar() {
    MainActivity activity = loggedIn();

    WebView webView = AgentPage.current().getWebView();
    assertTrue(webView.getParent() instanceof RelativeLayout);
    View container = (View) webView.getParent();
    // The container's top margin must equal the toolbar's height, so the WebView starts just below
    // the toolbar. This only holds once layout has run.
    assertEquals(activity.findViewById(R.id.main_toolbar).getHeight(), ((FrameLayout.LayoutParams) container.getLayoutParams()).topMargin);
    assertEquals("Chat", activity.getSupportActionBar().getTitle());
    // Logging in alone must not ask the page to open a conversation.
    assertTrue(AgentPage.current().callsTo("openConversation").isEmpty());
  }

  @Test
  public void wrongPasswordShowsTheRefusalAndStaysHome() {
    MainActivity activity = launch();
    typeAndLogin(activity, AGENT, "wrong");

    // The refusal arrives asynchronously, so the test waits for the snackbar text instead of
    // reading it straight away.
    idleUntil("the refusal shows", () -> {
      TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
      return text != null && text.getText().toString().contains("Invalid credentials");
    });
    assertTrue(currentFragment(activity) instanceof HomeFragment);
  }
}
