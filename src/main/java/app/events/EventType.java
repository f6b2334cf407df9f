/*
 * Holds one event type's raw key, translated display name, priority and category translations, and
 * fixes which raw keys count as detection events. EventTypeHelper filters by that key list and
 * matches display names against translatedType.
 */
package app.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Model class Event Type - holds data about event including list of event categories.
 */

public class EventType {

    /**
     * Raw type keys; every one except AUDIO_CATEGORIZED also appears in DETECTION_EVENT_TYPES, so
     * audioCategorized is treated as a camera event.
     */
    public static final String PERSON_IN_AREA_DETECTED = "personInAreaDetected";
    public static final String PERSON_TRIPWIRE_DETECTED = "personTripwireDetected";
    public static final String AUDIO_CATEGORIZED = "audioCategorized";
    public static final String AUDIO_DETECTED = "audioDetected";
    public static final String PIR_DETECTED = "pirDetected";
    public static final String VMD_DETECTED = "vmdDetected";
    public static final String OBJECT_IN_AREA_DETECTED = "objectInAreaDetected";
    public static final String OBJECT_TRIPWIRE_DETECTED = "objectTripwireDetected";
    public static final String DOORBELL_DETECTED = "doorbellDetected";

    /**
     * Holds eight keys, and membership is tested with List.contains, which scans the whole list.
     * The list is public and mutable, so adding or removing a key changes what EventTypeHelper
     * treats as a camera event.
     */
    public static List<String> DETECTION_EVENT_TYPES = new ArrayList<>();

    static {
        DETECTION_EVENT_TYPES.add(VMD_DETECTED);
        DETECTION_EVENT_TYPES.add(AUDIO_DETECTED);
        DETECTION_EVENT_TYPES.add(PIR_DETECTED);
        DETECTION_EVENT_TYPES.add(OBJECT_IN_AREA_DETECTED);
        DETECTION_EVENT_TYPES.add(OBJECT_TRIPWIRE_DETECTED);
        DETECTION_EVENT_TYPES.add(PERSON_IN_AREA_DETECTED);
        DETECTION_EVENT_TYPES.add(PERSON_TRIPWIRE_DETECTED);
        DETECTION_EVENT_TYPES.add(DOORBELL_DETECTED);
    }

    /**
     * type is the raw key; translatedType is the display form that moveCameraEventsToEnd compares
     * set entries against.
     */
    private String type;
    private String translatedType;
    /**
     * Boxed, so it stays null until set.
     */
    private Integer priority;
    /**
     * setCategories stores the given map itself, so later changes by the caller show through here.
     */
    private HashMap<String, String> categories;

    public EventType() {
    }

    public HashMap<String, String> getCategories() {
        return categories;
    }

    public String getType() {
        return type;
    }

    public String getTranslatedType() {
        return translatedType;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setCategories(HashMap<String, String> categoriesTranslated) {
        this.categories = categoriesTranslated;
    }

    public void setType(String eventType) {
        this.type = eventType;
    }

    public void setTranslatedType(String eventTypeTranslated) {
        this.translatedType = eventTypeTranslated;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }
}
