/*
 * Stores system events off the calling thread. dispatch hands each event to a cached thread pool,
 * which writes it to ActivityEventStore and then notifies the optional listener on that worker
 * thread. Because the pool can run tasks in parallel, events dispatched close together may be
 * stored out of order.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.internal.data.SystemEvent;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SystemEventDispatcher {

    public interface OnEventStoredListener {
        void onEventStored();
    }

    private final ExecutorService executor;
    private final ActivityEventStore eventStore;

    private OnEventStoredListener storedListener;

    public SystemEventDispatcher(ActivityEventStore eventStore) {
        this.eventStore = eventStore;
        this.executor = Executors.newCachedThreadPool();
    }

    private void notifyStored() {
        if (storedListener != null) {
            storedListener.onEventStored();
        }
    }

    /**
     * Reads the store on the caller's thread, so events still queued in the pool are not included.
     */
    public List<SystemEvent> getEvents() {
        return eventStore.getSystemEvents();
    }

    public void dispatch(SystemEvent systemEvent) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                eventStore.addSystemEvent(systemEvent);
                notifyStored();
            }
        });
    }

}
