/*
 * Downloads one camera event's recording to app storage and reports progress through a system
 * notification and an app broadcast. startDownload publishes an initial Downloading state and
 * fetches fresh event metadata from the events repository. onEventLoaded then passes the recording
 * URL to download, which streams the response body over a blocking OkHttp call into a file named
 * after the event. Every state change goes through publishProgress, which throttles Downloading
 * updates and deletes the partial file on Error. broadcastProgress stores the state on the shared
 * event object, and updateNotification reads it back from there to build the notification.
 */
package camera.event.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.data.model.DownloadProgress;
import com.norlenex.nubo.data.model.events.CameraEvent;

import app.api.http.auth.AuthType;
import app.mobile.core.data.network.api.auth.session.AuthProvider;
import app.device.DateFormats;
import app.device.StorageUtils;
import app.log.Logger;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Event Video downloader.
 */
public class EventDownloader {

    private static final String TAG = "EventDownloader";

    /**
     * Number of bytes read per loop pass, so progress is published at most once per 4096-byte
     * chunk before throttling.
     */
    private static final int BUFFER_SIZE = 4096;
    private static final int HTTP_OK = 200;
    private static final int TIMEOUT_SECONDS = 180;
    /**
     * Minimum gap between Downloading notification updates; Completed and Error skip this check.
     */
    private static final long NOTIFICATION_DELAY_MS = 300;
    /**
     * Minimum gap between broadcasts of Downloading states; a shorter interval drops the update
     * entirely rather than delaying it.
     */
    private static final int PROGRESS_DELAY_MS = 500;

    private static final String ACCEPT_HEADER = "Accept";
    private static final String VIDEO_MIME_TYPE = "video/mp4";

   
    /**
     * Shared by all instances and used both to create the channel and to build every notification,
     * so the two must stay the same string.
     */
    private static String channelId = "CameraManager Event Download";


    private final Context context;
    private final CameraEvent event;
    private final CompositeDisposable disposables;

    /**
     * Per-instance flag, so each downloader asks the manager to create the channel once.
     */
    private volatile boolean channelCreated;

    /**
     * Both start at 0, so the first Downloading broadcast and the first notification are never
     * throttled.
     */
    private long lastProgressTime;
    private long lastNotifyTime;

    public EventDownloader(Context context, @NonNull CameraEvent event) {
        this.context = context;
        this.event = event;
        this.disposables = new CompositeDisposable();
    }

    /**
     * The same path is written by download, deleted on Error and shared through FileProvider, so
     * all three agree on one location.
     */
    private File getOutputFile() {
        return new File(StorageUtils.getAppStorageDir(context), event.getFileName());
    }

    private void createChannel(NotificationManager nm) {
        // Notification channels exist only on API 26+; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !channelCreated) {
            channelCreated = true;
            CharSequence name = context.getString(R.string.Download);

            NotificationChannel notificationChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            nm.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Tries up to three times and stops as soon as the directory exists or mkdirs succeeds. If all
     * attempts fail it returns quietly, and opening the output stream then throws
     * FileNotFoundException, which download reports as Error.
     */
    private void ensureDirectory() {
        File dir = new File(StorageUtils.getAppStorageDir(context));
        int maxRetries = 3;

        while (maxRetries-- > 0) {
            if (!dir.exists()) {
                if (dir.mkdirs()) {
                    break;
                }
            } else {
                break;
            }
        }
    }

    /**
     * Removes a partial or stale file; a missing file is a no-op and a failed delete is ignored.
     */
    private void deleteOutputFile() {
        File file = getOutputFile();
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    /**
     * Runs synchronously: the HTTP call and the whole copy happen on the calling thread. The file
     * is opened before the request runs, so an error response still leaves an empty file, which
     * the Error path removes through publishProgress.
     */
    private void download(@NonNull String recordingUrl) {
        File targetFile = null;
        FileOutputStream fout = null;
        InputStream bodyStream = null;
        ResponseBody responseBody = null;

        // Initialize
        Call call = createCall(recordingUrl);
        ensureDirectory();


        try {
            targetFile = getOutputFile();

            // Create download target file stream
            fout = new FileOutputStream(targetFile);

            // Execute HTTP get request
            Response response = call.execute();

            // Get response body from request
            responseBody = response.body();

            // Publish an error if the response failed or is empty.
            if (response.code() != HTTP_OK || responseBody == null) {
                // A non-200 status or missing body is treated as failure without reading any
                // bytes.
                if (responseBody != null) {
                    responseBody.close();
                }
                if (fout != null) {
                    fout.close();
                }

                publishProgress(new DownloadProgress(DownloadState.Error, event.getId()));
                return;
            }

            // Every chunk read is written straight to disk, so memory use stays at one buffer
            // regardless of video size.
            bodyStream = responseBody.byteStream();
            byte buffer[] = new byte[BUFFER_SIZE];
            long progress = 0;
            long contentLength = responseBody.contentLength();
            int read;

            // read returns -1 only when the body ends; a 0-byte read still publishes a Downloading
            // state with unchanged progress.
            while ((read = bodyStream.read(buffer)) != -1) {
                fout.write(buffer, 0, read);
                progress += read;

                // For example, 2048 of 8192 bytes read gives 25. Without a content length (-1) it
                // stays 0 until the body ends.
                int p = contentLength > 0 ? (int) ((progress * 100.0f) / contentLength) : 0;

                // With a known length, Completed is published on the chunk that reaches it, e.g.
                // the last 4096 bytes of an 8192-byte body give 100, and the loop then reads -1
                // and exits.
                if (contentLength > 0 && progress >= contentLength) {
                    publishProgress(new DownloadProgress(DownloadState.Completed, event.getId(), p));
                    scanMediaFile(targetFile);
                } else {
                    publishProgress(new DownloadProgress(DownloadState.Downloading, event.getId(), p));
                }
            }
            // Without a content length the download is complete once the body has ended.
            if (contentLength <= 0) {
                publishProgress(new DownloadProgress(DownloadState.Completed, event.getId(), 100));
                scanMediaFile(targetFile);
            }
        } catch (IOException e) {
            Logger.error(TAG, "download()::Failed: " + e.getMessage());
            publishProgress(new DownloadProgress(DownloadState.Error, event.getId()));
        } finally {
            try {
                if (fout != null) {
                    fout.flush();
                    fout.close();
                }
                if (bodyStream != null) {
                    bodyStream.close();
                }
            } catch (IOException e) {
                Logger.error(TAG, "download()::Failed to close streams: " + e.getMessage());
            }
        }
    }

    /**
     * Builds the request and a fresh client but does not execute anything; download calls execute
     * itself.
     */
    private Call createCall(String recordingUrl) {
        // Ensure output directory exists
        ensureDirectory();

        // Build get request
        Map<String, String> headers = buildHeaders();
        Request request = buildRequest(
                recordingUrl,
                headers
        );

        // Create http client
        OkHttpClient client = createHttpClient();

        // Create call
        return client.newCall(request);
    }

    /**
     * Copies the user auth headers into a new map so adding Accept does not alter the map
     * AuthProvider returned.
     */
    private Map<String, String> buildHeaders() {
        Map<String, String> headers = new HashMap<>(AuthProvider.getHeaders(AuthType.User));
        headers.put(ACCEPT_HEADER, VIDEO_MIME_TYPE);

        return headers;
    }

    /**
     * A new client per download, with 180 s connect and read timeouts to allow large recordings
     * over slow links.
     */
    private OkHttpClient createHttpClient() {
        return new OkHttpClient.Builder()
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
    }


    /**
     * The content URI comes from FileProvider and carries a read grant, so the viewing app can
     * open a file in private storage.
     */
    private PendingIntent createViewIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri fileUri = FileProvider.getUriForFile(
                context,
                context.getString(R.string.file_provider),
                getOutputFile());
        intent.setDataAndType(fileUri, VIDEO_MIME_TYPE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


        // Request code 0 and FLAG_UPDATE_CURRENT mean an equal earlier intent is reused with its
        // extras replaced.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Request buildRequest(String uri, Map<String, String> headers) {
        // Build get request
        Request.Builder builder = new Request.Builder();
        // header replaces any earlier value with the same name, so each name appears once in the
        // request.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }

        return builder
                .url(uri)
                .get()
                .build();
    }

    /**
     * Uses the freshly fetched event only to find the URL; progress is still stored on the
     * original event object.
     */
    private void onEventLoaded(CameraEvent updatedEvent) throws Exception {
        // When event was loaded get recording URL from
        // it and initiate the download.
        String recordingUrl = null;

        if (updatedEvent.getRecording() != null) {
            recordingUrl = updatedEvent.getRecording().getUrl();
        }

        // An event with no recording, or a recording with a null URL, ends as Error carrying a
        // message for the user.
        if (recordingUrl != null) {
            download(recordingUrl);
        } else {
            publishProgress(new DownloadProgress(DownloadState.Error, event.getId(), 0, context.getString(R.string.DownloadEventNoRecordingAttached)));
        }
    }

    /**
     * Fires when the metadata fetch fails, so no file has been opened yet and the delete in the
     * Error path finds nothing.
     */
    private void onEventError(Throwable throwable) throws Exception {
        Logger.error(TAG, "getEvent()::Failed: " + throwable.getMessage());
        publishProgress(new DownloadProgress(DownloadState.Error, event.getId(), 0, context.getString(R.string.DownloadEventFailedToFetchMetadata)));
    }

    /**
     * Routes each state: Downloading is throttled, Error deletes the file and falls through to be
     * broadcast like Completed, and NotStarted is dropped.
     */
    private void publishProgress(DownloadProgress progress) {
        switch (progress.getState()) {
            case Downloading:
                // Downloading events are thrown frequently,
                // so throttle them.
                throttleProgress(progress);
                break;
            // No break here: after deleting the file, Error continues into the Completed branch so
            // it is still broadcast.
            case Error:
                deleteOutputFile();
            case Completed:
                broadcastProgress(progress);
                break;
            case NotStarted:
                break;
        }
    }

    /**
     * Builds the notification from the state saved on the event by broadcastProgress, so it must
     * run after setDownloadProgress.
     */
    private void updateNotification() {
        if (shouldSkipNotification()) {
            return;
        }

        // Fetches notification manager from the system
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification manager the update is dropped, and the broadcast in
        // broadcastProgress still goes out.
        if (nm == null) {
            return;
        }

        // Create channel if not yet created
        createChannel(nm);

        // Throttle update time
        lastNotifyTime = System.currentTimeMillis();

        // Update the notification progress accordingly
        final DateFormat fmt = DateFormats.getDateTimeFormat(context);
        final String title = fmt.format(event.getTimestamp());
        final NotificationCompat.Builder builder;

        builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(String.format("%s %s", event.getName(), title))
                .setContentText(event.getFileName())
                .setSmallIcon(R.drawable.ic_push_notification)
                .setColor(context.getResources().getColor(R.color.dark));

        // The notification id is the event id cut to an int, so each event updates its own
        // notification in place.
        switch (event.getDownloadProgress().getState()) {
            case Downloading:
                builder.setProgress(100, event.getDownloadProgress().getProgress(), false);
                break;
            // Falls through so a completed download also gets its progress bar removed and
            // auto-cancel set, plus a tap action that opens the video.
            case Completed:
                builder.setContentIntent(createViewIntent());
            case Error:
                builder.setProgress(0, 0, false);
                builder.setAutoCancel(true);
                break;
            case NotStarted:
                break;
        }

        // Create notification and post to the manager
        nm.notify(Long.valueOf(event.getId()).intValue(), builder.build());
    }

    /**
     * Single exit point for every state that reaches listeners: store on the event, refresh the
     * notification, then broadcast.
     */
    private void broadcastProgress(DownloadProgress progress) {
        event.setDownloadProgress(progress);
        updateNotification();

        // Broadcast download progress if someone is listening
        Intent intent = new Intent("Download Status Listener");
        // Receivers must register for the action "Download Status Listener" and read the
        // DownloadProgress from the "Download Status" extra.
        intent.putExtra("Download Status", progress);

        context.sendBroadcast(intent);
    }

    /**
     * Drops, rather than queues, Downloading updates arriving within 500 ms of the last one sent.
     * Example: updates at 0, 200 and 600 ms send only the first and third.
     */
    private void throttleProgress(DownloadProgress progress) {
        long now = System.currentTimeMillis();
        if (now - lastProgressTime < PROGRESS_DELAY_MS) {
            return;
        }

        // Throttle update time
        lastProgressTime = System.currentTimeMillis();

        broadcastProgress(progress);
    }

    /**
     * True means skip: no state yet, or an in-progress update within 300 ms of the last
     * notification. Final states never wait.
     */
    private boolean shouldSkipNotification() {
        DownloadProgress progress = event.getDownloadProgress();
        if (progress == null) {
            return true;
        }

        // Completed and Error always pass this check so the final notification is not lost to
        // throttling.
        switch (progress.getState()) {
            case Completed:
            case Error:
                return false;
        }

        return System.currentTimeMillis() - lastNotifyTime < NOTIFICATION_DELAY_MS;
    }

    /**
     * Asks the media scanner to index the finished file so it appears in gallery apps.
     */
    private void scanMediaFile(File file) {
        Uri contentUri = Uri.fromFile(file);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
        this.context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Initiates the download: loads the event and then downloads its recording.
     */
    public void startDownload() {
        // Publishes Downloading before the metadata fetch, so listeners and the notification see
        // activity at once.
        publishProgress(new DownloadProgress(DownloadState.Downloading, event.getId()));
        // The subscription is kept in disposables, and the callbacks run download on whatever
        // thread the repository emits on.
        disposables.add(M2Application.getInstance().getEventsRepository().getEvent(event.getId()).subscribe(this::onEventLoaded, this::onEventError));
    }

    /**
     * Download state.
     */
    public enum DownloadState {
        /**
         * In a <pre>NotStarted</pre> state.
         */
        NotStarted,
        /**
         * In a <pre>Downloading</pre> state.
         */
        Downloading,
        /**
         * In a <pre>Completed</pre> state.
         */
        Completed,
        /**
         * In a <pre>Error</pre> state.
         */
        Error
    }
}
