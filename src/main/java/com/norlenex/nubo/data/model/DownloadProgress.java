/*
 * An immutable value describing a clip download. The shorter constructors chain down to the full
 * one and fill the missing fields with event id 0, progress 0 and a null message. Because it is
 * Serializable, every field it holds, including the DownloadState, must stay serializable.
 */
package com.norlenex.nubo.data.model;

import java.io.Serializable;

import camera.event.download.EventDownloader.DownloadState;

/**
 * Where the download of an event's clip stands: its state, percent done and an error message.
 */
public class DownloadProgress implements Serializable {

    private final DownloadState state;
    private final long eventId;
    /**
     * Percent done, 0 unless given; no constructor checks its range.
     */
    private final int progress;
    private final String message;

    public DownloadProgress(DownloadState state) {
        this(state, 0);
    }

    public DownloadProgress(DownloadState state, long eventId) {
        this(state, eventId, 0);
    }

    public DownloadProgress(DownloadState state, long eventId, int progress) {
        this(state, eventId, progress, null);
    }

    public DownloadProgress(DownloadState state, long eventId, int progress, String message) {
        this.state = state;
        this.eventId = eventId;
        this.progress = progress;
        this.message = message;
    }

    public DownloadState getState() {
        return state;
    }

    public long getEventId() {
        return eventId;
    }

    public int getProgress() {
        return progress;
    }

    public String getMessage() {
        return message;
    }
}
