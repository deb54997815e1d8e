/*
 * Exposes a video call to the JavaScript of a WebView. JsBridge methods, registered under the
 * module name, create and drive one Session, one Publisher and one Subscriber, and answer each
 * call through its callbackId with dispatch, dispatchPair, dispatchArray or emitError.
 * SessionHandler, PublisherHolder and SubscriberHolder receive the SDK's listener callbacks and
 * turn them into named events emitted back to the page. Native publisher and subscriber views are
 * laid over the WebView with absolute layout params, then moved to dp coordinates the page sends.
 * The handler and the two holders are fields of the outer module that every callback reads, and
 * most calls fail with SessionNotInitializedException until initSession has run.
 */
package app.sdk.core.internal.bridge.call;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Pair;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.core.bridge.BridgeExtension;
import app.core.bridge.BridgeModule;
import app.core.event.EventBus;
import app.sdk.core.internal.events.ServiceIntent;
import app.core.host.WebViewDriver;
import app.core.model.AppConfiguration;
import app.core.support.ActivityListener;
import app.core.support.ActivityTracker;
import app.core.support.JsonUtils;
import app.core.support.Logger;
import app.core.support.ScreenUtils;
import app.publisher.model.AudioRoute;
import app.publisher.model.CameraQuality;
import app.publisher.model.ScreenshotPayload;
import app.publisher.model.SessionNotInitializedException;
import app.publisher.model.StreamState;

import com.opentok.android.AudioDeviceManager;
import com.opentok.android.BaseAudioDevice;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;

import com.ralderel.coresdk.internal.driver.exception.BridgeException;
import com.ralderel.coresdk.internal.driver.exception.CallRejectedException;
import com.ralderel.coresdk.internal.driver.exception.InvalidArgumentException;
import com.ralderel.coresdk.internal.ui.utils.PermissionRequester;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridge module named RalderelCallModule, which also listens for activity changes so that the
 * keep-screen-on window flag follows the current activity while a call is connected.
 */
public class CallModule extends BridgeModule implements ActivityListener, BridgeExtension {
    /**
     * Tag passed to every Logger warning and error in this module.
     */
    private static final String TAG = "k";

    /**
     * Used to build SDK objects, check permissions, convert dp to pixels, show the denial toast
     * and post to the event bus.
     */
    private Context context;
    /**
     * Null until initSession and again after closeSession; rejectIfNoSession treats null as no
     * session.
     */
    private SessionHandler sessionHandler;
    /**
     * Guards keepScreenOn and releaseScreenOn so each runs once per transition; its value is also
     * what ServiceIntent carries.
     */
    private boolean keepScreenOnActive = false;
    /**
     * Set in onAttach; the native views are added to it, and it is used to post work to the UI
     * thread, so it must be attached before a holder is created or a screen flag is posted.
     */
    private WebView webView;
    /**
     * At most one publisher at a time; replaced by initPublisher and set to null when the current
     * session disconnects.
     */
    private PublisherHolder publisherHolder;
    /**
     * At most one subscriber at a time; replaced by subscribeToStream and set to null when the
     * current session disconnects.
     */
    private SubscriberHolder subscriberHolder;
    /**
     * Toast text shown when publishing permissions are refused; onLocalizedTexts may replace it.
     */
    private String permissionDeniedMessage = "Permission denied. Cannot share content.";

    public CallModule(WebViewDriver driver, Context ctx) {
        super(driver);
        this.context = ctx;
    }

    @Override
    public void onLocalizedTexts(JSONObject json) {
        // A missing or null localized entry falls back to the English default, so the toast never
        // shows null.
        this.permissionDeniedMessage = JsonUtils.optStringOrNull(json, "deviceMediaPermissionDenied");
        if(this.permissionDeniedMessage == null) {
            this.permissionDeniedMessage = "Permission denied. Cannot share content.";
        }
    }

    @Override
    public void onInitialize(AppConfiguration appConfiguration) {
    }

    @Override
    public AppConfiguration.ConfigurationBuilder extendConfiguration(AppConfiguration.ConfigurationBuilder appConfiguration) {
        // Returns the builder unchanged; this module adds no configuration.
        return appConfiguration;
    }

    @Override
    public String getName() {
        return "RalderelCallModule";
    }

    /**
     * Called from SessionHandler.onConnected. The window flag is posted to the UI thread, the
     * module registers as an activity listener so activities shown later get the flag too, and the
     * connected event follows.
     */
    private void keepScreenOn() {
        if (this.keepScreenOnActive) {
            return;
        }

        this.keepScreenOnActive = true;

        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity != null) {
            this.webView.post(() -> activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        }
        ActivityTracker.getInstance().addActivityListener(this);
        // Runs after the flag is set to true, so the ServiceIntent sent with the event reports
        // true.
        this.notifySessionConnected();
    }

    /**
     * Reverses keepScreenOn; an early return makes repeated calls from closeSession, onDetach,
     * session disconnect and session error do nothing after the first.
     */
    private void releaseScreenOn() {
        if (!this.keepScreenOnActive) {
            return;
        }

        this.keepScreenOnActive = false;
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity != null) {
            this.webView.post(() -> activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        }
        ActivityTracker.getInstance().removeActivityListener(this);

        // The flag is already false here, so the ServiceIntent reports the screen as no longer
        // held on.
        this.notifySessionDisconnected();
    }

    /**
     * Only registered while a call keeps the screen on, so each activity that becomes current
     * during the call gets the flag; a null activity is ignored.
     */
    @Override
    public void onActivityChanged(@Nullable Activity activity) {
        if (activity == null) {
            return;
        }

        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onAttach(@NonNull WebView webView) {
        this.webView = webView;
        // The page reaches the JsBridge methods through a JavaScript object named after getName().
        this.webView.addJavascriptInterface(new JsBridge(), this.getName());
    }

    @Override
    protected void onDetach() {
        // Detaching only drops the keep-screen-on state and its listener; if it was active, the
        // disconnected event is emitted as well.
        this.releaseScreenOn();
    }

    @Override
    public <T> void handleCall(String callbackId, T message) {

    }

    /**
     * Posts the current keep-screen-on state over the event bus before telling the page the
     * session connected.
     */
    public void notifySessionConnected() {
        EventBus.post(this.context, new ServiceIntent(this.keepScreenOnActive));
        this.emit("SessionConnectedEvent");
    }

    public void notifySessionDisconnected() {
        EventBus.post(this.context, new ServiceIntent(this.keepScreenOnActive));
        this.emit("SessionDisconnectedEvent");
    }

    /**
     * The page receives the stream id and its audio and video flags as JSON.
     */
    public void notifyStreamReceived(@NonNull StreamState streamState) {
        this.emitObject("StreamRecivedEvent", streamState.toJson());
    }

    public void notifyStreamDropped(@NonNull StreamState streamState) {
        this.emitObject("StreamDroppedEvent", streamState.toJson());
    }

    public void notifyStreamPublishStateChanged(@NonNull StreamState streamState) {
        this.emitObject("StreamPublishStateChangedEvent", streamState.toJson());
    }

    public void notifyPublished(@NonNull StreamState streamState) {
        this.emitObject("PublishedEvent", streamState.toJson());
    }

    public void notifyAudioPublishedChanged(boolean isAudioPublished) {
        this.emitBoolean("AudioPublishedChangedEvent", isAudioPublished);
    }

    public void notifyVideoPublishedChanged(boolean isVideoPublished) {
        this.emitBoolean("VideoPublishedChangedEvent", isVideoPublished);
    }

    /**
     * The event carries the route's enum name, such as SPEAKER or EARPIECE.
     */
    public void notifyAudioOutputChanged(@NonNull AudioRoute audioRoute) {
        emitString("AudioOutputChangedEvent", audioRoute.name());
    }

    /**
     * Methods the page calls through the JavaScript interface. WebView invokes them off the UI
     * thread, which is why view work is posted to the WebView or to the views; each public method
     * answers its callbackId.
     */
    private class JsBridge {

        @JavascriptInterface
        public void initSession(String callbackId, String sessionId, String token) {
            // Any earlier session is disconnected and the screen flag released before the new
            // handler is installed; the new session is only built here, and connecting is a
            // separate call.
            closeSession();
            CallModule.this.sessionHandler = new SessionHandler(sessionId, token);
            CallModule.this.dispatch(callbackId);
        }

        @JavascriptInterface
        public void connectToSession(String callbackId, @NonNull String sessionToken) {
            if (rejectIfNoSession(callbackId)) {
                return;
            }
            CallModule.this.sessionHandler.connect(sessionToken);
            CallModule.this.dispatch(callbackId);
        }

        @JavascriptInterface
        public void subscribeToStream(String callbackId, @NonNull String streamId) {
            if (rejectIfNoSession(callbackId)) {
                return;
            }
            Pair<Stream, StreamState> streamPair = CallModule.this.sessionHandler.streams.get(streamId);
            if (streamPair == null) {
                CallModule.this.emitError(callbackId, new InvalidArgumentException(getName(), "subscribeToStream", "streamId", streamId));
                return;
            }
            // Only one subscriber exists at a time. The previous one is destroyed on the UI thread
            // before the new one's view is added there.
            if (CallModule.this.subscriberHolder != null) {
                // The old holder is captured in a local so the posted release acts on it and not
                // on the new holder assigned just below.
                SubscriberHolder previous = CallModule.this.subscriberHolder;
                CallModule.this.webView.post(() -> previous.release(true));
            }
            CallModule.this.subscriberHolder = new SubscriberHolder(streamPair.first);
            // The new subscriber's view is added in a posted task, so it may appear after the
            // session has started subscribing.
            CallModule.this.sessionHandler.subscribe(CallModule.this.subscriberHolder.subscriber);
            CallModule.this.dispatch(callbackId);
        }

        @JavascriptInterface
        public void initPublisher(String callbackId, @NonNull String publisherName, boolean publishAudio, boolean publishVideo, String cameraResolution) {
            CameraQuality resolution;
            try {
                resolution = CameraQuality.valueOf(cameraResolution);
            } catch (IllegalArgumentException e) {
                resolution = CameraQuality.MEDIUM;
                Logger.warn(TAG, "Error while parsing camera resolution.", " Got: ", cameraResolution, "; Using now: ", resolution);
            }
            // A publisher can be created without a session. Any earlier one is destroyed first, on
            // the UI thread.
            if (CallModule.this.publisherHolder != null) {
                PublisherHolder previous = CallModule.this.publisherHolder;
                CallModule.this.webView.post(() -> previous.release(true));
            }
            // Building the holder posts its view onto the WebView; nothing is published until
            // publishLocalStreamToSession.
            CallModule.this.publisherHolder = new PublisherHolder(publisherName, publishAudio, publishVideo, resolution);
            CallModule.this.dispatch(callbackId);
        }

        @JavascriptInterface
        public void publishLocalStreamToSession(String callbackId) {
            if (rejectIfNoSession(callbackId) || rejectIfMissing(callbackId, publisherHolder, "Publisher")) {
                return;
            }
            CallModule.this.sessionHandler.publish(CallModule.this.publisherHolder.publisher);
            dispatch(callbackId);
        }

        @JavascriptInterface
        public void publishAudio(String callbackId, boolean publish) {
            if (rejectIfNoSession(callbackId) || rejectIfMissing(callbackId, publisherHolder, "Publisher")) {
                return;
            }
            CallModule.this.publisherHolder.setAudioPublished(publish);
            dispatch(callbackId);
        }

        @JavascriptInterface
        public void publishVideo(String callbackId, boolean publish) {
            if (rejectIfNoSession(callbackId) || rejectIfMissing(callbackId, publisherHolder, "Publisher")) {
                return;
            }
            CallModule.this.publisherHolder.setVideoPublished(publish);
            dispatch(callbackId);
        }

        @JavascriptInterface
        public void unpublishLocalStreamFromSession(String callbackId) {
            if (rejectIfNoSession(callbackId) || rejectIfMissing(callbackId, publisherHolder, "Publisher")) {
                return;
            }
            CallModule.this.sessionHandler.unpublish(CallModule.this.publisherHolder.publisher);
            dispatch(callbackId);
        }

        @JavascriptInterface
        public void cycleVideo(String callbackId) {
            if (rejectIfNoSession(callbackId) || rejectIfMissing(callbackId, publisherHolder, "Publisher")) {
                return;
            }
            CallModule.this.publisherHolder.cycleCamera();
            dispatch(callbackId);
        }

        @JavascriptInterface
        public void disconnectFromSession(String callbackId) {
            closeSession();
            dispatch(callbackId);
        }

        /**
         * Whether the session's onDisconnected arrives before or after the field is set to null,
         * it passes that callback's guard and destroys both holders, unless initSession has
         * already installed a different handler by then.
         */
        private void closeSession() {
            if (CallModule.this.sessionHandler != null) {
                CallModule.this.sessionHandler.disconnect();
                CallModule.this.sessionHandler = null;
            }
            releaseScreenOn();
        }

        @JavascriptInterface
        public void adjustSubscriberContainerPosition(String callbackId, float x, float y, float width, float height) {
            if (rejectIfNoSession(callbackId) || rejectIfMissing(callbackId, subscriberHolder, "Subscriber")) {
                return;
            }
            CallModule.this.subscriberHolder.updateLayout(
                    ScreenUtils.dpToPx(x, CallModule.this.context),
                    ScreenUtils.dpToPx(y, CallModule.this.context),
                    ScreenUtils.dpToPx(width, CallModule.this.context),
                    ScreenUtils.dpToPx(height, CallModule.this.context));

            CallModule.this.dispatch(callbackId);
        }

        @JavascriptInterface
        public void adjustPublisherContainerPosition(String callbackId, float x, float y, float width, float height) {
            if (rejectIfNoSession(callbackId) || rejectIfMissing(callbackId, publisherHolder, "Publisher")) {
                return;
            }

            CallModule.this.publisherHolder.updateLayout(
                    ScreenUtils.dpToPx(x, CallModule.this.context),
                    ScreenUtils.dpToPx(y, CallModule.this.context),
                    ScreenUtils.dpToPx(width, CallModule.this.context),
                    ScreenUtils.dpToPx(height, CallModule.this.context));

            CallModule.this.dispatch(callbackId);
        }

        @JavascriptInterface
        public void changeAudioOutput(String callbackId) {
            if (rejectIfNoSession(callbackId)) {
                return;
            }

            AudioRoute currentOutput = CallModule.this.sessionHandler.getAudioOutput();
            AudioRoute audioOutput;
            switch (currentOutput) {
                case SPEAKER:
                    audioOutput = AudioRoute.EARPIECE;
                    break;
                case EARPIECE:
                default:
                    audioOutput = AudioRoute.SPEAKER;
            }
            CallModule.this.sessionHandler.setAudioOutput(audioOutput);
            CallModule.this.dispatchPair(callbackId, audioOutput.name());
        }

        @JavascriptInterface
        public void getSubscriberSnapshots(String callbackId) {
            if (rejectIfNoSession(callbackId) || rejectIfMissing(callbackId, subscriberHolder, "Subscriber")) {
                return;
            }
            View subscriberView = CallModule.this.subscriberHolder.subscriber.getView();

            Bitmap bitmap = Bitmap.createBitmap(subscriberView.getWidth(), subscriberView.getHeight(), Bitmap.Config.ARGB_8888);

            subscriberView.draw(new Canvas(bitmap));

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

            // Flag 0 is Base64.DEFAULT.
            String imageBase64 = Base64.encodeToString(stream.toByteArray(), 0);

            ScreenshotPayload screenshotPayload = new ScreenshotPayload(imageBase64, "image/png", CallModule.this.subscriberHolder.subscriber.getStream().getStreamId());
            JSONArray arr = new JSONArray();
            arr.put(screenshotPayload.toJson());

            CallModule.this.dispatchArray(callbackId, arr);
        }

        @JavascriptInterface
        public void requestPublishingPermissions(String callbackId) {
            boolean isPermittedAudio = ContextCompat.checkSelfPermission(CallModule.this.context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            boolean isPermittedVideo = ContextCompat.checkSelfPermission(CallModule.this.context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

            if (isPermittedAudio && isPermittedVideo) {
                CallModule.this.dispatch(callbackId);
                return;
            }

            List<String> permissions = new ArrayList<>();
            if (!isPermittedAudio) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }

            if (!isPermittedVideo) {
                permissions.add(Manifest.permission.CAMERA);
            }

            // The callback checks both permissions again instead of reading grantResults, so the
            // answer reflects the current grant state; if either is missing, the call fails with
            // CallRejectedException and the localized toast is shown.
            PermissionRequester.getInstance().requestPermissions(permissions.toArray(new String[0]), 1042, (requestCode, requestedPermissions, grantResults) -> {
                // Re-check both permissions once the request has finished
                boolean innerIsPermittedAudio = ContextCompat.checkSelfPermission(CallModule.this.context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                boolean innerIsPermittedVideo = ContextCompat.checkSelfPermission(CallModule.this.context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                if (!(innerIsPermittedAudio && innerIsPermittedVideo)) {
                    CallModule.this.emitError(callbackId, new CallRejectedException("Audio and Video permission not granted"));
                    Toast.makeText(CallModule.this.context, permissionDeniedMessage, Toast.LENGTH_LONG).show();
                } else {
                    CallModule.this.dispatch(callbackId);
                }
            });
        }

        /**
         * Emits the error and returns true so the caller stops; callers join it with
         * rejectIfMissing using ||, so at most one error is sent per call.
         */
        private boolean rejectIfNoSession(String callbackId) {
            if (CallModule.this.sessionHandler == null) {
                CallModule.this.emitError(callbackId, new SessionNotInitializedException());
                return true;
            } else {
                return false;
            }
        }

        /**
         * Works for either holder; for a null publisher the message reads "Publisher should be
         * initialized but was null."
         */
        private boolean rejectIfMissing(String callbackId, Object holder, String name) {
            if (holder == null) {
                CallModule.this.emitError(callbackId, new BridgeException(name + " should be initialized but was null."));
                return true;
            }
            return false;
        }
    }

    /**
     * Owns one SDK session together with the known streams, the chosen audio route, a proximity
     * wake lock and the publisher currently published to the session.
     */
    private class SessionHandler implements Session.SessionListener, Session.StreamPropertiesListener {

        /**
         * Held only while audio goes to the earpiece (Handset output mode).
         */
        private final PowerManager.WakeLock proximityWakeLock;
        /**
         * Stream id to SDK stream and StreamState, for remote streams and for the local published
         * stream; the property listeners below change the stored StreamState in place.
         */
        private final Map<String, Pair<Stream, StreamState>> streams;
        /**
         * Starts as SPEAKER, so a first request for SPEAKER is ignored by the equality check in
         * setAudioOutput.
         */
        private AudioRoute audioOutput;
        private Session session;
        /**
         * Set by publish and cleared by unpublish; compared against stream ids to tell local
         * stream events apart.
         */
        private Publisher publisher;

        SessionHandler(String sessionId, String token) {
            this.audioOutput = AudioRoute.SPEAKER;
            this.streams = new HashMap<>();
            this.session = new Session.Builder(CallModule.this.context, sessionId, token)
                    .sessionOptions(new Session.SessionOptions() {
                        @Override
                        public boolean useTextureViews() {
                            // Texture views are requested below API 26 only; on newer devices the
                            // SDK's default view class is used, which is why the holders check the
                            // actual view class.
                            return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
                        }
                    })
                    .build();
            this.session.setSessionListener(this);
            this.session.setStreamPropertiesListener(this);
            // The proximity lock turns the screen off while the sensor is covered;
            // ACQUIRE_CAUSES_WAKEUP also turns the screen on when the lock is acquired.
            this.proximityWakeLock = ((PowerManager) CallModule.this.context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "CallApiModule:ProximityWakeLock");
        }

        @SuppressLint({"WakelockTimeout"})
        private void setAudioOutput(@NonNull AudioRoute audioOutput) {
            if (this.audioOutput == audioOutput) {
                return;
            }

            this.audioOutput = audioOutput;
            BaseAudioDevice.OutputMode outputMode;
            switch (audioOutput) {
                case EARPIECE:
                default:
                    outputMode = BaseAudioDevice.OutputMode.Handset;
                    break;
                case SPEAKER:
                    outputMode = BaseAudioDevice.OutputMode.SpeakerPhone;
            }

            outputMode.name();

            AudioDeviceManager.getAudioDevice();
            ((AudioDeviceManager.getAudioDevice())).setOutputMode(outputMode);

            // Keep the screen off by the proximity sensor while the earpiece is used
            if (outputMode == BaseAudioDevice.OutputMode.SpeakerPhone && this.proximityWakeLock.isHeld()) {
                this.proximityWakeLock.release();
            } else if (outputMode == BaseAudioDevice.OutputMode.Handset && !this.proximityWakeLock.isHeld()) {
                this.proximityWakeLock.acquire();
            }

            notifyAudioOutputChanged(this.audioOutput);
        }

        AudioRoute getAudioOutput() {
            return this.audioOutput;
        }

        void disconnect() {
            // Resets the output to the speaker and drops the proximity lock before disconnecting,
            // so neither outlives the session.
            AudioDeviceManager.getAudioDevice().setOutputMode(BaseAudioDevice.OutputMode.SpeakerPhone);
            if (this.proximityWakeLock.isHeld()) {
                this.proximityWakeLock.release();
            }
            this.session.disconnect();
        }

        void publish(Publisher publisher) {
            this.publisher = publisher;
            this.session.publish(publisher);
        }

        void unpublish(Publisher publisher) {
            this.publisher = null;
            this.session.unpublish(publisher);
        }

        void subscribe(Subscriber subscriber) {
            this.session.subscribe(subscriber);
        }

        void connect(String token) {
            this.session.connect(token);
        }

        @Override
        public void onConnected(Session session) {
            // Starts keeping the screen on, which also emits SessionConnectedEvent to the page.
            CallModule.this.keepScreenOn();
        }

        @Override
        public void onDisconnected(Session session) {
            // A session replaced by initSession leaves the new one's holders alone.
            if (CallModule.this.sessionHandler != null && CallModule.this.sessionHandler != this) {
                return;
            }
            if (CallModule.this.publisherHolder != null) {
                // After a session disconnect both views are removed and the holders destroyed
                // and dropped.
                CallModule.this.publisherHolder.release(true);
                CallModule.this.publisherHolder = null;
            }
            if (CallModule.this.subscriberHolder != null) {
                CallModule.this.subscriberHolder.release(true);
                CallModule.this.subscriberHolder = null;
            }
            // Drops the screen flag and, if it was held, emits SessionDisconnectedEvent.
            CallModule.this.releaseScreenOn();
        }

        @Override
        public void onStreamReceived(Session session, final Stream stream) {
            stream.getStreamId();
            session.getSessionId();

            // The map and the event get separate StreamState objects; only the stored one is
            // changed by later property events, and a repeated id replaces the earlier entry.
            streams.put(stream.getStreamId(), Pair.create(stream, new StreamState(stream.getStreamId(), stream.hasAudio(), stream.hasVideo())));
            notifyStreamReceived(new StreamState(stream.getStreamId(), stream.hasAudio(), stream.hasVideo()));
        }

        @Override
        public void onStreamDropped(Session session, Stream stream) {
            stream.getStreamId();
            session.getSessionId();

            // Removes the stream and tells the page, then destroys whichever holder shows that
            // stream; the holder field still points at the destroyed holder until it is replaced
            // or cleared by onDisconnected.
            streams.remove(stream.getStreamId());
            notifyStreamDropped(new StreamState(stream.getStreamId(), stream.hasAudio(), stream.hasVideo()));

            if (CallModule.this.publisherHolder != null) {
                Stream publisherStream = CallModule.this.publisherHolder.publisher.getStream();
                String publisherStreamId = null;
                if (publisherStream != null) {
                    try {
                        publisherStreamId = publisherStream.getStreamId();
                    } catch (NullPointerException e) {
                        // No stream id available; treated as no match
                    }
                }
                // A holder with no stream, or whose stream id cannot be read, yields null here and
                // is compared as not matching the dropped stream's id.
                if (Objects.equals(publisherStreamId, stream.getStreamId())) {
                    CallModule.this.publisherHolder.release(true);
                }
            }
            if (CallModule.this.subscriberHolder != null) {
                Stream subscriberStream = CallModule.this.subscriberHolder.subscriber.getStream();
                String subscriberStreamId = null;
                if (subscriberStream != null) {
                    try {
                        subscriberStreamId = subscriberStream.getStreamId();
                    } catch (NullPointerException e) {
                        // No stream id available; treated as no match
                    }
                }
                if (Objects.equals(subscriberStreamId, stream.getStreamId())) {
                    CallModule.this.subscriberHolder.release(true);
                }
            }
        }

        @Override
        public void onError(Session session, OpentokError error) {
            // Logs the error, then drops the proximity lock and the screen flag; the handler
            // itself stays installed.
            Logger.error(TAG, "OpenTok Session Error.", error.getException(),
                    " ErrorCode: ", error.getErrorCode(),
                    "; Message: ", error.getMessage(),
                    "; Domain: ", error.getErrorDomain());
            if (this.proximityWakeLock.isHeld()) {
                this.proximityWakeLock.release();
            }
            CallModule.this.releaseScreenOn();
        }

        @Override
        public void onStreamVideoTypeChanged(Session session, Stream stream, Stream.StreamVideoType videoType) {

        }

        @Override
        public void onStreamVideoDimensionsChanged(Session session, Stream stream, int width, int height) {

        }

        @Override
        public void onStreamHasAudioChanged(Session session, Stream stream, boolean hasAudio) {
            stream.getStreamId();

            StreamState state = Objects.requireNonNull(this.streams.get(stream.getStreamId()), "Stream should never be null on audio change event! StreamId: " + stream.getStreamId()).second;
            state.setPublishingAudio(hasAudio);

            Stream publisherStream = publisher == null ? null : publisher.getStream();
            String publisherStreamId = null;
            if (publisherStream != null) {
                try {
                    publisherStreamId = publisherStream.getStreamId();
                } catch (NullPointerException e) {
                    // No stream id available; treated as no match
                }
            }
            if (Objects.equals(publisherStreamId, stream.getStreamId())) {
                notifyAudioPublishedChanged(hasAudio);
            } else {
                notifyStreamPublishStateChanged(state);
            }
        }

        @Override
        public void onStreamHasVideoChanged(Session session, Stream stream, boolean hasVideo) {
            stream.getStreamId();

            StreamState state = Objects.requireNonNull(this.streams.get(stream.getStreamId()), "Stream should never be null on video change event! StreamId: " + stream.getStreamId()).second;
            state.setPublishingVideo(hasVideo);

            Stream publisherStream = publisher == null ? null : publisher.getStream();

            String streamId = null;
            if (publisherStream != null) {
                try {
                    streamId = publisherStream.getStreamId();
                } catch (NullPointerException e) {
                    // No stream id available; treated as no match
                }
            }
            if (Objects.equals(streamId, stream.getStreamId())) {
                notifyVideoPublishedChanged(hasVideo);
            } else {
                notifyStreamPublishStateChanged(state);
                if (CallModule.this.subscriberHolder != null) {
                    Stream subscriberStream = CallModule.this.subscriberHolder.subscriber.getStream();
                    String subscriberStreamId = null;
                    if (subscriberStream != null) {
                        try {
                            subscriberStreamId = subscriberStream.getStreamId();
                        } catch (NullPointerException e) {
                            // No stream id available; treated as no match
                        }
                    }
                    if (Objects.equals(subscriberStreamId, stream.getStreamId())) {
                        // Hides the subscriber view while its remote stream sends no video, and
                        // shows it again when video returns.
                        CallModule.this.subscriberHolder.setVisible(hasVideo);
                    }
                }
            }
        }

    }

    /**
     * Owns one Publisher and its native view over the WebView, and reacts to the publisher's
     * stream being created or destroyed.
     */
    private class PublisherHolder implements PublisherKit.PublisherListener {

        private final Publisher publisher;
        /**
         * Read and written only inside synchronized (this) blocks; in those lambdas this is the
         * holder, so every block uses the same lock.
         */
        private boolean rendererPaused = false;

        PublisherHolder(String publisherName, boolean publishAudio, boolean publishVideo, CameraQuality cameraResolution) {
            this.publisher = new Publisher.Builder(CallModule.this.context)
                    .name(publisherName)
                    .resolution(cameraResolution.toCaptureResolution())
                    .build();
            // The audio and video flags are applied before the listener is attached.
            this.setAudioPublished(publishAudio);
            this.setVideoPublished(publishVideo);

            this.publisher.setPublisherListener(this);
            // A GL surface draws in its own window layer, so it is placed on top to stay visible
            // over the WebView.
            if (this.publisher.getView() instanceof GLSurfaceView) {
                ((GLSurfaceView) this.publisher.getView()).setZOrderOnTop(true);
            }

            // Added on the UI thread at 1x1 pixel at the origin until the page positions it; a
            // view that already has a parent is removed from the WebView first.
            CallModule.this.webView.post(() -> {
                AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(1, 1, 0, 0);

                if (publisher.getView().getParent() != null) {
                    CallModule.this.webView.removeView(publisher.getView());
                }

                CallModule.this.webView.addView(publisher.getView(), params);
                // Brings the publisher view in front of subscriber views added earlier.
                publisher.getView().bringToFront();
                CallModule.this.webView.invalidate();
            });
        }

        @Override
        public void onStreamCreated(PublisherKit publisherKit, final Stream stream) {
            stream.getStreamId();
            stream.hasAudio();
            stream.hasVideo();

            CallModule.this.sessionHandler.streams.put(stream.getStreamId(), Pair.create(stream, new StreamState(stream.getStreamId(), stream.hasAudio(), stream.hasVideo())));
            notifyPublished(new StreamState(stream.getStreamId(), stream.hasAudio(), stream.hasVideo()));

            if (stream.hasVideo()) {
                notifyAudioOutputChanged(CallModule.this.sessionHandler.getAudioOutput());
            } else {
                CallModule.this.sessionHandler.setAudioOutput(AudioRoute.EARPIECE);
            }
        }

        @Override
        public void onStreamDestroyed(PublisherKit publisherKit, final Stream stream) {
            stream.getStreamId();
            stream.hasAudio();
            stream.hasVideo();

            // While a session exists the publisher keeps its view and listener, so it can publish
            // again; the stream entry is removed only then.
            if (CallModule.this.sessionHandler == null) {
                this.release(false);
            } else {
                CallModule.this.sessionHandler.streams.remove(stream.getStreamId());
            }
        }

        /**
         * Only logs; the page gets no event for publisher errors.
         */
        @Override
        public void onError(PublisherKit publisherKit, OpentokError opentokError) {
            Logger.error(TAG, "OpenTok Publisher Error.", opentokError.getException(),
                    " ErrorCode: ", opentokError.getErrorCode(),
                    "; Message: ", opentokError.getMessage(),
                    "; Domain: ", opentokError.getErrorDomain());
        }

        void cycleCamera() {
            this.publisher.getPublishVideo();
            // Cycles the camera only while video is published.
            if (this.publisher.getPublishVideo()) {
                this.publisher.cycleCamera();
            }
        }

        /**
         * Runs on the UI thread through the view's post queue and relies on the constructor having
         * added the view with AbsoluteLayout params. A width or height of 0 hides the view and any
         * other size shows it. For a TextureView the renderer is paused and resumed 50 ms later;
         * with two updates 20 ms apart it is paused once and resumed at 50 ms, and the second
         * resume finds the flag already cleared.
         */
        void updateLayout(float x, float y, float width, float height) {
            this.publisher.getView().post(() -> {
                synchronized (this) {
                    // Pause the renderer while the TextureView is resized
                    if (this.publisher.getView() instanceof TextureView && !this.rendererPaused) {
                        this.rendererPaused = true;
                        this.publisher.getRenderer().onPause();
                    }

                    AbsoluteLayout.LayoutParams publisherParams = (AbsoluteLayout.LayoutParams) this.publisher.getView().getLayoutParams();
                    publisherParams.x = (int) x;
                    publisherParams.y = (int) y;
                    publisherParams.width = (int) width;
                    publisherParams.height = (int) height;
                    this.publisher.getView().setLayoutParams(publisherParams);
                    int visible = publisherParams.width == 0 || publisherParams.height == 0 ? View.GONE : View.VISIBLE;
                    this.publisher.getView().setVisibility(visible);
                }
                if (this.publisher.getView() instanceof TextureView) {
                    // The Handler is created inside the posted task, so it uses the UI thread's
                    // looper.
                    new Handler().postDelayed(() -> {
                        synchronized (this) {
                            // Resume the renderer paused above
                            if (this.rendererPaused) {
                                this.rendererPaused = false;
                                this.publisher.getRenderer().onResume();
                            }
                        }
                    }, 50);
                }
            });
        }

        void release(boolean destroy) {
            // A view without a parent counts as already released, unless it is to be destroyed.
            if (this.publisher.getView().getParent() == null && !destroy) {
                return;
            }

            // Removes the view and detaches the listener; only a destroying release also frees the
            // SDK publisher.
            CallModule.this.webView.removeView(this.publisher.getView());
            this.publisher.setPublisherListener(null);
            if (destroy) {
                this.publisher.destroy();
            }
        }

        void setAudioPublished(boolean isAudioPublished) {
            // The audio flag is set before the stream is read; setVideoPublished reads first and
            // sets afterwards.
            this.publisher.setPublishAudio(isAudioPublished);
            Stream stream = this.publisher.getStream();
            if (stream != null) {
                try {
                    Boolean.toString(stream.hasAudio());
                } catch (NullPointerException e) {
                    // Stream state is only read here; failures are ignored
                }
            }
        }

        void setVideoPublished(boolean isVideoPublished) {
            Stream stream = this.publisher.getStream();
            if (stream != null) {
                try {
                    Boolean.toString(stream.hasVideo());
                } catch (NullPointerException e) {
                    // Stream state is only read here; failures are ignored
                }
            }
            this.publisher.setPublishVideo(isVideoPublished);
        }
    }

    /**
     * Owns one Subscriber for a chosen stream, whose view sits beneath the publisher's view over
     * the WebView.
     */
    private class SubscriberHolder implements SubscriberKit.SubscriberListener {

        final Subscriber subscriber;
        private boolean rendererPaused = false;

        SubscriberHolder(Stream stream) {
            stream.getStreamId();
            stream.hasAudio();
            stream.hasVideo();
            this.subscriber = new Subscriber.Builder(CallModule.this.context, stream).build();
            // Asks the renderer to fit the whole video inside the view rather than fill it.
            this.subscriber.getRenderer().setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FIT");
            this.subscriber.setSubscriberListener(this);

            // Added at 1x1 pixel at the origin, hidden when the stream has no video, and placed
            // below the publisher view by bringing the publisher to the front.
            CallModule.this.webView.post(() -> {
                AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(1, 1, 0, 0);
                CallModule.this.webView.addView(this.subscriber.getView(), params);
                this.setVisible(stream.hasVideo());

                if (CallModule.this.publisherHolder != null) {
                    // Keep the publisher view above the subscriber view
                    CallModule.this.publisherHolder.publisher.getView().bringToFront();
                    CallModule.this.webView.invalidate();
                }
            });
        }

        /**
         * Same pause, resize and delayed resume as the publisher, except that visibility is left
         * alone, because setVisible controls it from the stream's video state.
         */
        private void updateLayout(float x, float y, float width, float height) {
            this.subscriber.getView().post(() -> {
                synchronized (this) {
                    // Pause the renderer while the TextureView is resized
                    if (this.subscriber.getView() instanceof TextureView && !rendererPaused) {
                        this.rendererPaused = true;
                        this.subscriber.getRenderer().onPause();
                    }

                    AbsoluteLayout.LayoutParams subscribeParams = (AbsoluteLayout.LayoutParams) this.subscriber.getView().getLayoutParams();
                    subscribeParams.x = (int) x;
                    subscribeParams.y = (int) y;
                    subscribeParams.width = (int) width;
                    subscribeParams.height = (int) height;
                    this.subscriber.getView().setLayoutParams(subscribeParams);
                }

                if (this.subscriber.getView() instanceof TextureView) {
                    new Handler().postDelayed(() -> {
                        synchronized (this) {
                            // Resume the renderer paused above
                            if (rendererPaused) {
                                this.rendererPaused = false;
                                this.subscriber.getRenderer().onResume();
                            }
                        }
                    }, 50);
                }
            });
        }

        /**
         * Posted to the view, so it runs on the UI thread whichever thread calls it.
         */
        private void setVisible(boolean visible) {
            this.subscriber.getView().post(() -> {
                this.subscriber.getView().setVisibility(visible ? View.VISIBLE : View.GONE);
            });
        }

        /**
         * A non-destroying release of a view with no parent does nothing, so repeated disconnect
         * callbacks do no harm; a destroying release always removes the view and frees the
         * subscriber.
         */
        private void release(boolean destroy) {
            if (this.subscriber.getView().getParent() == null && !destroy) {
                return;
            }

            CallModule.this.webView.removeView(this.subscriber.getView());
            this.subscriber.setSubscriberListener(null);
            if (destroy) {
                this.subscriber.destroy();
            }
        }

        @Override
        public void onConnected(SubscriberKit subscriberKit) {
        }

        @Override
        public void onDisconnected(SubscriberKit subscriberKit) {
            this.release(false);
        }

        @Override
        public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {
            Logger.error(TAG, "OpenTok Subscriber Error.", opentokError.getException(),
                    " ErrorCode: ", opentokError.getErrorCode(),
                    "; Message: ", opentokError.getMessage(),
                    "; Domain: ", opentokError.getErrorDomain());
        }

    }
}
