/*
 * Declares one access point per area of the cloud REST API, plus the base URL and API path that
 * requests resolve against, and a way to cancel all calls. Each getter returns the typed interface
 * whose annotated methods map onto that area's endpoints. Several getters return a type named
 * differently from the getter, such as getJobsService returning FirmwareService and
 * getSensorService returning RecordingApi, so pick a getter by its return type.
 */
package app.api;

import app.api.camera.CameraService;
import app.api.capabilities.CapabilitiesApi;
import app.api.detection.DetectionApi;
import app.api.deviceinfo.DeviceInfoService;
import app.api.event.EventApi;
import app.api.event.EventTypeService;
import app.api.firmware.FirmwareApi;
import app.api.jobs.FirmwareService;
import app.api.log.LogService;
import app.api.media.MediaService;
import app.api.motion.MotionService;
import app.api.oauth.OAuth2Service;
import app.api.ping.PingService;
import app.api.recording.RecordingService;
import app.api.rights.UserRightsService;
import app.api.sensor.RecordingApi;
import app.api.storage.StorageService;
import app.api.user.UserService;
import app.api.wizard.WizardService;
import app.api.zone.ZoneService;

/**
 * The cloud's REST services, one getter each.
 */
public interface ApiClient {

    /**
     * Cancels the requests this client still has in flight, across all its services.
     */
    void cancelAll();

    UserService getUserService();

    MediaService getMediaService();

    FirmwareService getJobsService();

    LogService getLogService();

    RecordingApi getSensorService();

    String getBaseUrl();

    EventApi getEventsService();

    String getApiPath();

    ZoneService getZoneService();

    WizardService getWizardService();

    DeviceInfoService getDeviceInfoService();

    PingService getPingService();

    OAuth2Service getDeviceService();

    CameraService getCameraService();

    StorageService getStorageService();

    DetectionApi getDetectionService();

    MotionService getMotionService();

    FirmwareApi getFirmwareService();

    RecordingService getRecordingService();

    EventTypeService getEventTypeService();

    UserRightsService getUserRightsService();

    CapabilitiesApi getCapabilitiesService();
}
