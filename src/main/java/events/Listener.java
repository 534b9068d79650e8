package events;

/**
 * A component with a dispatcher of its own: addSubscriber attaches a subscriber to it and
 * removeSubscriber detaches one again; onStateChanged receives the payloads of others.
 */
public interface Listener extends Subscriber {
    void addSubscriber(Subscriber subscriber);

    void removeSubscriber(Subscriber subscriber);
}
