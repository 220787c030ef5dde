/*
 * Buffers data received on channel "SC1" of an observed dispatcher and passes it on from a
 * separate thread. update wraps each item with id 0 and tag "Raw", adds it to a bounded queue and,
 * if the add worked, may start a worker running run. run holds drainLock while it polls the queue
 * empty into downstream, so only one worker drains at a time, and update takes that same lock
 * before deciding to start a worker.
 */
package tw.com.ixvatia.dvr;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

import tw.com.ixvatia.common.CHMMediaData;
import tw.com.ixvatia.common.IHMMediaFilter;
import tw.com.ixvatia.common.IObservable;
import tw.com.ixvatia.common.IObserver;

/**
 * Queues data received on channel "SC1" and forwards it to the output filter.
 */
public final class MediaQueueFilter implements IObserver, IHMMediaFilter, Runnable  {
	private int id = 0;
	private IHMMediaFilter downstream = null;
	/**
	 * Changed only inside drainLock, and read by update under the same lock.
	 */
	Boolean draining = false;
	private final Object drainLock = new Object();
	private ArrayBlockingQueue queue;
	Thread worker = null;
	public MediaQueueFilter(){
		// Capacity 20. When the queue is full, add throws, update catches the exception, the item
		// is dropped and no worker starts for it.
		queue = new ArrayBlockingQueue(20);
	}
	@Override
	public boolean checkAccept(EnumIHMMediaFilterDataType type, String Tag) {
		return false;
	}

	@Override
	public boolean connectInput(IHMMediaFilter input) {
		return false;
	}

	@Override
	public boolean connectOutput(IHMMediaFilter output) {
		if(output==null){
			this.downstream = output;
			return true;
		}
		
		if(output.getFilterType()==EnumIHMMediaFilterType.Input || output.getFilterType()==EnumIHMMediaFilterType.IO){
			this.downstream = output;
			return true;
		}
		return false;
	}

	@Override
	public ArrayList enumCapability() {
		
		// Advertises no capabilities and returns null rather than an empty list.
		return null;
	}

	@Override
	public CHMMediaData getData(EnumIHMMediaFilterDataType type, String Tag) {
		return null;
	}

	@Override
	public EnumIHMMediaFilterType getFilterType() {
		return EnumIHMMediaFilterType.Output;
	}

	@Override
	public int getID() {
		return this.id;
	}

	@Override
	public boolean insertPin(IHMMediaFilter pin, boolean isInputPin) {
		return false;
	}

	@Override
	public boolean putData(CHMMediaData data) {
		return false;
	}

	@Override
	public boolean removePin(IHMMediaFilter pin, boolean isInputPin) {
		return false;
	}

	@Override
	public boolean setID(int id) {
		this.id = id;
		return true;
	}

	@Override
	public void run() {
		//always single thread
		synchronized(drainLock){
			this.draining = true;
			Object obj = null;
			do{
				// poll returns null once the queue is empty, which ends the loop. An item added
				// after the last poll has its own worker started by update.
				obj = this.queue.poll();
				// With no downstream, items are still polled and so are discarded.
				if(this.downstream!=null && obj!=null)
					this.downstream.putData((CHMMediaData)obj);
				Thread.yield();
			}while(obj!=null);
			this.draining = false;
		}
	}

	@Override
	public void update(IObservable dispatcher, String Chammel, Object Data) {
		if(Chammel.equals("SC1")){
			boolean isAdd = false;
			try{
				isAdd = this.queue.add(new CHMMediaData(0,"Raw",EnumIHMMediaFilterDataType.Data, Data));
			}
			catch(java.lang.IllegalStateException e){
				//queue full....
			}
			
			// This can wait while a drain is running, because run keeps drainLock for the whole
			// drain.
			synchronized(drainLock){
				if(draining == false && isAdd==true){
					worker = new Thread(this);
					worker.start();
				}
			}
		}
	}

}
