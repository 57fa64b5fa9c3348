/*
 * Immutable pairing of an account's e-mail and one Feature; both fields are final and set only by
 * the constructor.
 */
package com.calrorex.sensor.featureflag;

/**
 * One feature granted to one account, by e-mail.
 */
public class FeatureFlag {
    private final String username;
    private final Feature feature;

    public FeatureFlag(String username, Feature feature) {
        this.username = username;
        this.feature = feature;
    }

    public String getUsername() {
        return username;
    }

    public Feature getFeature() {
        return feature;
    }
}
