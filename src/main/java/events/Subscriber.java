package events;

/**
 * Receives every payload its dispatcher sends.
 */
public interface Subscriber {
    void onStateChanged(Notifier source, Object payload);
}
