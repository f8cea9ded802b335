/*
 * Turns one HTTP callback into the completion of the exchange future. The last status code and any
 * transport error are kept in volatile fields so other threads can read them.
 */
package auction;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.http.connection.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * A 2xx answer with a body becomes the ExchangeResponse; 204, another status or an error fails the
 * future, an error wrapped so that it is the failure's cause.
 */
public class ExchangeResponseHandler implements HttpClient.ResponseHandler {
    public final SettableFuture<ExchangeResponse> future;
    public volatile int statusCode;
    public volatile Exception error;

    public ExchangeResponseHandler(@NonNull SettableFuture<ExchangeResponse> future) {
        this.future = future;
    }

    @Override
    public void onResponse(int statusCode, @NonNull Map<String, String> headers, @NonNull String body) {
        this.statusCode = statusCode;
        // 204 lies inside the 2xx range, so it is tested before the range check; otherwise an
        // empty success would be parsed.
        if (statusCode == 204) {
            this.future.setException(new Exception("No fill from the exchange (204)"));
        } else if (statusCode < 200 || statusCode >= 300) {
            this.future.setException(new Exception("Exchange request failed with status " + statusCode));
        } else {
            try {
                // A body that is not a JSON object, an empty body included, throws JSONException
                // and fails the future instead.
                this.future.set(new ExchangeResponse(new JSONObject(body), headers));
            } catch (JSONException e) {
                this.future.setException(new Exception(e));
            }
        }
    }

    @Override
    public void onError(@NonNull Exception exception) {
        this.error = exception;
        // The transport exception is wrapped, so a listener finds it as the cause of t.getCause().
        this.future.setException(new Exception(exception));
    }
}
