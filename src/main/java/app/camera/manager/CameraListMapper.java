/*
 * Casts the input to a List, passes it to GeofenceAreaManager.toIterable and returns the same list
 * instance.
 */
package app.camera.manager;

import io.reactivex.functions.Function;

import java.util.List;

public final class CameraListMapper implements Function {
    public static final CameraListMapper INSTANCE = new CameraListMapper();

    @Override
    public final Object apply(Object obj) {
        List list = (List) obj;
        GeofenceAreaManager.toIterable(list);
        return list;
    }
}
