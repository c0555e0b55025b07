package com.telritec.n4energymanager.util.dev;

import com.telritec.n4energymanager.meteraggregator.BMeter;
import com.telritec.n4energymanager.meteraggregator.BMeterAggregator;
import com.telritec.n4energymanager.util.EvLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.ExecutorUtil;

@NiagaraType
@NiagaraAction (
    name = "createAggregators",
    flags = Flags.NO_AUDIT
    )
@NiagaraProperties
({
    @NiagaraProperty(
        name = "noOfAggregators",
        type = "int",
        defaultValue = "10"
        ),
    @NiagaraProperty(
        name = "folder",
        type = "BOrd",
        defaultValue = "BOrd.DEFAULT"
        )
})
public class BAggregatorGenerator
  extends BComponent
{
  /*+ ------------ BEGIN NIAGARA METADATA - DO NOT EDIT ------------ +*/
  public static final Property noOfAggregators = newProperty(0, 10, null);

  public int getNoOfAggregators() { return getInt(noOfAggregators); }

  public void setNoOfAggregators(int v) { setInt(noOfAggregators, v, null); }

  public static final Property folder = newProperty(0, BOrd.DEFAULT, null);

  public BOrd getFolder() { return (BOrd) get(folder); }

  public void setFolder(BOrd v) { set(folder, v, null); }

  public static final Action createAggregators = newAction(Flags.NO_AUDIT, null);

  public void createAggregators() { invoke(createAggregators, null, null); }

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BAggregatorGenerator.class);

  /*- ------------ END NIAGARA METADATA - DO NOT EDIT ------------ -*/
  public void doCreateAggregators( )
  {
    ExecutorService executor = ExecutorUtil.newSingleThreadBackgroundExecutor("test-agg-creator", 30, TimeUnit.SECONDS);
    executor.execute(() ->
             {
               long start = System.currentTimeMillis();
               BHistoryService hs = (BHistoryService) Sys.getService(BHistoryService.TYPE);
               BHistoryDatabase histDb = hs.getDatabase();
               BComponent localFolder = (BComponent) getFolder().get(Sys.getStation());

               BIHistory[] histories = histDb.getHistories();

               int addedAggs = 0;
               // Histories of the local station are skipped
               for (int i = 0; i < histories.length && addedAggs < getNoOfAggregators(); i++ )
               {
                 BIHistory history = histories[i];
                 if( history.getConfig().getId().getDeviceName().equalsIgnoreCase(Sys.getStation().getName())) continue;
                 BMeterAggregator component = new BMeterAggregator();
                 BOrd historyOrd = BOrd.make("history:"+history.getConfig().getId().encodeToString());
                 BMeter meter = new BMeter();
                 meter.setOrd(historyOrd);

                 component.add(null, meter);
                 localFolder.add(null,component);
                 addedAggs++;

                 if( addedAggs >= getNoOfAggregators())
                 {
                   break;
                 }
               }

               long end = System.currentTimeMillis();
               BRelTime timeTaken = BRelTime.make( end-start );
               EvLog.trace("time Taken = " + timeTaken);
               EvLog.trace( "End : " + BAbsTime.now());

             });
  }
}
