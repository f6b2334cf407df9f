/*
 * Room access to stored geofence areas: lookups by zone id or request id, and insert, update and
 * delete of single rows, which all run on the calling thread. Only the full-table read is wrapped
 * in a Single.
 */
package com.norlenex.nubo.data.geofence.area;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import app.camera.geofence.area.GeofenceArea;

import io.reactivex.Single;

import java.util.List;

@Dao
public abstract class RegisteredAreaDao {

    @Query("SELECT * FROM registered_areas WHERE zoneId = :zoneId")
    public abstract GeofenceArea findByZoneId(long zoneId);

    @Query("SELECT * FROM registered_areas WHERE requestId = :requestId")
    public abstract GeofenceArea findByRequestId(String requestId);

    @Query("SELECT * FROM registered_areas")
    abstract List<GeofenceArea> findAll();

    @Insert
    public abstract void insert(GeofenceArea area);

    @Update
    public abstract void update(GeofenceArea area);

    @Delete
    public abstract void delete(GeofenceArea area);

    /**
     * Reads when subscribed.
     */
    public Single<List<GeofenceArea>> observeAll() {
        // fromCallable runs findAll on whatever scheduler the subscriber picks, and runs it again
        // for each new subscription.
        return Single.fromCallable(this::findAll);
    }
}
