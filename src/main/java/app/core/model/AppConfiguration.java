/*
 * Holds the settings that pass between device and page, with defaults that count as unset: zero
 * sizes, an unset point, empty colour Optionals and null scales. parse reads the page's JSON and
 * keeps the default for every absent key. toJson writes sizes and the point only once they are
 * set, and it leaves out empty colours and null strings. ConfigurationBuilder fills a single
 * instance through setters. The nested size, point and scale types each answer isSet, so callers
 * can tell a real value from a default.
 */
package app.core.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Optional;

/**
 * The configuration exchanged with the page: the device sends what ConfigurationBuilder collects
 * (getConfiguration), the page answers with its own (initialize). Absent values stay unset.
 */
public class AppConfiguration {
  /**
   * Starts at 0 by 0, which isSet reports as unset, so toJson leaves viewport out until a real
   * size is given.
   */
  public ViewportSize viewport = new ViewportSize(0, 0);
  public String cookieNamePrefix;
  public String deviceIdentifier;
  /**
   * An empty Optional means the colour is unset; toJson then drops the key entirely.
   */
  public Optional<ColorConfig> primaryColor = Optional.empty();
  public Optional<ColorConfig> secondaryColor = Optional.empty();
  public boolean fileDownloadEnabled;
  public Dimensions dimensions = new Dimensions(0, 0);
  /**
   * The private no-argument constructor is the only way to get an unset point, and only this
   * default uses it.
   */
  public Point2 point = new Point2();
  public double maxFps;
  public boolean tilingEnabled;
  public int tileSize;
  /**
   * A Scale holding null is unset; parse replaces it only when the key has a non-null number.
   */
  public Scale lowResScale = new Scale(null);
  public Scale highResScale = new Scale(null);
  public Optional<ColorConfig> highlightFill = Optional.empty();
  public Optional<ColorConfig> highlightStroke = Optional.empty();

  /**
   * Throws JSONException when the text is not a JSON object, or when a present viewport,
   * dimensions or point lacks its numeric fields. For example,
   * {"viewport":{"width":1080,"height":1920}} gives a 1080x1920 viewport, while dimensions stays
   * 0x0 (unset) and maxFps stays 0.
   */
  public static AppConfiguration parse(String configuration) throws JSONException {
    JSONObject json = new JSONObject(configuration);
    AppConfiguration config = new AppConfiguration();
    JSONObject viewport = json.optJSONObject("viewport");
    if (viewport != null) {
      config.viewport = new ViewportSize(viewport.getInt("width"), viewport.getInt("height"));
    }
    JSONObject dimensions = json.optJSONObject("dimensions");
    if (dimensions != null) {
      config.dimensions = new Dimensions(dimensions.getInt("width"), dimensions.getInt("height"));
    }
    JSONObject point = json.optJSONObject("point");
    if (point != null) {
      config.point = new Point2((float) point.getDouble("x"), (float) point.getDouble("y"));
    }
    // isNull is true both for a missing key and for JSON null, so either case leaves the field
    // null.
    config.cookieNamePrefix = json.isNull("cookieNamePrefix") ? null : json.getString("cookieNamePrefix");
    config.deviceIdentifier = json.isNull("deviceIdentifier") ? null : json.getString("deviceIdentifier");
    config.primaryColor = optColor(json, "primaryColor");
    config.secondaryColor = optColor(json, "secondaryColor");
    // optBoolean and optInt give false and 0 when the key is absent, which matches the field
    // defaults.
    config.fileDownloadEnabled = json.optBoolean("fileDownloadEnabled");
    // 0 is used when maxFps is absent or not a number.
    config.maxFps = json.optDouble("maxFps", 0);
    config.tilingEnabled = json.optBoolean("tilingEnabled");
    config.tileSize = json.optInt("tileSize");
    // A missing or null scale stays unset; a present double is narrowed to float, so 0.5 stays
    // 0.5.
    config.lowResScale = new Scale(json.isNull("lowResScale") ? null : (float) json.getDouble("lowResScale"));
    config.highResScale = new Scale(json.isNull("highResScale") ? null : (float) json.getDouble("highResScale"));
    return config;
  }

  /**
   * Uses the same isNull rule as the strings; a present colour must be an object with red, green
   * and blue, or getJSONObject or fromJson throws.
   */
  private static Optional<ColorConfig> optColor(JSONObject json, String key) throws JSONException {
    return json.isNull(key) ? Optional.empty() : Optional.of(ColorConfig.fromJson(json.getJSONObject(key)));
  }

  /**
   * The output is what the device sends to the page; scales are never written, and the highlight
   * colours are written only when set.
   */
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      // Writing sizes only once they are set keeps a 0x0 default from reaching the page as a real
      // size.
      if (viewport.isSet()) {
        json.put("viewport", viewport.toJson());
      }
      if (dimensions.isSet()) {
        json.put("dimensions", dimensions.toJson());
      }
      if (point.isSet()) {
        // The point is written as an inline object with float x and y.
        json.put("point", new JSONObject().put("x", point.x).put("y", point.y));
      }
      // put with a null value removes the key, so a null prefix or identifier, and each empty
      // colour below, is left out instead of being sent as JSON null.
      json.put("cookieNamePrefix", cookieNamePrefix);
      json.put("deviceIdentifier", deviceIdentifier);
      json.put("primaryColor", primaryColor.map(ColorConfig::toJson).orElse(null));
      json.put("secondaryColor", secondaryColor.map(ColorConfig::toJson).orElse(null));
      json.put("highlightFill", highlightFill.map(ColorConfig::toJson).orElse(null));
      json.put("highlightStroke", highlightStroke.map(ColorConfig::toJson).orElse(null));
      json.put("fileDownloadEnabled", fileDownloadEnabled);
      json.put("maxFps", maxFps);
      json.put("tilingEnabled", tilingEnabled);
      json.put("tileSize", tileSize);
    } catch (JSONException e) {
      // put(String, double) throws for a NaN or infinite maxFps; this rethrows it unchecked, so
      // toJson declares no checked exception.
      throw new IllegalArgumentException("No valid configuration!?!", e);
    }
    return json;
  }

  /**
   * A width and height; unset while either is 0.
   */
  public static class Dimensions {
    public final int width;
    public final int height;

    public Dimensions(int width, int height) {
      this.width = width;
      this.height = height;
    }

    /**
     * Both sides must be positive, so 1080x0 or a negative width counts as unset.
     */
    public boolean isSet() {
      return width > 0 && height > 0;
    }

    /**
     * For example "1080x1920".
     */
    public String format() {
      return width + "x" + height;
    }

    /**
     * Package-private and throwing, so only toJson calls it, and its catch handles the failure.
     */
    JSONObject toJson() throws JSONException {
      return new JSONObject().put("width", width).put("height", height);
    }
  }

  /**
   * Adds nothing to Dimensions; it is a separate type used for the viewport field.
   */
  public static class ViewportSize extends Dimensions {
    public ViewportSize(int width, int height) {
      super(width, height);
    }
  }

  /**
   * Two values, x and y; the capture module sends its low and high resolution scales in it.
   */
  public static class Point2 {
    public final float x;
    public final float y;
    /**
     * Kept apart from the coordinates, so a point made at 0, 0 through the public constructor
     * still counts as set.
     */
    private final boolean set;

    private Point2() {
      this.x = 0;
      this.y = 0;
      this.set = false;
    }

    public Point2(float x, float y) {
      this.x = x;
      this.y = y;
      this.set = true;
    }

    public boolean isSet() {
      return set;
    }
  }

  /**
   * Wraps a nullable Float, so a missing scale can be told apart from a scale of 0.
   */
  public static class Scale {
    private final Float value;

    /**
     * Package-private, so Scales are made only inside this package, as parse and the field
     * defaults do.
     */
    Scale(Float value) {
      this.value = value;
    }

    public boolean isSet() {
      return value != null;
    }

    /**
     * Unboxes the Float, so calling this on an unset Scale throws NullPointerException; check
     * isSet first.
     */
    public float value() {
      return value;
    }
  }

  /**
   * Writes straight into one AppConfiguration, and build returns that same instance, so setters
   * called after build still change it.
   */
  public static class ConfigurationBuilder {
    private final AppConfiguration configuration = new AppConfiguration();

    public void setViewport(ViewportSize viewport) {
      configuration.viewport = viewport;
    }

    public void setCookieNamePrefix(String cookieNamePrefix) {
      configuration.cookieNamePrefix = cookieNamePrefix;
    }

    public void setDeviceIdentifier(String deviceIdentifier) {
      configuration.deviceIdentifier = deviceIdentifier;
    }

    public void setPrimaryColor(ColorConfig color) {
      // Optional.of throws on null, so a colour cannot be cleared through the builder; the same
      // holds for the other colour setters.
      configuration.primaryColor = Optional.of(color);
    }

    public void setSecondaryColor(ColorConfig color) {
      configuration.secondaryColor = Optional.of(color);
    }

    public void setDimensions(Dimensions dimensions) {
      configuration.dimensions = dimensions;
    }

    public void setPoint(Point2 point) {
      configuration.point = point;
    }

    public void setMaxFps(double maxFps) {
      configuration.maxFps = maxFps;
    }

    public void setTilingEnabled(boolean tilingEnabled) {
      configuration.tilingEnabled = tilingEnabled;
    }

    public void setTileSize(int tileSize) {
      configuration.tileSize = tileSize;
    }

    public void setHighlightFill(ColorConfig color) {
      configuration.highlightFill = Optional.of(color);
    }

    public void setHighlightStroke(ColorConfig color) {
      configuration.highlightStroke = Optional.of(color);
    }

    public AppConfiguration build() {
      return configuration;
    }
  }
}
