/*
 * Filters event types into detection and camera kinds, looks up priorities and display names in
 * the event-type map held by the M2Application instance, and supplies a built-in default list.
 * Unknown keys fall back to priority 0 or to a name derived from the raw key by formatEventName.
 * moveCameraEventsToEnd uses the same map to reorder a set of display names so that camera events
 * come last.
 */
package app.events.util;

import com.norlenex.nubo.application.M2Application;

import app.events.EventType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventTypeHelper {

    /**
     * Keeps, in input order, every event type whose raw key is not in DETECTION_EVENT_TYPES; an
     * empty input gives an empty list.
     */
    public static List<EventType> excludeDetectionEventTypes(Collection<EventType> eventTypes) {
        List<EventType> cameraEvents = new ArrayList<>();

        for (EventType eventType : eventTypes) {
            if (!EventType.DETECTION_EVENT_TYPES.contains(eventType.getType())) {
                cameraEvents.add(eventType);
            }
        }

        return  cameraEvents;
    }

    /**
     * The same filter over raw key strings, e.g. ["vmdDetected", "buttonPressed"] gives
     * ["buttonPressed"].
     */
    public static List<String> excludeDetectionEvents(List<String> eventTypes) {
        List<String> cameraEvents = new ArrayList<>();

        for (String event : eventTypes) {
            if (!EventType.DETECTION_EVENT_TYPES.contains(event)) {
                cameraEvents.add(event);
            }
        }

        return cameraEvents;
    }

    /**
     * An unknown key yields 0 instead of a looked-up priority.
     */
    public static int getEventPriority (String eventType) {
        Map<String, EventType> eventTypesMap = M2Application.getInstance().getEventTypes();
        EventType et = eventTypesMap.get(eventType);

        if (et != null) {
            return et.getPriority();
        } else {
            return 0;
        }
    }

    /**
     * Builds a new map from each key of the application's map to its priority, so changing the
     * result leaves the application's map untouched.
     */
    public static Map<String, Integer> getEventPriorities() {
        Map<String, EventType> eventTypesMap = M2Application.getInstance().getEventTypes();
        Map<String, Integer> eventTypesPriorities = new HashMap<>();

        for (Map.Entry<String, EventType> entry : eventTypesMap.entrySet()) {
            eventTypesPriorities.put(entry.getKey(), entry.getValue().getPriority());
        }
        return eventTypesPriorities;
    }

    /**
     * The display name is derived from the key, e.g. "pirDetected" becomes "Pir Detected".
     */
    private static EventType createEventType(int priority, String type) {
        EventType eventType = new EventType();
        eventType.setType(type);
        eventType.setPriority(priority);
        eventType.setTranslatedType(formatEventName(type));
        return eventType;
    }

    /**
     * Sixteen built-in types with priorities 1 to 11, where related types share a number: the
     * three person types all get 4, the three object types 6, and doorbellDetected and
     * buttonPressed both 11.
     */
    public static ArrayList<EventType> defaultEventTypes() {
        ArrayList<EventType> eventTypes = new ArrayList<>();

        eventTypes.add(createEventType(1, "emergencyButtonPressed"));
        eventTypes.add(createEventType(2, "faceRecognized"));
        eventTypes.add(createEventType(3, "faceDetected"));
        eventTypes.add(createEventType(4, "personDetected"));
        eventTypes.add(createEventType(4, EventType.PERSON_IN_AREA_DETECTED));
        eventTypes.add(createEventType(4, EventType.PERSON_TRIPWIRE_DETECTED));
        eventTypes.add(createEventType(5, "animalDetected"));
        eventTypes.add(createEventType(6, "objectDetected"));
        eventTypes.add(createEventType(6, EventType.OBJECT_IN_AREA_DETECTED));
        eventTypes.add(createEventType(6, EventType.OBJECT_TRIPWIRE_DETECTED));
        eventTypes.add(createEventType(7, EventType.AUDIO_CATEGORIZED));
        eventTypes.add(createEventType(8, EventType.AUDIO_DETECTED));
        eventTypes.add(createEventType(9, EventType.PIR_DETECTED));
        eventTypes.add(createEventType(10, EventType.VMD_DETECTED));
        eventTypes.add(createEventType(11, EventType.DOORBELL_DETECTED));
        eventTypes.add(createEventType(11, "buttonPressed"));

        return eventTypes;
    }

    /**
     * Moves all camera (non-detection) event types, sorted by name, to the end of the eventTypes set.
     *
     * @param eventTypes - Set of events
     */
    public static void moveCameraEventsToEnd(LinkedHashSet<String> eventTypes) {
        // Iterates over a copy because removing from the set while iterating over it would throw
        // ConcurrentModificationException.
        LinkedHashSet<String> copy = new LinkedHashSet<>(eventTypes);
        Map<String, EventType> eventTypesMap = M2Application.getInstance().getEventTypes();
        Set<String> cameraEventTypeNames = new HashSet<>();
        List<String> cameraEvents = new ArrayList<>();

        // Set entries are display names, so camera types are matched by translated type, not by
        // raw key.
        for (EventType et : excludeDetectionEventTypes(eventTypesMap.values())) {
            cameraEventTypeNames.add(et.getTranslatedType());
        }

        for (String event : copy) {
            if (cameraEventTypeNames.contains(event)) {
                eventTypes.remove(event);
                cameraEvents.add(event);
            }
        }

        // Natural String order, which is case-sensitive: uppercase letters sort before lowercase
        // ones.
        Collections.sort(cameraEvents);

        // Re-adding removed entries to a LinkedHashSet puts them after the rest, e.g. ["Button
        // Pressed", "Vmd Detected", "Face Detected"], with the first and third being camera types,
        // becomes ["Vmd Detected", "Button Pressed", "Face Detected"].
        eventTypes.addAll(cameraEvents);
    }

    public static String formatEventName(String eventTypeName) {
        // Three zero-width split points: between an uppercase run and a following capitalised
        // word, before an uppercase letter that follows any non-uppercase character, and between a
        // letter and a non-letter. For example, "personInAreaDetected" gets a space before I, A
        // and D, and "ABCDef" becomes "ABC Def".
        String regex = String.format("%s|%s|%s",
                                    "(?<=[A-Z])(?=[A-Z][a-z])",
                                    "(?<=[^A-Z])(?=[A-Z])",
                                    "(?<=[A-Za-z])(?=[^A-Za-z])");

        eventTypeName = eventTypeName.replaceAll(regex, " ");
        // Capitalises only the first character, so "person In Area Detected" becomes "Person In
        // Area Detected"; the name must be non-empty for substring(0,1).
        return eventTypeName.substring(0,1).toUpperCase() + eventTypeName.substring(1);
    }

    /**
     * Prefers the translated name from the application's map and formats the raw key only when the
     * key is missing there.
     */
    public static String getDisplayName(String typeName) {
        Map<String, EventType> eventTypesMap = M2Application.getInstance().getEventTypes();
        EventType et = eventTypesMap.get(typeName);

        if (et != null) {
            return et.getTranslatedType();
        } else {
            return formatEventName(typeName);
        }
    }

}
