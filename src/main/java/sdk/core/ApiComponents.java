/*
 * Supplies ApiCore with its collaborators: a task executor, the conversation and UI state objects,
 * a load notifier and a factory for the web session. ApiCore calls createSession once for each
 * session it starts, passing its configured values. It calls execute when tearing down a ready
 * session.
 */
package sdk.core;

import android.app.Application;

import app.BooleanPredicate;
import app.KeyValueStore;
import app.SessionCallbacks;
import app.conversation.ConversationApi;
import app.ui.UiLoadCallback;
import app.core.host.UiStateController;
import app.core.host.WebViewDriver;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public interface ApiComponents {

    void execute(Task task, ApiMarker callback);

    ConversationApi getStateTracker();

    UiStateController getUiRegistry();

    UiLoadCallback getNotifier();

    WebViewDriver createSession(
            Application application,
            KeyValueStore authProvider,
            SessionCallbacks callbacks,
            String baseUrl,
            String contextPath,
            String apiKey,
            String locale,
            String theme,
            List<Pattern> externalLinkPatterns,
            List<Pattern> allowedPatterns,
            Map<String, String[]> initialCookies,
            Set<Integer> highlightIds,
            boolean clearCache,
            boolean requestCameraPermission,
            BooleanPredicate backInterceptor);

    interface Task {
        void call();
    }

    /**
     * Marker type with no methods; ApiCore hands execute a ReadyCallback through it.
     */
    interface ApiMarker {
        // marker interface
    }
}
