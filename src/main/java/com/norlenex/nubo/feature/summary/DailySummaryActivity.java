/*
 * Shows progress while a 24-hour video summary for one camera is prepared, then lets the user
 * play, share or save the resulting MP4. The presenter is attached between onStart and onStop and
 * reports status strings and progress values. Both are posted to the main thread, where
 * handleSummaryStatus maps each status to a progress step and, on "Success", asks the presenter to
 * write the video into a file in the cache directory. Progress reaching 100 switches the screen to
 * the ready layout, while the "Error" status or showSummaryFailed switch it to a result layout
 * whose only action closes the screen. The cached file is shared through a content URI, copied to
 * app storage on a background thread, and deleted when the activity is destroyed.
 */
package com.norlenex.nubo.feature.summary;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.MediaController;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.FileProvider;
import androidx.databinding.DataBindingUtil;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;

import app.log.Logger;
import app.mobile.core.data.network.api.auth.listener.LoginStatus;
import app.mobile.core.data.network.api.auth.session.AuthProvider;
import app.api.http.auth.AuthType;
import app.events.Camera;
import shared.mobile.app.databinding.ActivityDailySummaryBinding;
import shared.mobile.app.feature.summary.args.DailySummaryArgs;
import shared.mobile.app.feature.summary.presenter.DailySummaryPresenter;
import shared.mobile.app.feature.summary.view.DailySummaryView;
import app.util.ThreadUtils;
import shared.mobile.app.util.BitmapLoader;
import app.device.DateFormats;
import app.device.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class DailySummaryActivity extends AppCompatActivity implements DailySummaryView {

  private static final String LOG_TAG = "DailySummaryActivity";
  /**
   * Copy buffer of 1 MiB (1,048,576 bytes), used by copyFile for each read.
   */
  private static final int BUFFER_SIZE = 1_048_576;
  /**
   * Length of each progress bar animation, and also the delay before the ready screen appears
   * after progress 100.
   */
  private static final long ANIMATION_DURATION_MS = 50;

  private ActivityDailySummaryBinding binding;
  private DailySummaryPresenter presenter;
  /**
   * Set once a generation request is sent, so a repeated "Success" status does not start a second
   * one; retrySummaryRequest clears it.
   */
  private boolean isSummaryRequested;
  /**
   * Cache file the presenter writes the video into. It is null until the first generation request
   * and is deleted in onDestroy.
   */
  private File summaryFile;
  /**
   * Built in onCreate from the camera name and the formatted timestamp. It names both the cache
   * file and the copy saved to device storage.
   */
  private String fileName;
  /**
   * Kept so that a newer target, or progress 100, can cancel the running animation before it
   * writes older values.
   */
  private ValueAnimator progressAnimator;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    binding = DataBindingUtil.setContentView(this, R.layout.activity_daily_summary);

    DailySummaryArgs navigationArgs = DailySummaryArgs.fromIntent(getIntent());
    long cameraId = navigationArgs.getCameraId();
    Camera camera = M2Application.getCameraStore().getCamera(cameraId);

    // With no camera in the store there is nothing to summarise, so the screen closes before the
    // presenter is created.
    if (camera == null) {
      finish();
      return;
    }

    presenter = new DailySummaryPresenter(M2Application.getServiceProvider().getMediaService(), cameraId);
    presenter.setSummaryTimestamp(navigationArgs.getTimestamp());

    fileName =
        String.format("Summary %s - %s.mp4", camera.getName(), formatTimestamp(navigationArgs.getTimestamp()));

    // The camera snapshot fills the view until showSummaryReady replaces it with a frame taken
    // from the generated file.
    binding.snapshotView.setImageBitmap(
        new BitmapLoader(this).load(camera.getSnapshot())
    );
    binding.playButton.setOnClickListener(this::onPlayClicked);
  }

  @Override public void onDestroy() {
    super.onDestroy();

    // Removes only the cached video; a copy made with Save to device is a separate file and stays.
    if (summaryFile != null) {
      //noinspection ResultOfMethodCallIgnored
      summaryFile.delete();
    }
  }

  @Override public void onStart() {
    super.onStart();
    presenter.attach(this);
  }

  @Override public void onStop() {
    super.onStop();
    presenter.detach();
  }

  /**
   * Builds the ready layout: a thumbnail from the generated file, the share and save-to-device
   * actions, the result constraints, and the result views with the play button. It relies on
   * summaryFile, which is set before generation is requested.
   */
  @Override public void showSummaryReady() {
    binding.videoViewContainer.setVisibility(View.VISIBLE);
    binding.snapshotView.setImageBitmap(
        ThumbnailUtils.createVideoThumbnail(summaryFile.getPath(),
            MediaStore.Video.Thumbnails.FULL_SCREEN_KIND)
    );

    binding.statusText.setText(R.string.Finished);
    binding.finishedIndicator.setVisibility(View.VISIBLE);

    binding.titleView.setText(R.string.YourSummaryIsReady);
    binding.messageText.setText(R.string.YouCanNowPlayAndShareYour24hSummary);

    binding.shareButton.setText(R.string.Share);
    binding.shareButton.setOnClickListener(this::onShareClicked);

    binding.actionButton.setText(R.string.SaveToDevice);
    binding.actionButton.setOnClickListener(this::onSaveToDeviceClicked);

    applyResultConstraints();
    showResultViews(true);
  }

  @Override public void retrySummaryRequest() {
    // Clearing the flag lets requestSummaryGeneration send a new request. That request is made
    // once the login check calls back, so the auth headers are read after the check.
    isSummaryRequested = false;
    M2Application.getAccountManager()
        .checkLoginStatus(this::onLoginStatusReceived);
  }

  /**
   * Layout for the "Error" status; here the action button only closes the screen.
   */
  @Override public void showNotEnoughEvents() {
    binding.titleView.setText(R.string.NotEnoughSmartDetectionEvents);
    binding.messageText.setText(R.string.YouDoNotHaveEnoughSmartDetectionEventsWithin24h);

    binding.actionButton.setOnClickListener(this::onNotEnoughEventsCloseClicked);

    applyResultConstraints();
    showResultViews(false);
  }

  @Override public void showSummaryFailed() {
    binding.titleView.setText(R.string.YourSummaryFailed);
    binding.messageText.setText(R.string.SomethingWentWrongWhileGenerating24hSummary);

    binding.actionButton.setOnClickListener(this::onFailureCloseClicked);

    applyResultConstraints();
    showResultViews(false);
  }

  /**
   * Posted to the root view so that handleSummaryStatus, which touches views, runs on the main
   * thread whichever thread the presenter calls from.
   */
  @f.a.a_2
  @Override public void onSummaryStatusChanged(String status) {
    binding.getRoot()
        .post(() -> handleSummaryStatus(status));
  }

  @f.a.a_2
  @Override public void updateProgress(int progress) {
    // Posted so animateProgress runs on the main thread. showProgressWithMessage also goes through
    // here, so its progress is applied after its status text is set.
    binding.progressBar.post(() -> animateProgress(progress));
  }

  private void showProgressWithMessage(int progress, int msgId) {
    updateProgress(progress);
    binding.statusText.setText(msgId);
  }

  /**
   * Re-anchors the video container and the snapshot view so their tops sit under the title view.
   * Their previous top and bottom links are dropped, and every other constraint cloned from the
   * layout stays.
   */
  private void applyResultConstraints() {
    ConstraintSet constraints = new ConstraintSet();

    constraints.clone(binding.constraintLayout);

    clearVerticalConstraints(constraints, R.id.video_view_container, R.id.title_view);
    clearVerticalConstraints(constraints, R.id.snapshot_view, R.id.title_view);

    constraints.applyTo(binding.constraintLayout);
  }

  /**
   * true shows the play and share buttons for a finished video, and false shows the error icon
   * instead. The progress bar and status text are hidden in both cases.
   */
  private void showResultViews(boolean highlightPlayButton) {
    binding.progressBar.setVisibility(View.GONE);
    binding.statusText.setVisibility(View.GONE);

    if (!highlightPlayButton) {
      binding.errorIcon.setVisibility(View.VISIBLE);
    }

    if (highlightPlayButton) {
      binding.playButton.setVisibility(View.VISIBLE);
    }

    binding.resultLayout.setVisibility(View.VISIBLE);
    binding.titleView.setVisibility(View.VISIBLE);
    binding.messageText.setVisibility(View.VISIBLE);

    if (highlightPlayButton) {
      binding.shareButton.setText(R.string.Share);
      binding.shareButton.setVisibility(View.VISIBLE);
    }

    binding.actionButton.setVisibility(View.VISIBLE);
  }

  private void handleSummaryStatus(String status) {
    // Progress per status is Initializing 0, Retrieving 15, Generating 50 and Success 60, and any
    // other string is ignored. Because animateProgress drops lower values, a late "Generating"
    // (50) after "Success" (60) does not move the bar back.
    switch (status) {
      case "Initializing":
        showProgressWithMessage(0, R.string.CollectingSnapshotsOfSmartDetectionEvents);
        break;
      case "Retrieving":
        showProgressWithMessage(15, R.string.CollectingSnapshotsOfSmartDetectionEvents);
        break;
      case "Error":
        showNotEnoughEvents();
        break;
      case "Success":
        showProgressWithMessage(60, R.string.GeneratingVideoSummary);
        requestSummaryGeneration();
        break;
      case "Generating":
        showProgressWithMessage(50, R.string.GeneratingVideoSummary);
        break;
    }
  }

  private void requestSummaryGeneration() {
    // Guards against duplicate requests when "Success" is reported more than once.
    if (!isSummaryRequested) {
      isSummaryRequested = true;
      summaryFile = new File(getCacheDir(), fileName);
      // User auth headers are read at the moment of each request.
      presenter.generateSummary(summaryFile, AuthProvider.getHeaders(AuthType.User));
    }
  }

  private void onProgressAnimationUpdate(ValueAnimator animation) {
    binding.progressBar.setProgress((Integer) animation.getAnimatedValue());
  }

  /**
   * Only the top edge is reconnected, to the bottom of bottomConstraintId, which leaves the view's
   * bottom unconstrained.
   */
  private void clearVerticalConstraints(ConstraintSet constraints, int targetId, int bottomConstraintId) {
    constraints.clear(targetId, ConstraintSet.TOP);
    constraints.clear(targetId, ConstraintSet.BOTTOM);

    constraints.connect(targetId, ConstraintSet.TOP, bottomConstraintId, ConstraintSet.BOTTOM);
  }

  private String formatTimestamp(long epochMillis) {
    return DateFormats.summaryDateFormat()
        .format(new Date(epochMillis));
  }

  private void animateProgress(int progress) {
    // 100 is applied at once, over a running animation that would set its own lower values after
    // it, and the ready screen follows ANIMATION_DURATION_MS later.
    if (progress == 100) {
      if (progressAnimator != null) {
        progressAnimator.cancel();
      }
      binding.progressBar.setProgress(progress);
      binding.progressBar.postDelayed(this::showSummaryReady, ANIMATION_DURATION_MS);

      return;
    }

    if (progress < binding.progressBar.getProgress()) {
      // Ignore random/older progress since we are already displaying a more recent progress
      return;
    }

    // Steps under 5 are set directly. For example, moving from 48 to 50 runs no animation, while
    // moving from 15 to 50 animates.
    if (progress - binding.progressBar.getProgress() < 5) {
      binding.progressBar.setProgress(progress);
      return;
    }

    // Cancelling the previous animator keeps two animators from writing to the bar at the same
    // time.
    if (progressAnimator != null) {
      progressAnimator.cancel();
    }

    // Starts from the bar's current value, which may be partway through an earlier animation, and
    // ends at the target.
    progressAnimator = ValueAnimator.ofInt(binding.progressBar.getProgress(), progress);

    progressAnimator.setDuration(ANIMATION_DURATION_MS);
    progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    progressAnimator.addUpdateListener(this::onProgressAnimationUpdate);

    progressAnimator.start();
  }

  private void onPlayClicked(View view) {
    setUpVideoPlayer();
  }

  /**
   * Swaps the snapshot for the VideoView. The snapshot is made INVISIBLE rather than GONE, so it
   * keeps its space as the anchor for the media controls, and the screen stays on during playback.
   */
  private void setUpVideoPlayer() {
    MediaController mediaController = new MediaController(this);
    binding.videoView.setMediaController(mediaController);
    mediaController.setAnchorView(binding.snapshotView);

    binding.snapshotView.setVisibility(View.INVISIBLE);
    binding.playButton.setVisibility(View.GONE);
    binding.videoView.setKeepScreenOn(true);

    binding.videoView.setVideoPath(summaryFile.getPath());
    binding.videoView.start();
  }

  private void onShareClicked(View view) {
    shareVideoFile(summaryFile);
  }

  private void onSaveToDeviceClicked(View view) {
    saveVideoInBackground(summaryFile);
  }

  private void saveVideoInBackground(File file) {
    ThreadUtils.runInBackground(() -> saveVideoToDevice(file));
  }

  /**
   * The file is exposed through the FileProvider authority named in resources, and the read grant
   * lets the chosen app open that content URI.
   */
  private void shareVideoFile(File file) {
    Uri fileUri = FileProvider.getUriForFile(this, getString(R.string.file_provider),
        file
    );

    Intent intent = new Intent(Intent.ACTION_SEND);
    Intent chooser = Intent.createChooser(intent, getString(R.string.ShareMenuTitle));

    intent.setType("video/*");
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.putExtra(Intent.EXTRA_STREAM, fileUri);

    startActivity(chooser);
  }

  /**
   * Runs on a background thread, and its toasts are posted to the main thread through the root
   * view. The result of mkdirs is ignored because it is also false when the directory already
   * exists; a real failure surfaces as an IOException from the copy.
   */
  private void saveVideoToDevice(File file) {
    try {
      //noinspection ResultOfMethodCallIgnored
      new File(StorageUtils.getAppStorageDir(this)).mkdirs();

      File destFile = new File(StorageUtils.getAppStorageDir(this), file.getName());
      copyFile(summaryFile, destFile);
      showToastOnMainThread(R.string.SavedToDevice);
    } catch (IOException e) {
      Logger.warn(LOG_TAG, "saveToDevice()::Failed", e);
      showToastOnMainThread(R.string.UnableToSaveVideo);
    }
  }

  private void showToastOnMainThread(@StringRes int msgId) {
    binding.getRoot()
        .post(() -> showToast(msgId));
  }

  private void showToast(final int msgId) {
    Toast.makeText(this, msgId, Toast.LENGTH_LONG)
        .show();
  }

  /**
   * Copies in 1 MiB chunks until read signals the end of the stream. FileOutputStream replaces any
   * existing file at the destination, and both streams are closed even when a read or write
   * throws.
   */
  private void copyFile(File fromFile, File toFile) throws IOException {
    try (InputStream inStream = new FileInputStream(fromFile);
         OutputStream outStream = new FileOutputStream(toFile)) {

      byte[] buffer = new byte[BUFFER_SIZE];

      int len;
      while ((len = inStream.read(buffer)) > 0) {
        outStream.write(buffer, 0, len);
      }
    }
  }

  private void onFailureCloseClicked(View view) {
    finish();
  }

  private void onNotEnoughEventsCloseClicked(View view) {
    finish();
  }

  /**
   * The login status value is not inspected; every callback leads to a new generation request.
   */
  private void onLoginStatusReceived(LoginStatus loginStatus) {
    requestSummaryGeneration();
  }
}
