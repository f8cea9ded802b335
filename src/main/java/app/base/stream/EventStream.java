/*
 * Keeps every event ever sent, plus one entry per listener, each with its own queue. sendEvent and
 * addListener share the stream lock, so a new listener receives its replay and all later events in
 * a single order.
 */
package app.base.stream;

import androidx.annotation.NonNull;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * A stream of events; a listener added late is handed every event sent before, in order.
 */
public class EventStream<T> {
    private final List<T> events = new ArrayList<>();
    private final List<Entry<T>> listeners = new ArrayList<>();

    public interface EventListener<T> {
        void onEvent(T event);
    }

    public void sendEvent(T event) {
        List<Entry<T>> current;
        synchronized (this) {
            // Events are recorded before delivery so that listeners added later still see them;
            // the list never shrinks.
            this.events.add(event);
            current = new ArrayList<>(this.listeners);
        }
        // Offered outside the lock over a snapshot, so a listener added in the meantime gets this
        // event from its replay instead.
        for (Entry<T> listener : current) {
            listener.offer(event);
        }
    }

    public void addListener(@NonNull EventListener<T> listener, @NonNull Executor executor) {
        Entry<T> entry = new Entry<>(listener, executor);
        synchronized (this) {
            this.listeners.add(entry);
            // Replay runs under the lock so that no sendEvent can interleave and reorder or skip
            // events for this entry.
            for (T event : this.events) {
                entry.offer(event);
            }
        }
    }

    /**
     * Hands a listener its events one at a time, in the order sent.
     */
    private static final class Entry<T> implements Runnable {
        final EventListener<T> listener;
        final Executor executor;
        final ArrayDeque<T> queue = new ArrayDeque<>();
        boolean scheduled;

        Entry(EventListener<T> listener, Executor executor) {
            this.listener = listener;
            this.executor = executor;
        }

        /**
         * The scheduled flag allows only one pending or running drain per entry, which keeps
         * delivery in order even on a thread pool. Null events are rejected because ArrayDeque.add
         * throws on null.
         */
        void offer(T event) {
            synchronized (this) {
                this.queue.add(event);
                if (this.scheduled) {
                    return;
                }
                this.scheduled = true;
            }
            this.executor.execute(this);
        }

        @Override
        public void run() {
            // Drains until the queue is empty; an event offered while onEvent runs, for example
            // through an inline executor, is picked up by this loop instead of a second run.
            while (true) {
                T event;
                synchronized (this) {
                    event = this.queue.poll();
                    if (event == null) {
                        this.scheduled = false;
                        return;
                    }
                }
                this.listener.onEvent(event);
            }
        }
    }
}
