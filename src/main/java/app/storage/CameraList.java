package app.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.events.Camera;

/**
 * The cameras that the camera manager holds. getAll() is the live list, not a copy.
 */
public class CameraList {

    private final List<Camera> cameras = new ArrayList<>();

    public List<Camera> getAll() {
        return cameras;
    }

    public void add(Camera camera) {
        cameras.add(camera);
    }

    public void addAll(Collection<Camera> all) {
        cameras.addAll(all);
    }

    public int size() {
        return cameras.size();
    }

    public void clear() {
        cameras.clear();
    }

    public boolean contains(long cameraId) {
        for (Camera camera : new ArrayList<>(cameras)) {
            if (camera != null && camera.getId() == cameraId) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether a camera with this id was there
     */
    public boolean remove(long cameraId) {
        for (int i = cameras.size() - 1; i >= 0; i--) {
            Camera camera = cameras.get(i);
            if (camera != null && camera.getId() == cameraId) {
                cameras.remove(i);
                return true;
            }
        }
        return false;
    }
}
