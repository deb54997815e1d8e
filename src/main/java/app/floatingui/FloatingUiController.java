/*
 * Keeps at most one overlay container on the current activity and takes it through a fade-in and a
 * fade-out. show waits for an activity through ActivityTracker and adds the container. It can also
 * show a loading view while the core API preloads. attachWebView then hands the container to the
 * WebViewDriver and resumes the UiStateController. slideOut clears the container reference at
 * once, and later detaches the container, pauses the UI state and reports that the UI is no longer
 * visible. The container field is the shared state and is guarded by the instance lock. Each step
 * broadcasts a transition, and the final step also broadcasts visibility, through
 * LocalBroadcastManager.
 */
package app.floatingui;

import android.app.Application;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.CompletionListener;
import app.RalderelCoreApi;
import app.VoidCallback;
import app.core.host.UiStateController;
import app.core.host.WebViewDriver;
import app.core.support.ActivityTracker;
import app.event.TransitionType;

import com.ralderel.coresdk.internal.ui.utils.DefaultViews;

/**
 * Shows the session's web view in a container laid over the current activity, sized by the API's
 * UI size and the space it leaves above and below. Until the UI is loaded the container shows the
 * default loading view.
 */
public class FloatingUiController {
  private final Application application;
  private final WebViewDriver driver;
  private final UiStateController uiState;
  /**
   * Non-null from the moment show adds the container until slideOut starts; every read and write
   * holds the instance lock.
   */
  private RelativeLayout container;

  public FloatingUiController(Application application, WebViewDriver driver, UiStateController uiState) {
    this.application = application;
    this.driver = driver;
    this.uiState = uiState;
  }

  /**
   * With loadFirst the page is asked to preload the UI, and the web view replaces the loading view
   * once it has; the callback and the listener's onFinished run when the web view shows.
   */
  public synchronized void show(boolean loadFirst, VoidCallback callback, CompletionListener listener) {
    // A container already exists, even one still showing the loading view, so the callbacks run at
    // once and nothing is added twice.
    if (container != null) {
      shown(callback, listener);
      return;
    }
    // The body runs later, when an activity is available, so it takes the instance lock again
    // itself.
    ActivityTracker.getInstance().runWhenActivityAvailable(activity -> {
      synchronized (this) {
        sendTransition(TransitionType.FADE_IN);
        container = new RelativeLayout(activity);
        activity.addContentView(container, layoutParams());
        if (loadFirst) {
          View loadingView = DefaultViews.createLoadingView(activity);
          container.addView(loadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
          // Only the success callback attaches the web view; the listener is also handed to
          // preloadUiAsync.
          RalderelCoreApi.getInstance().preloadUiAsync(result -> attachWebView(loadingView, callback, listener), listener);
        } else {
          attachWebView(null, callback, listener);
        }
      }
    });
  }

  private synchronized void attachWebView(View loadingView, VoidCallback callback, CompletionListener listener) {
    // slideOut may have cleared the container while the preload ran; then nothing is attached and
    // the callbacks never run.
    if (container == null) {
      return;
    }
    // The loading view is removed first, so the web view has the container to itself.
    container.removeView(loadingView);
    driver.attachToContainer(container);
    uiState.resume();
    sendTransition(TransitionType.FADED_IN);
    sendIsVisible(true);
    shown(callback, listener);
  }

  /**
   * Both callbacks are optional, and the callback always receives null as its result.
   */
  private void shown(VoidCallback callback, CompletionListener listener) {
    if (callback != null) {
      callback.onResult(null);
    }
    if (listener != null) {
      listener.onFinished();
    }
  }

  /**
   * Quick removes the UI at once, else it fades out first.
   */
  public synchronized void slideOut(boolean quick, VoidCallback callback) {
    // A local reference is kept because the field is cleared before the fade ends, so isShowing
    // reports false and a new show can start at once.
    RelativeLayout shownContainer = container;
    if (shownContainer == null) {
      if (callback != null) {
        callback.onResult(null);
      }
      return;
    }
    container = null;
    sendTransition(TransitionType.FADE_OUT);
    Runnable remove = () -> {
      driver.detachContainer();
      ((ViewGroup) shownContainer.getParent()).removeView(shownContainer);
      uiState.pause();
      sendTransition(TransitionType.FADED_OUT);
      sendIsVisible(false);
      if (callback != null) {
        callback.onResult(null);
      }
    };
    if (quick) {
      remove.run();
    } else {
      // The removal runs as the animation's end action, 300 ms after the fade starts, and then no
      // longer holds the instance lock.
      shownContainer.animate().alpha(0f).setDuration(300).withEndAction(remove);
    }
  }

  /**
   * Hiding always skips the fade.
   */
  public void hide(VoidCallback callback) {
    slideOut(true, callback);
  }

  public synchronized boolean isShowing() {
    return container != null;
  }

  /**
   * Call this after the API's size or spacing changes; with no container nothing happens, and the
   * next show reads the values fresh.
   */
  public synchronized void updateLayoutParams() {
    if (container != null) {
      container.setLayoutParams(layoutParams());
    }
  }

  /**
   * A width or height of 0 fills the activity's content.
   */
  private FrameLayout.LayoutParams layoutParams() {
    RalderelCoreApi<?> api = RalderelCoreApi.getInstance();
    // Example: width 0 and height 400 give a full-width container 400 px tall, pinned to the top
    // and centred horizontally.
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
        api.getWidth() > 0 ? api.getWidth() : ViewGroup.LayoutParams.MATCH_PARENT,
        api.getHeight() > 0 ? api.getHeight() : ViewGroup.LayoutParams.MATCH_PARENT,
        Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    // The spaces become margins, so a MATCH_PARENT container is shrunk by them rather than moved.
    params.topMargin = api.getTopSpace();
    params.bottomMargin = api.getBottomSpace();
    return params;
  }

  private void sendTransition(TransitionType type) {
    broadcast(new Intent("com.ralderel.event.ui.VisibilityTransition").putExtra("transition", type.name()));
  }

  private void sendIsVisible(boolean visible) {
    broadcast(new Intent("com.ralderel.event.ui.IsVisible").putExtra("isVisible", visible));
  }

  /**
   * The broadcasts stay inside the app's own process.
   */
  private void broadcast(Intent intent) {
    LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
  }
}
