package com.telritec;

import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BIRequireJsConfig;

@NiagaraType
@NiagaraSingleton
public final class BRequireJsConfig extends BWidget
  implements BIRequireJsConfig
{

  /**
   * The one instance this class makes, since the constructor is private.
   */
  public static final BRequireJsConfig INSTANCE = new BRequireJsConfig();

//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRequireJsConfig.class);

  //endregion Type

  private BRequireJsConfig()
  {
    super("requireJsConfig");
  }
}
