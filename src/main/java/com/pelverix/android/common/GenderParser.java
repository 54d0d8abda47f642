package com.pelverix.android.common;

import com.pelverix.android.profile.NPUserProfile;

/**
 * Utility class for parsing the gender information.
 */
public final class GenderParser {

    /**
     * Parse a given gender string.
     * @param genderString The gender string.
     * @return The appropriate gender.
     */
    public static NPUserProfile.NPUserGender parseGender(final String genderString) {
        // Try to determine gender type
        for (final NPUserProfile.NPUserGender gender : NPUserProfile.NPUserGender.values()) {
            if (genderString.equalsIgnoreCase(gender.name())) {
                return gender;
            }
        }

        // Unknown
        return NPUserProfile.NPUserGender.UNKNOWN;
    }
}
