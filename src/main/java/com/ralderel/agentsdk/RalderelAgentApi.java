/*
 * Binds the core API's generic components type to the agent components, so getInstance returns the
 * agent type directly.
 */
package com.ralderel.agentsdk;

import app.RalderelCoreApi;

/**
 * The agent API: the core API over the agent components. Creating it makes it the process-wide
 * instance.
 */
public class RalderelAgentApi extends RalderelCoreApi<RalderelAgentComponents> {

  public RalderelAgentApi() {
    super(new RalderelAgentComponents());
  }

  /**
   * @throws IllegalStateException if no API was created yet
   */
  public static RalderelAgentApi getInstance() {
    // A ClassCastException follows if the instance was created as another API type.
    return (RalderelAgentApi) RalderelCoreApi.<RalderelAgentComponents>getInstance();
  }
}
