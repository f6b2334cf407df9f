package app.events;

import com.google.gson.annotations.SerializedName;

/**
 * A camera type the cloud supports: its id, its name and model, whether the wizard lists it,
 * whether it is the default type, and how it is set up.
 */
public class SupportedDeviceType {

    private int typeId;
    private boolean listed;
    @SerializedName("default")
    private boolean isDefault;
    private TypeInfo typeInfo;
    private TypeSettings settings;

    public int getTypeId() {
        return typeId;
    }

    public boolean isListed() {
        return listed;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public TypeInfo getTypeInfo() {
        return typeInfo;
    }

    public TypeSettings getSettings() {
        return settings;
    }

    public static class TypeInfo {
        private String name;
        private String model;

        public String getName() {
            return name;
        }

        public String getModel() {
            return model;
        }
    }

    /**
     * Plug and play: the cloud hands the camera its settings once it is added. MAC addition: the
     * camera can be added by its MAC address alone.
     */
    public static class TypeSettings {
        private boolean plugAndPlay;
        private boolean macAddition;

        public boolean isPlugAndPlay() {
            return plugAndPlay;
        }

        public boolean isMacAddition() {
            return macAddition;
        }
    }
}
