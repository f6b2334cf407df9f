package app.device;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * Storage utility class.
 */
public class StorageUtils {

    /**
     * These flags are overwritten by updateStorageState before every read, so they only carry the
     * state from the latest public check.
     */
    private static boolean canRead;
    private static boolean canWrite;

    private static void updateStorageState() {
        final String state = Environment.getExternalStorageState();

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // We can read and write the media
            canWrite = true;
            canRead = true;
        } else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            // We can only read the media
            canRead = true;
            canWrite = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            // to know is we can neither read nor write
            canWrite = false;
            canRead = false;
        }
    }

    public static String getAppStorageDir(Context context) {
        // Android 10 (Q) and above use the app-specific directory; a null context always falls
        // back to the shared external storage root.
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // App-specific external files directory
            return context.getExternalFilesDir(null)
                    .getAbsolutePath() + File.separator + "ExampleApp";
        } else {
            // Root of the external storage
            return Environment.getExternalStorageDirectory() + File.separator + "ExampleApp";
        }
    }

    /**
     * Method to check whether external media available and readable.
     *
     * @return boolean, true if external storage is readable.
     */
    public static boolean isExternalReadable() {
        // The state is queried again on each call because media can be mounted or removed at any
        // time.
        updateStorageState();
        return canRead;
    }

    /**
     * Method to check whether external media available and writable.
     *
     * @return boolean, true if external storage is writable.
     */
    public static boolean isExternalWritable() {
        updateStorageState();
        if (!canRead) {
            return false;
        } else {
            return canWrite;
        }
    }

    /**
     * Method to check whether external media available and writable.
     *
     * @return boolean, true if external storage is writable.
     */
    public static boolean canWriteExternal() {
        updateStorageState();
        return canWrite;
    }

}
