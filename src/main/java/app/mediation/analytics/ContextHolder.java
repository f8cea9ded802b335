/*
 * Holds the application context derived from the given context; analytics code uses it to read app
 * and device details.
 */
package app.mediation.analytics;

import android.content.Context;

import androidx.annotation.NonNull;

public class ContextHolder {
    public final Context context;

    public ContextHolder(@NonNull Context context) {
        this.context = context.getApplicationContext();
    }
}
