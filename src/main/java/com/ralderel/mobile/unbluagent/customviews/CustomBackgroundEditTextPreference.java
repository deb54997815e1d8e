/*
 * Edit-text preference that paints each bound row with the white color resource. Apart from that
 * background it behaves as the platform EditTextPreference, including its dialog and stored value.
 */
package com.ralderel.mobile.unbluagent.customviews;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;

import com.ralderel.mobile.unbluagent.R;

import kotlin.jvm.internal.Intrinsics;

public final class CustomBackgroundEditTextPreference extends EditTextPreference {
    public CustomBackgroundEditTextPreference(Context context) {
        super(context);
        Intrinsics.checkParameterIsNotNull(context, "context");
    }

    public CustomBackgroundEditTextPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Intrinsics.checkParameterIsNotNull(context, "context");
        // A null context or attribute set throws here, after the parent constructor has already
        // run.
        Intrinsics.checkParameterIsNotNull(attributeSet, "attrs");
    }

    public CustomBackgroundEditTextPreference(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(attributeSet, "attrs");
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        if (view != null) {
            // Applied after the parent has bound the row, so this is the last background set
            // during binding.
            view.setBackgroundResource(R.color.white);
        }
    }
}
