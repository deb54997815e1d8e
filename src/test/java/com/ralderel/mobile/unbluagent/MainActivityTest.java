/*
 * Runs MainActivity under Robolectric without the shared AppTest setup. The first launch must use
 * the agent application class and show the login form and a Settings menu item. Back on a
 * recreated activity with no fragment opened must be handled without throwing.
 */
package com.ralderel.mobile.unbluagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;

import com.ralderel.agentsdk.RalderelAgentApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void launchShowsLoginFormAndSettingsMenu() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    // Runs the work posted during setup before the views and the menu are checked.
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(RuntimeEnvironment.getApplication() instanceof RalderelAgentApplication);
    assertNotNull(activity.findViewById(R.id.email));
    assertNotNull(activity.findViewById(R.id.password));
    assertNotNull(activity.findViewById(R.id.btn_login));
    MenuItem settings = shadowOf(activity).getOptionsMenu().findItem(R.id.action_settings);
    assertEquals("Settings", settings.getTitle().toString());
  }

  @Test
  public void backOnARecreatedActivityIsHandledByTheActivity() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    // as after a change the manifest does not handle, such as the language: no fragment has
    // been opened, so no back press listener is set
    controller.recreate();

    // The test passes if this call does not throw.
    controller.get().onBackPressed();
  }
}
