package sdk.camera.impl.nubo.api.camera.rest.model;

/**
 * Where a camera is to register with the cloud, and the code it registers with.
 */
public class RegisterRequest {

    private final String url;
    private final String code;

    public RegisterRequest(String url, String code) {
        this.url = url;
        this.code = code;
    }
}
