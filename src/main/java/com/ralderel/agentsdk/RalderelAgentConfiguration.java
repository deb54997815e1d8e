/*
 * Passes the base URL and API key to ApiConfig and names itself as ApiConfig's type parameter.
 */
package com.ralderel.agentsdk;

import app.ApiConfig;

/**
 * The agent API's configuration: the server's base URL and the API key.
 */
public class RalderelAgentConfiguration extends ApiConfig<RalderelAgentConfiguration> {

  public RalderelAgentConfiguration(String baseUrl, String apiKey) {
    super(baseUrl, apiKey);
  }
}
