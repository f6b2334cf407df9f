/*
 * Holds the detection kinds a camera reports as supported, each as a plain flag read through its
 * getter and false when unset.
 */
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
        private boolean objectDetection;
        private boolean objectClassification;
        private boolean personDetection;
        private boolean personClassification;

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

        /**
         * Reads the same flag as hasVideo, just as hasInfrared reads the same flag as hasPir, so
         * each pair always agrees.
         */
        public boolean hasVideoMotion() {
            return video;
        }

        public boolean hasInfrared() {
            return pir;
        }

        /**
         * Object and person detection and classification are four independent flags; none implies
         * another here.
         */
        public boolean hasObjectDetection() {
            return objectDetection;
        }

        public boolean hasObjectClassification() {
            return objectClassification;
        }

        public boolean hasPersonDetection() {
            return personDetection;
        }

        public boolean hasPersonClassification() {
            return personClassification;
        }
    }
}
