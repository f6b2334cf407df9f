/*
 * An unchecked exception that carries a code, a title and an id, with the description also as its
 * message. The nested enums give string parts for such an id: a product letter, an API version and
 * an operation.
 */
package com.cameramanager.mobile_sdk.camera_core.error;

/**
 * An error of the camera SDK: a code, a title, a description and an id that tells where it arose
 * (version.product.1.code.operation, e.g. "2.a.1.7.21a").
 */
public class MobileSdkError extends RuntimeException {

    /**
     * Each constant maps to the one-letter product part of an id.
     */
    public enum Product {
        CLOUDCAM("a"), BRABEVO("b"), DOORBELL("c");

        private final String value;

        Product(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    public enum Version {
        VERSION_1("1"), VERSION_2("2");

        private final String value;

        Version(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    public enum Operation {
        /**
         * Codes are strings, not numbers, because some carry a letter suffix, such as "21a" next
         * to "21"; use value(), not the ordinal or the constant's name.
         */
        DEVICE_TYPES("20"), DEVICE_TYPES_A("20a"), SUBSCRIPTION_CAMERA_SLOTS("21"), SUBSCRIPTION_CAMERA_SLOTS_A("21a"),
        SUBSCRIPTION_CAPABILITIES("22"), POST_CAMERAS("23"), PNP_DETAILS("24"), STATUS_POLL("30"),
        ADDITION_STATUS_POLL("31"), SUBSCRIPTION_CAPABILITIES_A("22a"), PING("25"), CAMERA_NEW_SECRET("26"),
        ACCOUNT_SECRET("27"), GET_CARRIERS("28"), DEVICE("40"), GET_FIRMWARE("41"), REGISTER("42"), PUT_MOBILE("43"),
        GET_MOBILE("44"), MOBILE_STATUS("45"), UPDATE_SIM("46"), WIFI_SCAN("47"), WIFI_VISIBLE("48"),
        WIFI_VALIDATE("49"), WIFI_SAVED("50");

        private final String value;

        Operation(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    private final int code;
    private final String title;
    private final String description;
    /**
     * The full dotted id as given; the constructor does not check its form.
     */
    private final String id;

    public MobileSdkError(int code, String title, String description, String id) {
        // Passing the description to super makes getMessage return it too.
        super(description);
        this.code = code;
        this.title = title;
        this.description = description;
        this.id = id;
    }

    public int getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }
}
