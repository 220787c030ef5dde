/*
 * Pairs one observer with the event type it listens for. checkEvent decides delivery, and equals
 * lets a freshly built pair find a stored one during removal.
 */
package tw.com.ixvatia.common;

public final class CObserverContainer {
    private IObserver observerObject;
    private String eventType;

    public CObserverContainer(IObserver observerObject, String eventType) {
        this.observerObject = observerObject;
        this.eventType = eventType;
    }

    public boolean checkEvent(String eventType) {
        // The match is exact and case-sensitive, and a null type matches nothing.
        if (this.eventType==null)
            return false;

        return this.eventType.equals(eventType);
    }

    public boolean equals(Object obj) {
        CObserverContainer tobc = (CObserverContainer)obj;
        return (observerObject==tobc.observerObject) && eventType.equals(tobc.eventType);
    }

    public void update(IObservable observerArg, String event, Object data) {
        if (observerObject!=null)
            observerObject.update(observerArg, event, data);
    }
}
