package app.exchange;

import org.json.JSONObject;

import java.util.Map;

/**
 * The exchange's winning answer, handed to the marketplace fetch.
 */
public class ExchangeBid {
    public final JSONObject body;
    public final Map<String, String> headers;
    /**
     * The winning price; body and headers travel with it to the marketplace fetch.
     */
    public final double price;

    public ExchangeBid(JSONObject body, Map<String, String> headers, double price) {
        this.body = body;
        this.headers = headers;
        this.price = price;
    }
}
