/*
 * Runs meter aggregator work on a Niagara thread pool and keeps a visible count of how many items
 * are queued. Work is handed out only while a shared started flag is set. Runnables enter through
 * post(Runnable) into a size-limited coalescing queue, which getWorker() creates lazily, and the
 * pool's worker takes items through that queue's dequeue, which checks the flag. The start and
 * stop actions are handed to one static single-thread executor, and they set the flag, the status
 * text and the worker's run state. Component start schedules a periodic refresh of the count, and
 * component stop cancels that refresh, clears the queue and stops the worker.
 */
package com.telritec.n4energymanager.meteraggregator;

import com.telritec.n4energymanager.util.EvLog;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BThreadPoolWorker;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Queue;
import javax.baja.util.QueueFullException;
import javax.baja.util.ThreadPoolWorker;
import javax.baja.util.Worker;

@NiagaraType
@NiagaraProperties({
        @NiagaraProperty(
                name = "maxQueueSize",
                type = "int",
                defaultValue = "10000",
                flags = Flags.HIDDEN
        ),
        @NiagaraProperty(
                name = "actionsQueued",
                type = "int",
                defaultValue = "0",
                flags = Flags.READONLY
        ),
        @NiagaraProperty(
                name = "statusText",
                type = "String",
                flags = Flags.READONLY | Flags.TRANSIENT | Flags.SUMMARY,
                defaultValue = "",
                facets = @Facet("BFacets.make(BFacets.FIELD_WIDTH,40)")
        )
})
@NiagaraActions({
        @NiagaraAction(
        name = "startAggregatorWorkerPool",
        flags = Flags.HIDDEN | Flags.ASYNC
        ),
        @NiagaraAction(
        name = "stopAggregatorWorkerPool",
        flags = Flags.HIDDEN | Flags.ASYNC
        ),
        @NiagaraAction(
                name = "updateActionsQueued"
        )
})
/**
 * Thread pool worker built on BThreadPoolWorker.
 * This implementation differs from the stock implementation by:
 * 1. Only handing out queued work while the pool is started
 * 2. Keeping the actionsQueued count up to date as work is added and removed
 * 3. Running the start / stop actions on a separate single thread executor
 */
public class BMeterAggregatorThreadPool extends BThreadPoolWorker {

    // Read only once, when getWorker() first builds the queue, so changing it later does not
    // resize an existing queue.
    public static final Property maxQueueSize = newProperty(Flags.HIDDEN, 10000, null);

    public int getMaxQueueSize() {
        return getInt(maxQueueSize);
    }

    public void setMaxQueueSize(int v) {
        setInt(maxQueueSize, v, null);
    }

    // Tracks the queue size: it is rewritten after every enqueue and dequeue, and every 5 seconds
    // by the ticket that started() schedules.
    public static final Property actionsQueued = newProperty(Flags.READONLY, 0, null);

    public int getActionsQueued() {
        return getInt(actionsQueued);
    }

    public void setActionsQueued(int v) {
        setInt(actionsQueued, v, null);
    }

    public static final Property statusText = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.SUMMARY, "",
            BFacets.make(BFacets.make("fieldWidth", 40)));

    public String getStatusText() {
        return getString(statusText);
    }

    public void setStatusText(String v) {
        setString(statusText, v, null);
    }

    public static final Action startAggregatorWorkerPool = newAction(Flags.HIDDEN | Flags.ASYNC, null);

    public void startAggregatorWorkerPool() {
        invoke(startAggregatorWorkerPool, null, null);
    }

    public static final Action stopAggregatorWorkerPool = newAction(Flags.HIDDEN | Flags.ASYNC, null);

    public void stopAggregatorWorkerPool() {
        invoke(stopAggregatorWorkerPool, null, null);
    }

    public static final Action updateActionsQueued = newAction(0, null);

    public void updateActionsQueued() {
        invoke(updateActionsQueued, null, null);
    }

//region Type

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BMeterAggregatorThreadPool.class);

//endregion Type

    @Override
    public Worker getWorker() {
        // The queue and worker are built together on the first call and reused afterwards, so
        // queue and threadPoolWorker stay null until the framework first asks for the worker.
        if (threadPoolWorker == null) {
            queue = makeQueue(getMaxQueueSize());
            threadPoolWorker = new ThreadPoolWorker(queue);
        }
        return threadPoolWorker;
    }

    // Repeats the base start step and sets the flag only if the pool is stopped, so a second start
    // only reports that the pool is running. It does not schedule the periodic count refresh; only
    // started() does that.
    public void doStartAggregatorWorkerPool() {
        try {
            if (poolStarted) {
                updateStatusText("Pool Already Running.");
            } else {
                super.started();
                updateStatusText("Pool Started.");
                poolStarted = true;
            }
        } catch (Exception e) {
            updateStatusText("Failed while starting the pool.");
            EvLog.error("Failed to start the aggregator worker pool");
        }
    }

    public void doStopAggregatorWorkerPool() {
        try {
            if (!poolStarted) {
                updateStatusText("Pool Already Stopped.");
            } else {
                // The flag is cleared first so that dequeue returns nothing from then on, and only
                // afterwards is the worker stopped. Items still queued stay in the queue, unlike
                // in stopped(), which clears it.
                poolStarted = false;
                updateStatusText("Pool Stopping.");
                // This pause runs on the single start/stop executor thread, so a start action
                // posted meanwhile waits until the stop has finished.
                Thread.sleep(5000);
                if (this.threadPoolWorker != null && this.threadPoolWorker.isRunning()) {
                    this.threadPoolWorker.stop();
                }
                updateStatusText("Pool Stopped.");
            }
        } catch (Exception e) {
            updateStatusText("Failed while stopping the pool.");
            EvLog.error("Failed to stop the aggregator worker pool");
        }
    }

    @Override
    public IFuture post(Action action, BValue argument, Context cx)
    {
        // Only the start and stop actions are passed on, each wrapped in an Invocation and run on
        // the shared executor; for any other posted action nothing is run, and null is returned in
        // every case.
        if (action.equals(startAggregatorWorkerPool) || action.equals(stopAggregatorWorkerPool)) {
            Invocation inv = new Invocation(this, action, argument, cx);
            executor.execute(inv);
        }
        return null;
}
    static ThreadFactory threadFactory = new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setName("ev-start-stop-threadPool");
            return thread;
        }
    };

    // Static and single-threaded, so start and stop requests from all pool instances run one at a
    // time, in the order they were submitted, on a thread named by threadFactory.
    private static Executor executor = Executors.newSingleThreadExecutor(threadFactory);

    public void started() throws Exception
    {
        super.started();
        if (ticket != null)
        {
            ticket.cancel();
            ticket = null;
        }
        // Any earlier ticket is cancelled first, so restarting never leaves two periodic refreshes
        // running. Each ticket invokes updateActionsQueued every 5000 ms.
        ticket = Clock.schedulePeriodically(this, BRelTime.make(5 * 1000), updateActionsQueued, null);
        poolStarted = true;
    }

    public void stopped() throws Exception
    {
        // Order on shutdown: stop the periodic refresh, drop pending work, stop the worker if it
        // is still running, then clear the flag.
        if (ticket != null)
        {
            ticket.cancel();
            ticket = null;
        }
        if (queue.size() > 0) {
            queue.clear();
        }
        if (this.threadPoolWorker != null && this.threadPoolWorker.isRunning()) {
            this.threadPoolWorker.stop();
        }
        poolStarted = false;
    }

    /**
     * Post a runnable to the work queue,
     * must be running else call is ignored.
     */
    public final IFuture post(Runnable inv)
    {
        // Work posted before the component is running, or before getWorker() has built the queue,
        // is silently dropped. A QueueFullException from a full queue is not caught here and
        // reaches the caller.
        if (!isRunning() || queue == null)
            return null;

        queue.enqueue(inv);
        setActionsQueued(queue.size());
        return null;
    }

    private void updateStatusText(String statusText) {
        this.setStatusText(statusText);
    }

    /**
     * Override to create a subclassed Queue implementation.
     */
    protected Queue makeQueue(int size)
    {
        return new EvCoalesceQueue(size, this);
    }

    // Runs on the periodic ticket and re-syncs the count with the queue's current size.
    public void doUpdateActionsQueued() { setActionsQueued(queue.size()); }

    /**
     * CoalesceQueue that keeps the pool's actionsQueued count up to date
     * and hands out no work while the pool is stopped.
     */
    private static class EvCoalesceQueue extends CoalesceQueue
    {
        private final BMeterAggregatorThreadPool pool;
        public EvCoalesceQueue(int maxSize, BMeterAggregatorThreadPool pool) { super(maxSize); this.pool = pool; }
        /**
         * Both queue operations are synchronized on the queue, so the count written after each
         * change matches the size at that moment.
         */
        public synchronized boolean enqueue(Object value) throws QueueFullException {
            boolean result = super.enqueue(value);
            updateQSize();
            return result;
        }
        void updateQSize() { pool.setActionsQueued(size()); }
        public synchronized Object dequeue()
        {
            if (!pool.poolStarted) { // while the pool is stopped or stopping, nothing is taken from the queue
                return null;
            }
            Object result = super.dequeue();
            updateQSize();
            return result;
        }
    }

    // Volatile because the executor and lifecycle threads write it while the worker reads it in
    // dequeue.
    private volatile boolean poolStarted = false;

    private Queue queue = null;
    private ThreadPoolWorker threadPoolWorker = null;
    private Clock.Ticket ticket = null;
}
