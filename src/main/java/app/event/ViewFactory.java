/*
 * Single-method factory that builds an Android View for a given Context.
 */
package app.event;

import android.content.Context;
import android.view.View;

public interface ViewFactory {

    View createView(Context context);
}
