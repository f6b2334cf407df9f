package app.events;

public final class DetectionTypes {

    private DetectionTypes() {
    }

    /**
     * The detections a camera supports.
     */
    public static class DetectionCapabilities {

        private boolean sound;
        private boolean video;
        private boolean pir;
        private boolean doorbell;
        private boolean videoAnalytics;

        public boolean hasSound() {
            return sound;
        }

        public boolean hasVideo() {
            return video;
        }

        public boolean hasPir() {
            return pir;
        }

        public boolean hasDoorbell() {
            return doorbell;
        }

        public boolean hasVideoAnalytics() {
            return videoAnalytics;
        }
    }
}
