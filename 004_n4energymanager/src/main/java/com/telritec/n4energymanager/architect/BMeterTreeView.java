package com.telritec.n4energymanager.architect;

import com.telritec.n4energymanager.meterTree.BSiteHierarchy;
import com.telritec.n4energymanager.meteraggregator.BMeterAggregator;
import com.telritec.n4energymanager.util.EV;
import com.tridium.workbench.fieldeditors.BDateFE;
import com.tridium.workbench.fieldeditors.gx.BColorFE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.BSize;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.CommandEvent;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.pane.BTreePane;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.util.BAuxWidget;
import javax.baja.workbench.view.BWbView;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "defaultAggregator", type = "BOrd", defaultValue = "BOrd.DEFAULT"),
  @NiagaraProperty(name = "sideBarOpen", type = "boolean", defaultValue = "true"),
  @NiagaraProperty(name = "lockSideBar", type = "boolean", defaultValue = "false"),
  @NiagaraProperty(name = "bgColor", type = "BBrush", defaultValue = "BBrush.NULL"),
  @NiagaraProperty(name = "buttonColor", type = "BBrush", defaultValue = "BColor.make(0xff1c1c1c).toBrush()"),
  @NiagaraProperty(name = "textColor", type = "BBrush", defaultValue = "BColor.black.toBrush()"),
  @NiagaraProperty(name = "expandTree", type = "boolean", defaultValue = "true"),
  @NiagaraProperty(name = "siteName", type = "String", defaultValue = ""),
  @NiagaraProperty(name = "showSchedules", type = "boolean", defaultValue = "true")
})
@NiagaraActions({
  // Invoked through the links made for each row's color and date editors; the changes are stored
  // by doColorChanged and doDateChanged.
  @NiagaraAction(name = "colorChanged"),
  @NiagaraAction(name = "dateChanged"),})
public class BMeterTreeView extends BWbView {

//region Property "defaultAggregator"

  /**
   * Slot for the {@code defaultAggregator} property.
   * @see #getDefaultAggregator
   * @see #setDefaultAggregator
   */
  public static final Property defaultAggregator = newProperty(0, BOrd.DEFAULT, null);

  /**
   * Get the {@code defaultAggregator} property.
   * @see #defaultAggregator
   */
  public BOrd getDefaultAggregator() { return (BOrd)get(defaultAggregator); }

  /**
   * Set the {@code defaultAggregator} property.
   * @see #defaultAggregator
   */
  public void setDefaultAggregator(BOrd v) { set(defaultAggregator, v, null); }

//endregion Property "defaultAggregator"

//region Property "sideBarOpen"

  /**
   * Slot for the {@code sideBarOpen} property.
   * @see #getSideBarOpen
   * @see #setSideBarOpen
   */
  public static final Property sideBarOpen = newProperty(0, true, null);

  /**
   * Get the {@code sideBarOpen} property.
   * @see #sideBarOpen
   */
  public boolean getSideBarOpen() { return getBoolean(sideBarOpen); }

  /**
   * Set the {@code sideBarOpen} property.
   * @see #sideBarOpen
   */
  public void setSideBarOpen(boolean v) { setBoolean(sideBarOpen, v, null); }

//endregion Property "sideBarOpen"

//region Property "lockSideBar"

  /**
   * Slot for the {@code lockSideBar} property.
   * @see #getLockSideBar
   * @see #setLockSideBar
   */
  public static final Property lockSideBar = newProperty(0, false, null);

  /**
   * Get the {@code lockSideBar} property.
   * @see #lockSideBar
   */
  public boolean getLockSideBar() { return getBoolean(lockSideBar); }

  /**
   * Set the {@code lockSideBar} property.
   * @see #lockSideBar
   */
  public void setLockSideBar(boolean v) { setBoolean(lockSideBar, v, null); }

//endregion Property "lockSideBar"

//region Property "bgColor"

  /**
   * Slot for the {@code bgColor} property.
   * background color of view
   * @see #getBgColor
   * @see #setBgColor
   */
  public static final Property bgColor = newProperty(0, BBrush.NULL, null);

  /**
   * Get the {@code bgColor} property.
   * background color of view
   * @see #bgColor
   */
  public BBrush getBgColor() { return (BBrush)get(bgColor); }

  /**
   * Set the {@code bgColor} property.
   * background color of view
   * @see #bgColor
   */
  public void setBgColor(BBrush v) { set(bgColor, v, null); }

//endregion Property "bgColor"

//region Property "buttonColor"

  /**
   * Slot for the {@code buttonColor} property.
   * @see #getButtonColor
   * @see #setButtonColor
   */
  public static final Property buttonColor = newProperty(0, BColor.make(0xff1c1c1c).toBrush(), null);

  /**
   * Get the {@code buttonColor} property.
   * @see #buttonColor
   */
  public BBrush getButtonColor() { return (BBrush)get(buttonColor); }

  /**
   * Set the {@code buttonColor} property.
   * @see #buttonColor
   */
  public void setButtonColor(BBrush v) { set(buttonColor, v, null); }

//endregion Property "buttonColor"

//region Property "textColor"

  /**
   * Slot for the {@code textColor} property.
   * @see #getTextColor
   * @see #setTextColor
   */
  public static final Property textColor = newProperty(0, BColor.black.toBrush(), null);

  /**
   * Get the {@code textColor} property.
   * @see #textColor
   */
  public BBrush getTextColor() { return (BBrush)get(textColor); }

  /**
   * Set the {@code textColor} property.
   * @see #textColor
   */
  public void setTextColor(BBrush v) { set(textColor, v, null); }

//endregion Property "textColor"

//region Property "expandTree"

  /**
   * Slot for the {@code expandTree} property.
   * ensures that the containing tree is totally expanded or not is totally collapsed
   * @see #getExpandTree
   * @see #setExpandTree
   */
  public static final Property expandTree = newProperty(0, true, null);

  /**
   * Get the {@code expandTree} property.
   * ensures that the containing tree is totally expanded or not is totally collapsed
   * @see #expandTree
   */
  public boolean getExpandTree() { return getBoolean(expandTree); }

  /**
   * Set the {@code expandTree} property.
   * ensures that the containing tree is totally expanded or not is totally collapsed
   * @see #expandTree
   */
  public void setExpandTree(boolean v) { setBoolean(expandTree, v, null); }

//endregion Property "expandTree"

//region Property "siteName"

  /**
   * Slot for the {@code siteName} property.
   * site name to lookup; when empty the whole meter tree is shown
   * @see #getSiteName
   * @see #setSiteName
   */
  public static final Property siteName = newProperty(0, "", null);

  /**
   * Get the {@code siteName} property.
   * site name to lookup; when empty the whole meter tree is shown
   * @see #siteName
   */
  public String getSiteName() { return getString(siteName); }

  /**
   * Set the {@code siteName} property.
   * site name to lookup; when empty the whole meter tree is shown
   * @see #siteName
   */
  public void setSiteName(String v) { setString(siteName, v, null); }

//endregion Property "siteName"

//region Property "showSchedules"

  /**
   * Slot for the {@code showSchedules} property.
   * @see #getShowSchedules
   * @see #setShowSchedules
   */
  public static final Property showSchedules = newProperty(0, true, null);

  /**
   * Get the {@code showSchedules} property.
   * @see #showSchedules
   */
  public boolean getShowSchedules() { return getBoolean(showSchedules); }

  /**
   * Set the {@code showSchedules} property.
   * @see #showSchedules
   */
  public void setShowSchedules(boolean v) { setBoolean(showSchedules, v, null); }

//endregion Property "showSchedules"

//region Action "colorChanged"

  /**
   * Slot for the {@code colorChanged} action.
   * @see #colorChanged()
   */
  public static final Action colorChanged = newAction(0, null);

  /**
   * Invoke the {@code colorChanged} action.
   * @see #colorChanged
   */
  public void colorChanged() { invoke(colorChanged, null, null); }

//endregion Action "colorChanged"

//region Action "dateChanged"

  /**
   * Slot for the {@code dateChanged} action.
   * @see #dateChanged()
   */
  public static final Action dateChanged = newAction(0, null);

  /**
   * Invoke the {@code dateChanged} action.
   * @see #dateChanged
   */
  public void dateChanged() { invoke(dateChanged, null, null); }

//endregion Action "dateChanged"

//region Type

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BMeterTreeView.class);

//endregion Type

//*********************************************************************************************
// $Tree Model Visualisation
//*********************************************************************************************

  private BSplitPane splitPane; // splits the view into 2 panes
  private BGridPane selectedGrid; // grid that has the added tree nodes
  private BTree tree = new BTree(); // the tree to be added to the left panel
  private BDialog popUp; // details dialog, closed when the view is stopped
  private BSiteHierarchy meterHeirarchy; // the data container that holds the site hierarchy
  private BConstrainedPane buttonHolder; // the container to hold the toggle button

  /**
   * Will initialise the <code>selectedGrid</code> as well
   * as <code>splitPane</code> and define their properties.
   */
  private void initPanes() {
    selectedGrid = new BGridPane(1);
    selectedGrid.setBandBrush(BColor.silver.toBrush());
    // let the colum strech to fill up all the available space if required
    selectedGrid.setStretchColumn(1);
    selectedGrid.setValign(BValign.top);
    selectedGrid.setHalign(BHalign.left);
    selectedGrid.setColorRows(true);
    // split pane that splits the view into 2 vertical sections
    splitPane = new BSplitPane();
    // Position 0 hides the side pane when the sidebar starts closed; otherwise the divider starts
    // at 20.
    splitPane.setDividerWidth(5.0);
    if (!getSideBarOpen()) {
      splitPane.setDividerPosition(0);
    } else {
      splitPane.setDividerPosition(20.0);
    }
  }

  /**
   * Paints a heading bar with the given title and colors via <code>BAuxWidget</code>.
   */
  private class HeadingSupport extends BAuxWidget.Support {

    private String heading = ""; // the title for each side of the pane
    private BBrush bgColor = BBrush.NULL; // the background color of the side pane header
    private BBrush textColor = BBrush.NULL; // the text color of the side pane header

    /**
     * The simple constructor class
     * @param heading the title for each side of the pane
     * @param bgColor the background color of the side pane header
     * @param textColor the text color of the side pane header
     */
    public HeadingSupport(String heading, BBrush bgColor, BBrush textColor) {
      this.heading = heading;
      this.bgColor = bgColor;
      this.textColor = textColor;
    }

    /**
     * Preffered dimensions of the header
     * @return  the preffered size that the auxiliary widget wants to be
     */
    public BSize getPreferredSize() {
      // As wide as the widget holding this view, with a fixed height of 30.
      return BSize.make(((BWidget)BMeterTreeView.this.getParent()).getWidth(), 30);
    }

    /**
     *  Set the background and foreround colors as well as setting the heading text font.
     * @param g the graphics context
     * @param width the width of the parent widget
     * @param height the height of the parent widget
     */
    public void paint(Graphics g, double width, double height) {
      g.setBrush(bgColor);
      g.fillRect(0, 0, width, height);
      g.setFont(BFont.make(BFont.DEFAULT.getName(), 15));
      g.setBrush(textColor);
      // The baseline is placed at the font height so the size 15 text sits inside the 30 high bar.
      g.drawString(heading, 10, g.getFont().getHeight());
    }
  }

  /*
    Command meant to open a meter details dialog; currently does nothing
   */
  class OpenDetailsPopUp extends Command {

    public OpenDetailsPopUp(BWidget owner, String label) {
      super(owner, label);
    }

    public CommandArtifact doInvoke(CommandEvent event) throws Exception {
      return null;
    }
  }

  /**
   * Rebuilds the site hierarchy's meter tree and reloads the view to reflect the changes
   */
  class RebuildTree extends Command {

    public RebuildTree(BWidget owner, String label) {
      super(owner, label);
    }

    public CommandArtifact doInvoke(CommandEvent event) throws Exception {
      // rebuildMeterTree is async: wait for the rebuilt tree before reloading it
      meterHeirarchy.post(BSiteHierarchy.rebuildMeterTree, null, null).waitFor(10000);
      // Rebuilds the whole view from the hierarchy; the selected meters list is kept and shown
      // again.
      doLoadValue(meterHeirarchy, getCurrentContext());
      return null;
    }
  }

//*********************************************************************************************
//* Layout
//*********************************************************************************************

  private static void updatePopUp() {
  }

  /**
   * Builds the side pane holding the heading, the meter tree and the rebuild button.
   */
  private void initLayout() {
    initPanes();
    BEdgePane edge = new BEdgePane();
    // container to hold the meters heading and tree builder button
    BEdgePane availableMeterBorder = new BEdgePane();
    BTreePane availaleMetersTree = new BTreePane(tree);
    availableMeterBorder.setCenter(availaleMetersTree);
    BAuxWidget metAggHeading = new BAuxWidget(new HeadingSupport("Site Meter Tree", getBgColor(), getTextColor()));
    // add the heading and tree build button in a pane
    availableMeterBorder.setTop(metAggHeading);
    BButton rebuildTree = new BButton();
    // The two true flags make the button show the command's label and icon.
    rebuildTree.setCommand(new RebuildTree(this, "Rebuild Site Tree"), true, true);
    BBorderPane border = new BBorderPane(rebuildTree, 15.0, 0.0, 0.0, 0.0);
    availableMeterBorder.setBottom(border);
    edge.setCenter(availableMeterBorder);
    splitPane.setWidget1(edge);
    setContent(splitPane);
  }

  private boolean validateSiteName() {
    // A name of only spaces counts as empty, so the whole tree is shown.
    return !"".equals(getSiteName().trim());
  }

  /**
   * Loads the meter tree from the site hierarchy and builds the view.
   * If a site name is specified only that site's tree is used,
   * otherwise the whole meter tree is used.
   * <p>
   *
   * @param value   the incoming data value
   * @param context the data context
   */
  @Override
  protected void doLoadValue(BObject value, Context context) throws Exception {
    // Any other value is ignored and the view is left unbuilt.
    if (!(value instanceof BSiteHierarchy)) {
      return;
    }
    meterHeirarchy = (BSiteHierarchy)value;
    String newData;
    if (validateSiteName()) {
      // A named site shows only that site's subtree; otherwise the whole meter tree is loaded.
      newData = ((BString)meterHeirarchy.invoke(BSiteHierarchy.getSiteTree, BString.make(getSiteName()))).toString();
      setData(newData);
    } else {
      newData = ((BString)meterHeirarchy.invoke(BSiteHierarchy.getMeterTree, null)).toString();
      setData(newData);
    }
    // Building the model replaces rootFolder[0] with a new "Site" folder, so the builders below
    // must run after this line to fill the current root.
    TreeModel model = new TreeModel();
    try {
      XElem root = XParser.make(data).parse();
      // Top-level meters are added to "Site" before the folders, so they appear first in the tree.
      computeRootAggregators(root, rootFolder[0], model);
      compute(root, rootFolder[0], model);
    } catch (Exception e) {
      EV.LOG.log(Level.FINEST, e.getMessage(), e);
    }
    // Must be replaced before initLayout, which wraps the current tree field in its tree pane.
    tree = new BTree(model);
    tree.setController(new TreeController());
    initLayout();
    // Must follow initLayout, because initPanes there creates the selectedGrid this fills.
    updateSelectedMeters();
    // holds the button to either open or close the side pane
    BEdgePane contentEdge = new BEdgePane();
    BButton button;
    if (getSideBarOpen()) {
      button = new BButton(new SlideLeft(getMe()));
    } else {
      button = new BButton(new SlideRight(getMe()));
    }
    button.setButtonStyle(BButtonStyle.toolBar);
    // set the color of the arrow <,>
    button.setForeground(BColor.whiteSmoke.toBrush());
    button.setBackground(getButtonColor());
    buttonHolder = new BConstrainedPane(button);
    // if sidebar locked then change the divider and hide button
    if (getLockSideBar()) {
      splitPane.setDividerWidth(0);
      splitPane.setDividerPosition(0);
      buttonHolder.setVisible(false);
    }
    contentEdge.setLeft(buttonHolder);
    contentEdge.setCenter(selectedGrid);
    splitPane.setWidget2(contentEdge);
    // Relayout is skipped only at design time when no station is running.
    if (!isDesignTime() || Sys.getStation() != null) {
      splitPane.relayout();
      contentEdge.relayout();
    }
  }

  // Recurses through nested folder elements; a folder's direct meters are added before its
  // subfolders, and folders inside meters are never visited.
  private void compute(XElem root, BaseTreeNode node, TreeModel model) {
    XElem[] folder = root.elems("folder");
    if (folder != null && folder.length > 0) {
      for (int i = 0; i < folder.length; ++i) {
        FolderNode childFolder = new FolderNode(model, folder[i].get("name"));
        node.add(childFolder);
        XElem[] nestedMeters = folder[i].elems("meter");
        // add all meters immediate children of this <folder> node
        if (nestedMeters != null && nestedMeters.length > 0) {
          for (int j = 0; j < nestedMeters.length; j++) {
            addNestedMeter(nestedMeters[j], childFolder, model);
          }
        }
        // Navigate deeper into the node to search for <folder> and <meter> children
        compute(folder[i], childFolder, model);
      }
    }
  }

  // Only meter elements directly under the root become children of the "Site" folder.
  private void computeRootAggregators(XElem root, BaseTreeNode node, TreeModel model) {
    XElem[] meters = root.elems("meter");
    if (meters != null && meters.length > 0) {
      for (XElem meter : meters) {
        addMeterToRoot(meter, node, model);
      }
    }
  }

  private void addMeterToRoot(XElem meter, BaseTreeNode node, TreeModel model) {
    // A meter element without an isProxy attribute counts as not a proxy.
    MeterNode currentNode = new MeterNode(model, meter.get("name"), BOrd.make(meter.get("ord")), meter.getb("isProxy", false));
    // Keyed by ord, so a later meter with the same ord replaces the earlier map entry while both
    // nodes stay in the tree.
    ordToMeterTreeNode.put(currentNode.ord, currentNode);
    node.add(currentNode);
    XElem[] childMeters = meter.elems("meter");
    if (childMeters != null && childMeters.length > 0) {
      for (XElem childMeter : childMeters) {
        addNestedMeter(childMeter, currentNode, model);
      }
    }
  }

  private void addNestedMeter(XElem meter, BaseTreeNode node, TreeModel model) {
    MeterNode currentNode = new MeterNode(model, meter.get("name"), BOrd.make(meter.get("ord")), meter.getb("isProxy", false));
    ordToMeterTreeNode.put(currentNode.ord, currentNode);
    node.add(currentNode);
    XElem[] childMeters = meter.elems("meter");
    if (childMeters != null && childMeters.length > 0) {
      // add all meter children to this meter node node
      for (int i = 0; i < childMeters.length; i++) {
        addNestedMeter(childMeters[i], currentNode, model);
      }
    }
  }

//*********************************************************************************************
//* Tree Nodes
//*********************************************************************************************

  /**
   * The single root folder of the tree, named "Site".
   */
  private FolderNode[] rootFolder = new FolderNode[1];

  /**
   * Tree model whose only root is the "Site" folder.
   */
  private class TreeModel extends javax.baja.ui.tree.TreeModel {

    /**
     * Each new model overwrites the view's single root slot, so only the newest model's root is
     * reachable through rootFolder.
     */
    public TreeModel() {
      // The "Site" root always starts expanded, whatever expandTree says.
      rootFolder[0] = new FolderNode(this, "Site", true);
    }

    /**
     * Always exactly one root.
     */
    public int getRootCount() {
      return rootFolder.length;
    }

    public TreeNode getRoot(int index) {
      return rootFolder[index];
    }
  }

  /**
   * The parent class of the building blocks of a tree: the folders and meters.
   */
  abstract class BaseTreeNode extends TreeNode {

    /**
     * Children are shown in the order they were added.
     */
    protected List children = new ArrayList();
    protected String name = "";

    public BaseTreeNode(javax.baja.ui.tree.TreeModel model, String name) {
      super(model);
      this.name = name;
    }

    public void add(BaseTreeNode node) {
      children.add(node);
    }
  }

  /**
   * Folder node that containes only other folders and meter (or meter aggregators)
   */
  class FolderNode extends BaseTreeNode {

    public FolderNode(TreeModel model, String name) {
      // Folders other than the root follow the expandTree property for their starting state.
      this(model, name, getExpandTree());
    }

    public FolderNode(TreeModel model, String name, boolean expanded) {
      super(model, name);
      this.name = name;
      setExpanded(expanded);
    }

    /**
     * The text property of the <code>TreeNode</code> (in this case, folder node) is used to render the text on the screen.
     *
     * @return the folder name
     */
    public String getText() {
      return name;
    }

    /**
     * Used to display an icon next to the text of the node.
     *
     * @return the folder icon image
     */
    public BImage getIcon() {
      return FOLDER_ICON;
    }

    public int getChildCount() {
      return children.size();
    }

    public TreeNode getChild(int count) {
      return (TreeNode)children.get(count);
    }
  }

  /**
   * Tree node for a meter (or meter aggregator), identified by its ord.
   */
  public class MeterNode extends BaseTreeNode {

    private BOrd ord;
    private BMeterAggregator aggregator;
    private boolean isProxy = false;

    public MeterNode(TreeModel model, String name, BOrd ord, boolean isProxy) {
      super(model, name);
      this.name = name;
      this.ord = ord;
      this.isProxy = isProxy;
    }

    /**
     * The text property of the <code>TreeNode</code> (in this case, meter node) is used to render the text on the screen.
     *
     * @return the meter name
     */
    public String getText() {
      return name;
    }

    /**
     * Used to display an icon next to the text of the node.
     *
     * @return the meter icon image
     */
    public BImage getIcon() {
      if (isProxy) {
        return METER_ICON;

      }
      return METER_ICON;
    }

    public int getChildCount() {
      return children.size();
    }

    public TreeNode getChild(int count) {
      return (TreeNode)children.get(count);
    }

    public SelectedMeter asSelectedMeter() {
      // Uses the current color index without advancing it, and today's date at midnight as the
      // start date.
      SelectedMeter meter = new SelectedMeter(this.name, this.ord, BColor.make(colors[colorIndex]), BAbsTime.make(BAbsTime.now(), BTime.make(0, 0, 0)), this);
      // Unlike the constructor default of true, a meter made from a tree node starts outside the
      // selected aggregators list.
      meter.setInSelectedAggregatorsList(false);
      return meter;
    }

    public BMeterAggregator subscribeAggregator() {
      // The ord is resolved against the loaded site hierarchy; anything that is not an aggregator
      // leaves the node without one and returns null.
      BObject resolvedObj = ord.get(meterHeirarchy);
      if (resolvedObj instanceof BMeterAggregator) {
        aggregator = (BMeterAggregator)resolvedObj;
        // Keeps the resolved aggregator subscribed for 5000 ms, leasing only the component itself
        // with depth 0.
        aggregator.lease(0, 5000);
      } else {
        aggregator = null;
      }
      return aggregator;
    }

    public BMeterAggregator getAggregator() {
      return aggregator;
    }
  }

  private static Object incLock = new Object();
  private static int inc = 0;

  // inc is static, so all views share one counter guarded by the same lock.
  private static void setInc(int updateedValue) {
    synchronized (incLock) {
      inc = updateedValue;
    }
  }

//*********************************************************************************************
//* Tree Controller
//*********************************************************************************************

  // index into colors for the next selected meter
  private int colorIndex = 0;

  private class TreeController extends javax.baja.ui.tree.TreeController {

    /**
     * Adds a clicked meter to the selected meters, up to a maximum of 15, with the next color
     * from the cycling color list. Clicking a folder toggles its expansion.
     *
     * @param target : <code>TreeNode</code> that has been clicked on (aka selected)
     */
    protected void doSelectAction(TreeNode target, double x, double y) {
      // only meters can be selected
      if (target instanceof MeterNode) {
        // At most 15 selected meters; further clicks are ignored and the color index does not
        // advance.
        if (getSelectedMeters().size() >= 15)
          return;
        MeterNode meterNode = (MeterNode)target;
        getSelectedMeters().add(new SelectedMeter(meterNode.name, meterNode.ord, BColor.make(colors[colorIndex]),
                                                  BAbsTime.make(BAbsTime.now(), BTime.make(0, 0, 0)), meterNode));
        // get the next color and if at the end of the array reset for cycling
        colorIndex = colorIndex == (colors.length - 1) ? 0 : colorIndex + 1;
        updateSelectedMeters();
      }
      // toggle the expansion of a clicked folder
      if (target instanceof FolderNode) {
        if (target.isExpanded()) {
          target.setExpanded(false);
        } else {
          target.setExpanded(true);
        }
        tree.relayout();
      }
      // Counts every click, on folders and meters alike.
      setInc(inc + 1);
    }
  }

//*********************************************************************************************
  // Selected Date Grid
//*********************************************************************************************

  private ToggleCommandGroup toggleGroup = new ToggleCommandGroup();

  private void updateSelectedMeters() {
    // Runs before the rows are built so that each radio button starts from a state where at most
    // one meter shows its schedule.
    makeScheduleVisibilityExclusive();
    updatePopUp();
    // Each rebuild makes new field editors and links them to this view again, so every link made
    // for the old rows is removed first; otherwise links to discarded editors would pile up.
    for (BLink link : getChildren(BLink.class)) remove(link);
    selectedGrid.removeAll();
    // A fresh group drops the toggle commands of the discarded rows, so radio exclusivity only
    // covers the rows built below.
    toggleGroup = new ToggleCommandGroup();
    for (int i = 0; i < getSelectedMeters().size(); i++) {
      addChild((SelectedMeter)getSelectedMeters().get(i), toggleGroup);
    }
  }

  // ensure only ever one schedulle yis shown at any time
  private class ShowScheduleToggleCmd extends ToggleCommand {

    private final SelectedMeter meter;

    public SelectedMeter getMeter() {
      return meter;
    }

    public ShowScheduleToggleCmd(BWidget owner, String label, SelectedMeter meter) {
      super(owner, label);
      this.meter = meter;
    }

    @Override
    public CommandArtifact doInvoke() throws Exception {
      // Clears every meter first so that exactly this meter ends up showing its schedule.
      disableShowScheduleOnAllMeters();
      meter.setShowSchedule(true);
      return super.doInvoke();
    }
  }

  /**
   * Turns the schedule flag off
   */
  private void disableShowScheduleOnAllMeters() {
    for (int i = 0; i < getSelectedMeters().size(); i++) {
      SelectedMeter meter = (SelectedMeter)getSelectedMeters().get(i);
      meter.setShowSchedule(false);
    }
  }

  /**
   * Ensures at most one selected meter shows its schedule;
   * if none does, the first selected meter is made to show it.
   */
  private void makeScheduleVisibilityExclusive() {
    int trueCount = 0;
    // count all meters that have been selected for their schedules to be visible
    for (int i = 0; i < getSelectedMeters().size(); i++) {
      SelectedMeter meter = (SelectedMeter)getSelectedMeters().get(i);
      if (meter.isShowSchedule()) {
        trueCount++;
      }
      // if 2 meters have been selected ensure that they arent both active
      if (trueCount > 1) {
        meter.setShowSchedule(false);
      }
    }
    // if no true
    if (trueCount == 0 && getSelectedMeters().size() > 0) {
      SelectedMeter m = (SelectedMeter)getSelectedMeters().get(0);
      m.setShowSchedule(true);
    }
  }

  private void addChild(SelectedMeter meter, ToggleCommandGroup grp) {
    BBorderPane border = new BBorderPane();
    BGridPane gp = new BGridPane();
    BFlowPane flow = new BFlowPane();
    BDateFE dateChooser = new BDateFE(meter.date);
    flow.add("time", dateChooser);
    BColorFE colorChooser = new BColorFE();
    colorChooser.loadValue(meter.getColor(), getCurrentContext());
    meter.setColorChooser(colorChooser);
    meter.setDateChooser(dateChooser);
    // A change in either editor invokes the action on the view, which rescans every selected
    // meter, not only the one whose editor changed.
    linkTo(colorChooser, BColorFE.pluginModified, colorChanged);
    linkTo(dateChooser, BDateFE.pluginModified, dateChanged);
    flow.add("color", colorChooser);
    BRadioButton radioButton = new BRadioButton("Show schedule");
    // The current time in milliseconds is added to the meter name to keep command labels apart
    // when two rows share a name.
    ShowScheduleToggleCmd showScheduleToggleCmd = new ShowScheduleToggleCmd(radioButton, meter.getName() + System.
                                                 currentTimeMillis(), meter);
    // The two false flags keep the radio button's own "Show schedule" text and no icon, instead of
    // the command label built from the name and time.
    radioButton.setCommand(showScheduleToggleCmd, false, false);
    // this is used to make the radio button exclusive
    grp.add(showScheduleToggleCmd);
    radioButton.setSelected(meter.isShowSchedule());
    showScheduleToggleCmd.setSelected(meter.isShowSchedule());
    BFlowPane scheduleFlow = new BFlowPane();
    scheduleFlow.add("sch", radioButton);
    BButton removeButton = new BButton(new RemoveItem(this, meter));
    removeButton.setButtonStyle(BButtonStyle.none);
    // When schedules are hidden the schedule row is never added, so the remove button moves to the
    // date and color row instead.
    if (getShowSchedules()) {
      scheduleFlow.add("remove", removeButton);
    } else {
      flow.add("remove", removeButton);
    }
    // This label is only visible when the schedule row is shown.
    scheduleFlow.add(null, new BLabel("Remove meter"));
    BFlowPane meterName = new BFlowPane();
    BLabel nameLabel = new BLabel(meter.name);
    nameLabel.setFont(BFont.make(BFont.DEFAULT, 13));
    BBorderPane nameBorder = new BBorderPane(nameLabel, 0.0, 0.0, 5.0, 0.0);
    meterName.add(null, nameBorder);
    gp.setColumnCount(1);
    gp.add(null, meterName);
    gp.add(null, flow);
    if (getShowSchedules()) {
      gp.add(null, scheduleFlow);
    }
    border.setContent(gp);
    border.setPadding(BInsets.make(10.0, 10.0, 0.0, 10.0));
    // Child names must be unique within the grid, so each row takes the current value of inc,
    // which is increased right after the add.
    selectedGrid.add("widget" + inc, border);
    // must be at the end so that it can actually increment
    setInc(inc + 1);
  }

  /**
   * Loops through the collection of added meters being visualised.
   * Gets the asociated <code>dateChooser</code> value and
   * stores it as the meter date if it differs.
   */
  public void doDateChanged() {
    for (int i = 0; i < getSelectedMeters().size(); i++) {
      SelectedMeter m = (SelectedMeter)getSelectedMeters().get(i);
      try {
        // Only a value that differs from the stored date is copied; a failure for one meter is
        // logged and the loop goes on with the next.
        if (!m.date.equals(m.dateChooser.saveValue())) {
          m.date = (BAbsTime)m.dateChooser.saveValue();
        }
      } catch (Exception e) {
        EV.LOG.log(Level.FINEST, e.getMessage(), e);
      }
    }
  }

  /**
   * Loops through the collection of added meters being visualised.
   * Gets the asociated <code>colorChooser</code> value and
   * stores it as the meter color if it differs.
   */
  public void doColorChanged() {
    for (int i = 0; i < getSelectedMeters().size(); i++) {
      SelectedMeter m = (SelectedMeter)getSelectedMeters().get(i);
      try {
        // Only a color that differs is stored; a failure is logged at FINEST and the other meters
        // are still checked.
        if (!m.getColor().equals(m.colorChooser.saveValue())) {
          m.setColor((BColor)m.colorChooser.saveValue());
        }
      } catch (Exception e) {
        EV.LOG.log(Level.FINEST, e.getMessage(), e);
      }
    }
  }

  private static Object lock = new Object();

  // data is static, so the tree XML is shared by every instance of this view.
  private static void setData(String newData) {
    synchronized (lock) {
      data = newData;
    }
  }

  /*
   * XML of the meter tree structure; init() fills it with a sample tree
   */
  private static String data = "";

  private static void init() {
    StringBuilder s = new StringBuilder();
    s.append("<?xml version=\"1.0\"?>");
    s.append("<tree>");
    s.append("<folder name=\"fold-1\" >");
    s.append("<comp name=\"comp 1-1\">");
    s.append("</comp>");
    s.append("<comp name=\"comp 1-2\">");
    s.append("</comp>");
    s.append("<comp name=\"comp 1-3\">");
    s.append("</comp>");
    s.append("</folder>");
    s.append("<folder name=\"fold-2\">");
    s.append("<comp name=\"comp 2-1\">");
    s.append("</comp>");
    s.append("<comp name=\"comp 2-2\">");
    s.append("</comp>");
    s.append("<folder name=\"fold-2-1\">");
    s.append("<comp name=\"comp 2-1-1\">");
    s.append("</comp>");
    s.append("<comp name=\"comp 2-1-2\">");
    s.append("</comp>");
    s.append("<comp name=\"comp 2-1-3\">");
    s.append("</comp>");
    s.append("</folder>");
    s.append("<folder name=\"fold-2-1\">");
    s.append("<comp name=\"comp 2-1-1\">");
    s.append("</comp>");
    s.append("<comp name=\"comp 2-1-2\">");
    s.append("</comp>");
    s.append("<comp name=\"comp 2-1-3\">");
    s.append("</comp>");
    s.append("</folder>");
    s.append("<folder name=\"fold-2-1\">");
    s.append("<comp name=\"comp 2-1-1\">");
    s.append("</comp>");
    s.append("<comp name=\"comp 2-1-2\">");
    s.append("</comp>");
    s.append("<comp name=\"comp 2-1-3\">");
    s.append("</comp>");
    s.append("</folder>");
    s.append("<comp name=\"comp 2-3\">");
    s.append("</comp>");
    s.append("</folder>");
    s.append("</tree>");
    data = s.toString();
  }

  private static final BImage METER_ICON = BImage.make("module://n4EnergyManager/com/telritec/n4energymanager/icons/clockHistory.png");
  private static final BImage FOLDER_ICON = BImage.make("module://n4EnergyManager/com/telritec/n4energymanager/icons/folderIcon.png");

//*********************************************************************************************
//* UI Commands
//*********************************************************************************************

  /**
   * Removes a selected meter from the selected meters panel.
   */
  private class RemoveItem extends Command {

    private SelectedMeter meter;

    public RemoveItem(BWidget widget, SelectedMeter meter) {
      // The button shows only the standard delete icon, with no label.
      super(widget, "", BImage.make(BIcon.std("delete.png")), null, "");
      this.meter = meter;
    }

    /**
     * This method needs to keep track of the meter currently requesting to be removed even if the
     * list of already selected meters has been changed previously
     *
     * @return a command artifact
     */
    public CommandArtifact doInvoke() throws Exception {
      removeMeter(meter);
      return null;
    }
  }

  /**
   * Slide left command is used to hide the selected meter (or meter aggregators) panel.
   */
  private class SlideLeft extends Command {

    public SlideLeft(BWidget widget) {
      super(widget, "<", null, null, "Hide Sidebar");
    }

    /**
     * Hides the side pane and swaps the button for one that shows it again.
     * <p/>
     * <ul>
     * <li>When side bar is open/visible the arrow is pointing left.</li>
     * <li>When side bar is hidden the button will point right.</li>
     * </ul>
     *
     * @return a command artifact
     */
    public CommandArtifact doInvoke() throws Exception {
      BButton button = new BButton(new SlideRight(getMe()));
      button.setButtonStyle(BButtonStyle.toolBar);
      // set the color of the arrow <,>
      button.setForeground(BColor.whiteSmoke.toBrush());
      button.setBackground(getButtonColor());
      // Position and width 0 hide the side pane completely.
      splitPane.setDividerPosition(0);
      splitPane.setDividerWidth(0);
      buttonHolder.setContent(button);
      // Applies the new divider and button at once instead of waiting for a later layout pass.
      splitPane.relayoutSync();
      return null;
    }
  }

  /**
   * Slide right command is used to show the selected meter (or meter aggregators) panel.
   */
  private class SlideRight extends Command {

    public SlideRight(BWidget widget) {
      super(widget, ">", null, null, "Show Sidebar");
    }

    /**
     * Shows the side pane, unless the side bar is locked, and swaps the button for one that hides it.
     */
    public CommandArtifact doInvoke() throws Exception {
      BButton button = new BButton(new SlideLeft(getMe()));
      button.setButtonStyle(BButtonStyle.toolBar);
      // set the color of the arrow <,>
      button.setForeground(BColor.whiteSmoke.toBrush());
      button.setBackground(getButtonColor());
      splitPane.setDividerPosition(20);
      splitPane.setDividerWidth(5.0);
      // Locking overrides the position and width set just above, so the side pane stays hidden
      // while the button still swaps.
      if (getLockSideBar()) {
        splitPane.setDividerPosition(0);
        splitPane.setDividerWidth(0);
      }
      buttonHolder.setContent(button);
      splitPane.relayoutSync();
      return null;
    }
  }

//*********************************************************************************************
//* Util methods
//*********************************************************************************************

  /**
   * Returns the current object.
   *
   * @return object reference
   */
  private BWidget getMe() {
    // Inner command classes use this because inside them this refers to the command, not the view.
    return this;
  }

  /**
   * Removes the given meter from the list of selected meters and refreshes the selected meters grid.
   *
   * @param meter : the selected meter to remove
   */
  private void removeMeter(SelectedMeter meter) {
    // List.remove uses equals, so this removes the first entry with the same ord, date and color,
    // which need not be this exact object.
    getSelectedMeters().remove(meter);
    updateSelectedMeters();
  }

  /**
   * Each meter selected is used to populate a selected meter object
   * that is used to hold the basic meter details as well configurables such as showing schedules, changing
   * the color of the visualiser or preparing the date.
   */
  public static class SelectedMeter {

    private BOrd ord;
    private BColor color;
    /*
     * flag set to true if the meter selected is set to show the schedule.
     * This will only ever be set to true on one if the selected meters.
     * Any other meter will have this set to <b>false</b>.
     */

    private boolean showSchedule = false;
    // keeps track if the selected meter has been used for the sel aggregators list or not
    private boolean isInSelectedAggregatorsList = true;
    // hold the currently chosen date for that ased aggregastor
    private BAbsTime date;
    // field editors used to change the color and date of this meter
    private BColorFE colorChooser;
    private BDateFE dateChooser;
    private String name;
    private MeterNode meterNode;

    public SelectedMeter(String name, BOrd meterOrd, BColor color, BAbsTime date, MeterNode meterNode) {
      this.name = name;
      this.ord = meterOrd;
      this.date = date;
      this.color = color;
      this.meterNode = meterNode;
      // A meter built directly is counted as in the selected aggregators list unless changed
      // later.
      isInSelectedAggregatorsList = true;
    }

    public boolean isShowSchedule() {
      return showSchedule;
    }

    public void setShowSchedule(boolean showSchedule) {
      this.showSchedule = showSchedule;
    }

    public BAbsTime getDate() {
      return date;
    }

    public void setColorChooser(BColorFE colorFE) {
      colorChooser = colorFE;
    }

    public void setDateChooser(BDateFE dateFE) {
      dateChooser = dateFE;
    }

    /**
     * Two selected meters are equal when their ord, date and color match.
     *
     * @param obj the object to compare with
     *
     * @return true if <code>obj</code> is a selected meter with the same ord, date and color,
     * false otherwise or if <code>obj</code> is null.
     */
    @Override
    public boolean equals(Object obj) {
      if (Objects.isNull(obj))
        return false;
      if (getClass() == obj.getClass()) {
        SelectedMeter o = (SelectedMeter)obj;
        // The name and the meter node are not compared, so two entries for the same ord, date and
        // color are equal.
        return o.getOrd().equals(this.getOrd()) && o.date.equals(this.date) && o.getColor().equals(this.getColor());
      } else {
        return false;
      }
    }

    /**
     * @return a hash code built from the ord, the tree data and the color
     */
    @Override
    public int hashCode() {
      // Uses the shared static tree XML rather than the date, so equal meters still hash the same
      // while that string is unchanged.
      return this.getOrd().hashCode() * data.hashCode() * this.getColor().hashCode();
    }

    public MeterNode getMeterNode() {
      return meterNode;
    }

    public void setMeterNode(MeterNode meterNode) {
      this.meterNode = meterNode;
    }

    public String getName() {
      return name;
    }

    public BOrd getOrd() {
      return ord;
    }

    public void setOrd(BOrd ord) {
      this.ord = ord;
    }

    public BColor getColor() {
      return color;
    }

    public void setColor(BColor color) {
      this.color = color;
    }

    public boolean isInSelectedAggregatorsList() {
      return isInSelectedAggregatorsList;
    }

    public void setInSelectedAggregatorsList(boolean isInSelectedAggregatorsList) {
      this.isInSelectedAggregatorsList = isInSelectedAggregatorsList;
    }
  }

//*********************************************************************************************
// Properties and Getters/Setters
//*********************************************************************************************

  private List selectedMeters = new ArrayList();
  // Array that holds the colors that will be assigned to the aggregators
  private static int[] colors = {7798531, 58998, -2235416, 15022389, 2718207, 13959168, 2712319, 6610199, 6422762
                                , 16733986, 16776960, 6111287, 12915042, -9318051, -10759270, -10893612, -8126332, -3078703, -907995
  };

  public List getSelectedMeters() {
    return selectedMeters;
  }

  /**
   * The method <b>stopped</b> closes the popup dialog if it is showing when the view is being left.
   *
   * @throws Exception on failure
   */

  @Override
  public void stopped() throws Exception {
    // Only a dialog that exists and is showing is closed.
    if (!Objects.isNull(popUp) && popUp.isShowing()) {
      popUp.close();
    }
  }


  // Filled during every load and never cleared here, so entries from earlier loads stay until the
  // same ord is loaded again.
  private HashMap ordToMeterTreeNode = new HashMap();
}
