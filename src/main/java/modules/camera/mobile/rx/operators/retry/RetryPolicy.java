package modules.camera.mobile.rx.operators.retry;

import io.reactivex.functions.BiPredicate;

/**
 * For Rx retry(..): tries again up to maxRetries times (-1: with no end), waiting delayMs before
 * each try.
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
        if (maxRetries >= 0 && attempt > maxRetries) {
            return false;
        }
        Thread.sleep(delayMs);
        return true;
    }
}
