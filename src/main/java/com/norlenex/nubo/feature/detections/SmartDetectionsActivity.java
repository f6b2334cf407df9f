/*
 * Lets the user turn a camera's smart detections on or off and choose person or object detection,
 * starting from a bit mask passed in the intent. Bit 16 drives the main switch and whether the
 * type options and info texts show, and bit 32 picks which radio button starts checked. Each
 * change sends one flag or its complement to the detection manager right away; no local mask is
 * kept, so turning off is never blocked here.
 */
package com.norlenex.nubo.feature.detections;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.common.button.settings.SettingsButton;

import app.log.Logger;

import io.reactivex.disposables.CompositeDisposable;

public class SmartDetectionsActivity extends AppCompatActivity {

    private static final String logTag = "SmartDetectionsActivity";

    private static final String EXTRA_MASK = "MASK";

    private long cameraId;

    /**
     * Holds the update requests; clearing it in onPause disposes any still pending.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_in_from_left, R.anim.out_to_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_detections);

        findViewById(R.id.ic_back).setOnClickListener(this::onBackClicked);

        this.cameraId = getIntent().getLongExtra("CAMERA_ID", -1);
        // A missing mask reads as 0, which shows smart detections off with object selected.
        final int mask = getIntent().getIntExtra(EXTRA_MASK, 0);
        bindSmartDetections(mask);

        // Bit 32 marks person detection, otherwise object detection is selected.
        if ((mask & 32) == 32) {
            final RadioButton rbPerson = findViewById(R.id.radio_person);
            // setChecked does not fire android:onClick, so presetting a radio button sends no
            // update.
            rbPerson.setChecked(true);
        } else {
            final RadioButton rbObject = findViewById(R.id.radio_object);
            rbObject.setChecked(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        disposables.clear();
    }

    /**
     * The extras use the same keys that onCreate reads.
     */
    public static Intent createIntent(final Context context, final long cameraId, final int detectionMask) {
        final Intent intent = new Intent(context, SmartDetectionsActivity.class);
        intent.putExtra("CAMERA_ID", cameraId);
        intent.putExtra(EXTRA_MASK, detectionMask);
        return intent;
    }

    /**
     * From this class the value is always 16, -17, 32 or -33; results are only logged.
     */
    private void updateDetectionMask(final int bitMask) {
        disposables.add(M2Application
            .managers()
            .detectionManager()
            .updateDetectionProperties(cameraId, bitMask)
            .subscribe(
                () -> Logger.debug(logTag, "updateDetectionProperties()::Success"),
                throwable -> Logger.exception(logTag, "updateDetectionProperties()::Failure", throwable)
            )
        );
    }

    private void bindSmartDetections(final int mask) {
        // For example mask 48 has bits 16 and 32, so the types show and person is checked; mask 32
        // hides the types but still checks person.
        final boolean smartDetectionOn = (mask & 16) == 16;
        final View detectionTypesView = findViewById(R.id.container_detection_types);
        final TextView textSmartDetectionsInfo = findViewById(R.id.text_smart_detections_info);
        final TextView textPersonDetInfo = findViewById(R.id.text_person_detection_info);

        final int visibility = smartDetectionOn ? View.VISIBLE : View.GONE;
        detectionTypesView.setVisibility(visibility);
        textSmartDetectionsInfo.setVisibility(visibility);
        textPersonDetInfo.setVisibility(visibility);

        final SettingsButton smartDetectionsRow = findViewById(R.id.row_smart_detections_switch);
        // Preset before the listener is attached, so this sends no update.
        smartDetectionsRow.setSwitchChecked(smartDetectionOn);
        smartDetectionsRow.setSwitchListener(
            (button, value) -> onSmartDetectionsToggled(detectionTypesView, textSmartDetectionsInfo, textPersonDetInfo, button, value)
        );
    }

    private void onSmartDetectionsToggled(
        final View typesContainerView,
        final TextView textSmartDetectionsInfo,
        final TextView textPersonDetInfo,
        final CompoundButton button,
        final boolean value
    ) {
        // -17 is the complement of 16 and clears only the smart detection bit.
        updateDetectionMask(
            value ?
                16 :
                -17

        );
        // The views change at once and do not wait for the request result.
        final int visibility = value ? View.VISIBLE : View.GONE;
        typesContainerView.setVisibility(visibility);
        textSmartDetectionsInfo.setVisibility(visibility);
        textPersonDetInfo.setVisibility(visibility);
    }

    private void onBackClicked(final View view) {
        onBackPressed();
    }

    /**
     * The two type radio buttons call it through android:onClick in the layout.
     */
    public void onTypeChosen(final View view) {
        // Acts only on a checked button: person sends 32, object sends -33, the complement of 32,
        // and other ids are ignored.
        if (((RadioButton) view).isChecked()) {
            switch (view.getId()) {
                case R.id.radio_person:
                    updateDetectionMask(32);
                    break;
                case R.id.radio_object:
                    updateDetectionMask(-33);
                    break;
                default: break;
            }
        }
    }
}
