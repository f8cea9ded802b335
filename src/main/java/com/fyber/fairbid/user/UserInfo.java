/*
 * Keeps the user's id, birth date and gender in static fields behind class-wide locking, and
 * writes privacy choices to private SharedPreferences. setGdprConsent also passes the consent to
 * every adapter of the running MediationManager, when one exists. Age is worked out from the birth
 * date each time it is asked for.
 */
package com.fyber.fairbid.user;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

import java.util.Calendar;
import java.util.Date;

/**
 * What the app tells about its user, and the user's privacy choices, which are kept in the prefs
 * "fairbid.privacy".
 */
public final class UserInfo {
    public static final String PRIVACY_PREFS = "fairbid.privacy";

    private static String userId;
    private static Date birthDate;
    private static Gender gender;

    @Nullable
    public static synchronized String getRawUserId() {
        return userId;
    }

    public static synchronized void setUserId(@Nullable String id) {
        userId = id;
    }

    public static synchronized void setBirthDate(@Nullable Date date) {
        birthDate = date;
    }

    @Nullable
    public static synchronized Integer getAgeFromBirthdate() {
        if (birthDate == null) {
            return null;
        }
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthDate);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return age;
    }

    @Nullable
    public static synchronized Gender getGender() {
        return gender;
    }

    public static synchronized void setGender(@Nullable Gender value) {
        gender = value;
    }

    /**
     * Stores the consent (1 given, 0 refused) and hands it to every adapter.
     */
    public static void setGdprConsent(boolean consent, @NonNull Context context) {
        int consentStatus = consent ? 1 : 0;
        // apply() updates the in-memory prefs at once and writes to disk in the background. The
        // value is stored before any adapter is told.
        privacy(context).edit().putInt("gdpr_consent", consentStatus).apply();
        MediationManager manager = MediationManager.instance;
        // Before a MediationManager exists, the consent is only stored.
        if (manager != null) {
            // This method is not synchronized. Reading the pool's ConcurrentHashMap values while
            // configure removes entries does not throw.
            for (NetworkAdapter adapter : manager.adapterPool.adapters.values()) {
                adapter.setGdprConsent(consentStatus);
            }
        }
    }

    public static void setGdprConsentString(@Nullable String consentString, @NonNull Context context) {
        // Passing null removes the key, as SharedPreferences.Editor treats a null string as
        // remove.
        privacy(context).edit().putString("gdpr_consent_string", consentString).apply();
    }

    public static void setIabUsPrivacyString(@Nullable String usPrivacyString, @NonNull Context context) {
        privacy(context).edit().putString("iab_us_privacy_string", usPrivacyString).apply();
    }

    private static SharedPreferences privacy(Context context) {
        // MODE_PRIVATE limits the prefs file to this app.
        return context.getSharedPreferences(PRIVACY_PREFS, Context.MODE_PRIVATE);
    }
}
