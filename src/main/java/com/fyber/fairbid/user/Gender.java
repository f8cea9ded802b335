/*
 * Two genders, each carrying a one-letter code string.
 */
package com.fyber.fairbid.user;

public enum Gender {
    MALE("m"),
    FEMALE("f");

    public final String code;

    Gender(String code) {
        this.code = code;
    }
}
