package com.telritec.n4energymanager.fields;

import com.telritec.n4energymanager.util.BTimeInterval;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.list.BListDropDown;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * Frozen enum field editor offering only the ordinals of the "range" facet it is
 * loaded with (the intervals allowed for a chart period), not the whole range of
 * the enum. Saving returns the chosen BTimeInterval.
 */
@NiagaraType
public class BLimitedFrozenEnumFE extends BWbFieldEditor {

	public Type getType() {
		return TYPE;
	}

	public static final Type TYPE = Sys.loadType(BLimitedFrozenEnumFE.class);
	private BListDropDown dropDown = new BListDropDown();
	private int[] ordinals = new int[0];

	public BLimitedFrozenEnumFE() {
		setContent(dropDown);
		linkTo(dropDown, BListDropDown.valueModified, setModified);
	}

	@Override
	protected void doLoadValue(BObject value, Context cx) {
		BTimeInterval interval = (BTimeInterval) value;
		BEnumRange range = interval.getRange();
		if (cx != null && cx.getFacet(BFacets.RANGE) instanceof BEnumRange) {
			range = (BEnumRange) cx.getFacet(BFacets.RANGE);
		}
		ordinals = range.getOrdinals();
		dropDown.removeAllItems();
		for (int i = 0; i < ordinals.length; i++) {
			dropDown.addItem(range.getDisplayTag(ordinals[i], cx));
			if (ordinals[i] == interval.getOrdinal()) {
				dropDown.setSelectedIndex(i);
			}
		}
	}

	@Override
	protected BObject doSaveValue(BObject value, Context cx) {
		int index = dropDown.getSelectedIndex();
		if (index < 0) {
			return value;
		}
		return BTimeInterval.make(ordinals[index]);
	}
}
