/*
 * A frozen three-value enum that picks how BHistoryCreator fills numeric histories: random values
 * kept or dropped against a drawn integrity, a constant 1.0 each interval, or a counter rising by
 * one each interval. Each constant carries a display tag describing its mode.
 */
package com.telritec.n4energymanager.util.dev;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(
    range =
        {
            @Range("random"),
            @Range("instantaneous"),
            @Range("accumulative"),
        })
public final class BHistoryCreatorOptionsEnum
    extends BFrozenEnum
{
  // These ordinals match the order of the @Range list above, 0 to 2.
  public static final int RANDOM= 0;
  public static final int INSTANTANEOUS= 1;
  public static final int ACCUMULATIVE= 2;



  public static final BHistoryCreatorOptionsEnum random= new BHistoryCreatorOptionsEnum(RANDOM);
  public static final BHistoryCreatorOptionsEnum instantaneous= new BHistoryCreatorOptionsEnum(INSTANTANEOUS);
  public static final BHistoryCreatorOptionsEnum accumulative=new BHistoryCreatorOptionsEnum(ACCUMULATIVE);

  /**
   * Get the strongly typed enum for the specified ordinal.
   */
  public static BHistoryCreatorOptionsEnum make(int ordinal)
  {
    // The lookup goes through the range that all three constants share, so random serves only as a
    // handle to it.
    return (BHistoryCreatorOptionsEnum)random.getRange().get(ordinal, false);

  }

  /**
   * Get the strongly typed enum for the specified string tag.
   */
  public static BHistoryCreatorOptionsEnum make(String tag)
  {
    return (BHistoryCreatorOptionsEnum)random.getRange().get(tag);
  }

  private BHistoryCreatorOptionsEnum(int ordinal)
  {
    super(ordinal);
  }

  public static final BHistoryCreatorOptionsEnum DEFAULT= random;


  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryCreatorOptionsEnum.class);

  @Override
  public String getDisplayTag(Context cx)
  {
    String tag = "Random {Simulated - Dynamic integrity}";
    // Ordinal 0 matches no case and keeps the random text set above.
    switch (getOrdinal())
    {
      case INSTANTANEOUS: tag = "Instantaneous {value 1 - 100% Integrity}"; break;
      case ACCUMULATIVE: tag = "Accumulative {increase by 1 - 100% Integrity}"; break;
    }
    return tag;
  }

}
