/*
 * Base for filters that are both an IO media filter and an observable. Observers are kept per
 * event name and called by notifyObserver. The pins hold Input or IO filters, which subclasses
 * feed. The filter never accepts output links or hands out data on request. The remaining
 * IHMMediaFilter methods come from subclasses.
 */
package tw.com.ixvatia.dvr;

import java.util.ArrayList;

import tw.com.ixvatia.common.CHMMediaData;
import tw.com.ixvatia.common.CObserverContainer;
import tw.com.ixvatia.common.IHMMediaFilter;
import tw.com.ixvatia.common.IObservable;
import tw.com.ixvatia.common.IObserver;

/**
 * <p>Description: 抽象媒體濾鏡</p>
 */
public abstract class AbstractObservableMediaFilter implements IHMMediaFilter , IObservable{
    
    /**
     * 所有的觀察者
     */
    protected ArrayList observers = new ArrayList();
    
    /**
     * Stays 0 until setID changes it.
     */
    private int filterId;

	/**
	 * 挿口列表
	 */
    protected ArrayList pins = new ArrayList();

    /**
     * 清除容器內所有觀察者
     */
    private final synchronized void clearObservers() {
        // Called only from finalize.
        observers.clear();
    }
	
    /**
     * 加入觀察者
     * @param o 觀察者
     * @param event 事件名稱
     */
    public final synchronized void addObserver(IObserver o, String event) {
        // Each call adds a new entry, so an observer added twice for the same event is notified
        // twice.
        CObserverContainer ob = new CObserverContainer(o,event);
        observers.add(ob);
    }

    /**
     * 連接輸入端
     * @param filter 輸入端濾鏡
     * @return true - 成功; false - 失敗
     */
    public final boolean connectInput(IHMMediaFilter filter) {
        // A null input means there is nothing to link, and that counts as success.
        if (filter == null) return true;
        // Only Output or IO filters may feed this one. The link itself is made by the upstream
        // filter's connectOutput, so the result depends on that filter.
        if ((filter.getFilterType() != EnumIHMMediaFilterType.Output) && 
            (filter.getFilterType() != EnumIHMMediaFilterType.IO))
            return false;
        return filter.connectOutput(this);
    }

	/**
	 * 連接輸出端 (不支援)
	 * @param filter 輸出端濾鏡
	 * @return 永遠為false
	 */
    public final boolean connectOutput(IHMMediaFilter filter) {
		// Always refuses, so connectInput fails whenever its input is itself one of these filters,
		// since that call lands here.
		return false;
    }

    protected void finalize() {
        // Runs when the garbage collector finalizes the filter and empties the observer list.
        clearObservers();
    }
	
    /**
     * 取得媒體資料
     * @param type 資料類型
     * @param dataName 資料名稱
     * @return 永遠為null
     */
    public final CHMMediaData getData(EnumIHMMediaFilterDataType type, String dataName) {
        // Pulling data is not supported: the result is null for any type and name.
        return null;
    }

    /**
     * 取得濾鏡類型
     * @return 濾鏡類型
     */
	public IHMMediaFilter.EnumIHMMediaFilterType getFilterType() {
		// Not final, so a subclass may report another type. connectInput and insertPin check the
		// other filter's type, not this one's.
		return EnumIHMMediaFilterType.IO;
	}

    /**
     * 取得濾鏡ID
     * @return 濾鏡ID
     */
    public final int getID() {
        return filterId;
    }

    /**
     * 加入媒體濾鏡輸入端
     * @param filter 媒體濾鏡
     * @param doConnect true - 連接; false - 不連接
     * @return 加入狀態
     */
    public final boolean insertPin(IHMMediaFilter filter, boolean doConnect) {
        // The filter is stored only when doConnect is true and the filter is Input or IO. The same
        // filter can be added more than once.
        if (!doConnect || filter == null) return false;
        if ((filter.getFilterType() != EnumIHMMediaFilterType.Input) && 
            (filter.getFilterType() != EnumIHMMediaFilterType.IO))
            return false;
        // ArrayList.add returns true, so a filter that passes the checks always reports success.
        return pins.add(filter);
    }

    /**
     * 通知所有的觀察者
     * @param event 事件名稱
     * @param data 資料
     */
    public final synchronized void notifyObserver(String event, Object data) {
        ArrayList o = observers;
        // The loop runs over a snapshot, so an observer that adds or removes observers from
        // update() on this thread cannot break the iteration.
        CObserverContainer[] obs = (CObserverContainer[]) o.toArray(new CObserverContainer[o.size()]);
        for (CObserverContainer ob : obs) {
            // checkEvent decides for each entry whether the event name matches, and update
            // receives this filter as the source.
            if (ob.checkEvent(event)) 
                ob.update(this, event, data);
        }
    }

    /**
     * 移除觀察者
     * @param o 觀察者
     * @param event 事件名稱
     */
    public final synchronized void removeObserver(IObserver o, String event) {
        // A fresh container is built only for matching. An entry is removed only if
        // CObserverContainer equality matches this observer and event pair.
        CObserverContainer ob = new CObserverContainer(o,event);
        // ArrayList.remove drops only the first equal entry, so an observer added twice needs two
        // calls.
        observers.remove(ob);
    }

    /**
     * 移除媒體濾鏡輸入端
     * @param filter 媒體濾鏡
     * @param doDisconnect true - 拿掉; false - 不拿掉
     * @return 拿掉狀態
     */
    public final boolean removePin(IHMMediaFilter filter, boolean doDisconnect) {
        if (!doDisconnect || filter == null) return false;
        if ((filter.getFilterType() != EnumIHMMediaFilterType.Input) && 
            (filter.getFilterType() != EnumIHMMediaFilterType.IO))
            return false;
        // Only the first matching occurrence is removed. The result is false when the filter was
        // not in the list.
        return pins.remove(filter);
	}

	/**
	 * 設定濾鏡ID
	 * @param id 濾鏡ID
	 * @return 設定狀態
	 */
    public final boolean setID(int id) {
        // Always reports success, and any int, negative ones included, is kept.
        filterId = id;
        return true;
    }
}
