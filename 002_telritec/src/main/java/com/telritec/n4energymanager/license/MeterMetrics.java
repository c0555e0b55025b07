/*
 * Counts the distinct meter history ords registered by meter aggregators and flags those beyond a
 * configured limit. register and unRegister change a shared insertion-ordered store under the
 * write lock and then call updateStatus, which marks every entry after the first meterLimit as
 * exceeded. checkExceededMeterLimit reads those flags under the read lock. Until initialize runs,
 * the limit is zero and every non-null ord counts as exceeded.
 */
package com.telritec.n4energymanager.license;

import com.telritec.n4energymanager.meteraggregator.BMeter;
import com.telritec.n4energymanager.meteraggregator.BMeterAggregator;
import com.telritec.n4energymanager.util.EV;
import com.telritec.n4energymanager.util.EvLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;

/**
 * Keeps track of the meter count
 *
 */

public final class MeterMetrics {

  /**
   * Lock for protected access to {@link MeterMetrics#store}.
   */
  private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

  /**
   * Stores each meter history ord with its owners and number of occurrences.
   * <p>
   * Maintains ord insertion order.
   */
  private static final Map<BOrd, OrdEntry> store = new LinkedHashMap<>();

  /**
   * Number of meters are allowed, meters exceeding this limit are not processed.
   * <p>
   * Zero until it is configured by {@link MeterMetrics#initialize(int)}.
   */
  private static int meterLimit = 0;

  /**
   * Captured when this class is initialized, on its first use, so uptime is measured from that
   * moment.
   */
  private static final BAbsTime stationStart = BAbsTime.now();

  public static BRelTime getSystemUpTime() {
    return BAbsTime.now().delta(stationStart).abs();
  }

  private MeterMetrics() {
  }

  /**
   * Re-evaluates the existing entries at once, so a changed limit applies to meters that are
   * already registered.
   */
  static final void initialize(int meterLimit) {
    MeterMetrics.meterLimit = meterLimit;
    updateStatus();
  }

  public static final void register(BOrd ord, BMeterAggregator owner) {
    try {
      lock.writeLock().lock();
      BOrd meterHistoryOrd = ord;
      BOrd ownerOrd = owner.getSlotPathOrd();

      // A repeat registration, from the same or another aggregator, only raises a count and takes
      // no new slot.
      if (store.containsKey(meterHistoryOrd)) {
        store.get(meterHistoryOrd).addOwner(owner.getSlotPathOrd());
      } else {
        store.put(meterHistoryOrd, new OrdEntry(meterHistoryOrd, ownerOrd));
      }

      updateStatus();
    } finally {
      lock.writeLock().unlock();
    }
  }

  public static final void unRegister(BOrd ord, BMeterAggregator owner) {
    try {
      lock.writeLock().lock();
      BOrd meterHistoryOrd = ord;
      BOrd ownerOrd = owner.getSlotPathOrd();

      if (store.containsKey(meterHistoryOrd)) {
        // With one registration left the entry is dropped without comparing owners; otherwise one
        // registration of this owner is removed, and an owner not in the map changes nothing.
        if(store.get(meterHistoryOrd).occurrence() == 1){
          store.remove(meterHistoryOrd);
        }else{
          store.get(meterHistoryOrd).removeOwner(ownerOrd);
        }
      } else {
        EvLog.error(String.format("meter [%s] not previously registered.", meterHistoryOrd));
      }

      // Removing an entry moves later entries up: with limit 2 and ords A, B, C, dropping A clears
      // the flag on C.
      updateStatus();
    } finally {
      lock.writeLock().unlock();
    }
  }

  public static final boolean checkExceededMeterLimit(BMeterAggregator agg) {
     boolean exceeded = false;
     try {
        lock.readLock().lock();
        List<BOrd> histories = Arrays.stream(agg.getValidMeters())
                                     .map(BMeter::getOrd)
                                     .collect(Collectors.toList());

        for (int i = 0; i< histories.size(); i++){
          // The |= keeps checking every history, so the result is true if any one of them is over
          // the limit.
          exceeded |= checkExceededMeterLimit(histories.get(i));
        }
     } catch (Exception e) {
        EV.logException(e);
        // Any failure, such as one from getValidMeters, is treated as over the limit.
        exceeded = true;
     } finally {
        lock.readLock().unlock();
     }
     return exceeded;
  }

  public static final boolean checkExceededMeterLimit(BOrd ord) {
    try {
      lock.readLock().lock();
      // An ord that was never registered is reported as within the limit.
      return store.containsKey(ord) && store.get(ord).exceededLimit;
    } finally {
      lock.readLock().unlock();
    }
  }

  private static final void updateStatus() {
    try {
      lock.writeLock().lock();
      // A mutable holder is needed because the lambda below cannot assign a local int.
      AtomicInteger count = new AtomicInteger();

      store.values().forEach(entry -> {
        count.getAndIncrement();
        // A null ord still advances the count, so with limit 2 and entries null, A, B, entry B is
        // flagged.
        if (entry.ord.isNull()) { // do not care about empty ORD
          entry.exceededLimit = false;
        } else {
          // The position is 1-based, so with limit 2 the third entry in insertion order is the
          // first one flagged.
          entry.exceededLimit = count.get() > meterLimit;
        }
      });
    } finally {
      lock.writeLock().unlock();
    }
  }

  public static final int meterCount() {
    try {
      lock.readLock().lock();
      return store.size();
    } finally {
      lock.readLock().unlock();
    }
  }

  public static final int meterLimit() {
    return meterLimit;
  }

  public static void spy(SpyWriter out) throws Exception {
    HtmlWriter html = new HtmlWriter(out);
    try {
      lock.readLock().lock();
      html.startTable(false);
      html.trTitle("Meter Metrics", 2);
      // Integer.MAX_VALUE is displayed as no limit.
      html.tr("Meter limit : ", meterLimit == Integer.MAX_VALUE ? "none" : meterLimit+"");
      html.tr("Number of unique histories: ", meterCount() + "");
      html.endTable();
      html.nl();
      html.flush();

      html.startTable(true);
      html.nl();
      out.tr("Meter History ORD's", "Occurrence", "active", "owners");

      for (Iterator<BOrd> ordsIter = store.keySet().iterator(); ordsIter.hasNext();) {
        Object item = ordsIter.next();
        // The active column is the inverse of the exceeded flag.
        html.tr(item, store.get(item).occurrence(), !store.get(item).exceededLimit, Arrays.toString(store.get(item).owners.keySet().toArray()));
      }
      html.endTable();
      html.flush();

    } catch (Exception e) {
      // Rendering errors are logged and not propagated, despite the throws clause.
      EV.logException(e);
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * Used internally and shouldn't be exposed outside.
   */
  private static final class OrdEntry {

    private OrdEntry(){

    }
    public OrdEntry (BOrd ord, BOrd owner){
      Objects.requireNonNull(ord, "Ord cannot be null");
      Objects.requireNonNull(owner, "Ord cannot be register without an owner");
      this.ord = ord;
      this.addOwner(owner);
    }

    /**
     * Number of registrations of this {@code ord} per owning {@link BMeterAggregator} slot path.
     */
    private HashMap<BOrd, Integer> owners = new HashMap<BOrd, Integer>();
    private BOrd ord = BOrd.DEFAULT;
    private boolean exceededLimit = false;

    void addOwner(BOrd owner) {
      if(owners.containsKey(owner)){
        owners.put(owner, owners.get(owner) + 1);
      }else {
        owners.put(owner, 1);
      }
    }

    int occurrence() {
      // total number of registrations across all owners
      return this.owners.values().stream().reduce(0, (a, b) -> a + b);
    }

    void removeOwner(BOrd owner){
      Integer count = this.owners.get(owner);
      if(Objects.nonNull(count)){
        // An owner whose count reaches zero is removed, so occurrence sums only the remaining
        // owners.
        if(count <= 1){
          this.owners.remove(owner);
        }else{
          this.owners.put(owner, count - 1);
        }
      }
    }

    /**
     * Equality and hash use only the ord, ignoring owners and the exceeded flag.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      OrdEntry ordEntry = (OrdEntry) o;

      return ord != null ? ord.equals(ordEntry.ord) : ordEntry.ord == null;
    }

    @Override
    public int hashCode() {
      return ord != null ? ord.hashCode() : 0;
    }
  }
}
