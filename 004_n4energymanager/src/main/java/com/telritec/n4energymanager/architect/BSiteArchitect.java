package com.telritec.n4energymanager.architect;

import com.telritec.n4energymanager.meterTree.BSiteHierarchy;
import com.telritec.n4energymanager.site.BSite;
import com.telritec.n4energymanager.util.EV;

import java.util.logging.Level;

import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.space.BSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.pane.BTreePane;
import javax.baja.ui.tree.TreeNode;
import javax.baja.util.BFolder;
import javax.baja.workbench.nav.tree.BNavTree;
import javax.baja.workbench.nav.tree.DefaultNavTreeModel;
import javax.baja.workbench.nav.tree.NavTreeController;
import javax.baja.workbench.nav.tree.NavTreeNode;
import javax.baja.workbench.view.BWbComponentView;

@NiagaraType(agent = @AgentOn(types = { "n4EnergyManager:SiteHierarchy" }))
public class BSiteArchitect extends BWbComponentView{

	public Type getType(){
		return TYPE;
	} 
	public static final Type TYPE = Sys.loadType(BSiteArchitect.class);
	private BSiteManagerView siteManagerView;
	private BMeterTreeView meterTreeView;
	private BSiteHierarchy meterHeirarchy;
	private BNavTree tree;
	private BSplitPane split = new BSplitPane();

	/**
	 * Builds the station nav tree alongside the site manager and meter tree views
	 * for the given site hierarchy.
	 */
	public void doLoadValue(BObject obj, Context cx) {
		// A null value returns before any widget is built, so the current content is left
		// unchanged.
		if (obj == null) return;
		siteManagerView = new BSiteManagerView(this);
		meterTreeView = new BMeterTreeView();
		// The agent registration above attaches this view to site hierarchies, which this cast
		// relies on.
		meterHeirarchy = (BSiteHierarchy)obj;
		
		//@ - Resolve the station root used by the default tree.
		BObject target = null;
		BSpace session = ((BComponent)obj).getSpace();
		BOrd spaceOrd = BOrd.make("station:|slot:/");
		
		try {
			// If the station root cannot be resolved, the failure is only logged at FINEST and
			// target stays null for the tree and the site manager view.
			target = spaceOrd.resolve(session).get(); 
		} catch (UnresolvedException e) {
			EV.LOG.log(Level.FINEST, e.getMessage(), e);
		}

		//@ Split pane wrap around the siteManagerView and the meterTreeView col by col		
		BSplitPane splitRight = new BSplitPane();
		splitRight.setWidget1(siteManagerView);
		splitRight.setWidget2(meterTreeView);
		splitRight.setDividerPosition(75);

		// The split pane is created once, and reload replaces only its right widget, so the
		// station nav tree on the left stays in place across reloads.
		split.setWidget2(splitRight);
		split.setDividerPosition(25);
		
		tree = new BNavTree(new NavTreeModel((BINavNode)target));
		tree.setController(new SiteArchitectNavTreeController(this));
		BTreePane treepane = new BTreePane(tree);		
		BBorderPane bPane = new BBorderPane(treepane, "Station ");

		//@ - Setup a pad around the actual tree object.
		bPane.setPadding(BInsets.make(10)); 		
		split.setWidget1(bPane);				

		setContent(split);

		siteManagerView.loadValue(target, cx);
		siteManagerView.doLoadValue(target, cx);

		//@ Surround the meterTreeView in a try/catch so that a failure
		// while loading the meter tree does not stop the view from loading.
		try{
			meterTreeView.loadValue(obj, cx);
			meterTreeView.doLoadValue(obj, cx);			
		} catch (Exception e) {
			EV.LOG.log(Level.FINEST, e.getMessage(), e);
		}


	}

	/**
	 * Rebuilds the site manager and meter tree views for the component at the given ord.
	 */
	void reload(BOrd o) {
		BObject target = null;
		// The hierarchy's space is used here, so this must only run after doLoadValue has stored
		// meterHeirarchy.
		BSpace session = meterHeirarchy.getSpace();
		try {
			target = o.resolve(session).get(); 
		} catch (UnresolvedException e) {
			EV.LOG.log(Level.FINEST, e.getMessage(), e);
		}

		//@ Create a new SiteManagerView and MeterTreeView side by side widgets.
		siteManagerView = new BSiteManagerView(this);
		meterTreeView = new BMeterTreeView();
		
		//@ Replace the right-hand pane with the new views.
		BSplitPane splitRight = new BSplitPane();
		splitRight.setWidget1(siteManagerView);
		splitRight.setWidget2(meterTreeView);
		splitRight.setDividerPosition(75);		

		split.setWidget2(splitRight);
		
		siteManagerView.loadValue(target, getCurrentContext());
		siteManagerView.doLoadValue(target, getCurrentContext());

		try{
			// The meter tree is always reloaded from the hierarchy, not from the clicked target.
			meterTreeView.loadValue(meterHeirarchy, getCurrentContext());
			meterTreeView.doLoadValue(meterHeirarchy, getCurrentContext());		
		} catch (Exception e) {
			EV.LOG.log(Level.FINEST, e.getMessage(), e);
		}

		// Subscribing to the newly loaded target is what lets its changes reach
		// handleComponentEvent.
		registerForComponentEvents((BComponent)target);
	}

	void expandToNavNode(BOrd o){
		//@ Expands the nav tree to the node at the given ord.
		if(o == null) return;
		BObject target = null;
		BSpace session = meterHeirarchy.getSpace();
		try {
			target = o.resolve(session).get(); 
		} catch (UnresolvedException e) {
			EV.LOG.log(Level.FINEST, e.getMessage(), e);
		}

		try{
			// Any failure in the cast or the expansion is logged at FINEST and ignored.
			tree.expandToNavNode((BINavNode) target);
		} catch (Exception e) {
			EV.LOG.log(Level.FINEST, e.getMessage(), e);
		}
	}

	/**
	 * Forwards component events to the site manager view and its table.
	 */
	@Override
	public void handleComponentEvent(BComponentEvent event) {
		// Events can arrive before doLoadValue has built the site manager view, so they are
		// dropped until then.
		if (siteManagerView != null){
			siteManagerView.handleComponentEvent(event);
			siteManagerView.getModel().getTable().handleComponentEvent(event);
		}
	}	

	class NavTreeModel extends DefaultNavTreeModel {

		public NavTreeModel(BINavNode rootNavNode) {
			super(rootNavNode);
		}
	}

	class SiteArchitectNavTreeController extends NavTreeController {

		private BSiteArchitect siteArchitect;

		public SiteArchitectNavTreeController(BSiteArchitect siteArchitect) {
			this.siteArchitect = siteArchitect;
		}

		@Override
		public void nodeDoubleClicked(BMouseEvent event, TreeNode node) {
			node.getSubject();
			NavTreeNode n = (NavTreeNode)node;

			BObject o = (BObject)node.getSubject();

			//@ Only folders and sites reload the views.
			if(o instanceof BFolder || o instanceof BSite){
				// The clicked node's nav ord is later resolved against the hierarchy's space in
				// reload.
				BOrd ord = n.getNavNode().getNavOrd();

				siteArchitect.reload(ord);
			}

		}
	}

}
