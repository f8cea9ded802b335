/*
 * Pairs an exchange answer's parsed JSON body with its response headers, both held as given.
 */
package auction;

import org.json.JSONObject;

import java.util.Map;

public class ExchangeResponse {
    public final JSONObject body;
    public final Map<String, String> headers;

    public ExchangeResponse(JSONObject body, Map<String, String> headers) {
        this.body = body;
        this.headers = headers;
    }
}
