/*
 * Answers whether a user may use a feature by scanning a fixed, compiled-in table of username and
 * feature pairs. Both overloads do the same linear search, one with a plain username and one with
 * a User's email, and return true on the first pair where both parts match exactly.
 */
package com.calrorex.sensor.featureflag;

import com.calrorex.sensor.model.User;

public final class FeatureFlagManager {
    private static final FeatureFlag[] featureFlags = {
            new FeatureFlag("tester1@alpha.example", Feature.CAMERA),
            new FeatureFlag("tester2@beta.example", Feature.CAMERA),
            new FeatureFlag("tester3@alpha.example", Feature.CAMERA),
            new FeatureFlag("contact@beta.example", Feature.CAMERA)
    };

    public static boolean canAccessFeature(String username, Feature feature) {
        for (FeatureFlag flag : featureFlags) {
            // String.equals is case-sensitive, so a username that differs only in letter case is
            // not matched.
            if (flag.getUsername().equals(username) && flag.getFeature().equals(feature)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The user's email is the name matched against the table; a null user throws
     * NullPointerException when getEmail is called.
     */
    public static boolean canAccessFeature(User user, Feature feature) {
        for (FeatureFlag flag : featureFlags) {
            if (flag.getUsername().equals(user.getEmail()) && flag.getFeature().equals(feature)) {
                return true;
            }
        }

        return false;
    }
}
