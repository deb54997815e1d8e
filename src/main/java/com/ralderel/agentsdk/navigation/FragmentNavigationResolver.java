/*
 * Maps the fragment of a requested URI to a navigation action for the host, and tracks whether the
 * UI is paused and whether it has ever been shown. resolve() checks the fragment in a fixed order.
 * Top-level overview, inbox and queue views clear the stack and return no URI. Messaging paths are
 * redirected to /overview, and files paths are redirected to their conversation. Everything else
 * navigates back. pause() and resume() only flip flags, and the first resume() permanently ends
 * isNeverShown().
 */
package com.ralderel.agentsdk.navigation;

import android.net.Uri;

import androidx.core.util.Pair;

import app.core.host.NavigationAction;
import app.core.host.UiStateController;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FragmentNavigationResolver implements UiStateController {

    private final static Pattern OVERVIEW_PATTERN = Pattern.compile("^/overview$");
    private final static Pattern MY_CONVERSATIONS_PATTERN = Pattern.compile("^/overview/my-conversations$");
    private final static Pattern SECONDARY_CONVERSATIONS_PATTERN = Pattern.compile("^/overview/secondary-conversations" +
                                                                   "$");
    /**
     * Only the messaging and files patterns end in .* so deeper paths match; every other pattern
     * is anchored with $ and needs the exact path.
     */
    private final static Pattern MESSAGING_PATTERN = Pattern.compile("^/conversation/[\\w-]*?/messaging.*");
    private final static Pattern FILES_PATTERN = Pattern.compile("^/conversation/([\\w-]*?)/files.*");
    private final static Pattern INBOX_PATTERN = Pattern.compile("^/inbox$");
    private final static Pattern INBOX_MY_CONVERSATIONS_PATTERN = Pattern.compile("^/inbox/my-conversations$");
    private final static Pattern INBOX_SECONDARY_CONVERSATIONS_PATTERN =
            Pattern.compile("^/inbox/secondary-conversations$");
    private final static Pattern QUEUE_PATTERN = Pattern.compile("^/queue$");

    /**
     * Starts false, so isResumed() reports true before pause() has ever been called.
     */
    private boolean paused = false;

    /**
     * Set by the first resume(), which the floating UI calls when it shows the UI.
     */
    private boolean shown = false;

    /**
     * Resolve client intents for the URI and return the result.
     * result.first is a {@link NavigationAction} which application should execute
     * result.second is a request UI URI if present
     */
    @Override
    public Pair<NavigationAction, Uri> resolve(final Uri requestedUri) {
        // The fragment goes straight into the matchers, so the URI is expected to carry one.
        final String fragment = requestedUri.getFragment();
        final boolean isSubView = OVERVIEW_PATTERN.matcher(fragment).matches() ||
                MY_CONVERSATIONS_PATTERN.matcher(fragment).matches()
                || SECONDARY_CONVERSATIONS_PATTERN.matcher(fragment).matches() ||
                INBOX_PATTERN.matcher(fragment).matches() ||
                INBOX_MY_CONVERSATIONS_PATTERN.matcher(fragment).matches() ||
                INBOX_SECONDARY_CONVERSATIONS_PATTERN.matcher(fragment).matches() ||
                QUEUE_PATTERN.matcher(fragment).matches();
        // Top-level list views empty the stack and give a null second element, so there is no
        // target URI to load.
        if (isSubView) {
            return new Pair<>(NavigationAction.NAVIGATE_STACK_EMPTY, null);
        } else if (MESSAGING_PATTERN.matcher(fragment).matches()) {
            // control should be returned to Overview tab
            final Uri resolvedUri = requestedUri.buildUpon().encodedFragment("/overview").build();
            return new Pair<>(NavigationAction.NAVIGATE_TO, resolvedUri);
        } else {
            final Matcher matcher = FILES_PATTERN.matcher(fragment);
            if (matcher.matches()) {
                //control returns to the messaging tab
                final String group = matcher.group(1);
                // Example: fragment /conversation/abc-1/files/x captures abc-1 and yields the same
                // URI with fragment /conversation/abc-1.
                final Uri resolvedUri = requestedUri.buildUpon().encodedFragment("/conversation/" + group).build();
                return new Pair<>(NavigationAction.NAVIGATE_TO, resolvedUri);
            }
        }
        // Fragments matching no pattern, such as a bare /conversation/abc, fall through to
        // NAVIGATE_BACK with no URI.
        return new Pair<>(NavigationAction.NAVIGATE_BACK, null);
    }

    @Override
    public boolean isResumed() {
        return !paused;
    }

    @Override
    public void resume() {
        paused = false;
        shown = true;
    }

    @Override
    public boolean isNeverShown() {
        return !shown;
    }

    @Override
    public String getSourceName() {
        return "agent-mobile";
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public String getRestBasePath() {
       return "/rest/v2";
    }
}
