/*
 * Implements the empty MotionService and holds no state of its own.
 */
package app.api.motion;

import retrofit2.Retrofit;

public class MotionServiceImpl implements MotionService {

    public MotionServiceImpl(Retrofit retrofit) {
    }
}
