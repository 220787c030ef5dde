package tw.com.ixvatia.common;

/**
 * Lets observers register for an event type and be called when that event is notified.
 */
public interface IObservable {
    void addObserver(IObserver observer, String eventType);
    void removeObserver(IObserver observer, String eventType);
    void notifyObserver(String eventType, Object updateData);
}
