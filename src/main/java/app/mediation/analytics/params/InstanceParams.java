/*
 * Describes the ad instance an analytics event is about.
 */
package app.mediation.analytics.params;

public class InstanceParams {
    public final String instanceId;
    public final String networkName;
    public final String adUnitId;

    public InstanceParams(String instanceId, String networkName, String adUnitId) {
        this.instanceId = instanceId;
        this.networkName = networkName;
        this.adUnitId = adUnitId;
    }

    /**
     * For events that know only the ad unit: instance and network stay null, and 11 becomes "11".
     */
    public InstanceParams(int adUnitId) {
        this(null, null, String.valueOf(adUnitId));
    }
}
