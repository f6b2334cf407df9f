package app.data.model.summary;

/**
 * A camera's 24-hour summary video that the cloud makes: its status (Initializing, Retrieving,
 * Generating, then Success, or Error when there are too few smart detection events) and, once
 * made, where to download it.
 */
public class Summary {

    private long id;
    private String status;
    private String url;

    public long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }
}
