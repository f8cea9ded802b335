/*
 * Holds the fields common to every analytics event, from its id and timestamps to the SDK session
 * and the connection type.
 */
package app.mediation.analytics.params;

import androidx.annotation.NonNull;

public class BaseParams {
    public final int eventId;
    public final long eventCreationTimestamp;
    public final int eventVersion;
    public final long sdkInitTimestamp;
    public final String sdkSessionId;
    public final String connectionType;

    public BaseParams(int eventId, long eventCreationTimestamp, int eventVersion, long sdkInitTimestamp, String sdkSessionId, String connectionType) {
        this.eventId = eventId;
        this.eventCreationTimestamp = eventCreationTimestamp;
        this.eventVersion = eventVersion;
        this.sdkInitTimestamp = sdkInitTimestamp;
        this.sdkSessionId = sdkSessionId;
        this.connectionType = connectionType;
    }

    public BaseParams(@NonNull BaseParams params) {
        // Copies all six fields one by one; a new field has to be threaded through both
        // constructors.
        this(params.eventId, params.eventCreationTimestamp, params.eventVersion, params.sdkInitTimestamp, params.sdkSessionId, params.connectionType);
    }
}
