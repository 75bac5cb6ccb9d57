/*
 * Stand-in for com.google.android.gms.cast.ApplicationMetadata of play-services-cast, which no
 * registry here serves: the receiver application running on the Cast device.
 */
package com.google.android.gms.cast;

public class ApplicationMetadata {

    private final String applicationId;
    private final String name;

    public ApplicationMetadata(String applicationId, String name) {
        this.applicationId = applicationId;
        this.name = name;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getName() {
        return name;
    }
}
