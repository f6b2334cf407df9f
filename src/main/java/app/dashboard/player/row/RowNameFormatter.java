package app.dashboard.player.row;

import android.util.LongSparseArray;

/**
 * Keeps each row's player state by camera id, so a rebound row shows what its player does.
 */
public class RowNameFormatter implements RowStateProvider {

    private final LongSparseArray<Integer> states = new LongSparseArray<>();

    @Override
    public synchronized int getRowState(long cameraId) {
        return states.get(cameraId, 0);
    }

    @Override
    public synchronized void setState(long cameraId, int state) {
        states.put(cameraId, state);
    }
}
