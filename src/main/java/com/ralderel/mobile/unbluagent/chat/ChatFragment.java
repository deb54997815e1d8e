/*
 * Chat screen fragment that inflates fragment_chat and tells the shared AgentManager how much top
 * space to leave for the toolbar. On a back press it asks the user to confirm logout. Only after
 * confirmation does it shut the agent session down and pop the back stack. Its view cache is
 * cleared each time its view is destroyed.
 */
package com.ralderel.mobile.unbluagent.chat;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralderel.mobile.unbluagent.R;
import com.ralderel.mobile.unbluagent.notification.AgentManager;
import com.ralderel.mobile.unbluagent.settings.AgentSettings;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ChatFragment extends ChatFragmentBase {
    private boolean dialogShown;
    private HashMap viewCache;

    /**
     * Reads the theme's actionBarSize attribute in pixels, giving 0 if it is unset. The TypedArray
     * is recycled because it is pooled and must not be used afterwards.
     */
    private final int getActionBarSize() {
        Activity activity = getActivity();
        Intrinsics.checkExpressionValueIsNotNull(activity, "activity");
        TypedArray attributes = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int dimension = (int) attributes.getDimension(0, 0.0f);
        attributes.recycle();
        return dimension;
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_chat);
    }

    @Override
    public void clearState() {
    }

    @Override
    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    @Override
    public void applyToolbarOffset(String text) {
        // Null or blank text: offset by the action bar size
        if (text == null || StringsKt.isBlank(text)) {
            // For example, a 56dp bar at density 2 reserves 112 pixels at the top.
            AgentManager.Companion.getInstance().setPadding(getActionBarSize(), 0);
        } else {
            // Any non-blank text removes the top space, and the bottom space stays 0 in both
            // branches.
            AgentManager.Companion.getInstance().setPadding(0, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = null;
        if (layoutInflater != null) {
            view = layoutInflater.inflate(R.layout.fragment_chat, viewGroup, false);
        }
        // Without an inflater, the parent's view is returned instead.
        return view == null ? super.onCreateView(layoutInflater, viewGroup, bundle) : view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    /**
     * Returns false whether or not the dialog opens. Shutdown and the back-stack pop happen later,
     * only inside the dialog's click listener.
     */
    @Override
    public boolean onBackPressed() {
        if (!this.dialogShown) {
            Activity activity = getActivity();
            Intrinsics.checkExpressionValueIsNotNull(activity, "activity");
            String ok = getResources().getString(R.string.ok);
            AgentSettings.Companion.showConfirmDialogWithListener(activity, "Logout", "This action is going to terminate the ralderel session. Are you sure you want to proceed?", ok, new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    AgentManager.Companion.getInstance().shutdown();
                    // Pops only after shutdown has been requested, so the chat screen leaves once
                    // the session is being ended.
                    ChatFragment.this.getFragmentManager().popBackStack();
                }
            });
        }
        return false;
    }
}
