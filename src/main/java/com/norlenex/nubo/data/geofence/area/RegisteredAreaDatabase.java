/*
 * Lazily builds a single Room database of GeofenceArea rows, stored in "registered_areas.db", and
 * hands out its DAO.
 */
package com.norlenex.nubo.data.geofence.area;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.camera.geofence.area.GeofenceArea;

@Database(entities = {GeofenceArea.class}, version = 1, exportSchema = false)
public abstract class RegisteredAreaDatabase extends RoomDatabase {

    private static RegisteredAreaDatabase instance;

    public abstract RegisteredAreaDao dao();

    public static synchronized RegisteredAreaDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is used so the long-lived instance holds no activity, and
            // the synchronized method keeps two early callers from building two databases.
            instance = Room.databaseBuilder(context.getApplicationContext(), RegisteredAreaDatabase.class,
                    "registered_areas.db").build();
        }
        return instance;
    }
}
