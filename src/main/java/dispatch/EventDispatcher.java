package dispatch;

import events.Event;
import events.Listener;
import events.Notifier;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Hands each dispatched payload to every attached subscriber. The app-wide instance
 * (TheApp.getNotifier()) also joins Listeners: a joined Listener receives what the hub sends,
 * and what the Listener's own dispatcher sends is passed on to every other subscriber of the hub.
 */
public class EventDispatcher implements Notifier {

    private final Set<Event> subscribers = new CopyOnWriteArraySet<>();
    private final Map<Listener, Event> relays = new ConcurrentHashMap<>();

    public EventDispatcher() {
    }

    /**
     * Attach a subscriber
     */
    public void onStateEvent(Event event) {
        if (event != null) subscribers.add(event);
    }

    /**
     * Detach a subscriber
     */
    public void onStateUpdate(Event event) {
        if (event != null) subscribers.remove(event);
    }

    /**
     * Send a payload to every attached subscriber
     */
    public void dispatch(Object payload) {
        for (Event event : subscribers) {
            event.onStateChanged(this, payload);
        }
    }

    /**
     * Join a Listener to this hub; joining the same Listener again does nothing
     */
    public void addListener(final Listener listener) {
        if (listener == null) return;
        Event relay = new Event() {
            @Override
            public void onStateChanged(Notifier source, Object payload) {
                for (Event event : subscribers) {
                    if (event != listener) event.onStateChanged(source, payload);
                }
            }
        };
        if (relays.putIfAbsent(listener, relay) != null) return;
        onStateEvent(listener);
        listener.onStateEvent(relay);
    }

    /**
     * Undo addListener
     */
    public void removeListener(Listener listener) {
        if (listener == null) return;
        Event relay = relays.remove(listener);
        if (relay == null) return;
        onStateUpdate(listener);
        listener.onStateUpdate(relay);
    }
}
