/*
 * Static, process-wide appearance settings whose built-in defaults the setters overwrite.
 * createLoadingView reads them when it is called, so only views created after a change show that
 * change.
 */
package com.ralderel.coresdk.internal.ui.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import app.core.model.ColorConfig;

/**
 * The colours and loading texts the page configures, and the loading view built from them.
 */
public final class DefaultViews {
  private static int primaryColor = Color.rgb(0, 94, 162);
  private static int secondaryColor = Color.WHITE;
  private static String loadingTitle = "Loading";
  private static String loadingMessage = "Please wait...";

  private DefaultViews() {
  }

  public static int getPrimaryColor() {
    return primaryColor;
  }

  public static void setPrimaryColor(ColorConfig color) {
    // The ColorConfig must be non-null, and its colour is used by all views created later.
    primaryColor = color.getColor();
  }

  public static int getSecondaryColor() {
    return secondaryColor;
  }

  public static void setSecondaryColor(ColorConfig color) {
    secondaryColor = color.getColor();
  }

  /**
   * A null title is allowed and drops that line from the loading view.
   */
  public static void setLoadingTitle(String title) {
    loadingTitle = title;
  }

  public static void setLoadingMessage(String message) {
    loadingMessage = message;
  }

  /**
   * The loading texts in the primary colour on the secondary colour; a null text is left out.
   */
  public static TextView createLoadingView(Context context) {
    TextView view = new TextView(context);
    StringBuilder text = new StringBuilder();
    // Joins the non-null parts with a newline only between them; with a null title and a message
    // set, only the message shows, with no leading newline.
    for (String part : new String[]{loadingTitle, loadingMessage}) {
      if (part != null) {
        text.append(text.length() > 0 ? "\n" : "").append(part);
      }
    }
    view.setText(text);
    view.setGravity(Gravity.CENTER);
    view.setTextColor(primaryColor);
    view.setBackgroundColor(secondaryColor);
    return view;
  }
}
