/*
 * Stand-in for the Niagara host: an editor of one value (a property sheet cell, a dialog field).
 * makeFor picks the editor of a value: a field editor agent of its type, else the standard editor
 * of its kind.
 */
package javax.baja.workbench.fieldeditor;

import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.workbench.fieldeditors.BDateFE;
import com.tridium.workbench.fieldeditors.BDynamicEnumFE;
import com.tridium.workbench.fieldeditors.BDynamicTimeRangeFE;
import com.tridium.workbench.fieldeditors.BFloatFE;
import com.tridium.workbench.fieldeditors.BFrozenEnumFE;
import com.tridium.workbench.fieldeditors.BIntegerFE;
import com.tridium.workbench.fieldeditors.BOrdFE;
import com.tridium.workbench.fieldeditors.BStringFE;
import com.tridium.workbench.fieldeditors.gx.BColorFE;

import javax.baja.agent.AgentList;
import javax.baja.gx.BColor;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BInteger;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.workbench.BWbEditor;

public abstract class BWbFieldEditor
  extends BWbEditor
{
  /** Fired when the user asks to apply the value (Enter in a text field). */
  public static final Topic actionPerformed = newTopic(0, null);

  public static final Type TYPE = Sys.loadType(BWbFieldEditor.class);

  @Override
  public Type getType() { return TYPE; }

  /** The field editor for a value, or null when there is none. */
  public static BWbFieldEditor makeFor(BObject value)
  {
    AgentList agents = value.getAgents(null);
    for (int i = 0; i < agents.size(); i++)
    {
      Class<?> c = agents.get(i).getTypeClass();
      if (c != null && BWbFieldEditor.class.isAssignableFrom(c)) return (BWbFieldEditor)agents.get(i).getInstance();
    }
    if (value instanceof BString) return new BStringFE();
    if (value instanceof BOrd) return new BOrdFE();
    if (value instanceof BInteger) return new BIntegerFE();
    if (value instanceof BNumber) return new BFloatFE();
    if (value instanceof BAbsTime) return new BDateFE();
    if (value instanceof BColor) return new BColorFE();
    if (value instanceof BDynamicEnum) return new BDynamicEnumFE();
    if (value instanceof BEnum) return new BFrozenEnumFE();
    if (value instanceof BDynamicTimeRange) return new BDynamicTimeRangeFE();
    return null;
  }
}
