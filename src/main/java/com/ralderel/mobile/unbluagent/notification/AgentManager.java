/*
 * Process-wide wrapper around the agent SDK singleton that configures it with server, key and
 * credentials, starts it, and forwards UI spacing and visibility. The one instance is created
 * lazily through AgentManagerFactory and InstanceHolder, and reached via Companion.getInstance.
 * initialize reports its outcome through Kotlin success and failure functions. reinitialize first
 * asks the SDK to reconnect and re-runs initialize only from that call's result callback, so
 * configuration follows the reconnect. shutdown makes the same reconnect call without callbacks.
 */
package com.ralderel.mobile.unbluagent.notification;

import android.util.Log;

import app.ErrorCode;
import app.ErrorListener;
import app.VoidCallback;
import app.VoidCompletionCallback;

import com.ralderel.agentsdk.RalderelAgentApi;
import com.ralderel.agentsdk.RalderelAgentConfiguration;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import sdk.mobile.app.Callback;

public final class AgentManager {
    public static final Companion Companion = new Companion(null);
    /**
     * LazyKt.lazy defaults to synchronized mode, so concurrent first calls still receive a single
     * instance, the one held by InstanceHolder.
     */
    private static final Lazy<AgentManager> lazyInstance = LazyKt.lazy(AgentManagerFactory.INSTANCE);
    /**
     * The simple class name, "AgentManager", tags every log line written here.
     */
    private final String TAG = AgentManager.class.getSimpleName();

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final AgentManager getInstance() {
            return AgentManager.getLazyInstance().getValue();
        }
    }

    private AgentManager() {
    }

    public AgentManager(DefaultConstructorMarker marker) {
        this();
    }

    /**
     * Static accessor that lets the anonymous callbacks below read the private tag.
     */
    public static final String getTag(AgentManager agentManager) {
        return agentManager.TAG;
    }

    public static final Lazy<AgentManager> getLazyInstance() {
        return lazyInstance;
    }

    /**
     * Null arguments throw before the SDK is touched. The configuration is passed to the SDK
     * before initializeApi, so initialization uses these values.
     */
    public final void initialize(String baseUrl, String apiKey, String username, String password, Function0<Unit> success, Function1<? super String, Unit> failure) {
        Intrinsics.checkParameterIsNotNull(baseUrl, "baseUrl");
        Intrinsics.checkParameterIsNotNull(apiKey, "apiKey");
        Intrinsics.checkParameterIsNotNull(username, "username");
        Intrinsics.checkParameterIsNotNull(password, "password");
        Intrinsics.checkParameterIsNotNull(success, "success");
        Intrinsics.checkParameterIsNotNull(failure, "failure");
        RalderelAgentApi agentSdk = RalderelAgentApi.getInstance();
        RalderelAgentConfiguration configuration = new RalderelAgentConfiguration(baseUrl, apiKey);
        configuration.setCredentials(username, password);
        agentSdk.configure(configuration);
        RalderelAgentApi.getInstance().initializeApi(new VoidCompletionCallback() {
            @Override
            public void onComplete() {
                Log.e(AgentManager.getTag(AgentManager.this), "Preload was successful");
            }

            @Override
            public void onResult(Void v) {
                Log.e(AgentManager.getTag(AgentManager.this), "Initialization was successful");
                // success runs only from onResult, while onComplete only logs.
                success.invoke();
            }
        }, new ErrorListener() {
            @Override
            public void onStart() {
                Log.e(AgentManager.getTag(AgentManager.this), "onInErrorState");
            }

            @Override
            public void onError(ErrorCode errorType, String details) {
                Intrinsics.checkParameterIsNotNull(errorType, "errorType");
                Log.e(AgentManager.getTag(AgentManager.this), "onInitFailed; Type: " + errorType + "; Details: " + details);
                // details may be null, and String.valueOf then yields the text "null", so failure
                // always receives a non-null string.
                failure.invoke(String.valueOf(details));
            }

            @Override
            public void onStop() {
                Log.e(AgentManager.getTag(AgentManager.this), "onConfigureNotCalled");
            }
        });
    }

    public final void reinitialize(String baseUrl, String apiKey, String username, String password, Function0<Unit> success, Function1<? super String, Unit> failure) {
        Intrinsics.checkParameterIsNotNull(baseUrl, "baseUrl");
        Intrinsics.checkParameterIsNotNull(apiKey, "apiKey");
        Intrinsics.checkParameterIsNotNull(username, "username");
        Intrinsics.checkParameterIsNotNull(password, "password");
        Intrinsics.checkParameterIsNotNull(success, "success");
        Intrinsics.checkParameterIsNotNull(failure, "failure");
        VoidCallback onDeinitialized = new VoidCallback() {
            @Override
            public final void onResult(Void v) {
                Log.e(AgentManager.getTag(AgentManager.this), "Deinitialization was successful");
                // Reuses the captured arguments, so the new setup uses exactly what reinitialize
                // received.
                AgentManager.this.initialize(baseUrl, apiKey, username, password, success, failure);
            }
        };
        Callback failureCallback = new Callback() {};
        RalderelAgentApi.getInstance().reconnect(onDeinitialized, failureCallback);
    }

    public final void setPadding(int topPadding, int bottomPadding) {
        // Passes top then bottom space straight to the SDK without changing the UI's visibility.
        RalderelAgentApi.getInstance().setUiSpace(topPadding, bottomPadding);
    }

    public final void setChatVisibility(boolean visible, int topPadding, int bottomPadding) {
        // Spacing is handed to the SDK before the show call.
        RalderelAgentApi.getInstance().setUiSpace(topPadding, bottomPadding);
        RalderelAgentApi.getInstance().showUi(visible, null, null);
    }

    public final void shutdown() {
        RalderelAgentApi.getInstance().reconnect(null, null);
    }

    static final class InstanceHolder {
        public static final InstanceHolder INSTANCE = new InstanceHolder();
        /**
         * Created when InstanceHolder is first used, which happens when the lazy delegate first
         * runs the factory.
         */
        private static final AgentManager instance = new AgentManager(null);

        private InstanceHolder() {
        }

        public final AgentManager getInstance() {
            return instance;
        }
    }
}
