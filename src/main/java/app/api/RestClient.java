/*
 * Builds the application's REST client by creating three OkHttp clients for one base URL (user
 * auth at 60 s, device auth at 60 s, user auth at 10 s). It wraps each in Retrofit and binds every
 * service object to one of them before handing the instance out. Callers reach the services
 * through the getters, which only return fields set during create. cancelAll stops in-flight calls
 * on the user and device clients.
 */
package app.api;

import app.api.camera.CameraService;
import app.api.camera.CameraServiceImpl;
import app.api.http.client.OkHttpClientFactory;
import app.api.http.auth.AuthType;
import app.api.http.retrofit.RetrofitFactory;
import app.api.detection.DetectionApi;
import app.api.detection.DetectionApiImpl;
import app.api.media.MediaService;
import app.api.media.MediaServiceImpl;
import app.api.event.EventApi;
import app.api.event.EventApiImpl;
import app.api.jobs.FirmwareService;
import app.api.jobs.FirmwareServiceImpl;
import app.api.motion.MotionService;
import app.api.motion.MotionServiceImpl;
import app.api.recording.RecordingService;
import app.api.recording.RecordingServiceImpl;
import app.api.oauth.OAuth2Service;
import app.api.oauth.OAuth2ServiceImpl;
import app.api.ping.PingService;
import app.api.ping.PingServiceImpl;
import app.api.sensor.RecordingApi;
import app.api.sensor.RecordingApiImpl;
import app.api.storage.StorageService;
import app.api.storage.StorageServiceImpl;
import app.api.log.LogService;
import app.api.log.LogServiceImpl;
import app.api.user.UserService;
import app.api.user.UserServiceImpl;
import app.api.wizard.WizardService;
import app.api.wizard.WizardServiceImpl;
import app.api.zone.ZoneService;
import app.api.zone.ZoneServiceImpl;
import app.api.deviceinfo.DeviceInfoService;
import app.api.firmware.FirmwareApi;
import app.api.firmware.FirmwareApiImpl;
import app.api.event.EventTypeService;
import app.api.rights.UserRightsService;
import app.api.capabilities.CapabilitiesApi;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class RestClient implements ApiClient {

    /**
     * 60 * 1000 = 60000 ms, i.e. 60 seconds; used for both the user and the device HTTP clients.
     */
    private static final long TIMEOUT_MS = 60 * 1000;
    /**
     * 10000 ms = 10 seconds; only the ping client gets this shorter timeout, so a ping to an
     * unreachable base URL gives up sooner than other calls.
     */
    private static final long SHORT_TIMEOUT_MS = 10000;

    /**
     * Both strings are kept only to be returned by the getters; the HTTP clients are built from
     * baseUrl inside create, and apiPath plays no part in building them.
     */
    private String baseUrl;
    private String apiPath;
    /**
     * None of the service fields is final: bindServices fills them after the constructor has run,
     * so they stay null until create returns.
     */
    private OAuth2Service deviceService;
    private UserService userService;
    private CameraService cameraService;
    private EventApi eventsService;
    private DeviceInfoService deviceInfoService;
    private WizardService wizardService;
    private StorageService storageService;
    private MediaService mediaService;
    private PingService pingService;
    private ZoneService zoneService;
    private RecordingService recordingService;
    private MotionService motionService;
    private DetectionApi detectionService;
    private LogService logService;
    private FirmwareService jobsService;
    private RecordingApi sensorService;
    private FirmwareApi firmwareService;
    private EventTypeService eventTypeService;
    private UserRightsService userRightsService;
    private CapabilitiesApi capabilitiesService;

    /**
     * The clients cancelAll reaches; set once in create and never changed afterwards.
     */
    private List<OkHttpClient> okHttpClients;

    /**
     * Private so instances come only from create, which binds every service before returning.
     */
    private RestClient(String baseUrl, String apiPath, List<OkHttpClient> okHttpClients) {
        this.baseUrl = baseUrl;
        this.apiPath = apiPath;
        this.okHttpClients = okHttpClients;
    }

    public static ApiClient create(String baseUrl, String apiPath) {
        OkHttpClient userHttpClient = OkHttpClientFactory.newInstance(baseUrl, AuthType.User, TIMEOUT_MS, isLoggingEnabled());
        OkHttpClient deviceHttpClient = OkHttpClientFactory.newInstance(baseUrl, AuthType.Device, TIMEOUT_MS, isLoggingEnabled());
        OkHttpClient pingHttpClient = OkHttpClientFactory.newInstance(baseUrl, AuthType.User, SHORT_TIMEOUT_MS, isLoggingEnabled());
        Retrofit userClient = RetrofitFactory.newClient(baseUrl, userHttpClient);
        Retrofit deviceClient = RetrofitFactory.newClient(baseUrl, deviceHttpClient);
        Retrofit pingClient = RetrofitFactory.newClient(baseUrl, pingHttpClient);
        // only the user and device clients get cancelled by cancelAll()
        List<OkHttpClient> clients = new ArrayList<>();
        clients.add(userHttpClient);
        clients.add(deviceHttpClient);
        RestClient client = new RestClient(baseUrl, apiPath, clients);
        bindServices(userClient, deviceClient, pingClient, client);
        return client;
    }

    /**
     * Fixed to false, so all three clients are built with logging off; changing this return value
     * switches it for all of them at once.
     */
    private static boolean isLoggingEnabled() {
        return false;
    }

    /**
     * Routes each service to a client: the OAuth2 service alone goes through device auth, ping
     * through the short-timeout client, and everything else through the user client. The last four
     * are Retrofit proxies created straight from their interfaces, with no Impl wrapper in
     * between.
     */
    private static void bindServices(Retrofit userClient, Retrofit deviceClient, Retrofit pingClient, RestClient client) {
        client.deviceService = new OAuth2ServiceImpl(deviceClient);
        client.userService = new UserServiceImpl(userClient);
        client.cameraService = new CameraServiceImpl(userClient);
        client.jobsService = new FirmwareServiceImpl(userClient);
        client.motionService = new MotionServiceImpl(userClient);
        client.pingService = new PingServiceImpl(pingClient);
        client.eventsService = new EventApiImpl(userClient);
        client.recordingService = new RecordingServiceImpl(userClient);
        client.mediaService = new MediaServiceImpl(userClient);
        client.storageService = new StorageServiceImpl(userClient);
        client.detectionService = new DetectionApiImpl(userClient);
        client.wizardService = new WizardServiceImpl(userClient);
        client.zoneService = new ZoneServiceImpl(userClient);
        client.sensorService = new RecordingApiImpl(userClient);
        client.logService = new LogServiceImpl(userClient);
        client.firmwareService = new FirmwareApiImpl(userClient);
        client.eventTypeService = userClient.create(EventTypeService.class);
        client.userRightsService = userClient.create(UserRightsService.class);
        client.capabilitiesService = userClient.create(CapabilitiesApi.class);
        client.deviceInfoService = userClient.create(DeviceInfoService.class);
    }

    @Override
    public void cancelAll() {
        // Each dispatcher cancels its queued and running calls; fromIterable with forEach runs
        // synchronously on the calling thread because no scheduler is given, so every cancel is
        // issued before this method returns.
        Flowable.fromIterable(okHttpClients).forEach(client -> client.dispatcher().cancelAll());
    }

    @Override
    public UserService getUserService() {
        return userService;
    }

    @Override
    public MediaService getMediaService() {
        return mediaService;
    }

    /**
     * Returns the FirmwareService bound to the user client; JobSubscriptionManager lists a
     * camera's jobs through its getJobs.
     */
    @Override
    public FirmwareService getJobsService() {
        return jobsService;
    }

    @Override
    public LogService getLogService() {
        return logService;
    }

    @Override
    public RecordingApi getSensorService() {
        return sensorService;
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public EventApi getEventsService() {
        return eventsService;
    }

    @Override
    public String getApiPath() {
        return apiPath;
    }

    @Override
    public ZoneService getZoneService() {
        return zoneService;
    }

    @Override
    public WizardService getWizardService() {
        return wizardService;
    }

    @Override
    public DeviceInfoService getDeviceInfoService() {
        return deviceInfoService;
    }

    /**
     * Backed by the 10-second client, which is not in okHttpClients, so ping calls keep running
     * through a cancelAll.
     */
    @Override
    public PingService getPingService() {
        return pingService;
    }

    /**
     * The only getter whose service authenticates as the device rather than the user.
     */
    @Override
    public OAuth2Service getDeviceService() {
        return deviceService;
    }

    @Override
    public CameraService getCameraService() {
        return cameraService;
    }

    @Override
    public StorageService getStorageService() {
        return storageService;
    }

    @Override
    public DetectionApi getDetectionService() {
        return detectionService;
    }

    @Override
    public MotionService getMotionService() {
        return motionService;
    }

    /**
     * A FirmwareApiImpl, a different object from the FirmwareService returned by getJobsService.
     */
    @Override
    public FirmwareApi getFirmwareService() {
        return firmwareService;
    }

    @Override
    public RecordingService getRecordingService() {
        return recordingService;
    }

    /**
     * This getter and the three below it hand back Retrofit-generated proxies rather than Impl
     * classes.
     */
    @Override
    public EventTypeService getEventTypeService() {
        return eventTypeService;
    }

    @Override
    public UserRightsService getUserRightsService() {
        return userRightsService;
    }

    @Override
    public CapabilitiesApi getCapabilitiesService() {
        return capabilitiesService;
    }
}
