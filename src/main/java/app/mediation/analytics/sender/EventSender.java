/*
 * Sends analytics events in two passes on the executor. A first send queues a task that marks its
 * thread as collecting and runs EventParamsCollector. A send made on that thread while the mark is
 * set posts directly. The mark is cleared in finally, so the next task on a reused pool thread
 * starts a fresh collection.
 */
package app.mediation.analytics.sender;

import androidx.annotation.NonNull;

import com.fyber.fairbid.http.connection.HttpClient;
import com.fyber.fairbid.http.requests.JsonPostBodyProvider;
import com.fyber.fairbid.internal.Logger;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import android.text.TextUtils;

import app.mediation.analytics.AnalyticsEvent;
import app.mediation.analytics.AnalyticsModule;
import app.mediation.analytics.EventParamsCollector;

/**
 * Sends each event once through EventParamsCollector, which hands back the enriched copy; that
 * copy is POSTed as JSON to the events endpoint (the "fairbid.events.endpoint" setting).
 */
public class EventSender {
    public static final String ENDPOINT_PROPERTY = "fairbid.events.endpoint";

    /**
     * The mark is per thread, so only sends made on the collecting thread during the collector's
     * run skip collection.
     */
    private static final ThreadLocal<Boolean> collecting = new ThreadLocal<>();
    public final ScheduledExecutorService executor;

    public EventSender(@NonNull ScheduledExecutorService executor) {
        this.executor = executor;
    }

    public void send(@NonNull final AnalyticsEvent event) {
        if (Boolean.TRUE.equals(collecting.get())) {
            post(event);
            return;
        }
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                collecting.set(true);
                try {
                    new EventParamsCollector(AnalyticsModule.getInstance(), event).run();
                } catch (RuntimeException e) {
                    Logger.error("EventSender - event " + event.baseParams.eventId + " not sent", e);
                } finally {
                    collecting.remove();
                }
            }
        });
    }

    private void post(AnalyticsEvent event) {
        // Read on every post, so the endpoint can change or be cleared while running; a null or
        // empty value skips the send.
        String url = System.getProperty(ENDPOINT_PROPERTY);
        if (TextUtils.isEmpty(url)) {
            Logger.debug("EventSender - no events endpoint, event " + event.baseParams.eventId + " not sent");
            return;
        }
        // The event's map becomes the JSON body, and the request is triggered on this sender's
        // executor.
        HttpClient.createHttpConnectionBuilder(url)
                .withPostBodyProvider(new JsonPostBodyProvider(new JSONObject((Map<?, ?>) event.toMap())))
                .build()
                .trigger(this.executor);
    }
}
