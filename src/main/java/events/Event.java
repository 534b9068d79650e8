package events;

/**
 * A subscriber: receives every payload its dispatcher sends.
 */
public interface Event {
    void onStateChanged(Notifier source, Object payload);
}
