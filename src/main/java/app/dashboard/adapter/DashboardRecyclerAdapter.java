/*
 * Keeps a sorted copy of the camera list for a RecyclerView, binds each row's click handlers, and
 * runs live preview through a single PlayerController field, so starting another camera first
 * releases the current one. Record and play clicks, row detach and startPreviewAt queue their
 * start or release work on one single-thread executor, so those tasks run in submission order off
 * the main thread. The controller reports UI changes through a main-looper Handler. updateCameras
 * diffs a copy taken at the last apply against the new list, then replaces the list and dispatches
 * the changes. observeActive emits true when a preview starts and false on each release.
 */
package app.dashboard.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;

import app.dashboard.camera.holder.CameraViewHolder;
import app.dashboard.camera.holder.streamer.HolderStateTracker;
import app.dashboard.camera.listener.CameraClickListener;
import app.dashboard.player.PlayerController;
import app.dashboard.player.row.RowNameFormatter;
import app.dashboard.player.row.RowStateProvider;
import app.events.Camera;
import app.camera.model.status.CameraStatus;
import app.log.Logger;
import app.liveplayer.snapshot.SnapshotTask;
import app.util.ThreadUtils;
import app.zone.util.CameraComparator;
import dashboard.DashboardFragment;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DashboardRecyclerAdapter extends RecyclerView.Adapter<CameraViewHolder> {
	
	private static final String TAG = "DashboardRecyclerAdapter";
	/**
	 * Vibration length in milliseconds, used both for the one-shot effect on API 26+ and for the
	 * older call.
	 */
	private static final long VIBRATE_MS = 250;
	/**
	 * Holds new Camera objects built from six fields of each current camera, so the old side of
	 * the diff does not share instances with the live list.
	 */
	private final List<Camera> previousCameras = new ArrayList<>();
	private final List<Camera> cameras = new ArrayList<>();
	/**
	 * A PublishSubject replays nothing, so a subscriber only sees start and release events that
	 * happen after it subscribes.
	 */
	private final Subject<Boolean> activeSubject = PublishSubject.create();
	/**
	 * One worker thread, so queued start and release tasks never overlap and run in the order they
	 * were submitted.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private HolderStateTracker holderStateTracker = new HolderStateTracker();
	private CameraClickListener clickListener;
	private WeakReference<DashboardFragment.KeepOnListener> keepOnListener;
	private PlayerController player;
	private boolean recordPermission;
	private boolean snapshotPermission;
	private RowStateProvider rowStateProvider;
	/**
	 * Set to the camera id when a preview starts and to -1 on release; isActive compares against
	 * it.
	 */
	private long activeCameraId;
	private final Handler mainHandler;
	
	public DashboardRecyclerAdapter(final List<Camera> cameras, final CameraClickListener clickListener, final DashboardFragment.KeepOnListener keepOnListener) {
		// Sorts the list and takes the first copy, so the first updateCameras has an old list to
		// diff against.
		applyCameras(cameras);
		this.clickListener = clickListener;
		this.rowStateProvider = new RowNameFormatter();
		this.keepOnListener = new WeakReference<>(keepOnListener);
		// Item ids come from getItemId, which returns the camera id, so RecyclerView can keep rows
		// matched to cameras when the list changes.
		setHasStableIds(true);
		mainHandler = new Handler(Looper.getMainLooper());
	}
	
	@Override public void onBindViewHolder(@NonNull final CameraViewHolder holder, final int position) {
		// The camera captured here is used by the record, camera and mute handlers, so those act
		// on the camera of the last bind until the row is bound again.
		final Camera camera = cameras.get(position);
		
		// The click listener gets the row's position at the time of the click.
		bindButtonsClick(holder);
		bindRecordClick(holder, camera);
		bindPlayClick(holder);
		bindCameraClick(holder, camera);
		bindMuteClick(holder, camera);
		
		// The row state is looked up by camera id, and the total count is passed as well.
		holder.bindCamera(camera, cameras.size(), rowStateProvider.getRowState(camera.getId()));
	}
	
	private void applyCameras(final List<Camera> cameras) {
		this.cameras.clear();
		this.cameras.addAll(cameras);
		// After sorting, positions, getItemId and indexOfCamera all refer to the comparator's
		// order, not the caller's.
		Collections.sort(this.cameras, new CameraComparator());
		rememberCameras();
	}
	
	private void bindCameraClick(final CameraViewHolder holder, final Camera camera) {
		// Tapping on an active view takes a snapshot
		holder.setCameraClickListener(view -> onCameraClick(holder, camera, view));
	}
	
	private void bindButtonsClick(final CameraViewHolder holder) {
		// Forwards the click to the item click listener
		holder.setButtonsClickListener(view -> onButtonsClick(holder.getAdapterPosition(), view));
	}
	
	private void bindPlayClick(final CameraViewHolder holder) {
		// Stops the active preview
		holder.setPlayClickListener(view -> onPlayClick(view));
	}
	
	private void bindRecordClick(final CameraViewHolder holder, final Camera camera) {
		// Selects the camera and toggles its preview
		holder.setRecordClickListener(view -> onRecordClick(holder, camera, view));
	}
	
	private void bindMuteClick(final CameraViewHolder holder, final Camera camera) {
		// Toggles between speaking and listening on the active camera
		holder.setMuteClickListener(view -> onMuteClick(holder, camera, view));
	}
	
	@NonNull @Override public CameraViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
		final View v = LayoutInflater.from(M2Application.getAppContext()).inflate(R.layout.row_dashboard_camera, parent, false);
		// All holders share the same tracker and row state provider. keepOnListener.get() returns
		// null once the listener has been collected, and the holder then receives null.
		return new CameraViewHolder(v, holderStateTracker, rowStateProvider, keepOnListener.get());
	}
	
	@Override public int getItemCount() {
		return this.cameras.size();
	}
	
	@Override public void onViewDetachedFromWindow(@NonNull final CameraViewHolder holder) {
		super.onViewDetachedFromWindow(holder);
		// The texture of a detached row stops drawing. The row shows connecting at once on the
		// main thread, and the release is queued so it runs after any start already waiting on the
		// executor.
		if (isActiveHolder(holder)) {
			holder.showConnecting();
			executor.execute(this::releaseActive);
		}
	}
	
	public void setRecordPermission(boolean recordPermission) {
		this.recordPermission = recordPermission;
	}
	
	public void setSnapshotPermission(final boolean permission) {
		snapshotPermission = permission;
	}
	
	private void showSnapshotToast(final Context context, final boolean success) {
		
		ThreadUtils.runOnMainThread(() -> {
			final String msg = context.getString(success ? R.string.SnapshotSavedAndroid : R.string.UnableToSaveSnapshot);
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		});
	}
	
	private void onSnapshotTaken(final Context ctx, final boolean success) {
		showSnapshotToast(ctx, success);
	}
	
	public void startPreviewAt(final int position, final CameraViewHolder holder) {
		// A position at or past the end, or a null holder, is ignored without queuing anything.
		if (position < this.cameras.size() && holder != null) {
			final Camera camera = cameras.get(position);
			executor.execute(() -> startPreviewItem(camera, holder));
		}
	}
	
	private void startPreviewItem(final Camera camera, final CameraViewHolder holder) {
		// The camera is read when the task is queued, on the thread that updates the list.
		startPreview(camera, holder, mainHandler);
	}
	
	public void releaseActive() {
		// Runs even when nothing is playing: the id is reset and false is emitted in every case.
		if (player != null) {
			player.stop();
		}
		player = null;
		activeCameraId = -1;
		activeSubject.onNext(false);
	}
	
	public void updateCameras(final List<Camera> newCameras) {
		// The diff has to be computed before applyCameras, because applyCameras overwrites
		// previousCameras with copies of the new list.
		final DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new CamerasDiffCallback(previousCameras, newCameras));
		applyCameras(newCameras);
		// Dispatched after the data is replaced, so the adapter already reports the new count when
		// RecyclerView applies the changes.
		diff.dispatchUpdatesTo(this);
	}
	
	@Override public long getItemId(final int position) {
		// An out-of-range position is logged and yields -1 instead of throwing.
		try {
			return this.cameras.get(position).getId();
		} catch (IndexOutOfBoundsException e) {
			Logger.error(TAG, "getItemId: ", e);
		}
		return -1;
	}
	
	private boolean isActive(final long id) {
		return player != null && player.isActive() && activeCameraId == id;
	}
	
	private boolean isActiveHolder(final CameraViewHolder holder) {
		// Matches by the controller's PlayerView, which is the holder it was built with, so only
		// the exact row that started the preview counts.
		return player != null && player.isActive() && player.getPlayerView().equals(holder);
	}
	
	public boolean isPreviewing() {
		return player != null && player.isActive();
	}
	
	/**
	 * Returns the adapter's own list, not a copy.
	 */
	public List<Camera> getCameras() {return this.cameras;}
	
	/**
	 * Three cases. With no controller, start this camera. If this camera is actively playing,
	 * release it, so a second tap stops it. Otherwise release whatever exists and start this
	 * camera. For example, a stopped controller for the same camera falls into the last case and
	 * is rebuilt.
	 */
	private void selectCamera(final Camera activeCamera, final CameraViewHolder holder) {
		if (player == null) {
			startPreview(activeCamera, holder, mainHandler);
		} else if (isActive(activeCamera.getId())) {
			releaseActive();
		} else {
			releaseActive();
			startPreview(activeCamera, holder, mainHandler);
		}
	}
	
	public Camera getActiveCamera() {
		return player != null ? player.getCamera() : null;
	}
	
	public int indexOfCamera(final long id) {
		int idx = 0;
		// Linear scan by id over the sorted list; returns -1 when no camera has that id.
		while (idx < cameras.size() && cameras.get(idx).getId() != id) {
			idx++;
		}
		if (idx < cameras.size()) {
			return idx;
		}
		return -1;
	}
	
	public Observable<Boolean> observeActive() {
		return activeSubject;
	}
	
	private void onPlayClick(final View view) {
		executor.execute(this::releaseActive);
	}
	
	private void onButtonsClick(final int position, final View view) {
		// The position is read at click time and can be RecyclerView.NO_POSITION (-1) if the row
		// is no longer bound; it is passed on unchanged.
		clickListener.onCameraClick(view, position);
	}
	
	private void onRecordClick(final CameraViewHolder holder, final Camera camera, final View view) {
		startPreviewAsync(holder, camera);
	}
	
	private void onMuteClick(final CameraViewHolder holder, final Camera camera, final View view) {
		toggleAudio(holder, camera);
	}
	
	private void onCameraClick(final CameraViewHolder holder, final Camera camera, final View view) {
		// The permission message is shown on any tap, even with no preview running; a snapshot is
		// taken only while this camera is the active one.
		if (!snapshotPermission) {
			final Context context = holder.itemView.getContext();
			final String message = snapshotPermissionMessage(context);
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		} else if (isActive(camera.getId())) {
			takeSnapshot(holder.getVideoView(), camera);
		}
	}
	
	private void toggleAudio(final CameraViewHolder holder, final Camera camera) {
		// Nothing happens unless this camera's preview is active. Paused means talking, because
		// pause starts talk on the player.
		if (isActive(camera.getId())) {
			final Context context = holder.itemView.getContext();
			if (!recordPermission) {
				Toast.makeText(context, recordPermissionMessage(context), Toast.LENGTH_LONG).show();
			} else {
				// Paused (talking) switches back to listening and restarts audio in the player's
				// duplex mode. Listening switches to talking only if the camera's mic is enabled;
				// otherwise the mic error is shown. Each switch vibrates.
				if (player.isPaused()) {
					player.resume();
					holder.startAudio(player.getAudioMode());
					holder.showListenNow();
					vibrate(context);
				} else {
					if (!camera.isMicEnabled()) {
						holder.showMicError();
					} else {
						player.pause();
						holder.showSpeakNow();
						vibrate(context);
					}
				}
			}
		}
	}
	
	private void vibrate(final Context context) {
		final Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		// API 26+ uses VibrationEffect; older releases fall back to the millisecond call. A null
		// vibrator service skips both.
		if (vibrator != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_MS, VibrationEffect.DEFAULT_AMPLITUDE));
		} else if (vibrator != null) {
			//noinspection deprecation
			vibrator.vibrate(VIBRATE_MS);
		}
	}
	
	private void startPreview(final Camera camera, final CameraViewHolder holder, final Handler handler) {
		holder.hideStatus();
		// A controller is built only when none exists or it plays another camera, which is stopped
		// first; an existing one of this camera is restarted on this holder's view.
		if (player != null && player.getCamera().getId() != camera.getId()) {
			releaseActive();
		}
		if (player == null) {
			player = new PlayerController(camera, holder, handler);
		}
		// The controller draws into this holder's TextureView. The id is recorded and true is
		// emitted only after start has been called.
		player.start(holder.getVideoView());
		activeCameraId = camera.getId();
		activeSubject.onNext(true);
	}
	
	private void takeSnapshot(final TextureView textureView, final Camera camera) {
		// getBitmap copies the current frame on the calling thread. Encoding and saving run in the
		// background, and the result toast is shown on the main thread.
		final Bitmap snapshot = textureView.getBitmap();
		final Context context = textureView.getContext();
		ThreadUtils.runInBackground(new SnapshotTask(context, snapshot, camera.getName(), success -> onSnapshotTaken(context, success)));
	}
	
	private void startPreviewAsync(final CameraViewHolder holder, final Camera camera) {
		executor.execute(() -> selectCamera(camera, holder));
	}
	
	private void rememberCameras() {
		previousCameras.clear();
		for (final Camera camera : cameras) {
			previousCameras.add(new Camera(camera.getId(), camera.getName(), camera.getUpdatedAt(), camera.getAddress(), camera.getArmMode(), camera.getToken()));
		}
	}
	
	private String snapshotPermissionMessage(final Context context) {
		final String format = context.getString(R.string.AllowPermisionToSaveSnapshot);
		final String appName = context.getString(R.string.app_name);
		// The app name is passed as both the first and second format argument. Locale.ENGLISH
		// fixes the formatting locale whatever the device locale is.
		return String.format(Locale.ENGLISH, format, appName, appName);
	}
	
	private String recordPermissionMessage(final Context context) {
		final String format = context.getString(R.string.AllowPermisionToRecordAudio);
		final String appName = context.getString(R.string.app_name);
		return String.format(Locale.ENGLISH, format, appName, appName);
	}
	
	/**
	 * Two items are the same camera when their ids match.
	 */
	public static class CamerasDiffCallback extends DiffUtil.Callback {
		
		private final List<Camera> oldCameras;
		private final List<Camera> newCameras;
		
		public CamerasDiffCallback(final List<Camera> oldCameras, final List<Camera> newCameras) {
			this.oldCameras = oldCameras;
			this.newCameras = newCameras;
		}
		
		@Override public int getOldListSize() {
			return oldCameras.size();
		}
		
		@Override public int getNewListSize() {
			return newCameras.size();
		}
		
		@Override public boolean areItemsTheSame(final int oldPos, final int newPos) {
			final Camera oldCamera = oldCameras.get(oldPos);
			final Camera newCamera = newCameras.get(newPos);
			return oldCamera.getId() == newCamera.getId();
		}
		
		@Override public boolean areContentsTheSame(final int oldItemPosition, final int newItemPosition) {
			final Camera oldCamera = oldCameras.get(oldItemPosition);
			final Camera newCamera = newCameras.get(newItemPosition);
			// Contents count as equal only when id, name and update time match and both sides are
			// Connected with Private arm mode. Example: the same name and time but with either
			// side Disconnected gives false, so the row is rebound.
			if (oldCamera.getId() != newCamera.getId()) return false;
			if (!oldCamera.getName().equals(newCamera.getName())) return false;
			if (oldCamera.getUpdatedAt() != newCamera.getUpdatedAt()) return false;
			if (oldCamera.getStatus() != CameraStatus.Connected || newCamera.getStatus() != CameraStatus.Connected) return false;
			if (oldCamera.getArmMode() != Camera.ArmMode.Private || newCamera.getArmMode() != Camera.ArmMode.Private) return false;
			Logger.debug(TAG, "CamerasDiffCallback::Camera is still disabled, no need to update corresponding item within adapter");
			return true;
		}
	}
}
