/*
 * A single Robolectric test that seeds the server's accounts, launches MainActivity, optionally
 * logs in, and then reports what the window shows. The login path waits in two stages with
 * idleUntil. First it waits for the chat fragment or a snackbar other than the progress message.
 * Then it waits for the chat's view and the visible UI. printTexts walks the view tree, and the
 * decor view is drawn into a bitmap saved as a PNG file.
 */
package com.ralderel.mobile.unbluagent;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralderel.mobile.unbluagent.chat.ChatFragment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here, as a user opens it: the manifest's application,
 * then MainActivity resumed. With -Dlogin and -Dpassword it logs in through the home screen against
 * the stand-in collaboration server, whose accounts come from -Daccounts (a user=password file,
 * stubs/server/accounts.properties by default) and -Daccount=user:password. It prints the texts on
 * screen and writes a screenshot of the window to -Dscreenshot (target/screenshot.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

  @Test
  public void start() throws Exception {
    // The accounts file must exist; a missing file fails the test before the app starts.
    try (InputStream accounts = new FileInputStream(System.getProperty("accounts", "stubs/server/accounts.properties"))) {
      server.addAccounts(accounts);
    }
    String account = System.getProperty("account");
    if (account != null) {
      // Splits at the first colon, so a password may contain colons: a:b:c gives user a and
      // password b:c. An account without a colon throws.
      server.addAccount(account.substring(0, account.indexOf(':')), account.substring(account.indexOf(':') + 1));
    }
    MainActivity activity = launch();
    String login = System.getProperty("login");
    if (login != null) {
      typeAndLogin(activity, login, System.getProperty("password", ""));
      // A snackbar still reading Authenticating... means the login is pending, so only a different
      // snackbar text counts as a refusal.
      idleUntil("the chat opens or the login is refused", () -> currentFragment(activity) instanceof ChatFragment
          || activity.findViewById(com.google.android.material.R.id.snackbar_text) != null
          && !"Authenticating...".contentEquals(((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText()));
      // Ends at once after a refusal; in the chat it waits for the fragment's view and for the API
      // to report the UI as visible.
      idleUntil("the screen settles", () -> !(currentFragment(activity) instanceof ChatFragment)
          || ((ChatFragment) currentFragment(activity)).getView() != null && app.RalderelCoreApi.getInstance().isUiVisible());
    }
    View window = activity.getWindow().getDecorView();
    System.out.println("== On screen ==");
    printTexts(window);
    // The bitmap matches the decor view's laid-out size; a zero size would make createBitmap
    // throw.
    Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(screenshot));
    String path = System.getProperty("screenshot", "target/screenshot.png");
    try (FileOutputStream out = new FileOutputStream(path)) {
      screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("== Screenshot: " + path + " ==");
  }

  private static void printTexts(View view) {
    // Hidden and gone subtrees are skipped entirely.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      // An empty field prints its hint in brackets; an empty field without a hint prints nothing.
      if (text.length() > 0 || text.getHint() != null) {
        System.out.println(text.length() > 0 ? text.getText() : "[" + text.getHint() + "]");
      }
    } else if (view instanceof WebView) {
      int[] position = new int[2];
      view.getLocationInWindow(position);
      System.out.println("[web view at y=" + position[1] + ": " + ((WebView) view).getUrl() + "]");
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
