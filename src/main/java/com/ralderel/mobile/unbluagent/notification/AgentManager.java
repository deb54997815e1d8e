package com.ralderel.mobile.unbluagent.notification;

import android.util.Log;

import app.c_2;
import app.g;
import app.h;
import app.i;
import app.q;
import app.s;

import com.ralderel.agentsdk.a_2;
import com.ralderel.agentsdk.b_2;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Process-wide single instance, reached through Companion.getInstance().
 */
public final class AgentManager {
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    /**
     * Kotlin's default lazy is synchronized and the factory returns the holder's instance, so
     * every caller gets the same object.
     */
    private static final Lazy<AgentManager> lazyInstance = LazyKt.lazy(AgentManagerFactory.INSTANCE);
    private final String TAG = AgentManager.class.getSimpleName();

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final AgentManager getInstance() {
            Lazy<AgentManager> lazy = AgentManager.getLazyInstance();
            Companion companion = AgentManager.Companion;
            return (AgentManager) lazy.getValue();
        }
    }

    private AgentManager() {
    }

    public AgentManager(DefaultConstructorMarker marker) {
        this();
    }

    /**
     * Lets the anonymous callbacks log under this class's simple name, "AgentManager".
     */
    public static final String getTag(AgentManager agentManager) {
        return agentManager.TAG;
    }

    public static final Lazy<AgentManager> getLazyInstance() {
        return lazyInstance;
    }

    public final void initialize(String baseUrl, String apiKey, String username, String password, Function0<Unit> success, Function1<? super String, Unit> failure) {
        Intrinsics.checkParameterIsNotNull(baseUrl, "baseUrl");
        Intrinsics.checkParameterIsNotNull(apiKey, "apiKey");
        Intrinsics.checkParameterIsNotNull(username, "username");
        Intrinsics.checkParameterIsNotNull(password, "password");
        Intrinsics.checkParameterIsNotNull(success, "success");
        Intrinsics.checkParameterIsNotNull(failure, "failure");
        // Credentials go into the configuration before it is passed on, and the callbacks are
        // registered only after that.
        a_2 agentSdk = a_2.m();
        s<b_2> configuration = new b_2(baseUrl, apiKey);
        configuration.a(username, password);
        agentSdk.a((b_2) configuration);
        a_2.m().a(new h() {
            @Override
            public void a() {
                Log.e(AgentManager.getTag(AgentManager.this), "Preload was successful");
            }

            @Override
            public void a(Void v) {
                Log.e(AgentManager.getTag(AgentManager.this), "Initialization was successful");
                // The caller's success runs only from this callback, never from the preload
                // callback above.
                success.invoke();
            }
        }, new c_2() {
            @Override
            public void a() {
                Log.e(AgentManager.getTag(AgentManager.this), "onInErrorState");
            }

            @Override
            public void a(q errorType, String details) {
                Intrinsics.checkParameterIsNotNull(errorType, "errorType");
                Log.e(AgentManager.getTag(AgentManager.this), "onInitFailed; Type: " + errorType + "; Details: " + details);
                // String.valueOf turns null details into the text "null", so failure never
                // receives null.
                failure.invoke(String.valueOf(details));
            }

            @Override
            public void b() {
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
        // initialize runs only from inside this callback, so setup starts again only after
        // deinitialization reports success. All six arguments are forwarded unchanged.
        g onDeinitialized = new g() {
            @Override
            public final void a(Void v) {
                Log.e(AgentManager.getTag(AgentManager.this), "Deinitialization was successful");
                AgentManager.this.initialize(baseUrl, apiKey, username, password, success, failure);
            }
        };
        i failureCallback = new i() {};
        a_2.m().a(onDeinitialized, failureCallback);
    }

    public final void setPadding(int topPadding, int bottomPadding) {
        a_2.m().a(topPadding, bottomPadding);
    }

    public final void setChatVisibility(boolean visible, int topPadding, int bottomPadding) {
        // Padding is applied before the visibility change, through the same call that setPadding
        // uses.
        a_2.m().a(topPadding, bottomPadding);
        a_2.m().a(visible, (String) null, (String) null);
    }

    public final void shutdown() {
        // Both callbacks are null, so unlike reinitialize, nothing runs after teardown.
        a_2.m().a((g) null, (i) null);
    }

    static final class InstanceHolder {
        public static final InstanceHolder INSTANCE = new InstanceHolder();
        /**
         * Created once, when InstanceHolder is first initialized; JVM class initialization runs
         * this on one thread only.
         */
        private static final AgentManager instance = new AgentManager((DefaultConstructorMarker) null);

        private InstanceHolder() {
        }

        public final AgentManager getInstance() {
            return instance;
        }
    }
}
