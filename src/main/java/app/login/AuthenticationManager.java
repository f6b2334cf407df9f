package app.login;

import app.init.InitialDataListener;
import app.init.InitialDataTask;
import app.util.ThreadUtils;

/**
 * Logs in through a task, loads the initial data, and answers with InitialDataTask's status on
 * the main thread.
 */
public class AuthenticationManager {

    public void authenticate(AuthenticationTask task, InitialDataListener listener) {
        new InitialDataTask(task, status -> ThreadUtils.runOnMainThread(() -> listener.onResult(status))).run();
    }
}
