package events;

/**
 * A component with a dispatcher of its own: onStateEvent attaches a subscriber to it and
 * onStateUpdate detaches one again; onStateChanged receives the payloads of others.
 */
public interface Listener extends Event {
    void onStateEvent(Event event);

    void onStateUpdate(Event event);
}
