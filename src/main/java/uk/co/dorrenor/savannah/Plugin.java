/*
 * Contract for named plugins that run a string action with JSON arguments and a Command, reporting
 * a boolean result.
 */
package uk.co.dorrenor.savannah;

import org.json.JSONArray;

public interface Plugin {
    String getName();

    boolean execute(String action, JSONArray args, Command command);
}
