/*
 * Lazily builds a single Room database of CameraAreaMode rows, stored in "camera_area_modes.db",
 * and hands out its DAO.
 */
package com.norlenex.nubo.data.geofence.mode;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.camera.geofence.mode.CameraAreaMode;

@Database(entities = {CameraAreaMode.class}, version = 1, exportSchema = false)
public abstract class CameraAreaModeDatabase extends RoomDatabase {

    private static CameraAreaModeDatabase instance;

    public abstract CameraAreaModeDao dao();

    public static synchronized CameraAreaModeDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is used so the long-lived instance holds no activity, and
            // the synchronized method keeps two early callers from building two databases.
            instance = Room.databaseBuilder(context.getApplicationContext(), CameraAreaModeDatabase.class,
                    "camera_area_modes.db").build();
        }
        return instance;
    }
}
