/*
 * Lets the user pick an arm mode for one camera, whose id arrives in the "CAMERA_ID" extra that
 * createIntent writes. ArmModePresenter is built over the app camera store and the camera id, and
 * it talks back through the ArmModeView callbacks (showArmModes, showArmMode, hideProgress,
 * showError). A tap in the adapter list opens a confirmation dialog; confirming it shows a
 * non-cancelable progress dialog and then asks the presenter to switch. The presenter is attached
 * and the tap subscription is made in onResume, and both are torn down in onPause, so the view
 * only receives callbacks while it is in the foreground.
 */
package com.norlenex.nubo.feature.arm_mode;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.common.basetrackedactivites.BaseTrackedActionBarActivity;

import lib.core.thread.BackgroundRunner;
import app.events.Camera;
import app.core.base.databinding.ActivitySwitchArmModeBinding;
import app.log.Logger;
import app.core.base.ui.armmode.ArmModeAdapter;
import app.core.base.ui.armmode.ArmModePresenter;
import app.core.base.ui.armmode.ArmModeView;
import shared.mobile.app.ui.common.dialog.AlertDialogBuilder;
import shared.mobile.app.ui.common.dialog.LoadingDialogBuilder;
import app.main.core.ui.home.settings.adapter.CameraDividerDecoration;

import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

public class SwitchArmModeActivity extends BaseTrackedActionBarActivity
        implements ArmModeView {
    private static final String TAG = "SwitchArmModeActivity";

    private ActivitySwitchArmModeBinding binding;
    private ArmModeAdapter armModeAdapter;
    /**
     * Holds only the latest dialog built by showProgress, so hideProgress dismisses that one; it
     * stays null until the first switch request.
     */
    private Dialog progressDialog;

    private ArmModePresenter presenter;
    /**
     * Recreated in each onResume because a disposed CompositeDisposable at once disposes anything
     * added to it later.
     */
    private CompositeDisposable disposables;

    @Override
    public void showArmModes(final List<Camera.ArmMode> modes) {
        BackgroundRunner.run(() -> updateArmModes(modes));
    }

    private void updateArmModes(final List<Camera.ArmMode> modes) {
        armModeAdapter.setArmModes(modes);
    }

    @Override
    public void showArmMode(final Camera.ArmMode mode) {
        BackgroundRunner.run(() -> showArmModeDetails(mode));
    }

    private void showArmModeDetails(final Camera.ArmMode mode) {
        binding.currentModeName.setText(mode.getTranslatedId());
        binding.currentModeDescription.setText(mode.getDescriptionId());
        binding.currentModeContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        // Null until showProgress has run once, so a hideProgress callback that arrives before any
        // switch request does nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showError() {
        new AlertDialogBuilder(this)
                .setTitle(getString(R.string.Error))
                .setMessage("Failed to switch Mode")
                .setPositiveButton(getString(R.string.Continue))
                .build()
                .show();
    }

    private void confirmArmMode(final Camera.ArmMode mode) {
        showConfirmDialog(mode);
    }

    private void switchArmMode(final Camera.ArmMode mode) {
        requestArmMode(mode);
    }

    private void showProgress() {
        progressDialog = new LoadingDialogBuilder(this)
                .showSpinner()
                .setNonCancelable()
                .setMessage(getString(R.string.SwitchingMode))
                .build();
        progressDialog.show();
    }

    /**
     * The title is the enum constant name, not a translated label. Only the positive button leads
     * on to switchArmMode; a cancel or a press on the negative button sends no request.
     */
    private void showConfirmDialog(final Camera.ArmMode mode) {
        new AlertDialogBuilder(this)
                .setTitle(mode.name())
                .setMessage("Switch to new Mode?")
                .setCancelable(true)
                .setNegativeButton(getString(R.string.No))
                .setPositiveButton(getString(R.string.Change))
                .setPositiveAction(() -> switchArmMode(mode))
                .build()
                .show();
    }

    /**
     * The progress dialog is shown before the presenter call, so a presenter that answers at once
     * with hideProgress still finds a dialog to dismiss.
     */
    private void requestArmMode(final Camera.ArmMode mode) {
        showProgress();
        presenter.switchArmMode(mode);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_switch_arm_mode);
        binding.backButton.setOnClickListener(view -> onBackClicked(view));

        // -1 is the default when the extra is absent, so a launch that skips createIntent fails
        // fast with the exception below instead of building a presenter for an unknown camera.
        long cameraId = getIntent().getLongExtra("CAMERA_ID", -1);

        if (cameraId < 0)
            throw new IllegalArgumentException("Camera ID is invalid: " + cameraId);

        disposables = new CompositeDisposable();
        presenter = new ArmModePresenter(M2Application.getCameraStore(),
                cameraId);

        setupRecycler();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with attachView in onResume, so the presenter does not hold the view while the
        // screen is paused.
        presenter.detachView();
        if (disposables != null) {
            disposables.dispose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        presenter.attachView(this);

        disposables = new CompositeDisposable();
        // Each mode chosen in the adapter goes to confirmArmMode. A stream error is only logged,
        // and under Rx rules it ends this subscription until the next onResume subscribes again.
        disposables.add(
                armModeAdapter
                        .armModeChosen()
                        .subscribe(
                                this::confirmArmMode,
                                throwable -> Logger.exception(TAG, "onArmModeChosen", throwable)
                        )
        );
    }


    /**
     * Pairs with onCreate, which reads the same "CAMERA_ID" extra and rejects negative ids.
     */
    public static Intent createIntent(final Context context, final long cameraId) {
        final Intent intent = new Intent(context, SwitchArmModeActivity.class);
        intent.putExtra("CAMERA_ID", cameraId);
        return intent;
    }

    private void setupRecycler() {
        armModeAdapter = new ArmModeAdapter();
        // Set before setAdapter, because RecyclerView refuses to change stable ids once the
        // adapter has observers attached.
        armModeAdapter.setHasStableIds(true);
        binding.armModeList.setAdapter(armModeAdapter);
        binding.armModeList.setLayoutManager(new LinearLayoutManager(SwitchArmModeActivity.this,
                LinearLayoutManager.VERTICAL,
                false));

        binding.armModeList.addItemDecoration(new CameraDividerDecoration(
                ContextCompat.getDrawable(this, R.drawable.divider_light_gray)));
    }

    private void onBackClicked(final View view) {
        onBackPressed();
    }
}
