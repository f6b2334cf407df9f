package app.camera.sdk.cloud.link.data;

/**
 * Where a plug-and-play camera connects to: the cloud's address and region.
 */
public class PnpDetails {

    private String baseUrl;
    private String region;

    public String baseUrl() {
        return baseUrl == null ? "" : baseUrl;
    }

    public String region() {
        return region == null ? "" : region;
    }
}
