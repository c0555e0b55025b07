/*
 * Builds an editor holding a single Show MiniMap checkbox for line-chart settings. With an empty
 * item, the initial state comes from the widget's brushActive slot; otherwise it comes from the
 * item's showMiniMap value. Toggling the box marks the owning data source modified, and toJson
 * writes the showMiniMap key back.
 */
package com.telritec.n4energymanager.bindings;

import com.tridium.json.JSONObject;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

@NiagaraType
@NiagaraActions({ @NiagaraAction(name = "update"), @NiagaraAction(name = "valuesChanged") })
public class BLineChartMetaData extends BFlowPane {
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

	public static final Type TYPE = Sys.loadType(BLineChartMetaData.class);
	private BCheckBox showMiniMap = new BCheckBox("Show MiniMap", false);
	private final BDataSourceFe dataSource;
	public static final String SHOW_MINIMAP = "showMiniMap";
	public static final JSONObject NULL;

	public BLineChartMetaData(BDataSourceFe dataSource, JSONObject item) {
		this.dataSource = dataSource;
		BGridPane gp = new BGridPane();
		int cols = 4;
		gp.setColumnCount(cols);
		gp.setColumnGap(6);
		setCheckboxCommand(showMiniMap);
		// The fallback casts brushActive to BBoolean, so that slot has to hold a BBoolean. Passing
		// NULL always takes this branch, because NULL has no entries.
		if (item.length() == 0) {
			showMiniMap.setSelected(((BBoolean) dataSource.getWidget().get("brushActive")).getBoolean());
		} else {
			showMiniMap.setSelected(item.getBoolean(SHOW_MINIMAP));
		}
		gp.add(null, showMiniMap);
		add(null, gp);
	}

	// The toggle only flags the data source as modified; the box's state is read later by toJson.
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

	// Links an editor's pluginModified topic to the valuesChanged action, whose handler marks the
	// data source modified.
	private void attachValueChanged(BWbFieldEditor src) {
		linkTo(src, BWbFieldEditor.pluginModified, valuesChanged);
	}

	public void doValuesChanged() {
		dataSource.setModified();
	}

	public void doUpdate() throws Exception {
	}

	public JSONObject toJson() throws Exception {
		JSONObject object = new JSONObject();
		object.put(SHOW_MINIMAP, showMiniMap.getSelected());
		return object;
	}

	static {
		// Empty default item, which makes the constructor take its initial state from the widget's
		// brushActive slot.
		NULL = new JSONObject();
	}
}
