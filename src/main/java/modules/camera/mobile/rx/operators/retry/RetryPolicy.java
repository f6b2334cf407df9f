package modules.camera.mobile.rx.operators.retry;

import io.reactivex.functions.BiPredicate;

/**
 * For Rx retry(): allows maxRetries more tries, each after a pause of delayMs.
 */
public class RetryPolicy implements BiPredicate<Integer, Throwable> {

    private final int maxRetries;
    private final long delayMs;

    public RetryPolicy(int maxRetries, long delayMs) {
        this.maxRetries = maxRetries;
        this.delayMs = delayMs;
    }

    @Override
    public boolean test(Integer attempt, Throwable throwable) throws Exception {
        if (attempt > maxRetries) {
            return false;
        }
        Thread.sleep(delayMs);
        return true;
    }
}
