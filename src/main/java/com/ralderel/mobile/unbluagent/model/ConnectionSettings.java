/*
 * Mutable holder for an API key, a server value and a success flag. Every field starts null and
 * has a plain getter and setter.
 */
package com.ralderel.mobile.unbluagent.model;

public final class ConnectionSettings {
    private String apiKey;
    /**
     * Boxed so the flag can be unset (null) as well as true or false.
     */
    private Boolean success;
    private String ralderelServer;

    public final String getApiKey() {
        return this.apiKey;
    }

    public final Boolean getSuccess() {
        return this.success;
    }

    public final String getRalderelServer() {
        return this.ralderelServer;
    }

    public final void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public final void setSuccess(Boolean success) {
        this.success = success;
    }

    public final void setRalderelServer(String ralderelServer) {
        this.ralderelServer = ralderelServer;
    }
}
