/*
 * Room access to each camera's area mode, looked up by camera id or grouped by zone id. The plain
 * methods block on the caller's thread. The observe methods wrap reads in Singles that query only
 * when subscribed.
 */
package com.norlenex.nubo.data.geofence.mode;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import app.camera.geofence.mode.CameraAreaMode;

import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.List;

@Dao
public abstract class CameraAreaModeDao {

    @Query("SELECT * FROM camera_area_modes WHERE cameraId = :cameraId")
    public abstract CameraAreaMode findByCameraId(long cameraId);

    @Query("SELECT * FROM camera_area_modes WHERE zoneId = :zoneId")
    abstract List<CameraAreaMode> findByZoneId(long zoneId);

    @Insert
    public abstract void insert(CameraAreaMode cameraAreaMode);

    @Update
    public abstract void update(CameraAreaMode cameraAreaMode);

    @Query("DELETE FROM camera_area_modes WHERE cameraId = :cameraId")
    public abstract void deleteByCameraId(long cameraId);

    /**
     * Reads when subscribed; fails with NoSuchElementException when the camera has no row.
     */
    public Single<CameraAreaMode> observeByCameraId(long cameraId) {
        // A null from findByCameraId makes the Maybe complete empty, and toSingle turns that empty
        // result into the error named above.
        return Maybe.fromCallable(() -> findByCameraId(cameraId)).toSingle();
    }

    public Single<List<CameraAreaMode>> observeByZoneId(long zoneId) {
        // A zone with no matching rows gives an empty list, not an error.
        return Single.fromCallable(() -> findByZoneId(zoneId));
    }
}
