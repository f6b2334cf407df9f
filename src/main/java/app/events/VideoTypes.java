/*
 * Models a camera's video options as lists of image setting values plus a list of stream
 * resolutions, each with its own frame rates. Every list starts empty rather than null, so the
 * support checks and loops work even when nothing was filled in.
 */
package app.events;

import java.util.ArrayList;
import java.util.List;

public final class VideoTypes {

    private VideoTypes() {
    }

    /**
     * A camera's video options: image settings and, per stream resolution, its frame rates. An
     * image setting is supported when it has options.
     */
    public static class VideoCapabilities {

        /**
         * Initialised empty so the supports methods return false, instead of throwing, when a list
         * is never set.
         */
        private List<Integer> rotations = new ArrayList<>();
        private List<String> exposureOptions = new ArrayList<>();
        private List<String> backlightOptions = new ArrayList<>();
        private List<String> nightviewOptions = new ArrayList<>();
        private List<Resolution> resolutions = new ArrayList<>();

        public boolean supportsRotation() {
            return !rotations.isEmpty();
        }

        public boolean supportsExposure() {
            return !exposureOptions.isEmpty();
        }

        public boolean supportsBacklight() {
            return !backlightOptions.isEmpty();
        }

        public boolean supportsNightview() {
            return !nightviewOptions.isEmpty();
        }

        /**
         * The getters return the live lists, so changes a caller makes alter this object.
         */
        public List<Integer> getRotations() {
            return rotations;
        }

        public List<String> getExposureOptions() {
            return exposureOptions;
        }

        public List<String> getBacklightOptions() {
            return backlightOptions;
        }

        public List<String> getNightviewOptions() {
            return nightviewOptions;
        }

        /**
         * The resolution names.
         */
        public List<String> getResolutions() {
            // Builds a new list on each call, in stored order, so changing it leaves the
            // resolutions untouched.
            List<String> names = new ArrayList<>();
            for (Resolution resolution : resolutions) {
                names.add(resolution.name);
            }
            return names;
        }

        /**
         * The named resolution; one without frame rates when the camera has none by that name.
         */
        public Resolution getResolution(String name) {
            for (Resolution resolution : resolutions) {
                if (resolution.name.equals(name)) {
                    return resolution;
                }
            }
            // A fresh Resolution has a null name and an empty frame-rate list, so callers can call
            // getFramerates without a null check; e.g. asking for an unknown name gives no frame
            // rates.
            return new Resolution();
        }
    }

    /**
     * Exposes only its frame rates; VideoCapabilities reads the name field directly, since nested
     * classes share private access.
     */
    public static class Resolution {

        private String name;
        private List<Integer> framerates = new ArrayList<>();

        public List<Integer> getFramerates() {
            return framerates;
        }
    }
}
