package events;

/**
 * The source handed to {@link Event#onStateChanged}.
 */
public interface Notifier {
}
