/*
 * Static entry point that hands a BusEvent's intent to LocalBroadcastManager; the three-argument
 * post logs the action and extras first, then delegates to the two-argument one.
 */
package app.core.event;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.LogLevel;
import app.core.support.Logger;

/**
 * Sends the SDK's events through the application's LocalBroadcastManager, so that receivers
 * registered there get them on the main thread.
 */
public final class EventBus {
  private static final String TAG = EventBus.class.getSimpleName();

  private EventBus() {
  }

  public static void post(Context context, BusEvent event) {
    LocalBroadcastManager.getInstance(context).sendBroadcast(event.intent);
  }

  /**
   * Logs the event at the given level before it is sent.
   */
  public static void post(Context context, BusEvent event, LogLevel level) {
    // Logger drops this line when logging is off or the level is below the configured one, but the
    // event is sent either way.
    Logger.log(level, TAG, "Posting event.", " Action: ", event.intent.getAction(), "; Extras: ", event.intent.getExtras());
    post(context, event);
  }
}
