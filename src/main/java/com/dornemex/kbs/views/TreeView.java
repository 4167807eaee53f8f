/*
 * Shows the model's item tree and offers build, node, patch, output, unlock and config actions in
 * a context menu. Everything is set up in createPartControl; if the server-info check fails, the
 * tree is only disabled and nothing else is wired. Each selection change turns actions on or off
 * from the lower-cased classifications of the selected items and the user's admin and patch-output
 * rights. The tree also acts as the site's selection provider, and refresh reloads the model data
 * into it.
 */
package com.dornemex.kbs.views;

import com.dornemex.kbs.Info;
import com.dornemex.kbs.KbsPlugin;
import com.dornemex.kbs.Model;
import com.dornemex.kbs.bean.Items;
import com.dornemex.kbs.views.actions.BuildAction;
import com.dornemex.kbs.views.actions.ConfigAction;
import com.dornemex.kbs.views.actions.CreateAction;
import com.dornemex.kbs.views.actions.DeleteAction;
import com.dornemex.kbs.views.actions.FreshAction;
import com.dornemex.kbs.views.actions.OutPatchesAction;
import com.dornemex.kbs.views.actions.OutputAction;
import com.dornemex.kbs.views.actions.PatchesAction;
import com.dornemex.kbs.views.actions.UnLockAction;
import com.dornemex.kbs.views.provider.TreeViewerContentProvider;
import com.dornemex.kbs.views.provider.TreeViewerLabelProvider;
import com.dornemex.kbs.views.provider.TreeViewerSorter;

import java.util.ArrayList;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.part.ViewPart;

public class TreeView extends ViewPart {

	private TreeViewer viewer;

	/**
	 * All nine actions are created in makeAction, and all but fresh and config are switched on or
	 * off by the selection rules.
	 */
	private BuildAction build;
	private CreateAction create;
	private DeleteAction delete;
	private FreshAction fresh;
	private OutputAction output;
	private PatchesAction patches;
	private UnLockAction unlock;
	private ConfigAction config;
	private OutPatchesAction outPatches;
	public TreeView() {
	}

	public void createPartControl(Composite parent) {
		viewer = new TreeViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.MULTI);
		// When this check fails, the actions stay null and no listener or selection provider is
		// registered.
		if(!KbsPlugin.checkServerInfo()){
			viewer.getTree().setEnabled(false);
			return;
		}
		viewer.setContentProvider(new TreeViewerContentProvider());
		viewer.setLabelProvider(new TreeViewerLabelProvider());

		viewer.setSorter(new TreeViewerSorter());
		// The tree's input is freshly loaded model data, not a cached copy.
		viewer.setInput(Model.getInstance().loadData());
		makeAction();
		hookContextMenu();
		// Every selection change, including one that clears the selection, recalculates all action
		// states.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				StructuredSelection struct=(StructuredSelection)event.getSelection();
				Object[] obj=struct.toArray();
				setViewMenuEable(obj);
			}
		});
		// The tree starts with nothing selected, so these actions begin disabled; fresh and config
		// keep the state they were created with.
		if(viewer.getTree().getSelectionCount()==0){
			build.setEnabled(false);
			create.setEnabled(false);
			delete.setEnabled(false);
			output.setEnabled(false);
			patches.setEnabled(false);
			unlock.setEnabled(false);
			outPatches.setEnabled(false);
		}
		// Lets other workbench parts observe the items selected in this tree.
		getSite().setSelectionProvider(viewer);
		initializeToolBar();
	}
	public void setFocus() {
		viewer.getControl().setFocus();
	}
	
	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is rebuilt on every showing from the same action objects, so the enabled states
		// set by the selection rules carry through.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				manager.add(build);
				manager.add(new Separator());
				manager.add(create);
				manager.add(delete);
				manager.add(new Separator());
				manager.add(fresh);
				manager.add(new Separator());
				manager.add(output);
				manager.add(new Separator());
				manager.add(patches);
				manager.add(outPatches);
				manager.add(new Separator());
				manager.add(unlock);
				manager.add(config);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
	}
	
	/**
	 * Each action gets the viewer so it can act on the current selection.
	 */
	private void makeAction() {

		build = new BuildAction(viewer); // 自定义的Action
		build.setText("提交构建");
		
		
		
		fresh = new FreshAction(viewer); 
		fresh.setText("刷新视图");
		
		
		
		output=new OutputAction(viewer);
		output.setText("申请输出");
		
		create=new CreateAction(viewer);
		create.setText("新增节点");
		
		delete=new DeleteAction(viewer);
		delete.setText("删除节点");
		
		patches=new PatchesAction(viewer);
		patches.setText("制作补丁");
		
		outPatches=new OutPatchesAction(viewer);
		outPatches.setText("内部测试补丁输出");
		
		unlock=new UnLockAction(viewer);
		unlock.setText("模块解锁");

		config=new  ConfigAction(viewer);
		config.setText("提交配置文件");
	}
	
	/**
	 * Later blocks override earlier ones, so "config" wins over "nodes". For example, selecting
	 * one "nodes" and one "config" item first turns everything off, and then the config block
	 * turns config back on, with create and delete following admin rights.
	 */
	private void setViewMenuEable(Object[] obj){
		// Distinct lower-cased classifications of the selected items, so "Nodes" and "nodes" count
		// as one.
		ArrayList array=new ArrayList();
		// A new Info is built on every selection change, so admin and patch-output rights are read
		// again each time.
		Info myinfo=new Info();
		boolean isadmin=myinfo.isAdmin();
		boolean isOutPatches=myinfo.isOutPatches();
		for(int i=0;i<obj.length;i++){
			Items item=(Items)obj[i];
			if(!array.contains(item.getClassfiy().toLowerCase()))
				array.add(item.getClassfiy().toLowerCase());
		}
		// Start with everything off except create and delete, which follow admin rights once
		// something is selected.
		build.setEnabled(false);
		create.setEnabled(isadmin && obj.length>0);
		delete.setEnabled(isadmin && obj.length>0);
		output.setEnabled(false);
		patches.setEnabled(false);
		unlock.setEnabled(false);
		config.setEnabled(false);
		outPatches.setEnabled(false);
		// Only ordinary items selected (no "nodes" or "config"): build, output, patches and unlock
		// are on, and outPatches needs its own permission. An empty selection keeps all off.
		if(obj.length>0&&!array.contains("nodes")&&!array.contains("config")){
			build.setEnabled(true);
			create.setEnabled(isadmin);
			delete.setEnabled(isadmin);
			output.setEnabled(true);
			patches.setEnabled(true);
			unlock.setEnabled(true);
			config.setEnabled(false);
			outPatches.setEnabled(isOutPatches);
		}
		// Any "nodes" item turns off every item action but create and delete.
		if(array.contains("nodes")){
			build.setEnabled(false);
			create.setEnabled(isadmin);
			delete.setEnabled(isadmin);
			output.setEnabled(false);
			patches.setEnabled(false);
			unlock.setEnabled(false);
			config.setEnabled(false);
			outPatches.setEnabled(false);
		}
		// Any "config" item leaves only config, plus create and delete for admins, enabled.
		if(array.contains("config")){
			build.setEnabled(false);
			create.setEnabled(isadmin);
			delete.setEnabled(isadmin);
			output.setEnabled(false);
			patches.setEnabled(false);
			unlock.setEnabled(false);
			config.setEnabled(true);
			outPatches.setEnabled(false);
		}
	}

	/**
	 * Replaces the input with newly loaded model data and redraws the tree, without recomputing
	 * the action states.
	 */
	public void refresh() {
		viewer.setInput(Model.getInstance().loadData());
		viewer.refresh();
	}
	
	/**
	 * Looks up the view's toolbar manager without adding anything to it.
	 */
	private void initializeToolBar() {
		getViewSite().getActionBars()
				.getToolBarManager();
	}

}
