/*
 * Maps a video setting id to its resources and to the key used when saving it. Titles and
 * descriptions come from parallel arrays indexed by id. getOptionTitles turns raw option values
 * into labels whose format depends on the setting, and updateVideoSetting sends the chosen raw
 * value under that setting's key.
 */
package app.mobile.core.ui.settings.video;

import android.content.Context;

import com.norlenex.nubo.R;

import app.api.camera.CameraService;
import app.events.Camera;

import io.reactivex.Completable;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The video settings by id: 1 rotation, 2 exposure, 3 backlight, 4 night view, 5 recording,
 * 6 resolution, 7 frame rate, 8 bandwidth; their titles, descriptions and option labels.
 */
public final class SettingOptions {

    /**
     * The three arrays are indexed by setting id, and slot 0 is only filler so that id n sits at
     * index n. Ids outside 1 to 8 either reach that filler or throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] NAMES = {null, "rotation", "exposure", "backlight", "nightview", "recording",
            "resolution", "framerate", "bandwidth"};
    private static final int[] TITLES = {0, R.string.Rotation, R.string.Exposure, R.string.Backlight,
            R.string.NightView, R.string.Recording, R.string.Resolution, R.string.FrameRate, R.string.Bandwidth};
    private static final int[] DESCRIPTIONS = {0, R.string.RotationDescription, R.string.ExposureDescription,
            R.string.BacklightDescription, R.string.NightViewDescription, R.string.RecordingDescription,
            R.string.ResolutionDescription, R.string.FrameRateDescription, R.string.BandwidthDescription};

    private SettingOptions() {
    }

    /**
     * setting must be between 1 and 8. Id 0 would pass resource id 0 to getString.
     */
    public static String getTitle(Context context, int setting) {
        return context.getString(TITLES[setting]);
    }

    public static String getDescription(Context context, int setting) {
        return context.getString(DESCRIPTIONS[setting]);
    }

    /**
     * The bandwidths a camera can be limited to, in kbit/s.
     */
    public static List<String> getBandwidthOptions() {
        return Arrays.asList("256", "512", "1024", "2048");
    }

    /**
     * Each option mapped to its label, in the options' order.
     */
    public static Map<String, String> getOptionTitles(Context context, int setting, List<String> options) {
        // Options that appear twice become one entry, kept at their first position.
        Map<String, String> titles = new LinkedHashMap<>();
        for (String option : options) {
            titles.put(option, label(context, setting, option));
        }
        return titles;
    }

    /**
     * Examples: setting 1 with "90" fills DegreesFormat with "90", and setting 7 or 8 fill their
     * own formats the same way. Setting 6 shows the value unchanged. Setting 5 needs a
     * CameraOption constant name, or valueOf throws IllegalArgumentException. Any other id
     * capitalises the first letter, so "auto" becomes "Auto" and "" stays "".
     */
    private static String label(Context context, int setting, String option) {
        switch (setting) {
            case 1:
                return context.getString(R.string.DegreesFormat, option);
            case 5:
                return context.getString(Camera.CameraOption.valueOf(option).getTranslatedId());
            case 6:
                return option;
            case 7:
                return context.getString(R.string.FramesPerSecondFormat, option);
            case 8:
                return context.getString(R.string.KilobitsPerSecondFormat, option);
            default:
                return option.isEmpty() ? option : option.substring(0, 1).toUpperCase() + option.substring(1);
        }
    }

    /**
     * Example: setting 7 sends the key "framerate" along with the raw option, not its label. The
     * returned Completable does nothing until it is subscribed.
     */
    public static Completable updateVideoSetting(CameraService cameraService, long cameraId, int setting, String option) {
        return cameraService.setVideoSetting(cameraId, NAMES[setting], option);
    }
}
