package dispatch;

import events.Subscriber;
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

    private final Set<Subscriber> subscribers = new CopyOnWriteArraySet<>();
    private final Map<Listener, Subscriber> relays = new ConcurrentHashMap<>();

    public EventDispatcher() {
    }

    /**
     * Attach a subscriber
     */
    public void addSubscriber(Subscriber subscriber) {
        if (subscriber != null) subscribers.add(subscriber);
    }

    /**
     * Detach a subscriber
     */
    public void removeSubscriber(Subscriber subscriber) {
        if (subscriber != null) subscribers.remove(subscriber);
    }

    /**
     * Send a payload to every attached subscriber
     */
    public void dispatch(Object payload) {
        for (Subscriber subscriber : subscribers) {
            subscriber.onStateChanged(this, payload);
        }
    }

    /**
     * Join a Listener to this hub; joining the same Listener again does nothing
     */
    public void addListener(final Listener listener) {
        if (listener == null) return;
        Subscriber relay = new Subscriber() {
            @Override
            public void onStateChanged(Notifier source, Object payload) {
                for (Subscriber subscriber : subscribers) {
                    if (subscriber != listener) subscriber.onStateChanged(source, payload);
                }
            }
        };
        if (relays.putIfAbsent(listener, relay) != null) return;
        addSubscriber(listener);
        listener.addSubscriber(relay);
    }

    /**
     * Undo addListener
     */
    public void removeListener(Listener listener) {
        if (listener == null) return;
        Subscriber relay = relays.remove(listener);
        if (relay == null) return;
        removeSubscriber(listener);
        listener.removeSubscriber(relay);
    }
}
