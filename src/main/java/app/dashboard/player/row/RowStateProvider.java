package app.dashboard.player.row;

/**
 * Each camera row's player state: 0 stopped, 1 starting, 2 streaming, 3 speaking.
 */
public interface RowStateProvider {

    int getRowState(long cameraId);

    void setState(long cameraId, int state);
}
