/*
 * Hosts a single fragment container, frame_root_layout, and sends fragment navigation into it.
 * openFragment skips the fragment already on screen, reuses one found by its class simple name or
 * creates a new one, and showFragment then replaces the container contents under that name as tag.
 * The shown fragment is also stored as backPressListener and notificationListener. The back-stack
 * listener reassigns both after every push or pop, so they follow whatever is in the container.
 */
package com.ralderel.mobile.unbluagent

import android.app.Fragment
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.ralderel.mobile.unbluagent.callback.ActivityCallbacks
import com.ralderel.mobile.unbluagent.callback.ChatCallbacks
import com.ralderel.mobile.unbluagent.callback.FragmentNavigator

/*
 * Centralizes fragment handling for activities.
 */
open class BaseActivity : AppCompatActivity(), FragmentNavigator {

    /**
     * Null when the current fragment does not implement ChatCallbacks; onBackPressed then falls
     * through to the default behaviour.
     */
    var backPressListener: ChatCallbacks? = null

    var notificationListener: ActivityCallbacks? = null

    /**
     * The lookup uses the tag that showFragment assigned, so a fragment the fragment manager still
     * holds is reused; otherwise a new one is built through its no-argument constructor.
     */
    private fun findOrCreateFragment(clz: Class<out Fragment>) : Fragment {
        return fragmentManager.findFragmentByTag(clz.simpleName)
            ?: Class.forName(clz.canonicalName).newInstance() as Fragment
    }

    /**
     * True when the container is empty or holds another class; e.g. opening HomeFragment while
     * HomeFragment is shown returns false, and openFragment does nothing.
     */
    private fun isDifferentFragment(clz: Class<out Fragment>) : Boolean {
        return fragmentManager.findFragmentById(R.id.frame_root_layout)?.let { fragment ->
            fragment.javaClass != clz
        } ?: run {
            true
        }
    }

    open fun showFragment(fragment: Fragment?, args: Bundle?, backStack: Boolean) {
        fragment ?: return

        if (args != null) {
            fragment.arguments = args
        }
        fragmentManager.beginTransaction().apply {
            replace(findViewById<FrameLayout>(R.id.frame_root_layout).id, fragment, fragment.javaClass.simpleName)
            if (backStack) {
                // The back-stack entry name is the same simple name used as the tag.
                addToBackStack(fragment.javaClass.simpleName)
            }
            commit()
        }
    }

    override fun openFragment(fragmentClass: Class<out Fragment>, args: Bundle?, backStack: Boolean) {
        if (isDifferentFragment(fragmentClass)) {
            findOrCreateFragment(fragmentClass)?.let { fragment ->
                backPressListener = fragment as? ChatCallbacks
                notificationListener = fragment as? ActivityCallbacks?
                showFragment(fragment, args, backStack)
            }
        }
    }

    fun hasBackStack() : Boolean {
        return fragmentManager.backStackEntryCount != 0
    }

     override fun onBackPressed() {
        // let fragment decide if chat should return back or not; without one the activity handles it
        if (backPressListener?.onBackPressed() ?: true) {
            // fragment allows it, so let the activity handle back
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerBackStackListener()
    }

    override fun onResume() {
        super.onResume()
        // Lets the current fragment reset its state each time the activity returns to the
        // foreground.
        backPressListener?.clearState()
    }

    fun registerBackStackListener() {
        // After a pop, the fragment in the container has changed without openFragment, so the
        // listeners are reassigned here.
        fragmentManager.addOnBackStackChangedListener {
            val fragment = fragmentManager.findFragmentById(R.id.frame_root_layout)
            backPressListener = fragment as? ChatCallbacks
            notificationListener = fragment as? ActivityCallbacks
            backPressListener?.clearState()
        }
    }
}
