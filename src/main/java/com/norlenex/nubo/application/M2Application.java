/*
 * Builds every service once in onCreate, in an order where each one's dependencies already exist,
 * then exposes them through static getters, many of them aliases for the same object.
 * Configuration comes from system properties read once at startup, with defaults. The instance and
 * all services are static, so getters return null before onCreate has run. Authentication events
 * drive the live STOMP connection, and the geofence manager is started lazily on first request.
 */
package com.norlenex.nubo.application;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.norlenex.nubo.R;
import com.norlenex.nubo.data.settings.UserSettings;
import com.norlenex.nubo.receivers.NetworkChangeReceiver;

import app.api.ApiClient;
import app.api.RestClient;
import app.api.event.EventApi;
import app.api.firmware.FirmwareApi;
import app.camera.manager.AuthorizationManagerImpl;
import app.camera.manager.CameraCapabilitiesCache;
import app.camera.manager.DetectionSettingsImpl;
import app.camera.manager.CameraContract.CameraManager;
import app.camera.manager.CameraManagerImpl;
import app.camera.manager.ConnectivityManagerImpl;
import app.camera.manager.EventManagerImpl;
import app.camera.manager.FeedFilterManagerImpl;
import app.camera.manager.SupportedCamerasManagerImpl;
import app.camera.manager.RecordingManagerImpl;
import app.camera.manager.FirmwareDialogManagerImpl;
import app.camera.manager.FirmwareUpgradeManagerImpl;
import app.camera.manager.GeofenceAreaManager;
import app.camera.manager.UserManagerImpl;
import app.camera.manager.ZoneManagerImpl;
import app.camera.manager.api.CameraController;
import app.camera.manager.api.CameraSettings;
import app.camera.manager.api.FeedFilterManager;
import app.camera.manager.api.FirmwareUpgradeManager;
import app.data.cache.CacheManager;
import app.camera.manager.geofence.GeofenceManager;
import app.data.manager.contract.UserRightsManager;
import app.events.CameraStatus;
import app.events.Camera;
import app.events.EventType;
import app.events.job.FirmwareJob;
import app.jobs.v7.JobRepositoryProvider;
import app.main.core.client.stomp.connection.StompListeners;
import app.login.AuthenticationManager;
import app.mobile.core.data.event.AuthEvent;
import app.main.core.camera.manager.contract.CameraStatusManager;
import app.mobile.core.data.manager.contract.AuthorizationManager;
import app.mobile.core.data.manager.contract.CameraInfoRepository;
import app.mobile.core.data.manager.contract.ZoneManager;
import app.mobile.core.data.storage.token.TokenRepository;
import app.notification.NotificationManager;
import core.mobile.app.data.managers.device.FingerprintAuthManager;
import core.mobile.app.data.managers.device.SettingsManager;
import app.stomp.StompClientImpl;
import app.stomp.StompEnvironment;
import app.stomp.listener.StompListener;

import okhttp3.HttpUrl;

import java.util.List;
import java.util.Map;

/**
 * The app's joining point: creates the REST client, the managers and the caches once, and hands
 * them out. The cloud's address is the "nubo.server" system property, else R.string.server_url.
 */
public class M2Application extends Application {

    /**
     * Read once in onCreate; later changes to the property have no effect.
     */
    public static final String SERVER_PROPERTY = "nubo.server";
    /**
     * The one port the camera wizard probes a LAN camera on, instead of 80, 49152 and 1900.
     */
    public static final String DEVICE_PORT_PROPERTY = "nubo.device.port";
    /**
     * Where the LAN search sends its SSDP search (host:port).
     */
    public static final String SSDP_PROPERTY = "nubo.ssdp";
    /**
     * The address of a camera or doorbell on its own hotspot.
     */
    public static final String HOTSPOT_DEVICE_PROPERTY = "nubo.hotspot.device";

    /**
     * Appended to the base URL for the REST client and also passed on its own to
     * RestClient.create.
     */
    private static final String API_PATH = "/rest/v2.2/";

    /**
     * Set at the start of onCreate; every getter that returns the application or a Context reads
     * it.
     */
    private static M2Application instance;

    private static String baseUrl;
    /**
     * 0 when the property is unset, which getDevicePort treats as no override.
     */
    private static int devicePort;
    private static String ssdpAddress;
    private static String hotspotDeviceUrl;
    /**
     * The single private preferences file that the token repository, feed filter, user and camera
     * settings, fingerprint and settings managers all read and write.
     */
    private static SharedPreferences preferences;
    private static ApiClient apiClient;
    private static TokenRepository tokenRepository;
    private static AuthorizationManagerImpl authorizationManager;
    private static AuthenticationManager authenticationManager;
    private static UserManagerImpl userManager;
    private static ZoneManagerImpl zoneManager;
    private static CameraManagerImpl cameraManager;
    private static EventManagerImpl eventManager;
    private static FeedFilterManager feedFilterManager;
    private static RecordingManagerImpl recordingManager;
    private static UserRightsManager userRightsManager;
    private static UserSettings userSettings;
    private static CameraSettings cameraSettings;
    private static CacheManager cacheManager;
    private static NotificationManager notificationManager;
    private static FingerprintAuthManager fingerprintAuthManager;
    private static SettingsManager settingsManager;
    private static SupportedCamerasManagerImpl supportedCamerasManager;
    private static FirmwareUpgradeManagerImpl firmwareUpgradeManager;
    private static FirmwareDialogManagerImpl firmwareDialogManager;
    private static StompListeners stompListeners;
    private static ConnectivityManagerImpl connectivityManager;
    private static NetworkChangeReceiver connectionMonitor;
    private static CameraCapabilitiesCache capabilitiesCache;
    private static DetectionSettingsImpl detectionSettings;
    private static GeofenceAreaManager geofenceManager;
    /**
     * Guards the one-time start in getGeofenceManager; reset to false on each onCreate.
     */
    private static boolean geofenceStarted;

    /**
     * The lifecycle callbacks currently registered through setCallback, kept so they can be
     * unregistered when replaced.
     */
    private ActivityLifecycleCallbacks callback;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that anything built below that reaches for the application through a
        // static getter finds it.
        instance = this;
        // getString needs resources, which exist only once the application is created; the
        // property, when set, wins over the resource string.
        baseUrl = System.getProperty(SERVER_PROPERTY, getString(R.string.server_url));
        // Integer.getInteger yields the default 0 when the property is missing or not a number.
        devicePort = Integer.getInteger(DEVICE_PORT_PROPERTY, 0);
        ssdpAddress = System.getProperty(SSDP_PROPERTY, "239.255.255.250:1900");
        hotspotDeviceUrl = System.getProperty(HOTSPOT_DEVICE_PROPERTY, "http://192.168.3.10:80");
        preferences = getSharedPreferences("nubo", MODE_PRIVATE);
        // The REST client must exist before every manager below, since each takes one of its
        // services.
        apiClient = RestClient.create(baseUrl + API_PATH, API_PATH);
        tokenRepository = new TokenRepository(preferences);
        // Built on the device service and the token repository; its auth events later drive the
        // STOMP connection.
        authorizationManager = new AuthorizationManagerImpl(apiClient.getDeviceService(), tokenRepository);
        authenticationManager = new AuthenticationManager();
        userManager = new UserManagerImpl(apiClient.getUserService());
        // Needs userManager, so it is built after it.
        zoneManager = new ZoneManagerImpl(apiClient.getZoneService(), userManager);
        cameraManager = new CameraManagerImpl(apiClient.getCameraService(), apiClient.getJobsService());
        eventManager = new EventManagerImpl(apiClient.getEventsService());
        // Reads cameraManager and zoneManager, so it follows both.
        feedFilterManager = new FeedFilterManagerImpl(preferences, cameraManager, zoneManager, getResources());
        recordingManager = new RecordingManagerImpl(apiClient.getSensorService());
        userRightsManager = new UserRightsManager();
        // Takes the user manager too, so it is created after it.
        userSettings = new UserSettings(preferences, userManager);
        cameraSettings = new CameraSettings(preferences);
        capabilitiesCache = new CameraCapabilitiesCache(apiClient.getCapabilitiesService(), apiClient.getDetectionService(),
                getCameraInfoRepository());
        detectionSettings = new DetectionSettingsImpl(apiClient.getDetectionService());
        // Built after the camera, zone and event managers it wraps.
        cacheManager = new CacheManager(cameraManager, zoneManager, eventManager);
        notificationManager = new NotificationManager();
        geofenceManager = new GeofenceAreaManager(this);
        // Cleared here so a fresh process starts with the geofence manager idle until first
        // requested.
        geofenceStarted = false;
        // Uses two REST services, the wizard and camera ones; it is also what
        // getCameraInfoRepository returns.
        supportedCamerasManager = new SupportedCamerasManagerImpl(apiClient.getWizardService(), apiClient.getCameraService());
        // Given the application as its context, as is the geofence manager.
        fingerprintAuthManager = new FingerprintAuthManager(this, preferences);
        settingsManager = new SettingsManager(preferences);
        firmwareUpgradeManager = new FirmwareUpgradeManagerImpl();
        firmwareDialogManager = new FirmwareDialogManagerImpl();
        // Both firmware managers begin their work at startup, unlike the geofence manager.
        firmwareUpgradeManager.start();
        firmwareDialogManager.start();
        // The account's live messages: camera status to the camera list, new jobs to their repository.
        stompListeners = new StompListeners()
                .put(StompEnvironment.primary(), new StompListener<>(CameraStatus.class,
                        status -> cameraManager.updateCameraStatus(status.getCameraId(), status)))
                .put(StompEnvironment.secondary(), new StompListener<>(FirmwareJob.class, JobRepositoryProvider::onAccountJob));
        connectivityManager = new ConnectivityManagerImpl(apiClient.getCameraService());
        // Connectivity changes reach apps that target API 24+ only through a receiver registered at run time.
        connectionMonitor = new NetworkChangeReceiver();
        // Registered on the application context for the life of the application.
        registerReceiver(connectionMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Subscribed only after stompListeners is assigned, because onAuthEvent passes it to the
        // STOMP client.
        authorizationManager.getAuthEvents().subscribe(M2Application::onAuthEvent);
    }

    /**
     * A login or a resumed session opens the live connection; a logout closes it.
     */
    private static void onAuthEvent(AuthEvent event) {
        if (event == AuthEvent.Logout) {
            StompClientImpl.INSTANCE.reset();
            StompClientImpl.INSTANCE.disconnect();
        } else {
            // Every event other than Logout reaches here and connects with the listeners built in
            // onCreate.
            StompClientImpl.INSTANCE.connect(stompListeners);
        }
    }

    public static M2Application getInstance() {
        return instance;
    }

    /**
     * Same application object as getInstance and getContext; all three return null before
     * onCreate.
     */
    public static Context getAppContext() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * getBaseUrl and getServerUrl return the same string, without the REST path.
     */
    public static String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Read from its property, with a fixed fallback, in onCreate.
     */
    public static String getHotspotDeviceUrl() {
        return hotspotDeviceUrl;
    }

    /**
     * The port a LAN camera is probed on: the setting when there is one, else the given port.
     */
    public static int getDevicePort(int port) {
        // E.g. with the property set to 8080, getDevicePort(80) returns 8080; unset (0) or
        // negative, it returns 80.
        return devicePort > 0 ? devicePort : port;
    }

    public static String getSsdpAddress() {
        // Host and port as one string, read from its property or the default in onCreate.
        return ssdpAddress;
    }

    public static boolean isSecure() {
        // Parses baseUrl on each call; HttpUrl.get throws IllegalArgumentException if it is not a
        // valid http or https URL.
        return HttpUrl.get(baseUrl).isHttps();
    }

    public static String getHost() {
        // Like isSecure, parses baseUrl on every call.
        return HttpUrl.get(baseUrl).host();
    }

    public static int getPort() {
        // HttpUrl fills in the scheme's default port when none is written, e.g. 443 for an https
        // URL without one.
        return HttpUrl.get(baseUrl).port();
    }

    public static String getServerUrl() {
        return baseUrl;
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Replaces the activity callbacks the app listens with; null leaves none.
     */
    public void setCallback(ActivityLifecycleCallbacks callback) {
        // Unregistering the old callbacks first keeps at most one set registered through this
        // method.
        if (this.callback != null) {
            unregisterActivityLifecycleCallbacks(this.callback);
        }
        this.callback = callback;
        if (callback != null) {
            registerActivityLifecycleCallbacks(callback);
        }
    }

    /**
     * These accessors all return the same application instance under different names.
     */
    public static M2Application getAppComponent() {
        return instance;
    }

    public static M2Application getManagers() {
        return instance;
    }

    public static M2Application managers() {
        return instance;
    }

    public static M2Application getComponent() {
        return instance;
    }

    public static M2Application getAccount() {
        return instance;
    }

    public static int getZoneCount() {
        return zoneManager.getZones().size();
    }

    public static CameraInfoRepository getCameraInfoRepository() {
        // The supported-cameras manager doubles as the camera info repository.
        return supportedCamerasManager;
    }

    public static M2Application getDataComponent() {
        return instance;
    }

    public static M2Application getUserComponent() {
        return instance;
    }

    /**
     * Every ApiClient getter returns this one client built in onCreate.
     */
    public static ApiClient getApiClient() {
        return apiClient;
    }

    public static ApiClient getApi() {
        return apiClient;
    }

    public static ApiClient getServices() {
        return apiClient;
    }

    public static ApiClient getServiceProvider() {
        return apiClient;
    }

    public static ApiClient getRestApi() {
        return apiClient;
    }

    public static M2Application getRepositories() {
        return instance;
    }

    /**
     * Not a stored repository: returns the firmware service straight from the REST client.
     */
    public static FirmwareApi getFirmwareRepository() {
        return apiClient.getFirmwareService();
    }

    public static ApiClient api() {
        return apiClient;
    }

    /**
     * Four names for the one authorization manager, built with the token repository and the source
     * of the auth events.
     */
    public static AuthorizationManager getAccountManager() {
        return authorizationManager;
    }

    public static AuthorizationManager getLoginManager() {
        return authorizationManager;
    }

    public static AuthorizationManager getAuthManager() {
        return authorizationManager;
    }

    public static AuthorizationManager getApiSession() {
        return authorizationManager;
    }

    public static AuthenticationManager getAuthentication() {
        return authenticationManager;
    }

    /**
     * Same object as getAuthentication; built with no arguments in onCreate.
     */
    public static AuthenticationManager getAuthenticationManager() {
        return authenticationManager;
    }

    /**
     * Both return the user manager, which also backs zoneManager and userSettings.
     */
    public static UserManagerImpl getSessionManager() {
        return userManager;
    }

    public static UserManagerImpl getAccountStore() {
        return userManager;
    }

    public static ZoneManager getZoneManager() {
        return zoneManager;
    }

    /**
     * All CameraManager getters, including getSubscriptionRepository, return the one camera
     * manager.
     */
    public static CameraManager getCameraRepository() {
        return cameraManager;
    }

    public static CameraManager getCameraManager() {
        return cameraManager;
    }

    public static CameraManager getDataManager() {
        return cameraManager;
    }

    /**
     * The feed filter manager, built on the preferences, camera and zone managers.
     */
    public static FeedFilterManager getFeedFilterManager() {
        return feedFilterManager;
    }

    public static CameraManager getCameraStore() {
        return cameraManager;
    }

    /**
     * The recording manager, built on the REST sensor service.
     */
    public static RecordingManagerImpl getRecordingManager() {
        return recordingManager;
    }

    /**
     * Returns the capabilities cache, the same object as getCapabilitySource and the other getters
     * of that type.
     */
    public static CameraCapabilitiesCache getCameraService() {
        return capabilitiesCache;
    }

    /**
     * The connectivity manager serves every CameraStatusManager getter, the Wi-Fi-named ones
     * included.
     */
    public static CameraStatusManager getStatusManager() {
        return connectivityManager;
    }

    public static CameraStatusManager getStatusRepository() {
        return connectivityManager;
    }

    public static M2Application getWifiComponent() {
        return instance;
    }

    public static CameraStatusManager getWifiStatusCache() {
        return connectivityManager;
    }

    public static CameraStatusManager getWifiRepository() {
        return connectivityManager;
    }

    public static M2Application getApiComponent() {
        return instance;
    }

    /**
     * Comes straight from the REST client, not from a cached manager.
     */
    public static app.api.camera.CameraService getWifiApi() {
        return apiClient.getCameraService();
    }

    public static CameraCapabilitiesCache getCapabilitySource() {
        return capabilitiesCache;
    }

    public static EventManagerImpl getEventTypeRepository() {
        return eventManager;
    }

    public static EventManagerImpl getEventManager() {
        return eventManager;
    }

    /**
     * Asks the event manager on each call.
     */
    public static Map<String, EventType> getEventTypes() {
        return eventManager.getEventTypeMap();
    }

    public static EventApi getEventsRepository() {
        return apiClient.getEventsService();
    }

    public static CameraCapabilitiesCache getCapabilityRepository() {
        return capabilitiesCache;
    }

    /**
     * Both rights getters return the one manager that clearUserData resets.
     */
    public static UserRightsManager getUserRightsHolder() {
        return userRightsManager;
    }

    public static UserRightsManager getUserRightsManager() {
        return userRightsManager;
    }

    /**
     * The user settings object, built on the preferences and the user manager.
     */
    public static UserSettings getSettings() {
        return userSettings;
    }

    public static UserSettings getUserSettings() {
        return userSettings;
    }

    public static UserSettings.Permissions getPermissions() {
        return userSettings.getPermissions();
    }

    /**
     * Returns the camera settings object, the same one cameraSettings() and getCameraSettings
     * give.
     */
    public static CameraSettings getFirmwareCache() {
        return cameraSettings;
    }

    public static CameraSettings getCameraSettings() {
        return cameraSettings;
    }

    public static FirmwareUpgradeManager getFirmwareUpgradeManager() {
        return firmwareUpgradeManager;
    }

    /**
     * The firmware dialog manager is the CameraController for all three such getters.
     */
    public static CameraController getFirmwareDialogManager() {
        return firmwareDialogManager;
    }

    public static CameraController getCameraController() {
        return firmwareDialogManager;
    }

    public static CameraSettings cameraSettings() {
        return cameraSettings;
    }

    /**
     * The cache manager over the camera, zone and event managers.
     */
    public static CacheManager getLocalCache() {
        return cacheManager;
    }

    public static CacheManager getCacheManager() {
        return cacheManager;
    }

    public static FirmwareUpgradeManager firmwareUpgradeManager() {
        return firmwareUpgradeManager;
    }

    public static CameraController cameraController() {
        return firmwareDialogManager;
    }

    /**
     * Built with no arguments in onCreate; held for the life of the process.
     */
    public static NotificationManager getNotificationManager() {
        return notificationManager;
    }

    /**
     * Five getters share the fingerprint manager, which was built with the application and the
     * preferences.
     */
    public static FingerprintAuthManager getFingerprintAuthManager() {
        return fingerprintAuthManager;
    }

    public static FingerprintAuthManager getSecurityState() {
        return fingerprintAuthManager;
    }

    /**
     * The receiver registered in onCreate for connectivity changes.
     */
    public static NetworkChangeReceiver getConnectionMonitor() {
        return connectionMonitor;
    }

    public static FingerprintAuthManager getLockManager() {
        return fingerprintAuthManager;
    }

    public static FingerprintAuthManager getLockSettings() {
        return fingerprintAuthManager;
    }

    public static FingerprintAuthManager getSecuritySettings() {
        return fingerprintAuthManager;
    }

    /**
     * SIM data usage comes from the cloud, by the card's ICCID.
     */
    public static app.core.shared.data.managers.device.SimCardManager getSimCardManager() {
        // A method reference, so SimCardManager has exactly one abstract method; calling it
        // forwards to the camera service's getSimDataUsage.
        return apiClient.getCameraService()::getSimDataUsage;
    }

    /**
     * The settings manager, built on the preferences.
     */
    public static SettingsManager getSettingsManager() {
        return settingsManager;
    }

    public static M2Application getManagerProvider() {
        return instance;
    }

    public static ApiClient getApiProvider() {
        return apiClient;
    }

    public static CameraManager getCameraStorage() {
        return cameraManager;
    }

    public static CameraManager getSubscriptionRepository() {
        return cameraManager;
    }

    public static CameraCapabilitiesCache getCapabilitiesRepository() {
        return capabilitiesCache;
    }

    public static CameraCapabilitiesCache getCapabilitiesProvider() {
        return capabilitiesCache;
    }

    public static CameraCapabilitiesCache getCameraCapabilitySource() {
        return capabilitiesCache;
    }

    public static CameraCapabilitiesCache cameraRepository() {
        return capabilitiesCache;
    }

    /**
     * Both names return the detection settings built on the detection service.
     */
    public static DetectionSettingsImpl getDetectionSettings() {
        return detectionSettings;
    }

    public static DetectionSettingsImpl detectionManager() {
        return detectionSettings;
    }

    /**
     * A third name for the rights manager.
     */
    public static UserRightsManager getRightsProvider() {
        return userRightsManager;
    }

    /**
     * The signed-in user's current rights.
     */
    public static app.data.model.rights.UserRightsConfiguration getUserSession() {
        // Asks the rights manager on each call; nothing is cached here.
        return userRightsManager.getRights();
    }

    /**
     * Whether the signed-in user, fetched during sign-in, has no password of their own.
     */
    public static boolean isPasswordless() {
        // blockingGet waits on the caller's thread until the user Single emits, and rethrows its
        // error.
        return userManager.getUser().blockingGet().isPasswordless();
    }

    /**
     * Started on first use rather than here: it watches the account's zones, which needs a session.
     */
    public static synchronized GeofenceManager getGeofenceManager() {
        // Being synchronized with the flag makes start run at most once, even when two threads ask
        // at the same moment.
        if (!geofenceStarted) {
            geofenceStarted = true;
            geofenceManager.start();
        }
        return geofenceManager;
    }

    /**
     * getRepository is another name for the zone manager.
     */
    public static ZoneManager getRepository() {
        return zoneManager;
    }

    public static List<Camera> getCamerasByZoneId(long zoneId) {
        // Asks the camera manager on each call.
        return cameraManager.getZoneCameras(zoneId);
    }

    public static org.greenrobot.eventbus.EventBus getEventBus() {
        // Hands out the shared bus object held in the events package, not a new bus.
        return app.events.model.bus.EventBus.BUS;
    }

    public static String getUserEmail() {
        // Returns an empty string when the key is absent.
        return preferences.getString("user_email", "");
    }

    /**
     * Forgets the session's tokens.
     */
    public static void clearAuthData() {
        // Only the tokens; the user and rights are cleared by clearUserData.
        tokenRepository.clear();
    }

    /**
     * Forgets the signed-in user.
     */
    public static void clearUserData() {
        // Caching null drops the stored user, and a fresh rights configuration replaces the old
        // one.
        userManager.cacheUser(null);
        userRightsManager.setConfiguration(new app.data.model.rights.UserRightsConfiguration());
    }
}
