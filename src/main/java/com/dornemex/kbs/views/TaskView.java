/*
 * Shows submitted build tasks in a sortable eight-column table filled from the shared model's task
 * list. Refresh, view-log and cancel actions are reached from a context menu and from the F5, F3
 * and F4 keys. Everything is set up in createPartControl; if the server-info check fails, the
 * table is only disabled and nothing else is wired. Selecting rows decides whether cancel is
 * enabled, and fresh reloads the task list and may then show a notice taken from the task info
 * parameters.
 */
package com.dornemex.kbs.views;

import com.dornemex.kbs.Info;
import com.dornemex.kbs.KbsPlugin;
import com.dornemex.kbs.Model;
import com.dornemex.kbs.bean.TaskRow;
import com.dornemex.kbs.views.actions.CancelAction;
import com.dornemex.kbs.views.actions.FreshAction;
import com.dornemex.kbs.views.actions.ViewLogAction;
import com.dornemex.kbs.views.provider.TableViewerContentProvider;
import com.dornemex.kbs.views.provider.TableViewerLabelProvider;
import com.dornemex.kbs.views.provider.TableViewerSorter;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.part.ViewPart;

public class TaskView extends ViewPart {

	private TableViewer viewer;
	/**
	 * Set in makeAction and then shared by the context menu, the key listener and the selection
	 * listener.
	 */
	FreshAction fresh;
	CancelAction cancel ;
	ViewLogAction viewlog;
	/**
	 * One Info instance supplies the admin flag for cancel, the log directory for viewlog and the
	 * AllowBuild parameters read in fresh.
	 */
	private Info taskinfo=new Info();
	public TaskView() {
	}
	
	/**
	 * Builds the task table, its context menu and the F3/F4/F5 shortcuts.
	 */
	public void createPartControl(Composite parent) {
		viewer = new TableViewer(
				parent, SWT.H_SCROLL
						| SWT.V_SCROLL | SWT.MULTI | SWT.FULL_SELECTION);
		// When this check fails, the providers, actions, menu and listeners are never created, so
		// the action fields stay null.
		if(!KbsPlugin.checkServerInfo()){
			viewer.getTable().setEnabled(false);
			return;
		}
		viewer.setContentProvider(new TableViewerContentProvider());
		viewer.setLabelProvider(new TableViewerLabelProvider());
		viewer.setSorter(new TableViewerSorter());
		setTableHeadLabel(viewer);
		viewer.setInput(Model.getInstance().getTask());
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		makeAction();
		hookContextMenu();
		// Each selection change re-checks whether cancel may be enabled for the selected rows.
		viewer.addSelectionChangedListener(new ISelectionChangedListener(){

			public void selectionChanged(SelectionChangedEvent event) {
				StructuredSelection struct=(StructuredSelection)event.getSelection();
				Object[] ob=struct.toArray();
				setTaskMenuEnable(ob);
			}
			
		});
		// The three keys are checked one after another, and each runs its action directly.
		viewer.getTable().addKeyListener(new KeyAdapter(){
			public void keyPressed(KeyEvent e) {
				if(e.keyCode == SWT.F5)
					fresh.run();
				if(e.keyCode == SWT.F3)
					viewlog.run();
				if(e.keyCode == SWT.F4)
					cancel.run();
			}
		});
		initializeToolBar();
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied before each showing, so the listener adds the same three actions
		// again every time, each in its current enabled state.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				manager.add(fresh);
				manager.add(new Separator());
				manager.add(viewlog);
				manager.add(new Separator());
				manager.add(cancel);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);

	}

	public void setFocus() {
		viewer.getControl().setFocus();
	}

	/**
	 * The columns are created in this order, which fixes the indices 0 to 7 that a table label
	 * provider is asked for.
	 */
	private void setTableHeadLabel(TableViewer tv) {
		TableColumn fseq = new TableColumn(tv.getTable(), SWT.NONE);
		fseq.setText("任务编号");
		fseq.setWidth(80);
		fseq.setResizable(true);
		TableColumn name = new TableColumn(tv.getTable(), SWT.NONE);
		name.setText("任务名称");
		name.setWidth(150);
		name.setResizable(true);
		TableColumn user = new TableColumn(tv.getTable(), SWT.NONE);
		user.setText("提交人帐号");
		user.setWidth(100);
		user.setResizable(true);
		TableColumn ip = new TableColumn(tv.getTable(), SWT.NONE);
		ip.setText("提交人主机地址");
		ip.setWidth(150);
		ip.setResizable(true);
		TableColumn time = new TableColumn(tv.getTable(), SWT.NONE);
		time.setText("提交时间");
		time.setWidth(200);
		time.setResizable(true);
		TableColumn state = new TableColumn(tv.getTable(), SWT.NONE);
		state.setText("任务状态");
		state.setWidth(100);
		state.setResizable(true);
		TableColumn logfile = new TableColumn(tv.getTable(), SWT.NONE);
		logfile.setText("日志文件名称");
		logfile.setWidth(250);
		logfile.setResizable(true);
		TableColumn catalog = new TableColumn(tv.getTable(), SWT.NONE);
		catalog.setText("任务类型");
		catalog.setWidth(100);
		catalog.setResizable(true);
	}
	
	public void fresh(){
		// Drops the current input element from the viewer before the model's task list is set
		// again and redrawn.
		viewer.remove(viewer.getInput());
		viewer.setInput(Model.getInstance().getTask());
		viewer.refresh();
        // After the reload, a dialog shows the AllowBuildComment parameter only when AllowBuild
        // reads "false" after trimming.
        String flag=taskinfo.getFParameterValue("AllowBuild");
        if(flag.trim().equals("false"))
        	MessageDialog.openInformation(
                    viewer.getControl().getShell(),
        					"KBS提示",
        					taskinfo.getFParameterValue("AllowBuildComment"));
	}
	
	/**
	 * Cancel stays enabled unless any selected row has state 5. For example, rows in states 1 and
	 * 5 turn it off, and an empty selection turns it on.
	 */
	private void setTaskMenuEnable(Object[] obj){
		boolean enable=true;
		for(int i=0;i<obj.length;i++){
			TaskRow task=(TaskRow)obj[i];
			if(task.getState()==5){
				enable=false;
				break;
			}
		}
		cancel.setEnabled(enable);
	}
	
	private void makeAction() {

		fresh = new FreshAction(viewer); // 自定义的Action
		fresh.setText("刷新任务     F5");
		
		
		
		// Cancel is built with the admin flag from the shared Info.
		cancel=new CancelAction(viewer,taskinfo.isAdmin());
		cancel.setText("取消任务     F4");
		
		viewlog = new ViewLogAction(viewer,taskinfo.getKBSLogDir());
		viewlog.setText("任务日志     F3");
	}
	/**
	 * Looks up the view's toolbar manager without adding anything to it.
	 */
	private void initializeToolBar() {
		getViewSite().getActionBars()
				.getToolBarManager();
	}
}
