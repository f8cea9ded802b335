/*
 * Capping-rule contract: matches(id, services) returns a boolean for the given id.
 */
package app.waterfall;

import app.waterfall.services.MediationServices;

public interface CappingRule {
    boolean matches(int id, MediationServices services);
}
