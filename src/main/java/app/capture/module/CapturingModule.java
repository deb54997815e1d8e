/*
 * Connects a tile-based screen capturer to a WebView bridge: page script calls the JsBridge
 * methods to start, pause, resume or stop capture, and each captureScreen request is answered on a
 * background thread with the current tiles as a JSON array tagged with its request id.
 * Configuration flows both ways, with extendConfiguration copying the capturer's settings into an
 * outgoing builder and onInitialize writing received settings back. Marker events from the bridge
 * are drawn through MarkerOverlay, and touches reported by TouchOverlay are emitted back only
 * while capture runs. The constructor registers the overlays, and onDetach stops capture and
 * releases them.
 */
package app.capture.module;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.RalderelCoreApi;
import app.core.bridge.BridgeExtension;
import app.core.bridge.BridgeModule;
import app.core.host.WebViewDriver;
import app.core.model.AppConfiguration;
import app.core.model.ColorConfig;
import app.core.model.Region;
import app.core.model.Tile;
import app.core.model.TouchEvent;
import app.core.support.JsonUtils;
import app.core.support.Logger;
import app.core.support.Size;

import com.ralderel.coresdk.internal.driver.exception.InvalidFunctionArgumentsException;
import com.ralderel.coresdk.internal.driver.exception.UnknownEventException;

import java.util.Date;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge module that captures the screen and shows markers sent by the bridge
 */
public class CapturingModule extends BridgeModule implements CaptureOverlay, BridgeExtension {
    private static final String TAG = "e";
    private static final String PERFORMANCE_TAG = TAG + "#Performance";
    /**
     * The capture module itself
     */
    private final TileCapturer capturer;
    /**
     * Reports touch events to this module
     */
    private final TouchOverlay touchOverlay;
    private MarkerOverlay markerOverlay;
    /**
     * Time of the last capture dispatch. It is written only when tracing is enabled and is read by
     * JsBridge.logTransmitTime.
     */
    private long startTime;

    public CapturingModule(final WebViewDriver driver, final Context context, final Set<Integer> highlightIds) {
        super(driver);

        capturer = new TileCapturer(context);
        for (int id : highlightIds) {
            capturer.addHighlightId(id);
        }

        markerOverlay = new MarkerOverlay();
        // TouchOverlay reports to this module through onTouchEvent; the register call below is
        // paired with unregister in onDetach.
        touchOverlay = new TouchOverlay(this);
        touchOverlay.register();

        // Starting the clock here means the first captureScreen call measures its transmit time
        // from construction.
        markStartTime();
    }

    private void markStartTime() {
        if (RalderelCoreApi.traceEnabled) {
            startTime = new Date().getTime();
        }
    }

    @Override
    public float getDensity() {
        return capturer.getScale();
    }

    @Override
    public AppConfiguration.ConfigurationBuilder extendConfiguration(final AppConfiguration.ConfigurationBuilder builder) {
        // retrieve the values from the capturer
        Size size = capturer.getCaptureSize();
        // Low and high scale travel together as the two coordinates of a Point2, which
        // onInitialize reads back as point.x and point.y.
        float lowRes = capturer.getLowScale();
        float highRes = capturer.getHighScale();
        ColorConfig fill = ColorConfig.from(capturer.getHighlightFill());
        ColorConfig stroke = ColorConfig.from(capturer.getHighlightStroke());

        // and then extend configuration
        builder.setDimensions(new AppConfiguration.Dimensions(size.getWidth(), size.getHeight()));
        builder.setPoint(new AppConfiguration.Point2(lowRes, highRes));
        builder.setMaxFps(capturer.getMaxFps());
        builder.setTilingEnabled(capturer.isTilingEnabled());
        builder.setTileSize(capturer.getTileSize());
        builder.setHighlightFill(fill);
        builder.setHighlightStroke(stroke);
        return builder;
    }

    @Override
    public void attachView(View view) {
        capturer.addHighlightView(view);
    }

    @Override
    protected void onAttach(WebView driver) {
        // Only the @JavascriptInterface methods of JsBridge become callable from page script,
        // under the object name returned by getName.
        driver.addJavascriptInterface(new JsBridge(), getName());
    }

    @Override
    public void onInitialize(final AppConfiguration configuration) {
        // update the capture configuration
        if (configuration.dimensions.isSet()) {
            AppConfiguration.Dimensions dim = configuration.dimensions;
            capturer.updateSize(new Size(dim.width, dim.height));
        }

        if (configuration.point.isSet()) {
            capturer.setScales(configuration.point.x, configuration.point.y);
        }

        // Zero or negative values keep the capturer's current rate; tileSize below follows the
        // same rule.
        if (configuration.maxFps > 0) {
            capturer.setMaxFps(configuration.maxFps);
        }

        // Unlike the other fields, tiling is applied unconditionally, so a configuration that
        // leaves it false turns tiling off.
        capturer.setTilingEnabled(configuration.tilingEnabled);

        if (configuration.tileSize > 0) {
            capturer.setTileSize(configuration.tileSize);
        }

        // This runs after the point check, so when both forms are present the explicit
        // lowResScale/highResScale pair overrides the scales set from point.
        if (configuration.lowResScale.isSet() && configuration.highResScale.isSet()) {
            capturer.setScales(configuration.lowResScale.value(), configuration.highResScale.value());
        }
    }

    @Override
    public void onTouchEvent(TouchEvent event) {
        // Touches while capture is paused or stopped are dropped instead of being emitted.
        if (capturer.state == TileCapturer.CaptureState.RUNNING) {
            emitObject("touchEvent", event.toJson());
        }
    }


    @Override
    public <T> void handleCall(String name, T argument) throws InvalidFunctionArgumentsException, UnknownEventException {
        // Only MarkerEvent is handled. Any other name, or a MarkerEvent whose argument is not a
        // JSONObject, raises an exception back to the bridge.
        switch (name) {
            case "MarkerEvent":
                if (!(argument instanceof JSONObject)) {
                    throw new InvalidFunctionArgumentsException("RalderelCapturingModule", name, argument);
                }
                onMarkerEvent((JSONObject) argument);
                break;
            default:
                throw new UnknownEventException("RalderelCapturingModule", name);
        }
    }

    @Override
    public void onLocalizedTexts(JSONObject localizedText) {
        capturer.setWatermarkText(JsonUtils.optStringOrNull(localizedText, "deviceCobrowsingOverlayText"));
    }

    public void onMarkerEvent(JSONObject data) {
        try {
            // Parse errors are logged and the marker is dropped, so a malformed event never
            // reaches the overlay and no error is reported to the bridge.
            Region region = Region.fromJson(data, capturer.getScale());
            markerOverlay.showMarker(region);
        } catch (JSONException e) {
            Logger.error(TAG, "Failed to parse marker event! Ignoring it", e);
        }
    }

    @Override
    public String getName() {
        return "RalderelCapturingModule";
    }

    @Override
    protected void onDetach() {
        // Stops capture first, then releases the marker overlay's activity listener and the touch
        // overlay registered in the constructor.
        capturer.stop();
        markerOverlay.detach();
        touchOverlay.unregister();
    }

    private class JsBridge {
        private void logTransmitTime() {
            if (RalderelCoreApi.traceEnabled) {
                long endTime = new Date().getTime();
                String.format("Transmitted data in %sms", (endTime - startTime));
            }
        }

        private void logTilesSize(final JSONArray tiles) {
            if (RalderelCoreApi.traceEnabled) {
                String.format("Tiles size: %sBytes", tiles.toString().length());
            }
        }

        @JavascriptInterface
        @SuppressLint("StaticFieldLeak")
        public void captureScreen(final String requestId) {
            logTransmitTime();
            // start is called on the bridge thread before the background read is queued, so
            // getTiles always runs after start.
            capturer.start();
            // Tile collection and serialization run on the shared thread-pool executor, which
            // keeps the JavaScript bridge thread free.
            new AsyncTask<String, Void, Void>() {
                @Override
                protected Void doInBackground(String... reqIds) {
                    String requestId = reqIds[0];

                    Tile[] tiles = capturer.getTiles();


                    JSONArray array = new JSONArray();
                    for (Tile tile : tiles) {
                        array.put(tile.toJson());
                    }
                    logTilesSize(array);
                    // Resets the clock just before the reply is sent, so the next captureScreen
                    // call measures the interval from this dispatch.
                    markStartTime();

                    // The reply carries the request id so the script side can match it to its
                    // captureScreen call.
                    dispatchArray(requestId, array);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestId);

        }

        @JavascriptInterface
        public void continueCapturing(final String requestId) {
            // The resume, pause and stop calls each answer with only the request id, after the
            // capturer state change has been made.
            capturer.resume();
            dispatch(requestId);
        }

        @JavascriptInterface
        public void pauseCapturing(final String requestId) {
            capturer.pause();
            dispatch(requestId);
        }

        @JavascriptInterface
        public void stopCapturing(final String requestId) {
            capturer.stop();
            dispatch(requestId);
        }
    }
}
