/*
 * A Workbench folder manager that lists folders, sites and meter aggregators under a target
 * component, with a learn pane of history devices and their histories taken from the session's
 * history space. Each chosen history can become its own BMeterAggregator through the standard add,
 * or several selected histories can go into one aggregator through "Add group", which wraps them
 * in a MeterAggEntry before Learn.toRow fills the meters, facets and name of the new row. Control
 * adds commands that run the calculate action of the selected aggregators and that expand the nav
 * tree to the current target, and double-clicking a folder or site reloads the owning site
 * architect there. doLoadValue records the target, and init runs discovery against that target's
 * session, so the learn roots always follow the loaded component.
 */
package com.telritec.n4energymanager.architect;

import com.telritec.n4energymanager.meteraggregator.BMeter;
import com.telritec.n4energymanager.meteraggregator.BMeterAggregator;
import com.telritec.n4energymanager.site.BSite;
import com.telritec.n4energymanager.util.EV;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;

import javax.baja.driver.history.BArchiveDescriptor;
import javax.baja.driver.ui.history.NavNameColumn;
import javax.baja.gx.BImage;
import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.units.BUnit;
import javax.baja.util.BFolder;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;
import javax.baja.workbench.mgr.folder.BFolderManager;
import javax.baja.workbench.mgr.folder.FolderController;
import javax.baja.workbench.mgr.folder.FolderModel;

@NiagaraType
public class BSiteManagerView extends BFolderManager {

    //region Constructors
    public BSiteManagerView() {}
    
    /**
     * Keeps the architect that the double-click reload, the "Go to Current Path" command and the
     * error dialog in toRow all use.
     */
    public BSiteManagerView(BSiteArchitect siteArchitect) {
        this.siteArchitect = siteArchitect;
    }
    
    //endregion

    //region Static Variables and Constants
    
    public javax.baja.sys.Type getType() {
        return TYPE;
    }

    public static final javax.baja.sys.Type TYPE = Sys.loadType(BSiteManagerView.class);
    
    
    //endregion

    //region Loading
    @Override
    public void doLoadValue(BObject obj, Context cx) {
        // Stored before the superclass load so that the table title and discovery, which both read
        // target, see the component being loaded.
        target = obj;
        super.doLoadValue(obj, cx);
    }
    
    @Override
    protected void init() {
        super.init();
        try {
            // Discovery runs as soon as the manager is initialised, so the learn pane is filled
            // without pressing Discover; any exception is only logged at FINEST and the view still
            // opens.
            getController().doDiscover(null);
        }
        catch (Exception e) {
            EV.LOG.log(Level.FINEST, e.getMessage(), e);
        }
    }

    //endregion

    //region State Management

    protected MgrController makeController()
    {
        return new Control(this);
    }

    protected MgrModel makeModel()
    {
        return new Model(this);
    }

    protected MgrLearn makeLearn()
    {
        return new Learn(this);
    }

    protected MgrState makeState()
    {
        return new State();
    }

    //endregion


    //region subclass

    private class HistoryNavNameCol
        extends NavNameColumn
    {
        public HistoryNavNameCol(String displayName)
        {
            super(displayName);
        }

        /**
         * History devices and histories are nav nodes, so they show their nav display name for the
         * current context; any other row falls back to the standard nav name column.
         */
        public Object get(Object row)
        {
            if (row instanceof BINavNode)
            {
                return ((BINavNode) row).getNavDisplayName(getCurrentContext());
            }
            else
            {
                return super.get(row);
            }
        }
    }

    //endregion

    //region Learn subclass

    class Learn
        extends MgrLearn
    {

        public Learn(BAbstractManager manager)
        {
            super(manager);
        }


        //region Columns

        protected MgrColumn[] makeColumns()
        {
            return new MgrColumn[]{
                new HistoryNavNameCol("historyId"),
            };
        }

        //endregion

        //region Discovery

        public Object[] getDiscovery(BComponent target) {
            // Resolves the "history:" ord against the target's session to reach the history space,
            // and returns its devices as the top-level learn roots; when the ord does not resolve,
            // the learn pane gets an empty array instead of an exception.
            BHistorySpace space = null;
            BISession session = target.getSession();
            BOrd spaceOrd = BOrd.make("history:");
            try{
                space = (BHistorySpace)spaceOrd.resolve((BObject)session).get();
            }
            catch(UnresolvedException e){
                EV.LOG.log(Level.FINEST, e.getMessage(), e);
                EV.LOG.finest("unresolved prd "+spaceOrd);
            }

            if( space == null )
                return new Object[0];

            return space.listDevices();
        }

        protected BWidget makeJobBar()
        {
            // No job bar widget is supplied, since discovery here is a direct lookup rather than a
            // job.
            return null;
        }


        //endregion

        //region Icons and Formatting

        public BImage getIcon(Object discovery) {
            if( discovery instanceof BIHistory )
                return historyIcon;
            if( discovery instanceof BHistoryDevice )
                return deviceIcon;
            return null;
        }

        /**
         * Depths 0 and 1 can be expanded, which covers the device level and the histories under
         * it.
         */
        public boolean isDepthExpandable(int depth) {
            return depth < 2;
        }

        /**
         * Devices are groups and have children; histories are leaves, so only they can become
         * meters.
         */
        public boolean isGroup(Object discovery) {
            return  discovery instanceof BHistoryDevice;
        }

        public boolean hasChildren(Object discovery) {
            return isGroup(discovery);
        }

        public Object[] getChildren(Object discovery) {
            if (discovery instanceof BHistoryDevice) {
                EV.LOG.fine("get children "+Arrays.toString(((BHistoryDevice) discovery).getNavChildren()));
                return ((BHistoryDevice) discovery).getNavChildren();
            }
            return super.getChildren(discovery);
        }

        //endregion

        //region Guess

        public boolean isMatchable(Object discovery, BComponent database) {
            // Devices never match an existing row; a history matches only a BArchiveDescriptor
            // component.
            if (discovery instanceof BHistoryDevice) {
                return false;
            }

            return discovery instanceof BIHistory && database instanceof BArchiveDescriptor;
        }

        //endregion

        //region Add

        public MgrTypeInfo[] toTypes(Object discovery)
        {
            // Every discovery, a single history or a group entry, is added as a BMeterAggregator.
            return new MgrTypeInfo[] { MgrTypeInfo.make(BMeterAggregator.TYPE) };
        }

        /**
         * A group entry gives one BMeter per history in its array; a single history gives one
         * meter; anything else, such as a device, shows an error dialog and returns with the row
         * cells unset.
         */
        public void toRow(Object discovery, MgrEditRow row) throws Exception
        {
            BIHistory history = null;
            Set<BUnit> units = new HashSet<>(5);
            if (discovery instanceof  MeterAggEntry) {
                MeterAggEntry e = (MeterAggEntry)discovery;
                // The loop below reassigns history, so after it history is the last one in the
                // group, and that history supplies the default name.
                history = (BIHistory)e.discovery[0];
                BVector v = new BVector();
                for (int i=0 ; i < e.noOfMeters ; i++) {
                    history = (BIHistory)e.discovery[i];
                    // Each meter points at its history through an ord, e.g. an id "/Station/Main"
                    // gives "history:/Station/Main".
                    BMeter meter = new BMeter(BOrd.make( "history:" + history.getId()));
                    units.add(getUnit(history));
                    v.add(null, meter);
                }
                // The unnamed meters go into the hidden meters column; MetersCol.save later copies
                // them into the aggregator.
                row.setCell(meters, v);
            }
            else {
                if (!(discovery instanceof BIHistory)) {
                    BDialog.error(siteArchitect, "Choose a history !!! ");
                    return;
                }
                history = (BIHistory)discovery;
                BVector v = new BVector();
                BMeter meter = new BMeter(BOrd.make( "history:" + history.getId()));
                v.add(null, meter);
                row.setCell(meters, v);
                units.add(getUnit(history));
            }

            // The row target is the new aggregator created from the type returned by toTypes.
            BMeterAggregator agg = (BMeterAggregator)row.getTarget();
            // A one-element array lets the lambdas below replace the facets while the variable
            // stays effectively final.
            BFacets[] aggFacets = { agg.defaultFacets() };
            // Units are merged: {kWh} gives units=kWh, {kWh, NULL} also gives kWh, while {kWh, W}
            // or three units leave the aggregator's default facets unchanged.
            if (units.size() == 1) {
                Optional<BUnit> first = units.stream().findFirst();
                first.ifPresent(unit -> aggFacets[0] = BFacets.make(aggFacets[0], BFacets.make("units", unit)));
            }
            else if (units.size() == 2 && units.contains(BUnit.NULL)) {
                Optional<BUnit> first = units.stream().filter(u -> !u.equals(BUnit.NULL)).findFirst();
                first.ifPresent(unit -> aggFacets[0] = BFacets.make(aggFacets[0], BFacets.make("units", first.get())));
            }

            row.setCell(facets, aggFacets[0]);
            // The default name drops the leading character and flattens the id, e.g.
            // "/Station/Main Meter" becomes "Station_MainMeter".
            String name = history.getId().toString();
            name = name.substring(1);
            name = name.replace('/','_');
            name = name.replace(" ", "");
            row.setDefaultName(name);
        }

        /**
         * A history without valueFacets counts as BUnit.DEFAULT, while facets that lack a units
         * entry give BUnit.NULL, the value the merge above ignores when paired with one other
         * unit.
         */
        private BUnit getUnit(BIHistory history) {
            BFacets valueFacets = (BFacets) history.getConfig().get("valueFacets");
            if (Objects.isNull(valueFacets)) {
                return BUnit.DEFAULT;
            }

            return (BUnit) valueFacets.get("units", BUnit.NULL);
        }


        //endregion

        //region Variables
        private final BImage historyIcon = BImage.make(BIcon.std("history.png"));
        private final BImage deviceIcon = BImage.make(BIcon.std("device.png"));

        //endregion
    }

    //endregion

    //region Control subclass

    class Control
        extends FolderController
    {

        /**
         * The three extra commands are built here with the flag sets shown, and makeCommands lists
         * them.
         */
        public Control(BFolderManager manager)
        {
            super(manager);
            this.addGroup = new AddGroup(manager);
            this.addGroup.setFlags(23);
            this.loadTotals = new LoadTotals(manager);
            this.loadTotals.setFlags(23);
            this.syncNav = new SyncNav(manager);
            this.syncNav.setFlags(7);
        }


        /**
         * In the managed table view, double clicking a folder or Site row reloads
         * the site architect at that component.
         */
        public void cellDoubleClicked(BMgrTable table, BMouseEvent event, int row, int col)
        {
            // Folder rows (the model's folder type) and BSite rows reload the site architect at
            // that component's slot ord when a shell exists; every other row keeps the default
            // double-click behaviour.
            FolderModel model = (FolderModel)getManager().getModel();
            javax.baja.sys.Type folderType = model.getFolderType();
            BComponent comp = getTable().getComponentAt(row);
            BWbShell shell = getManager().getWbShell();
            if (comp != null && (comp.getType().is(folderType) ||  comp instanceof BSite) && shell != null){
                siteArchitect.reload(comp.getSlotPathOrd());
                return;
            }

            super.cellDoubleClicked(table, event, row, col);
        }

        public CommandArtifact doDiscover(Context cx)
                throws Exception
        {
            // After the standard discovery, the learn roots are rebuilt from the history space of
            // the current target; returning null leaves nothing to undo.
            super.doDiscover(cx);
            Learn learn = (Learn)getManager().getLearn();
            learn.updateRoots(learn.getDiscovery((BComponent)target));
            return null;
        }

        public void updateCommands()
        {
            super.updateCommands();
            // "Add group" is enabled only while Add is enabled and more than one learn row is
            // selected.
            if (add.isEnabled())
            {
                int[] learnSel = getLearnSelectedRows();
                addGroup.setEnabled(learnSel.length > 1);
            } else
            {
                addGroup.setEnabled(false);
            }
            // "Load Totals" needs at least one selected non-folder component; doInvoke then
            // filters the selection down to aggregators.
            BComponent[] selectedComponentsWithoutFolders = getSelectedComponentsWithoutFolders();
            if (selectedComponentsWithoutFolders != null && selectedComponentsWithoutFolders.length > 0) {
                loadTotals.setEnabled(true);
            }
            else {
                loadTotals.setEnabled(false);
            }
        }


        protected IMgrCommand[] makeCommands()
        {
            // The order of this array is the order in which the commands are offered.
            return (new IMgrCommand[] {
                newCommand, edit, discover, add, addGroup, newFolder, loadTotals, syncNav
            });
        }


        protected CommandArtifact doAddGroup(Object discovery[], Context cx)
                throws Exception
        {
            // Only one row is ever added: at the first discovery that has a type, every BIHistory
            // of the whole selection goes into one entry and the loop breaks, e.g. a selection of
            // device D plus histories H1 and H2 yields one aggregator with two meters.
            MgrEdit edit = makeEdit(add.getLabel());
            for(int i = 0; i < discovery.length; i++){
                Object dis = discovery[i];

                MgrTypeInfo types[] = getManager().getLearn().toTypes(dis);
                if(types == null || types.length == 0)
                    continue;

                MeterAggEntry e = new MeterAggEntry();
                e.discovery = Arrays.stream(discovery).filter(d -> d instanceof BIHistory).toArray();
                e.noOfMeters = e.discovery.length;
                MgrEditRow row = edit.addRow(e, types);
                getManager().getLearn().toRow(e, row);
                break;
            }

            // The edit holds the single prepared row and completes the add when invoked.
            return edit.invoke(cx);
        }

        //region Subclass
        class AddGroup
            extends MgrCommand
        {

            public AddGroup(BWidget owner)
            {
                super(owner, "Add group");
            }

            public CommandArtifact doInvoke()
                    throws Exception
            {
                // Uses the learn table's selection and does nothing when there is no learn pane or
                // nothing is selected.
                if(Control.this.getManager().getLearn() != null)
                {
                    Object dis[] = getLearnTable().getSelectedObjects();
                    if(dis.length > 0)
                        return doAddGroup(dis, null);
                }
                return null;
            }

            /**
             * Merging with another command always keeps this one.
             */
            public Command doMerge(Command c)
            {
                return this;
            }

        }

        class LoadTotals
                extends MgrCommand
        {

            public LoadTotals(BWidget owner)
            {
                super(owner, "Load Totals");
            }

            public CommandArtifact doInvoke()
                    throws Exception
            {

                // Compares the type by equality, so only components whose type is exactly
                // BMeterAggregator have their calculate action invoked, with a null argument.
                Object dis[] = getSelectedComponents();

                if (dis.length > 0) {
                    for (int i=0; i<dis.length ; i++) {
                        BObject obj = (BObject)dis[i];
                        if (obj.getType().equals(BMeterAggregator.TYPE)) {
                            BMeterAggregator agg = ((BMeterAggregator) obj);
                            agg.invoke(BMeterAggregator.calculate, null);
                        }
                    }
                }

                return null;
            }

            public Command doMerge(Command c)
            {
                return this;
            }

        }

        /**
         * Expand all the way down to the current target
         * in the Nav tree.
         */
        class SyncNav
                extends MgrCommand
        {
            public SyncNav(BWidget owner)
            {
                super(owner, "Go to Current Path");
            }

            public CommandArtifact doInvoke()
                    throws Exception
            {

                // Expands the architect's nav tree down to the slot ord of the loaded target,
                // which must be a component.
                siteArchitect.expandToNavNode(((BComponent)target).getSlotPathOrd());
                return null;
            }

            public Command doMerge(Command c)
            {
                return this;
            }

        }
        //endregion
        
        //region Variables
        private AddGroup addGroup;
        private LoadTotals loadTotals;
        private SyncNav syncNav;
        //endregion
        
    }

    //endregion

    //region Model subclass

    class Model
        extends FolderModel
    {

        public Model(BFolderManager manager)
        {
            super(manager);
        }

        /**
         * The table shows only folders, sites and meter aggregators found under the target.
         */
        public javax.baja.sys.Type[] getIncludeTypes()
        {
            Array a = new Array(javax.baja.sys.Type.class);
            a.add(BFolder.TYPE);
            a.add(BSite.TYPE);
            a.add(BMeterAggregator.TYPE);
            return (javax.baja.sys.Type[])a.trim();
        }

        public javax.baja.sys.Type getFolderType()
        {
            return BFolder.TYPE;
        }

        protected MgrColumn[] makeColumns()
        {
            return cols;
        }

        /**
         * The New command offers only meter aggregators.
         */
        public MgrTypeInfo[] getNewTypes()
        {
            Array a = new Array(MgrTypeInfo.class);
            a.add(MgrTypeInfo.make(BMeterAggregator.TYPE));
            return (MgrTypeInfo[])a.trim();
        }

        public int getSubscribeDepth()
        {
            return 2;
        }

        protected String makeTableTitle()
        {
            // The title shows the slot ord of the loaded component, so the user can see which path
            // is open.
            if (target instanceof BComponent)
                return "Current path : " + ((BComponent) target).getSlotPathOrd();
            else
                return super.makeTableTitle();
        }
    }

    //endregion

    //region State subclass

    class State
        extends MgrState
    {

        State()
        {
        }

        /**
         * Copies the manager's last learn roots into this state so they survive navigation away
         * and back.
         */
        protected void saveForOrd(BFolderManager m)
        {
            super.saveForOrd(m);
            BSiteManagerView manager = (BSiteManagerView)m;
            lastLearn = manager.lastLearn;
        }

        protected void restoreForOrd(BFolderManager m)
        {
            // Learn roots are restored and the learn pane refreshed only when roots were saved;
            // otherwise the roots built by discovery stay.
            super.restoreForOrd(m);
            BSiteManagerView manager = (BSiteManagerView)m;
            if(lastLearn != null)
            {
                manager.lastLearn = lastLearn;
                manager.getLearn().updateRoots(lastLearn);
            }
        }

        //region Variables
        private Object lastLearn[];


        //endregion
    }

    //endregion

    private static class MeterAggEntry {
        /**
         * noOfMeters is set by doAddGroup to the length of discovery, which holds only histories,
         * and toRow loops up to it.
         */
        private int noOfMeters = 0;
        private Object[] discovery;
    }

    //region Column classes

    class MetersCol extends javax.baja.workbench.mgr.MgrColumn {

        protected MetersCol(String displayName)
        {
            // Editable but unseen: hidden in the table, yet present in the edit dialog.
            super(displayName, MgrColumn.EDITABLE | MgrColumn.UNSEEN);
        }

        public Object get(Object row)
        {
            // Leases the aggregator so its children are loaded, then returns its live BMeter
            // children keyed by name.
            BMeterAggregator agg = ((BMeterAggregator)row);
            agg.lease();
            BComponent[] children = agg.getChildren(BMeter.class);
            BVector v = new BVector();
            if (children != null) {
                for (int i=0 ; i<children.length; i++) {
                    v.add(children[i].getName(), children[i]);
                }
            }
            return v;
        }

        public BValue load(MgrEditRow row)
                throws Exception
        {
            // Same as get, but the meters are copies, so edits do not touch the aggregator until
            // save.
            BMeterAggregator agg = ((BMeterAggregator)row.getTarget());
            agg.lease();
            BComponent[] children = agg.getChildren(BMeter.class);
            BVector v = new BVector();
            if (children != null) {
                for (int i=0 ; i<children.length; i++) {
                    v.add(children[i].getName(), children[i].newCopy());
                }
            }
            return v;
        }

        public BWbEditor toEditor(MgrEditRow rows[], int colIndex, BWbEditor currentEditor)
                throws Exception
        {
            // Only a single row can be edited; for several rows no editor is returned.
            if(rows.length > 1)
                return null;

            BVector v = (BVector)rows[0].getCell(colIndex);
            BWbFieldEditor editor = (BWbFieldEditor)currentEditor;

            if(editor == null)
                editor = BWbFieldEditor.makeFor(v);

            BFacets facets = BFacets.make("fieldWidth", BInteger.make(60));
            editor.loadValue(v, facets);
            return editor;
        }

        public void fromEditor(MgrEditRow rows[], int colIndex, BWbEditor editor)
                throws Exception
        {
            // The edited vector is written to every row passed in.
            BValue val = (BValue)editor.saveValue();
            for(int i = 0; i < rows.length; i++)
                rows[i].setCell(colIndex, val);

        }

        public void save(MgrEditRow row, BValue value, Context cx)
                throws Exception
        {
            // A meter whose name already exists on the aggregator replaces that slot with a copy;
            // otherwise a copy is added under a generated name; meters missing from the vector
            // stay on the aggregator.
            BVector meterColl = (BVector)value;

            BComponent childMeters[] = meterColl.getChildComponents();
            if(childMeters == null)
                return;
            BComponent agg = row.getTarget();
            for(int i = 0; i < childMeters.length; i++)
                if(agg.get( childMeters[i].getName() ) != null){
                    agg.set(childMeters[i].getName(),  childMeters[i].newCopy(), cx);
                }
                else
                    agg.add(null,  childMeters[i].newCopy(), cx);

        }
    }

    //endregion

    //region Name column

    public static class Name
            extends MgrColumn.Name
    {

        public BWbEditor toEditor(MgrEditRow rows[], int colIndex, BWbEditor currentEditor)
        {
            // Edits exactly one row and shows the unescaped slot name, e.g. "Main$20Meter" appears
            // as "Main Meter", with min 1, max 40 and width 30 facets.
            if(rows.length != 1)
                return null;
            BString name = (BString)rows[0].getCell(colIndex);
            BString displayName = BString.make(SlotPath.unescape(name.toString()));
            BWbFieldEditor editor = (BWbFieldEditor)currentEditor;
            if(editor == null)
                editor = BWbFieldEditor.makeFor(displayName);
            BFacets facets = BFacets.make("min", BInteger.make(1), 
                                          "max", BInteger.make(40), 
                                          "fieldWidth", BInteger.make(30));
            editor.loadValue(displayName, facets);
            return editor;
        }

    }

    //endregion

    //region Variables

    private BSiteArchitect siteArchitect;
    private BObject target;
    private MgrColumn colPath = new MgrColumn.Path(MgrColumn.UNSEEN);
    private MgrColumn colName = new Name();
    private MgrColumn colType = new MgrColumn.Type();
    /**
     * Read-only, so the count comes from the aggregator itself.
     */
    private MgrColumn numberOfInputMeters = new MgrColumn.Prop(BMeterAggregator.numberOfInputMeters, MgrColumn.READONLY);
    private MgrColumn meters = new MetersCol("Meters");
    /**
     * Editable facets; toRow fills this cell with the merged units.
     */
    private MgrColumn facets = new MgrColumn.Prop(BMeterAggregator.facets, MgrColumn.EDITABLE);
    /**
     * The order here is the table's column order; path and meters are hidden, and the last column
     * shows the read-only exceededMeterLimit property.
     */
    private MgrColumn cols[] = {
        colName, colType, colPath , numberOfInputMeters, meters, facets, new MgrColumn.Prop(BMeterAggregator.exceededMeterLimit, MgrColumn.READONLY)
    };
    /**
     * Saved into and restored from State across navigation; when set, it replaces the learn roots
     * on restore.
     */
    private Object lastLearn[] = null;
    //endregion

}
