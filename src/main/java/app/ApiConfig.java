/*
 * Holds settings for an API client: the base URL and client ID fixed at construction, plus feature
 * flags, headers, link patterns and legacy credentials with defaults. The self-typed parameter C
 * lets setCredentials return the subclass type for chaining, and the collection getters hand out
 * copies so callers cannot alter the stored lists or map.
 */
package app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class ApiConfig <C extends ApiConfig> {

  private String appKey;
  private String legacyPassword;
  private String legacyUser;
  private String appVersion;
  private KeyValueStore authProvider;
  private SessionCallbacks callbacks;
  private List<Pattern> externalLinkPatterns = new ArrayList<>();
  private List<Pattern> allowedPatterns = Arrays.asList(
      Pattern.compile("^" + Pattern.quote("https://") + ".*"),
      Pattern.compile("^" + Pattern.quote("mailto:") + ".*"),
      Pattern.compile("^" + Pattern.quote("tel:") + ".*"));

  private String contextPath = "/ralderel";
  private boolean enabled = true;
  private Map<String, String> customHeaders = new HashMap<>();
  private boolean autoStart = true;
  private boolean secure = true; // default is secure
  private String baseUrl;
  private String clientId;

  protected ApiConfig(String baseUrl, String clientId) {
    this.baseUrl = baseUrl;
    this.clientId = clientId;
  }

  /**
   * Sets the legacy user name and password.
   * @param userName the user name
   * @param password the password
   * @return this configuration
   */
  @Deprecated
  public C setCredentials(String userName, String password) {
    this.legacyUser = userName;
    this.legacyPassword = password;
    // The unchecked cast is what lets a subclass declared as ApiConfig<Sub> keep its own type
    // across chained calls.
    return (C) this;
  }

  public String getClientId() {
    return clientId;
  }


  public Map<String, String> getCustomHeaders() {
    // Returns a new map on each call, so changes to it do not reach customHeaders.
    return new HashMap<>(customHeaders);
  }

  public SessionCallbacks getCallbacks() {
    return callbacks;
  }

  public String getContextPath() {
    return contextPath;
  }

  public List<Pattern> getAllowedPatterns() {
    return new ArrayList<>(allowedPatterns);
  }

  public List<Pattern> getExternalLinkPatterns() {
    return new ArrayList<>(externalLinkPatterns);
  }

  public String getAppKey() {
    return appKey;
  }

  @Deprecated
  public String getLegacyPassword() {
    return legacyPassword;
  }

  @Deprecated
  public String getLegacyUser() {
    return legacyUser;
  }

  public String getAppVersion() {
    return appVersion;
  }

  public KeyValueStore getAuthProvider() {
    return authProvider;
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  public boolean isSecure() {
    return secure;
  }

  public boolean isAutoStart() {
    return autoStart;
  }

  public boolean isEnabled() {
    return enabled;
  }

}
