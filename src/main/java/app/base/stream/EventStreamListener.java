/*
 * Bridges one stream into another: once added as a listener, it resends every event it receives
 * into target, with no type check.
 */
package app.base.stream;

/**
 * Forwards each event into the target stream.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class EventStreamListener implements EventStream.EventListener {
    public final EventStream target;

    public EventStreamListener(EventStream target) {
        this.target = target;
    }

    @Override
    public void onEvent(Object event) {
        this.target.sendEvent(event);
    }
}
