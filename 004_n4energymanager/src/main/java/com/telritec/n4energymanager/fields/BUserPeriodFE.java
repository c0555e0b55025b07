/*
 * Edits a custom period as an event selector and a dynamic time range, with its numeric value
 * shown read-only beside them. doLoadValue feeds the three parts into their widgets. It then
 * places either the editing grid or a one-line summary label under the flow pane's "period" slot,
 * depending on read-only state. A subscriber follows the loaded period so the value field updates
 * when its value slot changes. doSaveValue writes the event and time range back into the current
 * period.
 */
package com.telritec.n4energymanager.fields;

import com.telritec.n4energymanager.meteraggregator.period.BCustomPeriod;
import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.workbench.fieldeditors.BDynamicEnumFE;
import com.tridium.workbench.fieldeditors.BDynamicTimeRangeFE;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

@NiagaraType(agent = @AgentOn(types = { "n4EnergyManager:CustomPeriod" }, defaultAgent = AgentOn.Preference.PREFERRED, requiredPermissions = "rw"))
public class BUserPeriodFE extends BWbFieldEditor {

	public Type getType() {
		return TYPE;
	}

	public static final Type TYPE = Sys.loadType(BUserPeriodFE.class);
	private BFlowPane outer;
	private BLabel label = new BLabel("");
	// Single-column grid: one row of event and period editors, then the value row.
	private BGridPane editor = new BGridPane(1);
	private BDynamicEnumFE rangeSelector = new BDynamicEnumFE();
	private BDynamicTimeRangeFE timeRange = new BDynamicTimeRangeFE();
	private BTextField valueField = new BTextField("", 50);

	public BUserPeriodFE() {
		valueField.setEditable(false);
		BGridPane innerPane = new BGridPane(4);
		innerPane.add(null, new BLabel("Event"));
		innerPane.add(null, rangeSelector);
		innerPane.add(null, new BLabel("Period"));
		innerPane.add(null, timeRange);
		editor.add(null, innerPane);

		BGridPane valuePane = new BGridPane(2);
		valuePane.add(null, new BLabel("Value"));
		// value field isn't one we edit but one we view
		valuePane.add(null, valueField);
		editor.add(null, valuePane);

		outer = new BFlowPane();
		setContent(outer);

		// An edit in either sub-editor marks this field editor as modified.
		add("linkPeriodModified", new BLink(rangeSelector, BDynamicEnumFE.pluginModified, setModified));
		add("lintTimeRangeModified", new BLink(timeRange, BDynamicTimeRangeFE.pluginModified, setModified));
	}

	public void stopped() {
		if (sub.isSubscribed(sub.period)) {
			sub.unsubscribe(sub.period);
		}
	}

	@Override
	protected void doLoadValue(BObject value, Context cx) {
		BCustomPeriod customTimePeriod = (BCustomPeriod) value;

		// Only the first load of a given period subscribes. A new period drops earlier
		// subscriptions, so stopped() can release the one recorded in sub.period.
		if (!sub.isSubscribed(customTimePeriod)) {
			sub.unsubscribeAll();
			sub.setFe(this);
			sub.subscribe(customTimePeriod);
			sub.period = customTimePeriod;
		}

		rangeSelector.loadValue(customTimePeriod.getEvent().getEnum());

		final String valueText = BStatusNumeric.make(BDouble.make(customTimePeriod.getValue().getNumeric())).toString();
		valueField.setText(valueText);

		timeRange.loadValue(customTimePeriod.getPeriod());

		// The slot holds whichever widget the last load placed. It is added on the first load and
		// swapped only when the read-only state no longer matches the widget's kind.
		BWidget w = (BWidget) outer.get("period");
		if (isReadonly()) {
			// The summary joins event, period and the value text with single spaces.
			label.setText(customTimePeriod.getEvent() + " " + customTimePeriod.getPeriod() + " " + valueText);
			if (w == null) {
				outer.add("period", label);
			} else if (!(w instanceof BLabel)) {
				outer.remove("period");
				outer.add("period", label);
			}
		} else {
			if (w == null) {
				outer.add("period", editor);
			} else if (!(w instanceof BGridPane)) {
				outer.remove("period");
				outer.add("period", editor);
			}
		}
		relayout();
	}

	@Override
	protected BObject doSaveValue(BObject value, Context cx) throws Exception {
		// The current value is changed in place and returned. Its value slot is left as it is,
		// matching the non-editable value field.
		BCustomPeriod current = (BCustomPeriod) getCurrentValue();

		if (current == null) {
			// With no current value, an error dialog is shown and null is returned.
			BDialog.error(this, "User Period is null");
			return current;
		}
		current.setEvent((BDynamicEnum)rangeSelector.saveValue());
		current.setPeriod((BDynamicTimeRange) timeRange.saveValue());
		return current;
	}

	private PeriodSubscriber sub = new PeriodSubscriber();

	static class PeriodSubscriber extends Subscriber {
		public BUserPeriodFE fe;
		public BCustomPeriod period;

		public void setFe(BUserPeriodFE fe) {
			this.fe = fe;
		}

		public void event(BComponentEvent event) {
			// Only changes to the value slot refresh the field; event and period changes are not
			// handled here.
			if ("value".equals(event.getSlotName())) {
				period = (BCustomPeriod) event.getSourceComponent();
				fe.valueField.setText(period.getValue().toString());
				fe.repaint();
			}
		}
	}

}
