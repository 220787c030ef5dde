/*
 * Callback that receives the source, the event type and its data payload.
 */
package tw.com.ixvatia.common;

public interface IObserver {
    void update(IObservable observerArg, String eventType, Object obj);
}
