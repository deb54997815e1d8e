/*
 * Implements the session callbacks: start and end are only logged. Each download event becomes a
 * DownloadManager request that saves into the app's external Downloads directory, under a name
 * guessed from the URL, content disposition and MIME type.
 */
package app.core.support;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import app.SessionCallbacks;

/**
 * The default session callbacks: a download the page starts is handed to the system's
 * DownloadManager with the session's cookie.
 */
public class DownloadHandler implements SessionCallbacks {
  private static final String TAG = DownloadHandler.class.getSimpleName();

  private final Context context;

  public DownloadHandler(Context context) {
    this.context = context;
  }

  @Override
  public void onSessionStart() {
    Logger.info(TAG, "Session started");
  }

  /**
   * The web view's download listener passes url, user agent, content disposition, mime type,
   * content length and the url's cookie.
   */
  @Override
  public void onSessionEvent(String url, String userAgent, String contentDisposition, String mimeType, long contentLength, String cookie) {
    // The guessed name serves as both the notification title and the file name on disk.
    String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
        .setMimeType(mimeType)
        .setTitle(fileName)
        .addRequestHeader("User-Agent", userAgent)
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
    // The Cookie header is added only when a cookie is given, so URLs without cookies get no empty
    // header.
    if (cookie != null) {
      request.addRequestHeader("Cookie", cookie);
    }
    // contentLength is only logged; the request does not use it.
    Logger.info(TAG, "Downloading ", url, " (", contentLength, " bytes)");
    ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
  }

  @Override
  public void onSessionEnd() {
    Logger.info(TAG, "Session ended");
  }
}
