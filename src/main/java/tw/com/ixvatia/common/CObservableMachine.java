/*
 * Keeps a list of observer and event-type pairs and calls every observer registered for an event
 * when notifyObserver fires it. Adding, removing and notifying all take the object's lock.
 */
package tw.com.ixvatia.common;

import java.util.ArrayList;

public final class CObservableMachine implements IObservable{
    private ArrayList<CObserverContainer> observerList = new ArrayList<CObserverContainer>();
    private synchronized void cleanObserverList() {
        observerList.clear();
    }

    public synchronized void addObserver(IObserver observer, String eventType) {
        CObserverContainer tobC = new CObserverContainer(observer, eventType);
        observerList.add(tobC);
    }

    protected void finalize() {
        cleanObserverList();
    }

    public int getObserverCount() {
        return observerList.size();
    }

    public synchronized void notifyObserver(String eventType, Object updateData) {
        // Iterates a snapshot, so an observer that adds or removes registrations from inside
        // update on the same thread does not disturb this loop.
        CObserverContainer[] list = observerList.toArray(new CObserverContainer[observerList.size()]);
        for (CObserverContainer obc : list) {
            if (obc.checkEvent(eventType))
                obc.update(this, eventType, updateData);
        }
    }

    /**
     * Matching goes through CObserverContainer.equals, meaning the same observer instance and an
     * equal event type, and only the first match is removed; a pair added twice needs two
     * removals.
     */
    public synchronized void removeObserver(IObserver observer, String eventType) {
        CObserverContainer tob = new CObserverContainer(observer, eventType);
        observerList.remove(tob);
    }
}
