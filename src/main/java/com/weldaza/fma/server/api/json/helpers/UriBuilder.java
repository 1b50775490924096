/*
 * Builds the relative request paths for the JSON server. Five /api2 paths each end in one
 * caller-supplied segment, and three /gcm paths for device registration, unregistration and
 * message reading are fixed strings.
 */
package com.weldaza.fma.server.api.json.helpers;

import java.util.Locale;

public class UriBuilder {

    public static String buildRelativeAllGymUri(String email) {
        return String.format((Locale) null, "/api2/all_gym/%1$s", email);
    }

    public static String buildRelativeCheckUserUri(String username) {
        return String.format((Locale) null, "/api2/check_user/%1$s", username);
    }

    public static String buildRelativeCheckGymUri(String gymId) {
        return String.format((Locale) null, "/api2/check_gym/%1$s", gymId);
    }

    public static String buildRelativeGymUri(String gymId) {
        return String.format((Locale) null, "/api2/gym/%1$s", gymId);
    }

    public static String buildRelativePromosUri(String gymId) {
        return String.format((Locale) null, "/api2/promos/%1$s", gymId);
    }

    public static String buildRelativeGCMRegisterDeviceUri() {
        return "/gcm/registerDevice";
    }

    public static String buildRelativeGCMUnRegisterDeviceUri() {
        return "/gcm/unRegisterDevice";
    }

    public static String buildRelativeGCMReadMessageUri() {
        return "/gcm/readMessage";
    }
}
