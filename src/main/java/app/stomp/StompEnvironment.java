package app.stomp;

/**
 * A kind of message the cloud publishes for an account, and the destinations it uses for it:
 * primary the cameras' status, secondary the account's new jobs, current the updates of one job.
 * Its id is the id the app subscribes under; a job is subscribed under the id, a dot and the job's
 * id.
 */
public final class StompEnvironment {

    private static final String EXCHANGE = "/exchange/cameramanager/accounts.";

    private static final StompEnvironment PRIMARY = new StompEnvironment("cameras", "cameras");
    private static final StompEnvironment SECONDARY = new StompEnvironment("jobs", "jobs");
    private static final StompEnvironment CURRENT = new StompEnvironment("job", "jobs");

    private final String id;
    private final String topic;

    private StompEnvironment(String id, String topic) {
        this.id = id;
        this.topic = topic;
    }

    public static StompEnvironment primary() {
        return PRIMARY;
    }

    public static StompEnvironment secondary() {
        return SECONDARY;
    }

    public static StompEnvironment current() {
        return CURRENT;
    }

    public String getId() {
        return id;
    }

    public String getAccountDestination(int accountId) {
        return EXCHANGE + accountId + "." + topic;
    }

    public String getJobDestination(int accountId, String jobId) {
        return getAccountDestination(accountId) + "." + jobId;
    }
}
