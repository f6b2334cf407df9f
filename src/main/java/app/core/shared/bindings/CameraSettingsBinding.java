/*
 * Hand-written binding for the camera settings screen. The constructor looks up every view once by
 * id: setting rows and switches, the camera name input with its background and error text, the
 * snapshot, the content, offline and firmware update layouts, the SIM data views, and each section
 * with its header. Three setters switch visibility between VISIBLE and GONE for the SIM data
 * layout, the mobile section with its header, and the arm mode button. The nested ErrorLayout
 * wraps the included error view.
 */
package app.core.shared.bindings;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import shared.mobile.app.databinding.HandWrittenBinding;

import com.norlenex.nubo.R;
import com.norlenex.nubo.feature.common.button.settings.SettingsButton;

public class CameraSettingsBinding extends HandWrittenBinding {

    /**
     * Plain SettingsButton rows. None of them is hidden here except armModeButton, through
     * setArmModeSupported.
     */
    public final SettingsButton advancedInfoButton;
    public final SettingsButton advancedVideoButton;
    public final SettingsButton armModeButton;
    public final SettingsButton bandwidthButton;
    public final SettingsButton comingSoonButton;
    public final SettingsButton detectionsButton;
    public final SettingsButton doorbellButton;
    public final SettingsButton firmwareButton;
    public final SettingsButton framerateButton;
    public final SettingsButton geofencingButton;
    public final SettingsButton microphoneButton;
    public final SettingsButton mobileButton;
    public final SettingsButton recordingButton;
    public final SettingsButton removeCameraButton;
    public final SettingsButton resolutionButton;
    public final SettingsButton smartDetectionsButton;
    public final SettingsButton subscriptionButton;
    public final SettingsButton wifiButton;
    public final SettingsButton zoneButton;
    /**
     * Although named switches, these two are typed as SettingsButton, so the layout must use that
     * widget for them.
     */
    public final SettingsButton cameraSwitch;
    public final SettingsButton geofencingNotificationsSwitch;
    /**
     * The text field, a background view and an error TextView for the camera name.
     */
    public final EditText cameraNameInput;
    public final View cameraNameBackground;
    public final TextView cameraNameError;
    public final ImageView snapshotImage;
    public final View contentLayout;
    /**
     * Three separate top-level layouts for content, offline and firmware update; this binding
     * never changes their visibility.
     */
    public final View offlineLayout;
    public final View firmwareUpdateLayout;
    public final TextView firmwareUpdateTitle;
    /**
     * Firmware progress is a TextView, not a ProgressBar, so it is shown as text.
     */
    public final TextView firmwareUpdateProgress;
    public final TextView simDataLimit;
    /**
     * The SIM block has two ProgressBars, one for data and one for the period.
     */
    public final ProgressBar simDataProgress;
    public final TextView simDataUsed;
    public final TextView simDataUsedMegabytes;
    public final ProgressBar simPeriodProgress;
    /**
     * Each section has a separate header view, so hiding a section leaves its header unless that
     * is hidden too, as setCellular does for the mobile pair.
     */
    public final View advancedSection;
    public final View advancedSectionHeader;
    public final View armSection;
    public final View armSectionHeader;
    public final View detectionsSection;
    public final View detectionsSectionHeader;
    public final View geofencingSection;
    public final View geofencingSectionHeader;
    public final View mobileSection;
    public final View mobileSectionHeader;
    public final View subscriptionSection;
    public final View subscriptionSectionHeader;
    public final View videoSection;
    public final View videoSectionHeader;
    /**
     * errorLayout is built here rather than found: ErrorLayout wraps the view with id error_layout
     * and looks up its text inside it.
     */
    public final ErrorLayout errorLayout;
    /**
     * Private, so its visibility changes only through setSimActive.
     */
    private final View simDataLayout;

    /**
     * Any id absent from the layout leaves its field null. A view of a different type than its
     * field throws ClassCastException on assignment.
     */
    public CameraSettingsBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        advancedInfoButton = root.findViewById(R.id.advanced_info_button);
        advancedVideoButton = root.findViewById(R.id.advanced_video_button);
        armModeButton = root.findViewById(R.id.arm_mode_button);
        bandwidthButton = root.findViewById(R.id.bandwidth_button);
        comingSoonButton = root.findViewById(R.id.coming_soon_button);
        detectionsButton = root.findViewById(R.id.detections_button);
        doorbellButton = root.findViewById(R.id.doorbell_button);
        firmwareButton = root.findViewById(R.id.firmware_button);
        framerateButton = root.findViewById(R.id.framerate_button);
        geofencingButton = root.findViewById(R.id.geofencing_button);
        microphoneButton = root.findViewById(R.id.microphone_button);
        mobileButton = root.findViewById(R.id.mobile_button);
        recordingButton = root.findViewById(R.id.recording_button);
        removeCameraButton = root.findViewById(R.id.remove_camera_button);
        resolutionButton = root.findViewById(R.id.resolution_button);
        smartDetectionsButton = root.findViewById(R.id.smart_detections_button);
        subscriptionButton = root.findViewById(R.id.subscription_button);
        wifiButton = root.findViewById(R.id.wifi_button);
        zoneButton = root.findViewById(R.id.zone_button);
        cameraSwitch = root.findViewById(R.id.camera_switch);
        geofencingNotificationsSwitch = root.findViewById(R.id.geofencing_notifications_switch);
        cameraNameInput = root.findViewById(R.id.camera_name_input);
        cameraNameBackground = root.findViewById(R.id.camera_name_background);
        cameraNameError = root.findViewById(R.id.camera_name_error);
        snapshotImage = root.findViewById(R.id.snapshot_image);
        contentLayout = root.findViewById(R.id.content_layout);
        offlineLayout = root.findViewById(R.id.offline_layout);
        firmwareUpdateLayout = root.findViewById(R.id.firmware_update_layout);
        firmwareUpdateTitle = root.findViewById(R.id.firmware_update_title);
        firmwareUpdateProgress = root.findViewById(R.id.firmware_update_progress);
        simDataLimit = root.findViewById(R.id.sim_data_limit);
        simDataProgress = root.findViewById(R.id.sim_data_progress);
        simDataUsed = root.findViewById(R.id.sim_data_used);
        simDataUsedMegabytes = root.findViewById(R.id.sim_data_used_megabytes);
        simPeriodProgress = root.findViewById(R.id.sim_period_progress);
        advancedSection = root.findViewById(R.id.advanced_section);
        advancedSectionHeader = root.findViewById(R.id.advanced_section_header);
        armSection = root.findViewById(R.id.arm_section);
        armSectionHeader = root.findViewById(R.id.arm_section_header);
        detectionsSection = root.findViewById(R.id.detections_section);
        detectionsSectionHeader = root.findViewById(R.id.detections_section_header);
        geofencingSection = root.findViewById(R.id.geofencing_section);
        geofencingSectionHeader = root.findViewById(R.id.geofencing_section_header);
        mobileSection = root.findViewById(R.id.mobile_section);
        mobileSectionHeader = root.findViewById(R.id.mobile_section_header);
        subscriptionSection = root.findViewById(R.id.subscription_section);
        subscriptionSectionHeader = root.findViewById(R.id.subscription_section_header);
        videoSection = root.findViewById(R.id.video_section);
        videoSectionHeader = root.findViewById(R.id.video_section_header);
        // If error_layout is missing from root, ErrorLayout's constructor calls findViewById on
        // null and throws NullPointerException.
        errorLayout = new ErrorLayout(root.findViewById(R.id.error_layout));
        simDataLayout = root.findViewById(R.id.sim_data_layout);
    }

    /**
     * An active SIM card shows its data usage.
     */
    public void setSimActive(boolean simActive) {
        // GONE rather than INVISIBLE, so the hidden block takes no space in the layout.
        simDataLayout.setVisibility(simActive ? View.VISIBLE : View.GONE);
    }

    /**
     * A cellular camera shows its mobile section.
     */
    public void setCellular(boolean cellular) {
        // Header and section use the same flag, so neither is left showing alone.
        mobileSectionHeader.setVisibility(cellular ? View.VISIBLE : View.GONE);
        mobileSection.setVisibility(cellular ? View.VISIBLE : View.GONE);
    }

    /**
     * Only the button is toggled; armSection and armSectionHeader keep their visibility.
     */
    public void setArmModeSupported(boolean armModeSupported) {
        armModeButton.setVisibility(armModeSupported ? View.VISIBLE : View.GONE);
    }

    /**
     * The included error layout: its message and, in it, the purple retry button.
     */
    public static class ErrorLayout {

        /**
         * root is private and exposed only through getRoot, so callers can show or hide the whole
         * error block while setting errorText directly.
         */
        private final View root;
        public final TextView errorText;

        ErrorLayout(View root) {
            this.root = root;
            // The search covers only the included layout's subtree, so an error_text id elsewhere
            // on the screen is not picked up.
            errorText = root.findViewById(R.id.error_text);
        }

        public View getRoot() {
            return root;
        }
    }
}
