/*
 * Runs the base application's setup first, then hands itself and a new agent API to AppLifecycle
 * on each process start.
 */
package com.ralderel.agentsdk;

import app.AppLifecycle;
import app.BaseApplication;

/**
 * The application named in the manifest: it creates the agent API and starts the SDK's lifecycle.
 */
public class RalderelAgentApplication extends BaseApplication {

  @Override
  public void onCreate() {
    super.onCreate();
    AppLifecycle.initialize(this, new RalderelAgentApi());
  }
}
