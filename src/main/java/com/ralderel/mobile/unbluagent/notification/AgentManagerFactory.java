/*
 * Zero-argument function handed to AgentManager's lazy delegate. Each invoke returns
 * InstanceHolder's single shared instance.
 */
package com.ralderel.mobile.unbluagent.notification;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class AgentManagerFactory extends Lambda<AgentManager> implements Function0<AgentManager> {
    public static final AgentManagerFactory INSTANCE = new AgentManagerFactory();

    AgentManagerFactory() {
        super(0);
    }

    @Override
    public final AgentManager invoke() {
        return AgentManager.InstanceHolder.INSTANCE.getInstance();
    }
}
