/*
 * Robolectric tests of the settings screen, reached through the action bar's settings item. They
 * check that the preference summaries mirror the values stored through AgentSettings, with the
 * password masked. They also check that editing a preference updates both its summary and the
 * stored value, and that up returns home. The remaining tests check that the autoconfigure button
 * stores the server's base URL and API key, or shows a not-found or empty-fields dialog and stores
 * nothing. Each test launches the activity and opens the screen with openSettings, then waits with
 * idleUntil for each asynchronous result before asserting.
 */
package com.ralderel.mobile.unbluagent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.TextView;

import com.ralderel.mobile.unbluagent.chat.HomeFragment;
import com.ralderel.mobile.unbluagent.chat.SettingsFragment;
import com.ralderel.mobile.unbluagent.settings.AgentSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTest {

  /**
   * The cast runs only after the wait has seen a SettingsFragment, so it never meets the fragment
   * that was showing before the click.
   */
  private SettingsFragment openSettings(MainActivity activity) {
    shadowOf(activity).clickMenuItem(R.id.action_settings);
    idleUntil("the settings open", () -> currentFragment(activity) instanceof SettingsFragment);
    return (SettingsFragment) currentFragment(activity);
  }

  /**
   * String.valueOf turns a missing summary into the text "null", so a comparison then fails
   * instead of throwing.
   */
  private static String summary(SettingsFragment settings, int key) {
    return String.valueOf(settings.findPreference(settings.getString(key)).getSummary());
  }

  /**
   * Gives null when no dialog was shown or the latest one is no longer showing; an equals check
   * against it then stays false and idleUntil keeps waiting.
   */
  private static String dialogMessage() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
  }

  /**
   * Runs the button's click listener directly rather than clicking a view; a preference without a
   * listener would throw a NullPointerException here.
   */
  private void autoconfigure(SettingsFragment settings) {
    Preference button = settings.findPreference(settings.getString(R.string.autoconfigure));
    button.getOnPreferenceClickListener().onPreferenceClick(button);
  }

  @Test
  public void summariesShowTheSettingsAndFollowAChangeAndUpGoesHome() {
    MainActivity activity = launch();
    SettingsFragment settings = openSettings(activity);

    assertEquals(server.getBaseUrl(), summary(settings, R.string.spref_base_url));
    assertEquals(ADMIN, summary(settings, R.string.spref_admin_user));
    // The password shows as one asterisk per character, so an 8-character password gives
    // "********".
    assertEquals("*".repeat(ADMIN_PASSWORD.length()), summary(settings, R.string.spref_admin_password));
    assertEquals("Settings", activity.getSupportActionBar().getTitle());

    ((EditTextPreference) settings.findPreference(settings.getString(R.string.spref_api_key))).setText("key-2");
    idleUntil("the summary follows", () -> "key-2".equals(summary(settings, R.string.spref_api_key)));
    assertEquals("key-2", AgentSettings.Companion.getApiKey(activity));

    // android.R.id.home is the action bar's up button.
    shadowOf(activity).clickMenuItem(android.R.id.home);
    idleUntil("home shows again", () -> currentFragment(activity) instanceof HomeFragment);
  }

  @Test
  public void autoconfigurationStoresTheServersSettings() {
    // Both values are emptied first, so the assertions below can only pass if autoconfiguration
    // stored the server's values.
    AgentSettings.Companion.setApiKey(context, "");
    AgentSettings.Companion.setBaseUrl(context, "");
    MainActivity activity = launch();
    SettingsFragment settings = openSettings(activity);

    autoconfigure(settings);

    idleUntil("the settings arrive", () -> server.getApiKey().equals(summary(settings, R.string.spref_api_key)));
    assertEquals(server.getBaseUrl(), AgentSettings.Companion.getBaseUrl(activity));
    assertEquals(server.getBaseUrl(), summary(settings, R.string.spref_base_url));
  }

  @Test
  public void unknownAccountShowsNotFoundAndEmptyFieldsSendNothing() {
    // A wrong admin password is expected to make the lookup find no configuration, which shows the
    // not-found text.
    AgentSettings.Companion.setAdminPassword(context, "wrong");
    MainActivity activity = launch();
    SettingsFragment settings = openSettings(activity);

    autoconfigure(settings);
    idleUntil("the not found dialog", () -> activity.getString(R.string.text_config_not_found).equals(dialogMessage()));
    // Dismissing the dialog makes dialogMessage give null until a new one shows, so the first
    // dialog cannot answer the second wait.
    ShadowDialog.getLatestDialog().dismiss();

    // With an empty password and a marker API key, the second attempt must show the empty-fields
    // message and leave the key at "unchanged", which proves nothing was stored.
    AgentSettings.Companion.setAdminPassword(activity, "");
    AgentSettings.Companion.setApiKey(activity, "unchanged");
    autoconfigure(settings);
    idleUntil("the empty fields dialog", () -> "Email or password fields are empty!".equals(dialogMessage()));
    assertEquals("unchanged", AgentSettings.Companion.getApiKey(activity));
  }
}
