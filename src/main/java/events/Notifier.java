package events;

/**
 * The source handed to {@link Subscriber#onStateChanged}.
 */
public interface Notifier {
}
