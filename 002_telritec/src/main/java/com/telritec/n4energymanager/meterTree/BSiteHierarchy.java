/*
 * Builds an XML tree of the station's folders and meter aggregators, plus a list of schedules, and
 * serves it as XML or as JSON filtered by a user's read permission. doRebuildMeterTree runs from
 * atSteadyState through the async rebuildMeterTree action. It creates a fresh DOM document, walks
 * every component from the station down with process, and serializes the result into xmlString.
 * During the walk treeNode acts as a stack: each component pushes one EvTreeNode saying where its
 * children attach, and the parent pops it after the child's subtree is done, pruning folders that
 * ended up empty. getJsonMeterTree reparses xmlString into nested JSON, doGetSiteTree returns the
 * subtree whose id matches a site name, and both depend on a rebuild having set document and
 * xmlString first.
 */
package com.telritec.n4energymanager.meterTree;

import com.telritec.n4energymanager.meteraggregator.BMeterAggregator;
import com.telritec.n4energymanager.util.EV;
import com.telritec.n4energymanager.util.EvLog;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.agent.AgentList;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.schedule.BBooleanSchedule;
import javax.baja.schedule.BEnumSchedule;
import javax.baja.schedule.BNumericSchedule;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.BFolder;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@NiagaraType
@NiagaraActions(
  {
    @NiagaraAction(
      name = "getMeterTree",
      returnType = "BString",
    flags = Flags.HIDDEN
    ),
    @NiagaraAction(
      name = "getSiteTree",
      parameterType = "BString",
      defaultValue = "BString.make(\"\")",
      returnType = "BString",
    flags = Flags.HIDDEN
    ),
    @NiagaraAction(
      name = "rebuildMeterTree",
    flags = Flags.ASYNC
    )
  }
)
public class BSiteHierarchy
  extends BComponent
{
  // Returns the last serialized XML tree unchanged, with no permission filtering.
  public BString getMeterTree() { return (BString)invoke(getMeterTree, null,null); }
  public static final Action getMeterTree = newAction(Flags.HIDDEN,null);

  // Takes a site name and returns the folder element whose id equals it, wrapped in a tree
  // element.
  public BString getSiteTree(BString parameter) { return (BString)invoke(getSiteTree, parameter,null); }
  public static final Action getSiteTree = newAction(Flags.HIDDEN,BString.make(""),null);

  public void rebuildMeterTree() { invoke(rebuildMeterTree, null,null); }
  // ASYNC, so invoking it does not run the rebuild on the caller's thread.
  public static final Action rebuildMeterTree = newAction(Flags.ASYNC,null);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSiteHierarchy.class);

//////////////////////////////////////////////////////////////////
// Component
//////////////////////////////////////////////////////////////////

  public static final String FOLDER="folder";
  // FOLDER and METER serve both as XML element names and as JSON "type" values; CHILDREN is the
  // JSON key of every node's child array.
  public static final String METER="meter";
  public static final String CHILDREN="child";
  // Names of EvTreeNode stack entries; they share their values with the element names above.
  private static final String NODE_FOLDER="folder";
  private static final String NODE_TREE="tree";
  private static final String NODE_METER="meter";
  private static final String NODE_UNKNOWN="unknown";


  @Override
  public void atSteadyState() throws Exception
  {
    // Going through invoke instead of calling doRebuildMeterTree directly lets the ASYNC flag take
    // effect.
    invoke(rebuildMeterTree,null);
  }

  public BString doGetMeterTree() throws Exception {
    return BString.make(xmlString);
  }
  // Reparses xmlString on every call, so the result reflects the last rebuild, filtered for the
  // currently authenticated user.
  public JSONObject getJsonMeterTree() throws Exception {
    XElem treeRoot = XParser.make(xmlString).parse();
    // The JSON root is a folder node with an empty ord and is not checked against permissions.
    JSONObject jsonRoot = getFolderNode("Energy Vision");
    return buildJson(treeRoot,jsonRoot,BUser.getCurrentAuthenticatedUser());
  }
  public JSONObject getJsonMeterTree(BUser user) throws Exception {
    XElem treeRoot = XParser.make(xmlString).parse();
    JSONObject jsonRoot = getFolderNode("Energy Vision");
    return buildJson(treeRoot,jsonRoot,user);
  }
  public JSONObject getJsonScheduleTree() throws Exception {
    return getJsonScheduleTree(BUser.getCurrentAuthenticatedUser());
  }
  // Output is {"data":[{"name":…,"ord":…},…]} holding only schedules the user can read; the order
  // follows the ConcurrentHashMap and is not fixed.
  public JSONObject getJsonScheduleTree(BUser user) throws Exception {
    JSONObject tree = new JSONObject();
    JSONArray schedulesList = new JSONArray();
    schedules.values().stream()
      .filter(scheduleItem -> userCanRead(user, scheduleItem.ord))
      .forEach(scheduleItem -> schedulesList.put(scheduleItem.toJson()));
    tree.put("data", schedulesList);
    return tree;
  }

  // Only folder children are scanned at each level, so a folder the user cannot read is skipped
  // with its whole subtree, including readable meters inside it. Meters directly in a folder get a
  // "color" from the XML; nested meters added by addNestedMeter do not. Meter elements directly
  // under the given root, outside any folder, are not emitted.
  private JSONObject buildJson(XElem root, JSONObject parent,BUser user){
    XElem[] folder = root.elems(FOLDER);
    if(!Objects.isNull(folder) && folder.length > 0) {
      for (int i = 0; i < folder.length; i++) {
        if (userCanRead(user, folder[i].get("ord"))) {
          JSONObject childFolder = getFolderNode(folder[i].get("name"));
          parent.getJSONArray(CHILDREN).put(childFolder);
          //checking the current folder element contains METER or any sub-folders
	      XElem[] meters = folder[i].elems(METER);
	      if (meters != null && meters.length > 0) {
	        for (int meterIndex = 0; meterIndex < meters.length; meterIndex++) {
	    	  if (userCanRead(user, meters[meterIndex].get("ord"))) {
		        JSONObject meterNode = getMeterNode(meters[meterIndex].get("name"), meters[meterIndex].get("ord"));
		        meterNode.put("color", meters[meterIndex].get("color"));
		        childFolder.getJSONArray(CHILDREN).put(meterNode);
				addNestedMeter(meters[meterIndex], meterNode, user);
	    	  }
	        }
	      }
          // Recursing into the folder element picks up its sub-folders; its meters were handled
          // above and are not added twice.
          buildJson(folder[i],childFolder,user);
        }
      }
    }
    return parent;
  }
  
  // Attaches each readable meter element nested inside a meter under its parent's JSON node; an
  // unreadable meter also hides the meters nested inside it.
  private void addNestedMeter(XElem meter, JSONObject parentMeter, BUser user) {
	  XElem[] childMeters = meter.elems(METER);
	  if (childMeters != null && childMeters.length > 0) {
		  for (int meterIndex = 0; meterIndex < childMeters.length; meterIndex++) {
			  if (userCanRead(user, childMeters[meterIndex].get("ord"))) {
				  JSONObject meterNode = getMeterNode(childMeters[meterIndex].get("name"), childMeters[meterIndex].get("ord"));
				  parentMeter.getJSONArray(CHILDREN).put(meterNode);
				  // Recursive call to add Nested Meters
				  addNestedMeter(childMeters[meterIndex], meterNode, user);
			  }
		  }
	  }
	  return;
  }
  
  // Resolves the ord from the station with the user as context, so the component's read check
  // applies to that user. Any failure, including an ord that no longer resolves after the last
  // rebuild, is logged and counts as unreadable.
  private boolean userCanRead(BUser user, String ord) {
	try {
	  return BOrd.make(ord).resolve(Sys.getStation(), user).canRead();
    } catch (Exception e) {
      EvLog.error("Meter tree " + e.getMessage() + " " + ord);
      EV.logException(e);
      return false;
    }
  }

  private JSONObject getFolderNode(String name){
    return getNode(name,FOLDER,"");
  }

  private JSONObject getMeterNode(String name, String ord){
    return getNode(name,METER,ord);
  }

  // Every node carries an empty child array, so buildJson and addNestedMeter can append to it
  // without checking.
  private JSONObject getNode(String name, String nodeType, String ord){
    JSONObject item = new JSONObject();
    item.put("name", name);
    item.put("type", nodeType);
    item.put("ord", ord);
    item.put(CHILDREN, new JSONArray());
    return item;
  }

  public void doRebuildMeterTree() throws ParserConfigurationException, TransformerException
  {
    EvLog.trace("Rebuilding Meter Tree");
    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    // document and rootElement are replaced on each rebuild; the tree entry pushed on the stack
    // becomes the parent entry for the station's own node.
    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
    // root elements
    document = docBuilder.newDocument();
    rootElement = document.createElement(NODE_TREE);
   EvTreeNode newNode = new EvTreeNode(NODE_TREE);
    newNode.folderElement = rootElement;
    treeNode.add(newNode);

    document.appendChild(rootElement);
    long start = System.currentTimeMillis();
    // Cleared so that schedules deleted since the last rebuild drop out; the timing below covers
    // only the walk.
    schedules.clear();
    process(Sys.getStation());
    long end = System.currentTimeMillis();
    convertXmlToString();
    EvLog.trace("<=========== Begin - Site tree structure =========>");
    EvLog.trace(xmlString);
    try {
      // The debug JSON uses the current authenticated user's permissions.
      EvLog.trace(getJsonMeterTree().toString(1));
    } catch (Exception e) {
      EvLog.error("", e);
    }
    EvLog.trace("<=========== End - Site tree structure =========>");
    EvLog.trace("Tree built in = " + (end - start) + " ms.");

  }
  // Uses the same transformer settings as doGetSiteTree: secure processing, no XML declaration,
  // indented output. On any failure xmlString keeps its previous value.
  private void convertXmlToString() {
    try {
      TransformerFactory transfac = TransformerFactory.newInstance();
      transfac.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      Transformer trans = transfac.newTransformer();
      trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      trans.setOutputProperty(OutputKeys.INDENT, "yes");

      // create string from xml tree
      StringWriter sw = new StringWriter();
      StreamResult result = new StreamResult(sw);
      DOMSource source = new DOMSource(document);
      trans.transform(source, result);
      xmlString = sw.toString();


    } catch (Exception e) {
      EvLog.trace(e.getMessage());
      EV.logException(e);
    }
  }
 public BString doGetSiteTree(BString siteName) {
 	EvLog.trace("Get site tree " + siteName);
    // The lookup works only because process marks each site folder's "id" attribute as an ID with
    // setIdAttribute; a site name present on no folder matches no element.
    Element e = document.getElementById(siteName.getString());

    try {

    TransformerFactory transfac = TransformerFactory.newInstance();
    transfac.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    Transformer trans = transfac.newTransformer();
    trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    trans.setOutputProperty(OutputKeys.INDENT, "yes");
    // create string from xml tree
    StringWriter sw = new StringWriter();
    StreamResult result = new StreamResult(sw);
    DOMSource source = new DOMSource(e);
    trans.transform(source, result);
     EvLog.trace(sw.toString());
 
  // The transformer omits the XML declaration, so the fragment can be wrapped in tree tags as is.
  return BString.make( "<tree>"+  sw.toString()+"</tree>");
  

    } catch (Exception ex) {
      EvLog.trace(ex.getMessage());
      EV.logException(ex);
    }
    // Returned when the lookup or the transform fails.
    return BString.make("<tree> </tree>");
  }
  // A site name that is blank after trimming gives no id, so that folder cannot be found by
  // doGetSiteTree.
  private static boolean validateSiteName(EvSiteFolder folder){
    return ! "".equals(folder.getSiteName().trim());
  }

  // Each call pushes exactly one EvTreeNode for c, and after each child returns the loop pops that
  // child's entry, so the stack top is the entry of the component being walked. A BFolder adds a
  // new folder element under the current one and a BMeterAggregator adds a meter element. Any
  // other component pushes a pass-through entry that shares the current folder element, so its
  // descendants attach to the nearest folder above.
  private void process(BComponent c)
  {
    if(c instanceof BNumericSchedule || c instanceof BBooleanSchedule || c instanceof BEnumSchedule) {

      String ord = c.getSlotPathOrd().toString();
      // putIfAbsent keeps the first schedule seen for a slot path.
      schedules.putIfAbsent(ord,new ScheduleItem(c.getDisplayName(new BasicContext()),ord));
    }

    if (c instanceof BFolder) {
      EvTreeNode currentNode = getCurrentNode();
      EvTreeNode newNode = new EvTreeNode(NODE_FOLDER);
      newNode.folderElement = document.createElement(NODE_FOLDER);
      newNode.folderElement.setAttribute("name", c.getDisplayName((Context) null));
      newNode.folderElement.setAttribute("ord", c.getSlotPathOrd().toString());
      if(c instanceof EvSiteFolder && validateSiteName((EvSiteFolder)c)){
        EvSiteFolder siteFolder = (EvSiteFolder) c;
        newNode.folderElement.setAttribute("id", siteFolder.getSiteName());
        newNode.folderElement.setIdAttribute("id",true);
      }
      // parentElement is set only for real folders, which lets folderNodeEnd remove this element
      // later if it stays empty; pass-through entries leave it null and are never pruned.
      newNode.parentElement = currentNode.folderElement;
      currentNode.folderElement.appendChild(newNode.folderElement);
      treeNode.add(newNode);
    } else if (c instanceof BMeterAggregator ) {
      EvTreeNode currentNode = getCurrentNode();
      EvTreeNode newNode = new EvTreeNode(NODE_METER);
      newNode.folderElement = currentNode.folderElement;
      // A meter whose parent entry is a meter goes inside the parent's meter element. Example:
      // folder F holding meter M1 holding meter M2 gives F > M1 > M2. If a non-folder component X
      // sits between M1 and M2, X's pass-through entry is named folder and copies F's element, so
      // M2 ends up as a sibling of M1.
      if(currentNode.is(NODE_METER)){
        newNode.folderElement = currentNode.aggregatorElement;
      }
      treeNode.add(newNode);
      createMeterAggrNode(c);
    }else {
      EvTreeNode currentNode = getCurrentNode();
      EvTreeNode newNode = new EvTreeNode(NODE_FOLDER);
      newNode.folderElement = currentNode.folderElement;
      treeNode.add(newNode);
    }

      BComponent[] kids = c.getChildComponents();
      for (int i = 0; i < kids.length; i++) {
        process(kids[i]);
        if (treeNode.isEmpty())continue;

        // Pops the child's entry according to its kind; only folder entries go through the
        // empty-folder pruning.
        if ( getCurrentNode().getName().equals(NODE_METER)) {
          meterAggrNodeEnd();
          nodeUp();
        } else if (getCurrentNode().getName().equals(NODE_FOLDER)) {
          folderNodeEnd();
          nodeUp();
        }else if(getCurrentNode().getName().equals(NODE_UNKNOWN)){
          nodeUp();
        } else
          EV.LOG.fine("unknown node  " + getCurrentNode().getName());
      }


  }
  // Runs after all the folder's children have been walked, so its empty sub-folders are already
  // gone, and an outer folder holding only empty folders is removed in turn. The root tree element
  // is never removed.
  private void folderNodeEnd(){
   EvTreeNode node= getCurrentNode();
    //if folder is empty
    if(node.folderElement != rootElement && node.folderElement != null
      && !node.folderElement.hasChildNodes() && node.parentElement != null){
      node.parentElement.removeChild(node.folderElement);
    }
  }

  private void createMeterAggrNode(BComponent c) {
    EvTreeNode node=getCurrentNode();
    final Element meterElement = document.createElement(METER);
    meterElement.setAttribute("name", c.getDisplayName((Context) null));
    meterElement.setAttribute("ord", c.getSlotPathOrd().encodeToString());
    // The color is read by resolving the slot path from the station again and casting the result
    // to BMeterAggregator, then stored in encoded form.
    meterElement.setAttribute("color", ((BMeterAggregator) c.getSlotPathOrd().get(Sys.getStation(), (Context) null)).getColor().encodeToString());
    // The element is also recorded as this entry's aggregatorElement, so a meter processed as a
    // child nests inside it.
    node.folderElement.appendChild(meterElement);
    // append aggregator if one aggregator is in another aggregator element
    node.aggregatorElement=meterElement;
  }

  private static void meterAggrNodeEnd(){
  }

  private EvTreeNode getCurrentNode() {
    // Reads the last list entry, which the walk treats as the stack top; an empty list throws.
    return (EvTreeNode) treeNode.get(treeNode.size() - 1);
  }

  private void nodeUp() {
    treeNode.remove(treeNode.size() - 1);
  }


//////////////////////////////////////////////////////////////////
// Nested Classes
//////////////////////////////////////////////////////////////////

  private static class ScheduleItem {

    private String ord;
    private String name;

    public ScheduleItem(String name,String ord) {
      this.name = name;
      this.ord = ord;
    }

    @Override
    public String toString() {
      return "ScheduleItem{" +
        "ord='" + ord + '\'' +
        ", name='" + name + '\'' +
        '}';
    }

    /**
     * JSON form used in the schedule tree, with name and ord only.
     */
    JSONObject toJson(){
            return new JSONObject()
              .put("name",name)
              .put("ord",ord);
    }
  }
//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////
  private final ConcurrentHashMap<String,ScheduleItem> schedules = new ConcurrentHashMap<>();
  private List treeNode = new LinkedList();
  private Document document;
  private Element rootElement;
  private String xmlString;

  // Stack entry for one component in the walk: folderElement is where folders and meters below it
  // are appended, parentElement is the element a real folder was appended to, and
  // aggregatorElement is the meter element created for a meter entry.
  private static class EvTreeNode{
    private String name;
    private Element folderElement;
    private Element parentElement;
    private Element aggregatorElement;
    EvTreeNode(String name){
      this.name=name;
    }
    String getName(){
      return name;
    }
    boolean is(String nodeType){
      return nodeType.equals(name);
    }

  }
  @Override
  public AgentList getAgents(Context cx) {
    AgentList agents = super.getAgents(cx);
    // Each toTop call moves an agent to the front, so MeterTreeView ends up first and
    // SiteArchitect second.
    agents.toTop("n4EnergyManager:SiteArchitect");
    agents.toTop("n4EnergyManager:MeterTreeView");
    return agents;
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }
  public static final BIcon icon = BIcon.make("module://n4EnergyManager/com/telritec/n4energymanager/icons/meterTree.png");
}
