/*
 * Builds a one-row editor for leaderboard chart settings: a page-size integer field and the Show
 * Period and Show Percent checkboxes. The constructor fills all three from a JSON item, which
 * needs the pageSize, showPeriod and showPercent keys. NULL supplies those keys with default
 * values. Toggling a checkbox or editing the page size marks the owning data source modified.
 * toJson writes the same three keys back.
 */
package com.telritec.n4energymanager.bindings;

import com.tridium.json.JSONObject;
import com.tridium.workbench.fieldeditors.BIntegerFE;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BInteger;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

@NiagaraType
@NiagaraActions({ @NiagaraAction(name = "update"), @NiagaraAction(name = "valuesChanged") })
public class BLeaderBoardChartHeader extends BFlowPane {
	public static final Action update = newAction(0, null);

	public void update() {
		invoke(update, null, null);
	}

	public static final Action valuesChanged = newAction(0, null);

	public void valuesChanged() {
		invoke(valuesChanged, null, null);
	}

	public Type getType() {
		return TYPE;
	}

	public static final Type TYPE = Sys.loadType(BLeaderBoardChartHeader.class);
	private BIntegerFE pageSize = new BIntegerFE();
	private BCheckBox showPeriod = new BCheckBox("Show Period", false);
	private BCheckBox showPercent = new BCheckBox("Show Percent", false);
	private final BDataSourceFe dataSource;
	public static final String PAGE_SIZE = "pageSize";
	public static final String SHOW_PERIOD = "showPeriod";
	public static final String SHOW_PERCENT = "showPercent";
	public static final JSONObject NULL;

	public BLeaderBoardChartHeader(BDataSourceFe dataSource, JSONObject item) {
		this.dataSource = dataSource;
		BGridPane gp = new BGridPane();
		// Four columns, so the label, the page-size field and both checkboxes sit on one row.
		int cols = 4;
		gp.setColumnCount(cols);
		gp.setColumnGap(6);
		gp.add(null, new BLabel("Enter Page size: "));
		pageSize.loadValue(BInteger.make(item.getInt(PAGE_SIZE)));
		// Editing the page size fires pluginModified, which is linked to valuesChanged.
		attachValueChanged(pageSize);
		gp.add(null, pageSize);
		setCheckboxCommand(showPeriod);
		showPeriod.setSelected(item.getBoolean(SHOW_PERIOD));
		gp.add(null, showPeriod);
		setCheckboxCommand(showPercent);
		showPercent.setSelected(item.getBoolean(SHOW_PERCENT));
		gp.add(null, showPercent);
		add(null, gp);
	}

	// Unlike the period boxes in the interval panel, these checkboxes are independent; toggling
	// one only marks the data source modified.
	private void setCheckboxCommand(BCheckBox ch) {
		ToggleCommand command = new ToggleCommand(this, "") {
			@Override
			public CommandArtifact doInvoke() throws Exception {
				dataSource.setModified();
				return null;
			}
		};
		ch.setCommand(command, false, false);
	}

	private void attachValueChanged(BWbFieldEditor src) {
		linkTo(src, BWbFieldEditor.pluginModified, valuesChanged);
	}

	public void doValuesChanged() {
		dataSource.setModified();
	}

	public void doUpdate() throws Exception {
	}

	// The page size is written as a plain int, read from the editor's saved BInteger.
	public JSONObject toJson() throws Exception {
		JSONObject object = new JSONObject();
		BInteger pagesize = (BInteger) pageSize.saveValue();
		object.put(SHOW_PERIOD, showPeriod.getSelected());
		object.put(SHOW_PERCENT, showPercent.getSelected());
		object.put(PAGE_SIZE, pagesize.getInt());
		return object;
	}

	static {
		// Default item with a page size of 20 and both checkboxes unticked. Here the page size is
		// stored as the string "20", while toJson stores an int.
		NULL = new JSONObject();
		NULL.put(PAGE_SIZE, "20");
		NULL.put(SHOW_PERIOD, false);
		NULL.put(SHOW_PERCENT, false);
	}
}
