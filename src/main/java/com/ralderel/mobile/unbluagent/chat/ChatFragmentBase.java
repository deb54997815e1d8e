/*
 * Base chat fragment that inflates fragment_chat and rejects a null notification tag before
 * passing messages up. After the view is destroyed, it calls clearViewCache. onDestroyView
 * therefore depends on subclasses overriding clearViewCache.
 */
package com.ralderel.mobile.unbluagent.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.NotificationTag;

import com.ralderel.mobile.unbluagent.R;
import com.ralderel.mobile.unbluagent.callback.ChatCallbacks;

import kotlin.jvm.internal.Intrinsics;

public class ChatFragmentBase extends BaseFragment implements ChatCallbacks {

    // This class keeps no view cache; subclasses override this.
    @Override
    public void clearViewCache() {
        throw null;
    }

    @Override
    public void showMessage(String title, String message, NotificationTag tag) {
        // Throws on a null tag before the parent sees the message, while title and message may
        // still be null.
        Intrinsics.checkParameterIsNotNull(tag, "tag");
        super.showMessage(title, message, tag);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = null;
        if (layoutInflater != null) {
            view = layoutInflater.inflate(R.layout.fragment_chat, viewGroup, false);
        }
        return view == null ? super.onCreateView(layoutInflater, viewGroup, bundle) : view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after the parent's teardown, so cached views are dropped once the view itself is
        // gone.
        clearViewCache();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
