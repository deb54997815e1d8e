/*
 * Preference row whose widget area holds item_button_preference, with a loading spinner that
 * callers toggle through setLoading. Each constructor sets the same widget layout. onBindView then
 * captures pb_loading from the bound row so that later setLoading calls reach it.
 */
package com.ralderel.mobile.unbluagent.customviews;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.ralderel.mobile.unbluagent.R;

import kotlin.jvm.internal.Intrinsics;

public final class ButtonPreference extends Preference {
    /**
     * Holds the bar from the most recent bind, and each rebind replaces it with the new row's bar.
     */
    private ProgressBar progressBar;

    /**
     * Has no effect until onBindView has found pb_loading. A hidden bar is GONE, so it takes no
     * layout space.
     */
    public final void setLoading(boolean loading) {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    public ButtonPreference(Context context) {
        super(context);
        Intrinsics.checkParameterIsNotNull(context, "context");
        setWidgetLayoutResource(R.layout.item_button_preference);
    }

    public ButtonPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Intrinsics.checkParameterIsNotNull(context, "context");
        // Both attribute-taking constructors throw on a null attribute set after the parent
        // constructor has run.
        Intrinsics.checkParameterIsNotNull(attributeSet, "attrs");
        setWidgetLayoutResource(R.layout.item_button_preference);
    }

    public ButtonPreference(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(attributeSet, "attrs");
        setWidgetLayoutResource(R.layout.item_button_preference);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        if (view != null) {
            // Stays null if the bound layout lacks pb_loading, and setLoading then does nothing.
            this.progressBar = view.findViewById(R.id.pb_loading);
        }
    }
}
