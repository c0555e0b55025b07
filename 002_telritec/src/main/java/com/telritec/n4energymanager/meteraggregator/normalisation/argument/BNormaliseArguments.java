package com.telritec.n4energymanager.meteraggregator.normalisation.argument;

import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base for the action arguments. componentName becomes the slot name of the function that the
 * action creates.
 */
@NiagaraType
@NiagaraProperty(
    name = "componentName",
    type = "String",
    defaultValue = "function"
)
public abstract class BNormaliseArguments extends BComponent {

    //region Properties

    /*+ componentName }(slot:property) +*/
    public static final Property componentName = newProperty(0, "function", null);

    /** Get the componentName property.
     * @see #componentName
     */
    public String getComponentName() { return getString(componentName); }

    /** Set the componentName property.
     * @see #componentName
     */
    public void setComponentName(String v) { setString(componentName, v, null); }

    //endregion Properties

    //region Type

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BNormaliseArguments.class);

    /*
    +----------------------------------------------------------------------------------------+
    | Methods
    +----------------------------------------------------------------------------------------+
    */
   /**
    * Get the name of the component but escaped so that it can be used as a slot path.
    */
   public String getEscapedName() {
    // Escaping turns characters that are not allowed in slot names into $-hex sequences, so "my
    // fn" becomes "my$20fn" and any typed name can be passed to add().
    return SlotPath.escape(getComponentName());
   }

    //endregion Type

}
