/*
 * Every request and state change runs on a single-thread executor, so session, volume and talk
 * steps happen one at a time, in the order they were called. setServer must come before
 * setSessionToken, because every request is built from the server URL and the holder's access
 * token. The session id set by openSession gates applyVolume and openTalk, and release deletes the
 * session and shuts the executor down.
 */
package sdk.player;

import android.content.Context;
import android.view.Surface;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.audio.capture.AudioCapture;
import app.audio.capture.AudioCaptureImpl;
import app.log.Logger;
import app.session.StreamStateHolder;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import sdk.player.decoder.VideoDecoder;

/**
 * Plays a camera's live stream into a surface. The cloud opens a stream session for the camera's
 * session token; a volume above 0 plays it and 0 holds it. The talk channel sends the microphone
 * to the camera while it is open. Requests and callbacks run on the player's own thread.
 */
public class StreamPlayer {

    public enum PlayState {
        Idle,
        Buffering,
        Playing,
        Paused,
        Ended
    }

    public enum BufferState {
        Empty,
        Full
    }

    public enum Status {
        Idle,
        Connected,
        Failed
    }

    public enum StreamEvent {
        TalkOpened,
        TalkClosed
    }

    public static final class AudioConfig {

        private final AudioDuplexMode duplexMode;

        AudioConfig(AudioDuplexMode duplexMode) {
            this.duplexMode = duplexMode;
        }

        public AudioDuplexMode getDuplexMode() {
            return duplexMode;
        }
    }

    private static final String TAG = "StreamPlayer";
    private static final MediaType AUDIO = MediaType.parse("application/octet-stream");

    /**
     * volume and capture are touched only on this thread. The fields that getters read from other
     * threads are volatile.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final OkHttpClient http = new OkHttpClient();
    private final VideoDecoder decoder;
    private volatile StreamPlayerListener listener;
    private StreamStateHolder tokenProvider;
    private String serverUrl;
    private volatile String sessionId;
    private volatile AudioConfig audioConfig;
    private volatile PlayState state = PlayState.Idle;
    private volatile String error;
    private float volume;
    private AudioCapture capture;

    public StreamPlayer(Context context, Surface surface) {
        decoder = new VideoDecoder(surface);
    }

    public void setServer(StreamStateHolder tokenProvider, String serverUrl) {
        this.tokenProvider = tokenProvider;
        this.serverUrl = serverUrl;
    }

    public void setListener(StreamPlayerListener listener) {
        this.listener = listener;
    }

    public void setSessionToken(SessionTokenFactory.SessionToken token) {
        worker.execute(() -> openSession(token));
    }

    public void setVolume(float volume) {
        worker.execute(() -> {
            this.volume = volume;
            applyVolume();
        });
    }

    public void startTalk() {
        worker.execute(this::openTalk);
    }

    public void stopTalk() {
        worker.execute(this::closeTalk);
    }

    public PlayState getState() {
        return state;
    }

    public AudioConfig getAudioConfig() {
        return audioConfig;
    }

    public String getError() {
        return error;
    }

    /**
     * Closes the talk channel and the session; nothing is reported after this.
     */
    public void release() {
        // Cleared before the close task is queued, so report finds no listener for anything that
        // runs from now on, TalkClosed included.
        listener = null;
        worker.execute(() -> {
            closeTalk();
            if (sessionId != null) {
                try {
                    call(new Request.Builder().url(serverUrl + "stream/" + sessionId).delete());
                } catch (IOException e) {
                    Logger.warn(TAG, "release()::Failed to close the session", e);
                }
                sessionId = null;
            }
            state = PlayState.Ended;
        });
        // Tasks queued before this, the close task included, still run; work queued after it is
        // rejected by the executor.
        worker.shutdown();
    }

    private void openSession(SessionTokenFactory.SessionToken token) {
        report(l -> l.onSessionStatusChanged(SessionTokenFactory.SessionStatus.Opening));
        try {
            JSONObject session = new JSONObject(call(new Request.Builder()
                    .url(serverUrl + "cameras/" + token.getCameraId() + "/stream")
                    .post(RequestBody.create(null, new byte[0]))));
            // The answer must be JSON with string fields id and audio, such as
            // {"id":"s1","audio":"HalfDuplex"}. A missing field throws JSONException, which is
            // caught below.
            sessionId = session.getString("id");
            // audio must name an AudioDuplexMode exactly, such as "FullDuplex". Any other text
            // makes valueOf throw IllegalArgumentException, which ends in a Failed session status.
            audioConfig = new AudioConfig(AudioDuplexMode.valueOf(session.getString("audio")));
            report(l -> l.onSessionStatusChanged(SessionTokenFactory.SessionStatus.Open));
            report(l -> l.onStatusChanged(Status.Connected));
            // Applies a volume set before the session opened, since applyVolume does nothing while
            // sessionId is null.
            applyVolume();
        } catch (IOException | JSONException | IllegalArgumentException e) {
            fail("openSession()::" + e.getMessage());
            report(l -> l.onSessionStatusChanged(SessionTokenFactory.SessionStatus.Failed));
        }
    }

    private void applyVolume() {
        if (sessionId == null) {
            return;
        }
        // A volume of 0.5 while Idle or Paused buffers, renders and plays, and 0 while Playing
        // pauses. Any other case, a negative volume included, changes nothing.
        if (volume > 0 && state != PlayState.Playing) {
            setState(PlayState.Buffering);
            report(l -> l.onBufferChanged(BufferState.Empty));
            if (!decoder.render()) {
                // The state stays Buffering after a failed render, so a later volume above 0 tries
                // again.
                fail("applyVolume()::The surface took no frame");
                return;
            }
            report(l -> l.onBufferChanged(BufferState.Full));
            setState(PlayState.Playing);
        } else if (volume == 0 && state == PlayState.Playing) {
            setState(PlayState.Paused);
        }
    }

    private void openTalk() {
        // With no session yet, or with talk already open, nothing happens.
        if (sessionId == null || capture != null) {
            return;
        }
        try {
            call(new Request.Builder().url(serverUrl + "stream/" + sessionId + "/talk")
                    .post(RequestBody.create(null, new byte[0])));
        } catch (IOException e) {
            Logger.error(TAG, "openTalk()::Failed", e);
            return;
        }
        // Frames go to the session that is open now, even if sessionId changes later.
        final String talkSession = sessionId;
        capture = new AudioCaptureImpl(frame -> sendAudio(talkSession, frame),
                captureState -> Logger.debug(TAG, "Microphone state = " + captureState));
        capture.start();
        report(l -> l.onEvent(StreamEvent.TalkOpened));
    }

    private void closeTalk() {
        if (capture == null) {
            return;
        }
        capture.stop();
        // Cleared before the server call, so talk ends locally even if the DELETE fails, and
        // openTalk can start it again.
        capture = null;
        try {
            call(new Request.Builder().url(serverUrl + "stream/" + sessionId + "/talk").delete());
        } catch (IOException e) {
            Logger.error(TAG, "closeTalk()::Failed", e);
        }
        report(l -> l.onEvent(StreamEvent.TalkClosed));
    }

    private void sendAudio(String talkSession, byte[] frame) throws IOException {
        call(new Request.Builder().url(serverUrl + "stream/" + talkSession + "/audio")
                .post(RequestBody.create(AUDIO, frame)));
    }

    private String call(Request.Builder request) throws IOException {
        // The token is fetched for every request, so each request carries whatever token the
        // holder has at that moment.
        request.header("Authorization", "Bearer " + tokenProvider.getAccessToken());
        try (Response response = http.newCall(request.build()).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                // Any non-2xx answer becomes an IOException with the code and body, such as "HTTP
                // 404 ...". The try block closes the response either way.
                throw new IOException("HTTP " + response.code() + " " + body);
            }
            return body;
        }
    }

    private void fail(String message) {
        Logger.error(TAG, message);
        // Kept for getError; a later failure overwrites an earlier one.
        error = message;
        report(l -> l.onStatusChanged(Status.Failed));
    }

    private void setState(PlayState newState) {
        state = newState;
        report(l -> l.onPlayStateChanged(newState));
    }

    private void report(java.util.function.Consumer<StreamPlayerListener> callback) {
        // The listener is read once, so a release on another thread between the check and the call
        // cannot leave a null listener to be called.
        StreamPlayerListener current = listener;
        if (current != null) {
            callback.accept(current);
        }
    }
}
