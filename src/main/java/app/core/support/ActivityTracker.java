/*
 * Registers itself for the application's activity lifecycle callbacks and derives two things from
 * them. The first is the current activity, set on resume and cleared when that activity is
 * destroyed. The second is an ActivityState, driven by a count of started activities. Listeners
 * hear only of actual changes, and actions queued while there is no activity run on the next
 * resume. getInstance replaces the singleton when the core API holds a different application;
 * destroy only drops the reference, while terminate unregisters the tracker and clears its
 * listeners.
 */
package app.core.support;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.RalderelCoreApi;
import app.core.model.ActivityState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Follows the application's activities: the current (last resumed) activity and whether the app is
 * in the foreground.
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

  private static ActivityTracker instance;

  private final Application application;
  /**
   * Copy-on-write lists let listeners be added or removed while a notification loop runs,
   * including from inside a callback.
   */
  private final List<ActivityListener> activityListeners = new CopyOnWriteArrayList<>();
  private final List<VisibilityStateListener> stateListeners = new CopyOnWriteArrayList<>();
  /**
   * Guarded by synchronizing on the list itself in both places that touch it.
   */
  private final List<Consumer<Activity>> waitingForActivity = new ArrayList<>();
  /**
   * volatile, so readers on other threads see the latest activity without locking.
   */
  private volatile Activity currentActivity;
  /**
   * Starts in BACKGROUND, so the first start moves it to WILL_GO_FOREGROUND.
   */
  private ActivityState state = ActivityState.BACKGROUND;
  /**
   * Started minus stopped activities; 0 means no activity is started.
   */
  private int startedActivities = 0;

  private ActivityTracker(Application application) {
    this.application = application;
    application.registerActivityLifecycleCallbacks(this);
  }

  /**
   * A tracker follows one application: when the core API holds another one (the app started
   * anew), a new tracker follows that.
   */
  public static synchronized ActivityTracker getInstance() {
    Application application = RalderelCoreApi.getInstance().getApplication();
    if (instance == null || instance.application != application) {
      instance = new ActivityTracker(application);
    }
    return instance;
  }

  public static synchronized void destroy() {
    // Only forgets the singleton; the lifecycle registration and the listeners end only in
    // terminate.
    instance = null;
  }

  /**
   * Stops following the activities and forgets every listener.
   */
  public void terminate() {
    application.unregisterActivityLifecycleCallbacks(this);
    activityListeners.clear();
    stateListeners.clear();
    currentActivity = null;
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void addActivityListener(ActivityListener listener) {
    activityListeners.add(listener);
  }

  public void removeActivityListener(ActivityListener listener) {
    activityListeners.remove(listener);
  }

  public void addStateListener(VisibilityStateListener listener) {
    stateListeners.add(listener);
  }

  public void removeStateListener(VisibilityStateListener listener) {
    stateListeners.remove(listener);
  }

  /**
   * Runs the action with the current activity, or with the next one that resumes.
   */
  public void runWhenActivityAvailable(Consumer<Activity> action) {
    // Reads the volatile field once, so the null check and the call use the same activity.
    Activity activity = currentActivity;
    if (activity != null) {
      action.accept(activity);
      return;
    }
    synchronized (waitingForActivity) {
      waitingForActivity.add(action);
    }
  }

  private void setCurrentActivity(Activity activity) {
    // The same-instance check keeps a repeated resume of one activity from notifying listeners
    // again.
    if (activity == currentActivity) {
      return;
    }
    currentActivity = activity;
    for (ActivityListener listener : activityListeners) {
      listener.onActivityChanged(activity);
    }
  }

  private void setState(ActivityState newState) {
    // This check means the FOREGROUND set on every resume is announced only once in a row.
    if (newState == state) {
      return;
    }
    state = newState;
    for (VisibilityStateListener listener : stateListeners) {
      listener.onStateChanged(newState);
    }
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
    // The post-increment compares the old count, so only the first start (0 to 1) announces
    // WILL_GO_FOREGROUND, and further starts change nothing.
    if (startedActivities++ == 0) {
      setState(ActivityState.WILL_GO_FOREGROUND);
    }
  }

  @Override
  public void onActivityResumed(Activity activity) {
    // The activity and state are updated before the queued actions run, so an action that calls
    // getCurrentActivity sees this activity.
    setCurrentActivity(activity);
    setState(ActivityState.FOREGROUND);
    List<Consumer<Activity>> actions;
    // The queue is copied and cleared under the lock, and the actions then run outside it, so a
    // slow action never holds the lock against runWhenActivityAvailable.
    synchronized (waitingForActivity) {
      actions = new ArrayList<>(waitingForActivity);
      waitingForActivity.clear();
    }
    for (Consumer<Activity> action : actions) {
      action.accept(activity);
    }
  }

  @Override
  public void onActivityPaused(Activity activity) {
    // Every pause reports WILL_GO_BACKGROUND. Moving from A to B: A pauses (WILL_GO_BACKGROUND), B
    // starts (count 2), B resumes (FOREGROUND), then A stops (count 1), so the state never reaches
    // BACKGROUND.
    setState(ActivityState.WILL_GO_BACKGROUND);
  }

  @Override
  public void onActivityStopped(Activity activity) {
    // The pre-decrement means only the last stop (1 to 0) sends BACKGROUND.
    if (--startedActivities == 0) {
      setState(ActivityState.BACKGROUND);
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    // Only the current activity is cleared, and listeners then receive null; destroying another
    // activity changes nothing.
    if (activity == currentActivity) {
      setCurrentActivity(null);
    }
  }
}
