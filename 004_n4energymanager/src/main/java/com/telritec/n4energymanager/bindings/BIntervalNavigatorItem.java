/*
 * Builds a bordered editor panel where the user picks one default time period out of five (day,
 * week, month, year and five years), plus a sampling interval for each period. The constructor
 * reads a JSON item, or the widget's timeRange slot when the item is empty, to preselect the
 * period and the intervals. It wires the checkbox toggles and the interval editors' modifications
 * so that any change marks the owning data source modified. The five checkboxes act like radio
 * buttons: ticking one clears the rest, and unticking the current one ticks it again. toJson
 * writes the period and all five intervals back under the same keys the constructor reads.
 */
package com.telritec.n4energymanager.bindings;

import com.telritec.n4energymanager.fields.BLimitedFrozenEnumFE;
import com.telritec.n4energymanager.util.BTimeInterval;
import com.tridium.json.JSONObject;

import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.BLayout;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.user.BUser;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

@NiagaraType
@NiagaraActions({ @NiagaraAction(name = "update"), @NiagaraAction(name = "valuesChanged") })
public class BIntervalNavigatorItem extends BFlowPane {
	public static final Action update = newAction(0, null);

	public void update() {
		invoke(update, null, null);
	}

	// Target of the links from the five interval editors; invoking it runs doValuesChanged, which
	// flags the data source as modified.
	public static final Action valuesChanged = newAction(0, null);

	public void valuesChanged() {
		invoke(valuesChanged, null, null);
	}

	public Type getType() {
		return TYPE;
	}

	public static final Type TYPE = Sys.loadType(BIntervalNavigatorItem.class);
	// Owner of this panel: it is told of every edit through setModified, and its widget supplies
	// the timeRange used when the item is empty.
	private BDataSourceFe dataSource;
	private BCheckBox dayFE = new BCheckBox("Day at ", false);
	private BCheckBox weekFE = new BCheckBox("Week at", false);
	private BCheckBox monthFE = new BCheckBox("Month at", false);
	private BCheckBox yearFE = new BCheckBox("Year at", false);
	private BCheckBox year5FE = new BCheckBox("5 Years at", false);
	// Checkbox currently holding the period choice. loadPeriodData sets it in every branch, so it
	// is non-null once construction is done. The toggle command uses it to stop the user from
	// unticking the chosen box.
	private BCheckBox selected;
	// Each interval editor is limited to its own enum range through the facets given in
	// loadTimeIntervalsData.
	private BLimitedFrozenEnumFE dayTimeIntervalFE = new BLimitedFrozenEnumFE();
	private BLimitedFrozenEnumFE weekTimeIntervalFE = new BLimitedFrozenEnumFE();
	private BLimitedFrozenEnumFE monthTimeIntervalFE = new BLimitedFrozenEnumFE();
	private BLimitedFrozenEnumFE yearTimeIntervalFE = new BLimitedFrozenEnumFE();
	private BLimitedFrozenEnumFE year5TimeIntervalFE = new BLimitedFrozenEnumFE();
	// Labels are passed through SlotPath.escape so that they can serve as enum tags in the ranges
	// below.
	static private final String QUATERHOUR = SlotPath.escape("15 minutes");
	static private final String HALFHOUR = SlotPath.escape("30 minutes");
	static private final String ONEHOUR = SlotPath.escape("1 hour");
	static private final String ONEDAY = SlotPath.escape("1 day");
	static private final String ONEWEEK = SlotPath.escape("1 week");
	static private final String ONEMONTH = SlotPath.escape("1 month");
	static private final String ONEYEAR = SlotPath.escape("1 year");
	// Ordinals and tags are parallel arrays, so the two must stay in the same order. Only the day
	// range offers a "default" entry.
	static private final BEnumRange dayIntervalsRange = BEnumRange.make(
			new int[] { BTimeInterval.DEFAULTITERVAL, BTimeInterval.QUARTER_HOUR, BTimeInterval.HALF_HOUR, BTimeInterval.HOUR },
			new String[] { "default", QUATERHOUR, HALFHOUR, ONEHOUR });
	static private final BEnumRange weekIntervalsRange = BEnumRange.make(
			new int[] { BTimeInterval.QUARTER_HOUR, BTimeInterval.HALF_HOUR, BTimeInterval.HOUR, BTimeInterval.DAY },
			new String[] { QUATERHOUR, HALFHOUR, ONEHOUR, ONEDAY });
	static private final BEnumRange monthIntervalsRange = BEnumRange.make(
			new int[] { BTimeInterval.QUARTER_HOUR, BTimeInterval.HALF_HOUR, BTimeInterval.HOUR, BTimeInterval.DAY, BTimeInterval.WEEK },
			new String[] { QUATERHOUR, HALFHOUR, ONEHOUR, ONEDAY, ONEWEEK });
	// Longer periods offer only coarser intervals: day to month for a year, and week to year for
	// five years.
	static private final BEnumRange yearIntervalsRange = BEnumRange.make(
			new int[] { BTimeInterval.DAY, BTimeInterval.WEEK, BTimeInterval.MONTH },
			new String[] { ONEDAY, ONEWEEK, ONEMONTH });
	static private final BEnumRange year5IntervalsRange = BEnumRange.make(
			new int[] { BTimeInterval.WEEK, BTimeInterval.MONTH, BTimeInterval.YEAR },
			new String[] { ONEWEEK, ONEMONTH, ONEYEAR });
	// Keys and period names shared by the constructor and toJson. YEAR5 is lower-case "year5",
	// unlike the capitalised names of the other periods.
	public static final String PERIOD = "period";
	public static final String TIME_RANGE = "timeRange";
	public static final String TIME_INTERVALS = "timeIntervals";
	public static final String RANGE = "range";
	public static final String DAY = "Day";
	public static final String WEEK = "Week";
	public static final String MONTH = "Month";
	public static final String YEAR = "Year";
	public static final String YEAR5 = "year5";
	public static final String DAY_KEY = "day";
	public static final String WEEK_KEY = "week";
	public static final String MONTH_KEY = "month";
	public static final String YEAR_KEY = "year";
	public static final String YEAR5_KEY = "year5";

	public BIntervalNavigatorItem(BDataSourceFe dataSource, JSONObject item) {
		this.dataSource = dataSource;
		BBorderPane borderPane = new BBorderPane();
		borderPane.setLayout(BLayout.FILL);
		BGridPane gp = new BGridPane(1);
		// The checkbox commands are installed before loadPeriodData ticks the initial box.
		attachValueChanged();
		// An empty item takes its period from the string form of the widget's timeRange slot. A
		// non-empty item supplies its own "period" value.
		if (item.length() == 0) {
			loadPeriodData(dataSource.getWidget().get(TIME_RANGE).toString());
		} else {
			loadPeriodData(item.getString(PERIOD));
		}
		// An item without timeIntervals still gets the default intervals from this call.
		loadTimeIntervalsData(item);
		// Each of the five inner grids holds one checkbox followed by its interval editor, and the
		// outer grid places the five pairs side by side.
		BGridPane timePeriodGrid = new BGridPane(5);
		timePeriodGrid.setColumnGap(20);
		BGridPane dayGrid = new BGridPane(5);
		dayGrid.setColumnGap(0);
		dayGrid.add(null, dayFE);
		dayGrid.add(null, dayTimeIntervalFE);
		timePeriodGrid.add(null, dayGrid);
		BGridPane weekGrid = new BGridPane(5);
		weekGrid.setColumnGap(0);
		weekGrid.add(null, weekFE);
		weekGrid.add(null, weekTimeIntervalFE);
		timePeriodGrid.add(null, weekGrid);
		BGridPane monthGrid = new BGridPane(5);
		monthGrid.setColumnGap(0);
		monthGrid.add(null, monthFE);
		monthGrid.add(null, monthTimeIntervalFE);
		timePeriodGrid.add(null, monthGrid);
		BGridPane yearGrid = new BGridPane(5);
		yearGrid.setColumnGap(0);
		yearGrid.add(null, yearFE);
		yearGrid.add(null, yearTimeIntervalFE);
		timePeriodGrid.add(null, yearGrid);
		BGridPane year5Grid = new BGridPane(5);
		year5Grid.setColumnGap(0);
		year5Grid.add(null, year5FE);
		year5Grid.add(null, year5TimeIntervalFE);
		timePeriodGrid.add(null, year5Grid);
		gp.add(null, new BLabel("Choose Default Time Period & Intervals"));
		gp.add(null, timePeriodGrid);
		borderPane.setBorder(BBorder.make(1));
		borderPane.setContent(gp);
		add(null, borderPane);
	}

	// The match is case-sensitive, and only "Day", "Week", "Month" and "Year" have cases. Any
	// other text, including "year5", selects five years. For example, "Week" ticks weekFE, while
	// "week" falls through to five years.
	private void loadPeriodData(String period) {
		switch (period) {
		case DAY:
			dayFE.setSelected(true);
			selected = dayFE;
			break;
		case WEEK:
			weekFE.setSelected(true);
			selected = weekFE;
			break;
		case MONTH:
			monthFE.setSelected(true);
			selected = monthFE;
			break;
		case YEAR:
			yearFE.setSelected(true);
			selected = yearFE;
			break;
		default:
			year5FE.setSelected(true);
			selected = year5FE;
			break;
		}

	}

	// Starts from fixed defaults (hour, day, day, month, year) and overrides each one whose key
	// appears under timeIntervals. Each string is parsed with BTimeInterval.make, which reads the
	// encodeToString form that toJson writes. Each editor is then loaded with a context holding
	// the current user and a "range" facet limiting its choices, and is linked so that later edits
	// invoke valuesChanged.
	private void loadTimeIntervalsData(JSONObject item) {
		BTimeInterval timeIntervalDay = BTimeInterval.hour;
		BTimeInterval timeIntervalWeek = BTimeInterval.day;
		BTimeInterval timeIntervalMonth = BTimeInterval.day;
		BTimeInterval timeIntervalYear = BTimeInterval.month;
		BTimeInterval timeInterval5Year = BTimeInterval.year;
		if (item.has(BIntervalNavigatorItem.TIME_INTERVALS)) {
			JSONObject timeIntervals = item.getJSONObject(BIntervalNavigatorItem.TIME_INTERVALS);
			if (timeIntervals.has(BIntervalNavigatorItem.DAY_KEY)) {
				timeIntervalDay = BTimeInterval.make(timeIntervals.getString(BIntervalNavigatorItem.DAY_KEY));
			}
			if (timeIntervals.has(BIntervalNavigatorItem.WEEK_KEY)) {
				timeIntervalWeek = BTimeInterval.make(timeIntervals.getString(BIntervalNavigatorItem.WEEK_KEY));
			}
			if (timeIntervals.has(BIntervalNavigatorItem.MONTH_KEY)) {
				timeIntervalMonth = BTimeInterval.make(timeIntervals.getString(BIntervalNavigatorItem.MONTH_KEY));
			}
			if (timeIntervals.has(BIntervalNavigatorItem.YEAR_KEY)) {
				timeIntervalYear = BTimeInterval.make(timeIntervals.getString(BIntervalNavigatorItem.YEAR_KEY));
			}
			if (timeIntervals.has(BIntervalNavigatorItem.YEAR5_KEY)) {
				timeInterval5Year = BTimeInterval.make(timeIntervals.getString(BIntervalNavigatorItem.YEAR5_KEY));
			}
		}
		BUser user = BUser.getCurrentAuthenticatedUser();
		dayTimeIntervalFE.loadValue(timeIntervalDay,
				new BasicContext(user, BFacets.make(BIntervalNavigatorItem.RANGE, dayIntervalsRange)));
		attachValueChanged(dayTimeIntervalFE);
		weekTimeIntervalFE.loadValue(timeIntervalWeek,
				new BasicContext(user, BFacets.make(BIntervalNavigatorItem.RANGE, weekIntervalsRange)));
		attachValueChanged(weekTimeIntervalFE);
		monthTimeIntervalFE.loadValue(timeIntervalMonth,
				new BasicContext(user, BFacets.make(BIntervalNavigatorItem.RANGE, monthIntervalsRange)));
		attachValueChanged(monthTimeIntervalFE);
		yearTimeIntervalFE.loadValue(timeIntervalYear,
				new BasicContext(user, BFacets.make(BIntervalNavigatorItem.RANGE, yearIntervalsRange)));
		attachValueChanged(yearTimeIntervalFE);
		year5TimeIntervalFE.loadValue(timeInterval5Year,
				new BasicContext(user, BFacets.make(BIntervalNavigatorItem.RANGE, year5IntervalsRange)));
		attachValueChanged(year5TimeIntervalFE);
	}

	// Clears every period checkbox except ch, leaving ch as the only one ticked.
	private void uncheckRemaining(BCheckBox ch) {
		if (!ch.equals(dayFE)) {
			dayFE.setSelected(false);
		}
		if (!ch.equals(weekFE)) {
			weekFE.setSelected(false);
		}
		if (!ch.equals(monthFE)) {
			monthFE.setSelected(false);
		}
		if (!ch.equals(yearFE)) {
			yearFE.setSelected(false);
		}
		if (!ch.equals(year5FE)) {
			year5FE.setSelected(false);
		}
	}

	// When ch is ticked, it becomes the selection and the others are cleared. When ch is unticked
	// and it is the current selection, it is ticked again, so exactly one box stays ticked. For
	// example, with week selected, ticking month clears week; unticking month afterwards ticks it
	// back. Both paths mark the data source modified.
	private void setCheckboxCommand(BCheckBox ch) {
		ToggleCommand command = new ToggleCommand(this, "") {
			@Override
			public CommandArtifact doInvoke() throws Exception {
				if (ch.isSelected()) {
					BIntervalNavigatorItem.this.selected = ch;
					uncheckRemaining(ch);
				} else {
					if (ch.equals(BIntervalNavigatorItem.this.selected)) {
						ch.setSelected(true);
					}
				}
				dataSource.setModified();
				return null;
			}
		};
		ch.setCommand(command, false, false);
	}

	// Links the editor's pluginModified topic to the valuesChanged action, so each edit in the
	// editor ends in dataSource.setModified().
	private void attachValueChanged(BWbFieldEditor src) {
		linkTo(src, BWbFieldEditor.pluginModified, valuesChanged);
	}

	private void attachValueChanged() {
		setCheckboxCommand(dayFE);
		setCheckboxCommand(weekFE);
		setCheckboxCommand(monthFE);
		setCheckboxCommand(yearFE);
		setCheckboxCommand(year5FE);
	}

	public void doValuesChanged() {
		dataSource.setModified();
	}

	public void doUpdate() {
	}

	// Checks the boxes from day to five years and returns the name for the first ticked one. If
	// none is ticked, it returns YEAR5.
	public String getChoosenPeriod() {
		if (dayFE.getSelected()) {
			return DAY;
		} else if (weekFE.getSelected()) {
			return WEEK;
		} else if (monthFE.getSelected()) {
			return MONTH;
		} else if (yearFE.getSelected()) {
			return YEAR;
		} else {
			return YEAR5;
		}
	}

	// Produces {period, timeIntervals:{day, week, month, year, year5}}, the same shape the
	// constructor accepts. Each editor's saved value is cast to BTimeInterval and stored in its
	// encoded string form.
	public JSONObject toJson() throws Exception {
		JSONObject periodAndIntervals = new JSONObject();
		periodAndIntervals.put(PERIOD, getChoosenPeriod());
		BTimeInterval dayInterval = (BTimeInterval) dayTimeIntervalFE.saveValue();
		BTimeInterval weekInterval = (BTimeInterval) weekTimeIntervalFE.saveValue();
		BTimeInterval monthInterval = (BTimeInterval) monthTimeIntervalFE.saveValue();
		BTimeInterval yearInterval = (BTimeInterval) yearTimeIntervalFE.saveValue();
		BTimeInterval year5Interval = (BTimeInterval) year5TimeIntervalFE.saveValue();
		JSONObject timeIntervals = new JSONObject();
		timeIntervals.put(DAY_KEY, dayInterval.encodeToString());
		timeIntervals.put(WEEK_KEY, weekInterval.encodeToString());
		timeIntervals.put(MONTH_KEY, monthInterval.encodeToString());
		timeIntervals.put(YEAR_KEY, yearInterval.encodeToString());
		timeIntervals.put(YEAR5_KEY, year5Interval.encodeToString());
		periodAndIntervals.put(TIME_INTERVALS, timeIntervals);
		return periodAndIntervals;
	}

}
