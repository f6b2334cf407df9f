/*
 * Holds the stream values read for a camera in a nested Values object that exposes read-only
 * getters; no code here sets those values.
 */
package app.core.shared.data.capabilities;

/**
 * The stream a camera sends now: resolution, frame rate and bandwidth.
 */
public class CapabilitySettings {

    /**
     * Starts as an empty Values, with a null resolution and zero frame rate and bandwidth, so the
     * getter returns an object and not null.
     */
    private Values streamValues = new Values();

    public Values getStreamValues() {
        return streamValues;
    }

    public static class Values {

        private String resolution;
        private int framerate;
        private int bandwidth;

        public String getResolution() {
            return resolution;
        }

        public int getFramerate() {
            return framerate;
        }

        public int getBandwidth() {
            return bandwidth;
        }
    }
}
