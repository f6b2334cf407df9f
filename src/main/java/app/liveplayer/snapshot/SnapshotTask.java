/*
 * Runnable that writes a bitmap as a PNG into the app storage folder and reports the outcome
 * through a Consumer. It creates the folder if it is missing, and names the file from the
 * sanitized name plus a timestamp. It reports false when the bitmap is null, the folder can't be
 * made, or compressing or writing fails.
 */
package app.liveplayer.snapshot;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.Consumer;

import app.device.StorageUtils;
import app.log.Logger;

/**
 * Saves a frame as a PNG named after the camera and the time in the app's media folder, then
 * tells whether that worked.
 */
public class SnapshotTask implements Runnable {

    private static final String TAG = "SnapshotTask";

    private final Context context;
    private final Bitmap bitmap;
    private final String name;
    private final long timeMillis;
    private final Consumer<Boolean> onSaved;

    public SnapshotTask(Context context, Bitmap bitmap, String name, Consumer<Boolean> onSaved) {
        // Stamps the time when the task is built, not when it runs.
        this(context, bitmap, name, System.currentTimeMillis(), onSaved);
    }

    public SnapshotTask(Context context, Bitmap bitmap, String name, long timeMillis, Consumer<Boolean> onSaved) {
        this.context = context;
        this.bitmap = bitmap;
        this.name = name;
        this.timeMillis = timeMillis;
        this.onSaved = onSaved;
    }

    @Override
    public void run() {
        boolean saved = false;
        File folder = new File(StorageUtils.getAppStorageDir(context));
        if (bitmap != null && (folder.isDirectory() || folder.mkdirs())) {
            // Each character other than a letter, digit, underscore or hyphen becomes one
            // underscore: "Front door" at 1000 gives "Front_door_1000.png".
            File file = new File(folder, name.replaceAll("[^A-Za-z0-9_-]", "_") + "_" + timeMillis + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 does not change the output.
                saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                Logger.error(TAG, "run()::Failed to save " + file, e);
            }
        }
        // Called once, with whichever result the branches above reached.
        onSaved.accept(saved);
    }
}
