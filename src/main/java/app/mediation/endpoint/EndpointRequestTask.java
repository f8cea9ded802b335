package app.mediation.endpoint;

import androidx.annotation.NonNull;

import com.fyber.fairbid.mediation.config.MediateEndpointRequester;

import java.util.concurrent.Callable;

/**
 * One mediate request; it throws when the request fails, so that the retry runs.
 */
public class EndpointRequestTask implements Callable<Boolean> {
    public final MediateEndpointRequester requester;

    public EndpointRequestTask(@NonNull MediateEndpointRequester requester) {
        this.requester = requester;
    }

    @Override
    public Boolean call() throws Exception {
        // Blocks until the request settles. A failure throws and RetryExecutor retries, while a
        // false result returns normally and counts as success.
        return this.requester.request().get();
    }
}
