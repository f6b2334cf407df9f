/*
 * An event record whose server fields (id, camera, name, timestamp, deleted flag, recording) have
 * only getters. The camera name, location name, local file path and download progress are set by
 * the app. The date, day and file name are all derived from the timestamp or the id.
 */
package com.norlenex.nubo.data.model.events;

import com.norlenex.nubo.data.model.DownloadProgress;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One event of a camera (a detection, a doorbell ring ...), with the names the app fills in and
 * the state of its clip's download.
 */
public class CameraEvent {

    private long id;
    private long cameraId;
    private String name;
    private long timestamp;
    private boolean deleted;
    private String cameraName;
    private String locationName;
    private String filePath;
    private Recording recording;
    /**
     * transient keeps the progress out of Java serialization and, by Gson's default, out of JSON
     * mapping, so it lives only in memory.
     */
    private transient DownloadProgress downloadProgress;

    public static class Recording {

        private String url;

        public String getUrl() {
            return url;
        }
    }

    public long getId() {
        return id;
    }

    public long getCameraId() {
        return cameraId;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Date getDate() {
        // The timestamp is read as milliseconds since the epoch.
        return new Date(timestamp);
    }

    /**
     * The local calendar day of the event, e.g. "2026-12-16".
     */
    public String getDay() {
        // Uses the device's default time zone, so the same timestamp can fall on different days on
        // different devices. Locale.US keeps the digits Western whatever the user's language is.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(getDate());
    }

    public boolean isDeleted() {
        return deleted;
    }

    public String getCameraName() {
        return cameraName;
    }

    public void setCameraName(String cameraName) {
        this.cameraName = cameraName;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        // Built only from the id, so event 42 maps to "event_42.mp4" and two events share a file
        // name only if they share an id.
        return "event_" + id + ".mp4";
    }

    public Recording getRecording() {
        return recording;
    }

    public DownloadProgress getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(DownloadProgress downloadProgress) {
        this.downloadProgress = downloadProgress;
    }
}
