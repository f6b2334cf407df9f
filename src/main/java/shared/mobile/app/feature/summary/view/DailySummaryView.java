package shared.mobile.app.feature.summary.view;

public interface DailySummaryView {

    void showSummaryReady();

    /**
     * The download of the summary was refused for the session: log in again and retry.
     */
    void retrySummaryRequest();

    void showNotEnoughEvents();

    void showSummaryFailed();

    void onSummaryStatusChanged(String status);

    void updateProgress(int progress);
}
