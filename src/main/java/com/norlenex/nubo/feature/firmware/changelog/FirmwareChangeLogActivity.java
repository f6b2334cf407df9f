/*
 * Shows a pending firmware version's change log as HTML and lets the user start installing it.
 * createIntent packs the log, version and camera id into extras. onCreate reads the camera id,
 * sets up the title, web view and install button, then loads the log. Each resume replaces the
 * status poller with a new one that reports to this activity, and onStop stops it. The install
 * button marks the camera as updating, shows progress and asks the current poller for the upgrade.
 */
package com.norlenex.nubo.feature.firmware.changelog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.common.basetrackedactivites.BaseTrackedActivity;

import shared.mobile.app.ui.widget.button.ButtonView;
import core.mobile.app.ui.firmware.changelog.FirmwareStatusPoller;
import core.mobile.app.ui.firmware.changelog.FirmwareStatusPollerImpl;
import core.mobile.app.ui.firmware.changelog.FirmwareStatusListener;

public class FirmwareChangeLogActivity
        extends BaseTrackedActivity
        implements FirmwareStatusListener {

    public static final String MIME_TYPE_HTML = "text/html";
    public static final String ENCODING_UTF8 = "utf-8";

    public static final String CHANGE_LOG_EXTRA = "ChangeLog";
    public static final String NEW_FIRMWARE_EXTRA = "NewFirmware";

    private WebView changeLogView;
    private ButtonView installButton;

    private long cameraId;
    private FirmwareStatusPoller firmwareStatusPoller;

    public static Intent createIntent(Context context, String changeLog, String newFirmwareVersion, long cameraId) {
        Intent intent = new Intent(context, FirmwareChangeLogActivity.class);
        intent.putExtra(CHANGE_LOG_EXTRA, changeLog);
        intent.putExtra(NEW_FIRMWARE_EXTRA, newFirmwareVersion);
        // The "camera id" key is a literal here and in onCreate, so both places must change
        // together.
        intent.putExtra("camera id", cameraId);
        return intent;
    }

    private void loadChangeLog() {
        String changeLog = getChangeLog();
        // The extra is handed to the web view as HTML text with UTF-8 encoding, not as a URL to
        // load.
        changeLogView.loadData(changeLog, MIME_TYPE_HTML, ENCODING_UTF8);
        changeLogView.getSettings().setLoadWithOverviewMode(true);
        changeLogView.getSettings().setSupportZoom(false);
    }

    private String getChangeLog() {
        return getIntent().getStringExtra(CHANGE_LOG_EXTRA);
    }

    private void setupViews() {
        String newFirmwareVersion = getIntent().getStringExtra(NEW_FIRMWARE_EXTRA);

        ((TextView) findViewById(R.id.text_footer_title))
                .setText(String.format(getString(R.string.WhatsNew), newFirmwareVersion));
        changeLogView = findViewById(R.id.text_footer_message);

        // The button_continue view is wrapped by a ButtonView, and the label, click handler,
        // progress and reset calls all go through that wrapper.
        ViewGroup rootViewGroup = findViewById(R.id.button_continue);
        installButton = new ButtonView((rootViewGroup));
        installButton.setLabel(getString(R.string.InstallNewFirmware));
        installButton.setOnClickListener(this::onInstallClicked);
    }

    private void onInstallClicked(View view) {
        // The camera is flagged as updating in the camera settings before the upgrade request is
        // sent through the poller.
        M2Application.getCameraSettings().setUpdatingFirmware(cameraId, true);
        this.installButton.showProgress();
        // This uses whichever poller onResume created last, so the field is null until the first
        // resume.
        this.firmwareStatusPoller.requestUpgrade();
    }

    @Override
    public void finish() {
        super.finish();
        // Returns the install button from its progress state as the activity closes.
        this.installButton.reset(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_changelog);
        // A missing extra yields camera id 0.
        cameraId = getIntent().getLongExtra("camera id", 0);
        setupViews();
        loadChangeLog();
    }

    @Override public void onResume() {
        super.onResume();
        // A new poller is built on every resume, in place of the last one, and stopped in onStop.
        if (this.firmwareStatusPoller != null) {
            this.firmwareStatusPoller.stop();
        }
        this.firmwareStatusPoller = new FirmwareStatusPollerImpl(this, cameraId);
        this.firmwareStatusPoller.start();
    }

    @Override public void onStop() {
        super.onStop();
        // The poller is stopped but its reference is kept, so the next onResume stops it once more
        // before replacing it.
        this.firmwareStatusPoller.stop();
    }

}
