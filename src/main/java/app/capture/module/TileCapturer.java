package app.capture.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Base64;
import android.view.View;
import android.view.ViewParent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.RalderelCoreApi;
import app.DrawableIds;
import app.core.model.ApiState;
import app.core.model.Tile;
import app.core.support.ActivityTracker;
import app.core.support.Logger;
import app.core.support.ScreenUtils;
import app.core.support.Size;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Captures screenshots of the currently viewed activity at a parameterized frame rate. Also divides the captures into smaller {@link TileCapturer#getTiles() screen tiles}.
 * Also provides utility to draw {@link TileCapturer#drawViewHighlights(android.view.View, android.graphics.Bitmap) view highlights}
 */
public class TileCapturer extends BroadcastReceiver {

    static final String TAG = TileCapturer.class.getSimpleName();
    private static final String PERF_TAG = TAG + "#Performance";

    /**
     * Scale for the low res image when using tiling.
     */
    private float lowResScale = 0f;

    /**
     * Scale for the high res image.
     */
    private float highResScale = 0.8f;

    /**
     * The max fps the Tile Capturer will capture. If this value is higher than the actual possible fps, the fps will automatically clamped.
     */
    private double maxFps = 5.0;

    /**
     * Indicates if tiling is used when splitting the image into tiles.
     */
    private boolean tilingEnabled = true;

    /**
     * Size of the tiles.
     */
    private int tileSize = 128;

    /**
     * Fill color of a view highlight. Default is white
     */
    private int highlightFill = Color.WHITE;
    /**
     * Stroke color of a view highlight. Default is red
     */
    private int highlightStroke = Color.RED;

    /**
     * Text drawn onto highlighted views. Default is "Cobrowsing".
     */
    private String watermarkText = "Cobrowsing";

    /**
     * Current state of the tile capturer. Default is STOPPED
     */
    protected volatile CaptureState state = CaptureState.STOPPED;

    private final Context context;
    private final TileCache tileCache;

    private long lastFrameTime;
    private final ActivityTracker activityTracker;

    private Paint fillPaint, strokePaint, textPaint;

    /**
     * Initially set to device size, but can be changed afterwards using {@link #updateSize(Size)}.
     */
    private Size captureSize;
    /**
     * Always initially set to the device size. It's for calculating a scale between Tile screen size and captureSize
     */
    private Size screenSize;

    private Bitmap highlightIcon;
    private Set<Integer> highlightIds;
    private Set<View> highlightViews;

    TileCapturer(Context context) {
        this.context = context;
        this.tileCache = new TileCache();
        this.lastFrameTime = new Date().getTime();
        this.activityTracker = ActivityTracker.getInstance();
        this.highlightIds = new HashSet<>();
        this.highlightViews = new HashSet<>();

        initPaints();
    }

    /**
     * Highlights are painted into the captured bitmap itself before scaling, so they shrink with
     * the frame. A capture size of 540x960 on a 1080x1920 screen gives scale 0.5.
     */
    private Bitmap renderFrame(View rootView, Bitmap capturedFrame) {
        Bitmap bitmap = capturedFrame;

        //draw id highlights onto original image as rounded rectangles
        drawIdHighlights(rootView, bitmap);

        //draw view highlights onto original image as rounded rectangles
        drawViewHighlights(rootView, bitmap);

        //scale resulting image bitmap if necessary
        Matrix matrix = new Matrix();
        float scale = getScale();

        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(capturedFrame, 0, 0, capturedFrame.getWidth(), capturedFrame.getHeight(), matrix, true);
    }

    /**
     * qualityFactor becomes the JPEG quality, so 0.8 gives 80 and the default low res scale 0
     * gives 0. The hash is taken over the compressed bytes, not the base64 text.
     */
    private Tile createTile(final Bitmap bitmap, final float qualityFactor, final String id, final int x, final int y, final int w, final int h, final int s) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, (int) (100 * qualityFactor), baos);
        byte[] imageBytes = baos.toByteArray();

        final String data = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
        final String hash = md5Hex(imageBytes);

        return new Tile(id, data, x, y, w, h, hash, s);
    }

    /**
     * Each image goes through two steps. A viewHash that differs from the last one publishes low
     * res tiles and drops any high res tiles. The same hash a second time publishes high res tiles
     * once. Later calls with that hash change nothing. Each published change wakes the threads
     * blocked in awaitTiles.
     */
    void storeImage(Bitmap bitmap, String viewHash) {
        synchronized (tileCache) {
            if (!viewHash.equals(tileCache.lastImageId)) {
                debugLog("New image --> set low res data and reset high res data");
                tileCache.lastImageId = viewHash;
                //provide low res data for new image
                tileCache.lowResSent = false;
                tileCache.lowResTiles = createTiles(bitmap, lowResScale);
                //reset high res data
                tileCache.highResTiles = null;
                tileCache.highResSent = false;
                tileCache.notifyAll();//notify for new image -> low res tiles available
            } else if (null == tileCache.highResTiles) {
                //low res image has been provided already, now provide high res image
                debugLog("Providing high res image");
                tileCache.highResTiles = createTiles(bitmap, highResScale);
                tileCache.notifyAll();//notify for high res image
            }
        }
    }

    /**
     * Returns whether a given view is a child view or grandchild view of another given view.
     * Determination using parent-chain
     *
     * @param descendant
     * @param ancestor
     * @return
     */
    private boolean isDescendant(View descendant, View ancestor) {
        // A null on either side gives false, and a view counts as its own descendant.
        if (descendant == null || ancestor == null)
            return false;
        if (descendant == ancestor)
            return true;

        ViewParent parent = descendant.getParent();
        while (parent != null) {
            if (parent == ancestor)
                return true;
            parent = parent.getParent();
        }

        return false;
    }

    /**
     * With tiling off, the whole bitmap becomes one tile with id "tile-1".
     */
    private Tile[] createTiles(final Bitmap bitmap, final float qualityFactor) {
        if (!tilingEnabled) {
            return new Tile[]{createTile(bitmap, qualityFactor, "tile-1", 0, 0, bitmap.getWidth(), bitmap.getHeight(), 0)};
        }

        final int tilingSize = this.tileSize;
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        // These lines compute ceiling division: width 300 with tile size 128 gives 3 columns, and
        // width 256 gives 2.
        int horizontal = (width / tilingSize) + 1;
        int vertical = (height / tilingSize) + 1;

        if (width % tilingSize == 0) {
            horizontal--;
        }
        if (height % tilingSize == 0) {
            vertical--;
        }

        return splitIntoTiles(bitmap, qualityFactor, tilingSize, width, height, horizontal, vertical);
    }

    /**
     * Tiles are numbered row by row from 1, so in a 3-column grid the first tile of the second row
     * is "tile-4". Each tile except the last in its row or column is one pixel larger than
     * tilingSize, so it overlaps its neighbour. For width 300 and size 128, the columns start at x
     * 0, 128 and 256 and are 129, 129 and 44 wide.
     */
    private Tile[] splitIntoTiles(final Bitmap bitmap, final float qualityFactor, final int tilingSize, final int width, final int height, final int horizontal, final int vertical) {
        final List<Tile> tiles = new ArrayList<>();
        for (int v = 0; v < vertical; v++) {
            for (int h = 0; h < horizontal; h++) {
                int x = h * tilingSize;
                int y = v * tilingSize;
                int w, hh;

                if (x + tilingSize < width) {
                    w = tilingSize + 1;
                } else {
                    w = tilingSize - ((x + tilingSize) - width);
                }

                if (y + tilingSize < height) {
                    hh = tilingSize + 1;
                } else {
                    hh = tilingSize - ((y + tilingSize) - height);
                }


                // A non-positive size ends only the current row; the next row still runs.
                if (w > 0 && hh > 0) {
                    Bitmap tile = Bitmap.createBitmap(bitmap, x, y, w, hh);
                    tiles.add(createTile(tile, qualityFactor, "tile-" + ((v * horizontal) + (h + 1)), x, y, w, hh, 0));
                } else {
                    break;
                }
            }
        }
        return tiles.toArray(new Tile[]{});
    }

    /**
     * BigInteger.toString(16) drops leading zeros, so the result can be shorter than 32 hex
     * digits.
     */
    static String md5Hex(final byte[] data) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(data);
            return new BigInteger(1, digest.digest()).toString(16);
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException("Could not retrieve MD5 algorithm, which should always be present", e);
        }
    }

    /**
     * Draws a high lighted view element on the provided bitmap.
     *
     * @param rootView     the root view where we find elements to highlight for the given ID
     * @param viewSnapshot the bitmap which provides the basis for welding highlights. This bitmap will be subject(and is directly mutated here!) to the welding.
     */
    private void drawIdHighlights(View rootView, Bitmap viewSnapshot) {
        // This draws onto viewSnapshot directly. Only views that are found under rootView, are
        // VISIBLE and have a visible rect get a highlight.
        if (highlightIds.isEmpty()) {
            return;
        }
        Canvas canvas = new Canvas(viewSnapshot);
        Rect globalRect = new Rect();
        int[] locationInWindow = new int[2];
        for (Integer id : highlightIds) {
            View v = rootView.findViewById(id);

            if (v != null && v.getVisibility() == View.VISIBLE && v.getGlobalVisibleRect(globalRect)) {
                v.getLocationOnScreen(locationInWindow);

                // The rect keeps its visible size but is moved to the view's on-screen position,
                // in the same coordinates as the decor view's bitmap.
                globalRect.offset(locationInWindow[0] - globalRect.left, locationInWindow[1] - globalRect.top);
                RectF roundRect = new RectF(globalRect);
                fillPaint.setColor(highlightFill);
                // The order is fill, then icon, then stroke, so the border is drawn over both.
                canvas.drawRoundRect(roundRect, 15.0f, 15.0f, fillPaint);

                //draw highlight icon in center of element
                canvas.drawBitmap(
                        highlightIcon,
                        (globalRect.left + globalRect.width() / 2.0f) - highlightIcon.getWidth() / 2.0f,
                        (globalRect.top + globalRect.height() / 2.0f) - highlightIcon.getHeight() / 2.0f,
                        null);

                strokePaint.setColor(highlightStroke);
                canvas.drawRoundRect(roundRect, 15.0f, 15.0f, strokePaint);
            }
        }
    }

    private static void debugLog(final String message) {
        if (RalderelCoreApi.traceEnabled) {
            // trace output is not emitted
        }
    }

    /**
     * Draws view highlights in rectangles, using an optional text, onto the provided bitmap.
     *
     * @param rootView     the root view where we find the offsets to {@link #highlightViews the views} - the highlight views have to be childviews or grandchildviews of this view in order to be shown in this fashion
     * @param viewSnapshot the bitmap which provides the basis for welding highlights. This bitmap will be mutated here!
     */
    private void drawViewHighlights(final View rootView, final Bitmap viewSnapshot) {
        // A view is skipped unless it and its View parent are VISIBLE and it sits inside rootView.
        // Views held from an earlier screen are therefore not drawn.
        if (highlightViews.isEmpty()) {
            return;
        }
        Canvas canvas = new Canvas(viewSnapshot);
        Rect globalRect = new Rect();
        int[] locationInWindow = new int[2];
        for (View v : highlightViews) {
            //make sure we only highlight elements that are on the current view hierarchy
            if (v != null && v.getVisibility() == View.VISIBLE && v.getParent() != null && v.getParent() instanceof View && ((View) v.getParent()).getVisibility() == View.VISIBLE && isDescendant(v, rootView) && v.getGlobalVisibleRect(globalRect)) {
                v.getLocationOnScreen(locationInWindow);

                globalRect.offset(locationInWindow[0] - globalRect.left, locationInWindow[1] - globalRect.top);
                RectF roundRect = new RectF(globalRect);
                fillPaint.setColor(highlightFill);
                canvas.drawRoundRect(roundRect, 15.0f, 15.0f, fillPaint);

                //draw watermark text in center of element
                final String text = watermarkText != null ? watermarkText : "Cobrowsing";
                // Subtracting half of (descent + ascent) moves the baseline so the text is
                // centered vertically. ascent is negative, so the baseline moves down.
                canvas.drawText(
                        text,
                        globalRect.left + globalRect.width() / 2.0f,
                        (globalRect.top + globalRect.height() / 2.0f) - (textPaint.descent() + textPaint.ascent()) / 2.0f,
                        textPaint);

                strokePaint.setColor(highlightStroke);
                canvas.drawRoundRect(roundRect, 15.0f, 15.0f, strokePaint);
            }
        }
    }

    /**
     * Sleeps the thread if fps is too fast
     */
    final void throttle() {
        // With maxFps 5 the frame interval is 200 ms. If 120 ms have passed, currentFps is about
        // 8.3 and the thread sleeps 80 ms. If 0 ms have passed, currentFps is infinite and the
        // thread sleeps the full 200 ms.
        long now = new Date().getTime();
        long timeElapsed = now - lastFrameTime;
        lastFrameTime = now;

        double currentFps = 1000.0 / timeElapsed;
        debugLog("FPS: " + currentFps + "; TimeElapsed: " + timeElapsed + "; MaxFPS: " + maxFps);

        if (currentFps > maxFps) {
            long timeToSleep = (long) ((1000.0 / maxFps) - timeElapsed);
            debugLog("Sleeping because capturing is too fast. TimeToSleep: " + timeToSleep + "ms;");

            try {
                Thread.sleep(timeToSleep);
            } catch (final InterruptedException e) {
                // The interrupt flag is restored and the frame goes ahead without further delay.
                Thread.currentThread().interrupt();
                Logger.warn(TAG, "Sleeping has been interrupted", e);
            }
            // reset lastFrameTime since sleeping increases timeElapsed.
            lastFrameTime = new Date().getTime();
        }
    }

    /**
     * Waiters wake up and go back through getTiles. That returns an empty array once the state is
     * STOPPED.
     */
    private void clearTiles() {
        synchronized (tileCache) {
            tileCache.clear();
            tileCache.notifyAll();//notify that Screen Capture is stopped
        }
    }

    /**
     * When this throws, the paints and highlightIcon after the failing call stay null.
     */
    private void initPaints() {
        try {
            fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.FILL);

            strokePaint = new Paint();
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(5f);

            textPaint = new Paint();
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setTextSize(50f);

            highlightIcon = BitmapFactory.decodeResource(context.getResources(), DrawableIds.private_selected);
        } catch (final RuntimeException e) {// some stuff like Typeface is currently not available during testing
            Logger.warn(TAG, "UI related stuff is not available during testing. If you experience this log output NOT while executing tests, there went something terrible wrong!", e);
        }
    }

    /**
     * (Re-)Schedule a Capture of the current screen. Pauses the capturing if there is no active activity.
     */
    @SuppressLint("StaticFieldLeak")
    final void scheduleCapture() {
        // STOPPED clears the cache and wakes waiters. PAUSED does nothing. RUNNING with no current
        // activity switches to PAUSED, and resume() restarts the loop.
        synchronized (this) {
            if (state == CaptureState.STOPPED) {
                clearTiles(); // clear tiles for next start, also provides notifyAll() for stopping tile requestors
                return;
            }
            if (state == CaptureState.PAUSED) {
                return;
            }

            Activity activity = activityTracker.getCurrentActivity();
            if (activity == null) {
                Logger.warn(TAG, "There is no active activity! Pausing the capturing!");
                pause();
            } else {
                // The drawing cache is read on the UI thread. The bitmap passed on can be null
                // when there is no activity, root view or cache.
                activity.runOnUiThread(() -> {
                    Bitmap bitmap = captureScreen();
                    new ScreenshotTask(this).execute(bitmap);
                });
            }
        }
    }

    private Bitmap captureScreen() {
        synchronized (this) {
            Activity activity = activityTracker.getCurrentActivity();
            if (activity == null)
                return null;

            View rootView = activity.getWindow().getDecorView().getRootView();
            if (rootView == null)
                return null;

            // The cache is turned off only after renderFrame has drawn the highlights into it and
            // made the scaled bitmap.
            rootView.setDrawingCacheEnabled(true);
            Bitmap rawBitmap = rootView.getDrawingCache();
            Bitmap renderedBitmap = null != rawBitmap ? renderFrame(rootView, rawBitmap) : null;
            rootView.setDrawingCacheEnabled(false);
            return renderedBitmap;
        }
    }


    /**
     * Waits for an image to be cached
     *
     * @return a till now not provided image with low or high res. if all images where provided, waits for new image
     * @throws InterruptedException Callback waiting for capturing state was interrupted! Returning empty tiles!
     */
    private Tile[] awaitTiles() throws InterruptedException {
        // Low res tiles go out once per image, then high res tiles once, then the caller blocks
        // until storeImage or clearTiles calls notifyAll. wait() releases the tileCache monitor.
        // After waking, the call goes back through getTiles so that a stop is seen. A stop whose
        // notifyAll came before this lock was taken is seen here.
        synchronized (tileCache) {
            if (state == CaptureState.STOPPED) {
                return new Tile[]{};
            }
            if (!tileCache.lowResSent) {
                if (null != tileCache.lowResTiles) { // low res available
                    debugLog("Request gets low res tile images");
                    tileCache.lowResSent = true;
                    return tileCache.lowResTiles;
                } else {// no low res available
                    debugLog("Request waiting for low res image being captured");
                    tileCache.wait();//wait for the next capture
                    return getTiles();//waited for capture to finish -> return tiles again
                }
            } else if (!tileCache.highResSent) {
                if (null != tileCache.highResTiles) { // high res available
                    debugLog("Request gets high res tile images");
                    tileCache.highResSent = true;
                    return tileCache.highResTiles;
                } else {// no high res available
                    debugLog("Request waiting for high res image being captured");
                    tileCache.wait();//wait for the next capture
                    return getTiles();//waited for capture to finish -> return tiles again
                }
            } else {
                debugLog("Request waiting for new image being captured. Already got low and high res");
                tileCache.wait();//received all tiles -> wait for next image
                return getTiles();//waited for capture to finish -> return tiles again
            }
        }
    }

    /**
     * Resumes the Screen Capture Service
     */
    public synchronized void resume() {
        // Only PAUSED moves back to RUNNING, and scheduling starts again right away.
        if (state != CaptureState.PAUSED) {
            return;
        }
        state = CaptureState.RUNNING;
        scheduleCapture();
    }

    /**
     * Sets the maximimum frame rate for screen capture
     *
     * @param maxFps the upper limit for the maximum frame rate. May not be lower than 0.1
     */
    void setMaxFps(double maxFps) {
        // The floor of 0.1 fps means at most 10 s between frames.
        this.maxFps = Math.max(0.1, maxFps);
    }

    /**
     * Sets both scales for low and high quality image data slices.
     *
     * @param lowResFactor  for setting the qualityFactor scale of the low resolution image. Valid range is [0;1].
     * @param highResFactor for setting the qualityFactor scale of the high resolution image. Valid range is *lowResFactor*-1
     */
    void setScales(float lowResFactor, float highResFactor) {
        // Both values are clamped to [0;1], and the high res value is raised to at least the low
        // res value. Low 0.3 with high 0.2 gives 0.3 for both; low 1.5 gives 1.
        lowResFactor = Math.min(Math.max(lowResFactor, 0), 1);
        this.lowResScale = lowResFactor;
        highResFactor = Math.min(Math.max(highResFactor, lowResFactor), 1);
        this.highResScale = highResFactor;
    }

    /**
     * adds an id to the set of highlightIds
     *
     * @param id to highlight all elements with this id
     */
    synchronized void addHighlightId(int id) {
        this.highlightIds.add(id);
    }

    /**
     * Sets the colors to use for highlighting the views.
     *
     * @param highlightFill   for setting a fill color for a view to be highlighted in future coBrowsing sessions
     * @param highlightStroke for setting the stroke color for a view to be highlighted in future coBrowsing sessions
     */
    void setHighlightColors(int highlightFill, int highlightStroke) {
        this.highlightFill = highlightFill;
        this.highlightStroke = highlightStroke;
    }

    /**
     * adds a view to the set of highlightViews. Note that multiple invocations will be no-ops (no duplicates will be added).
     *
     * @param view to highlight
     */
    synchronized void addHighlightView(View view) {
        this.highlightViews.add(view);
    }

    /**
     * Each dimension is capped at the device size. On a 1080x1920 screen, a request for 1200x800
     * gives 1080x800.
     */
    public void updateSize(Size newSize) {
        // size has not been updated previously -> initialise screen size here
        if (null == screenSize) {
            screenSize = ScreenUtils.getDeviceSize();
        }

        // adjust screen size to current one
        int newWidth = screenSize.getWidth() < newSize.getWidth() ? screenSize.getWidth() : newSize.getWidth();
        int newHeight = screenSize.getHeight() < newSize.getHeight() ? screenSize.getHeight() : newSize.getHeight();

        // initialize the capture size if not set previously
        if (null == captureSize) {
            captureSize = new Size(newWidth, newHeight);
            return;
        }
        // change size according to manual size changes
        captureSize.setWidth(newWidth);
        captureSize.setHeight(newHeight);
    }

    /**
     * Sets the watermarkText for view highlights
     *
     * @param watermarkText
     */
    void setWatermarkText(String watermarkText) {
        this.watermarkText = watermarkText;
    }

    /**
     * Sets whether the tiling should be enabled or disabled.
     *
     * @param tilingEnabled true == enable tiling, false == disable tiling
     */
    void setTilingEnabled(boolean tilingEnabled) {
        this.tilingEnabled = tilingEnabled;
    }

    /**
     * the scale of the high resolution image
     *
     * @return the high res scale
     */
    float getHighScale() {
        return this.highResScale;
    }

    /**
     * Sets the size for tiling.
     *
     * @param tileSize size of the tiles.
     */
    void setTileSize(int tileSize) {
        // Sizes below 10 are raised to 10.
        this.tileSize = Math.max(tileSize, 10);
    }

    /**
     * the scale of the low resolution image
     *
     * @return the low res scale
     */
    float getLowScale() {
        return this.lowResScale;
    }

    Size getCaptureSize() {
        // Before start() or updateSize(), this falls back to the device size.
        if (captureSize == null)
            captureSize = ScreenUtils.getDeviceSize();
        return captureSize.copy();
    }

    /**
     * the set maximum frames per seconds
     *
     * @return the maximum frames per seconds
     */
    double getMaxFps() {
        return maxFps;
    }

    /**
     * The tile size used for tiling
     *
     * @return the set tile size
     */
    int getTileSize() {
        return tileSize;
    }

    /**
     * Returns the scaling factor between the capture size and the screen size, the smaller one of the horizontal and vertical ratio.
     *
     * @return scale
     */
    public float getScale() {
        // The smaller ratio is used so the scaled frame fits inside captureSize in both
        // dimensions. Capture 540x1200 on a 1080x1920 screen gives 0.5 and 0.625, so the result is
        // 0.5. It is 1 until both sizes are set.
        if (captureSize != null && screenSize != null) {
            float scale;
            float hScale = ((float) captureSize.getWidth()) / screenSize.getWidth();
            float vScale = ((float) captureSize.getHeight()) / screenSize.getHeight();
            scale = hScale < vScale ? hScale : vScale;
            return scale;
        } else {
            return 1;
        }
    }

    /**
     * the currently applied fill color
     *
     * @return the fill color
     */
    int getHighlightFill() {
        return highlightFill;
    }

    /**
     * the currently applied stroke color
     *
     * @return the stroke color
     */
    int getHighlightStroke() {
        return highlightStroke;
    }

    /**
     * This blocks until tiles are available. It returns an empty array when STOPPED or
     * interrupted, and restores the interrupt flag in the second case.
     */
    public Tile[] getTiles() {
        synchronized (this) {
            if (state == CaptureState.STOPPED) {
                return new Tile[]{};//stop providing tiles, when session was stopped
            }
        }
        try {
            return awaitTiles();
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            Logger.warn(TAG, "Callback waiting for capturing state was interrupted! Returning empty tiles!");
            return new Tile[]{};
        }
    }

    /**
     * The current state of tiling.
     *
     * @return true == tiling enabled, false == tiling disabled
     */
    boolean isTilingEnabled() {
        return tilingEnabled;
    }

    /**
     * Pauses the Screen Capture Service
     */
    public synchronized void pause() {
        // Only RUNNING can be paused. A paused capturer skips each scheduled capture.
        if (state != CaptureState.RUNNING) {
            return;
        }
        state = CaptureState.PAUSED;
    }

    /**
     * Starts the Screen Capture Service
     */
    public synchronized void start() {
        // Calls while running or paused are ignored. screenSize is read again on every start, and
        // a captureSize set earlier is kept.
        if (state != CaptureState.STOPPED) {
            return;
        }

        screenSize = ScreenUtils.getDeviceSize();
        if (null == captureSize) {
            captureSize = screenSize.copy();
        }
        // A stop leaves the clearing to the next scheduled capture, which a quick restart comes
        // before; the tiles of the last run are dropped here.
        clearTiles();
        state = CaptureState.RUNNING;

        scheduleCapture();

        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralderel.internal.event.RalderelApiStateChange");

        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    /**
     * Stops the Screen Capture Service
     */
    public synchronized void stop() {
        // A RUNNING capturer clears its tiles on the next scheduleCapture that sees STOPPED. A
        // PAUSED one schedules nothing, so it clears here to wake blocked requesters.
        if (state == CaptureState.STOPPED) {
            return;//prevent scheduling of tile capture when screen capture is already stopped
        }
        final CaptureState lastState = state;
        state = CaptureState.STOPPED;
        if (lastState == CaptureState.PAUSED) {
            clearTiles();//notify for session stop
        }

        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // An unrecognized state name is logged and handled as ERROR. Only ERROR stops capturing.
        if (null != intent.getAction() && intent.getAction().equals("com.ralderel.internal.event.RalderelApiStateChange")) {

            ApiState newState = ApiState.ERROR;
            try {
                newState = ApiState.valueOf(intent.getStringExtra("newState"));
            } catch (final IllegalArgumentException e) {
                Logger.error(TAG, "Invalid api state change received!", " Error: ", e.getMessage());
            }

            switch (newState) {
                case ERROR:
                    stop();
                    break;
            }
        }
    }

    /**
     * States the Screen capturer can be.
     * <ul>
     *  <li>{@link #STOPPED}</li>
     *  <li>{@link #RUNNING}</li>
     *  <li>{@link #PAUSED}</li>
     * </ul>
     */
    public enum CaptureState {
        STOPPED, RUNNING, PAUSED
    }

    /**
     * All fields are read and written only while holding this object's monitor. The same monitor
     * is used for wait and notifyAll between the capture and the tile requesters.
     */
    private class TileCache {
        String lastImageId;

        Tile[] lowResTiles;
        boolean lowResSent;

        Tile[] highResTiles;
        boolean highResSent;

        TileCache() {
            this.lastImageId = "";
            this.lowResTiles = null;
            this.lowResSent = false;
            this.highResTiles = null;
            this.highResSent = false;
        }

        void clear() {
            this.lastImageId = "";
            this.lowResTiles = null;
            this.lowResSent = false;
            this.highResTiles = null;
            this.highResSent = false;
        }
    }
}
