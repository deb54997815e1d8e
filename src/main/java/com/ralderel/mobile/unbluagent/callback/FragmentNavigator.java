/*
 * Opens a fragment by class with arguments, optionally adding it to the back stack.
 */
package com.ralderel.mobile.unbluagent.callback;

import android.app.Fragment;
import android.os.Bundle;

public interface FragmentNavigator {
    void openFragment(Class<? extends Fragment> cls, Bundle bundle, boolean addToBackStack);
}
