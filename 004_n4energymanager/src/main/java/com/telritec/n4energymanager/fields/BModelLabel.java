/*
 * Shows a model-info value as a colored quality word derived from its R2, in a 20-point sans-serif
 * label. doLoadValue subscribes to the loaded model info and draws the label once. After that, the
 * nested subscriber redraws it whenever the r2 slot changes, using the same thresholds. The
 * subscriber keeps both the followed model info and the owning label, and stopped() ends that
 * subscription.
 */
package com.telritec.n4energymanager.fields;

import com.telritec.n4energymanager.ml.BModelInfo;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

@NiagaraType(agent=@AgentOn(types={"n4EnergyManager:ModelInfo"},
  defaultAgent=AgentOn.Preference.PREFERRED,
  requiredPermissions="rw"))
public class BModelLabel extends BWbFieldEditor {

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModelLabel.class);

	// Sole content of the editor, set in the constructor; both doLoadValue and the subscriber
	// change its text and brushes.
	private BLabel modelQuality = new BLabel("", BFont.make("sans-serif", 20));
	private ModelInfoSubscriber sub = new ModelInfoSubscriber();
	// Foreground and background brush pairs, one pair per quality band from very good down to
	// poor.
	private static final BBrush FOREGROUND_VERYGOOD_BRUSH = BColor.white.toBrush();
	private static final BBrush BACKGROUND_VERYGOOD_BRUSH = BColor.forestGreen.toBrush();
	private static final BBrush FOREGROUND_GOOD_BRUSH = BColor.make("#ff005c14").toBrush();
	private static final BBrush BACKGROUND_GOOD_BRUSH = BColor.make("#ffb0e6bc").toBrush();

	private static final BBrush FOREGROUND_FAIR_BRUSH = BColor.make("#ff6f5600").toBrush();
	private static final BBrush BACKGROUND_FAIR_BRUSH = BColor.make("#ffffef5a").toBrush();

	private static final BBrush FOREGROUND_POOR_BRUSH = BColor.make("#ff8a0000").toBrush();
	private static final BBrush BACKGROUND_POOR_BRUSH = BColor.make("#ffffb2b2").toBrush();

	public BModelLabel() {
		setContent(modelQuality);
	}

	public void stopped() {
		if (sub.isSubscribed(sub.modelInfo)) {
			sub.unsubscribe(sub.modelInfo);
		}
	}

	@Override
	protected void doLoadValue(BObject value, Context cx) {
		BModelInfo modelInfo = (BModelInfo) value;

		// Subscribes only when the value is not already followed. unsubscribeAll first drops any
		// earlier model info, so at most one is watched and stopped() can release it through
		// sub.modelInfo.
		if (!sub.isSubscribed(modelInfo)) {
			sub.unsubscribeAll();
			sub.setModelLabel(this);
			sub.subscribe(modelInfo);
			sub.modelInfo = modelInfo;
		}

		double R2 = modelInfo.getR2();
		// An R2 of exactly 0 blanks the label and leaves its brushes as they were. Thresholds are
		// strict: 0.95 gives very good, 0.9 itself gives good, 0.75 gives fair, and 0.7 or any
		// negative value gives poor.
		if (Double.compare(R2, 0.0) == 0) {
			modelQuality.setText("");
		} else if (R2 > 0.9) {
			modelQuality.setText(" very good ");
			modelQuality.setForeground(FOREGROUND_VERYGOOD_BRUSH);
			modelQuality.setBackground(BACKGROUND_VERYGOOD_BRUSH);
		} else if (R2 > 0.8) {
			modelQuality.setText(" good ");
			modelQuality.setForeground(FOREGROUND_GOOD_BRUSH);
			modelQuality.setBackground(BACKGROUND_GOOD_BRUSH);
		} else if (R2 > 0.7) {
			modelQuality.setText(" fair ");
			modelQuality.setForeground(FOREGROUND_FAIR_BRUSH);
			modelQuality.setBackground(BACKGROUND_FAIR_BRUSH);
		} else {
			modelQuality.setText(" poor ");
			modelQuality.setForeground(FOREGROUND_POOR_BRUSH);
			modelQuality.setBackground(BACKGROUND_POOR_BRUSH);
		}
		relayout();
	}

	static class ModelInfoSubscriber extends Subscriber {
		public BModelInfo modelInfo;
		public BModelLabel label;

		public void setModelLabel(BModelLabel label) {
			this.label = label;
		}

		public void event(BComponentEvent event) {
			// Reacts only to changes of the r2 slot and ignores other slot events on the model
			// info. It writes through the label reference set in doLoadValue.
			if (event.getSlotName().equals("r2")) {
				label.modelQuality.setForeground(FOREGROUND_VERYGOOD_BRUSH);
				double R2 = ((BModelInfo) event.getSourceComponent()).getR2();
				((BModelInfo) event.getSourceComponent()).getCVRMSE();
				// Uses the same bands as doLoadValue, except that an R2 of 0 also resets the
				// background to white, and the very good band keeps the foreground set just above.
				if (Double.compare(R2, 0.0) == 0) {
					label.modelQuality.setText("");
					label.modelQuality.setBackground(BColor.white.toBrush());
				} else if (R2 > 0.9) {
					label.modelQuality.setText(" very good ");
					label.modelQuality.setBackground(BACKGROUND_VERYGOOD_BRUSH);
				} else if (R2 > 0.8) {
					label.modelQuality.setText(" good ");
					label.modelQuality.setForeground(FOREGROUND_GOOD_BRUSH);
					label.modelQuality.setBackground(BACKGROUND_GOOD_BRUSH);
				} else if (R2 > 0.7) {
					label.modelQuality.setText(" fair ");
					label.modelQuality.setForeground(FOREGROUND_FAIR_BRUSH);
					label.modelQuality.setBackground(BACKGROUND_FAIR_BRUSH);
				} else {
					label.modelQuality.setText(" poor ");
					label.modelQuality.setForeground(FOREGROUND_POOR_BRUSH);
					label.modelQuality.setBackground(BACKGROUND_POOR_BRUSH);
				}
				label.repaint();
			}
		}
	}
}
