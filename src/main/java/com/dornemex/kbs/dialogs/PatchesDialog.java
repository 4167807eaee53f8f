/*
 * Builds a modal JFace dialog for putting together a patch. In it the user enters or picks a patch
 * number, a module category and the patches it depends on, then edits three tables: projects, SQL
 * scripts and config files. Two checkboxes set the permission and log flags. Picking a saved patch
 * number reads that patch's XML file from the plugin state location into the tables. Pressing OK
 * runs the checks in Info and writes the same XML layout back. The lists behind the three tables
 * are shared by the viewers, by handleEvent and by the getters that callers read after the dialog
 * closes.
 */
package com.dornemex.kbs.dialogs;

import com.dornemex.kbs.Info;
import com.dornemex.kbs.KbsPlugin;
import com.dornemex.kbs.bean.ColName;
import com.dornemex.kbs.bean.ConfigFiles;
import com.dornemex.kbs.bean.Items;
import com.dornemex.kbs.bean.PatchSQL;
import com.dornemex.kbs.views.provider.ConfigFilesContentProvider;
import com.dornemex.kbs.views.provider.ConfigFilesLabelProvider;
import com.dornemex.kbs.views.provider.PatchItemContentProvider;
import com.dornemex.kbs.views.provider.PatchItemLabelProvider;
import com.dornemex.kbs.views.provider.PatchSQLContentProvider;
import com.dornemex.kbs.views.provider.PatchSQLLabelProvider;
import com.dornemex.kbs.views.provider.cell.PatchItemCellModifier;
import com.dornemex.kbs.views.provider.cell.PatchSQLCellModifier;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;

/**
 * The dialog is itself the Listener for both combos and all six add/delete buttons. handleEvent
 * tells them apart by comparing event.widget.
 */
public class PatchesDialog extends Dialog implements Listener {
	private TableViewer configTableViewer;
	private Table configtable;
	private CCombo patchnum;
	private CCombo moduleCombo;
	private TableViewer pjtv;
	private TableViewer sqltv;
	private Text dependstext;
	/**
	 * Cell editor for the project-name column. When the module changes, the moduleCombo branch of
	 * handleEvent replaces its items with the new plist.
	 */
	private ComboBoxCellEditor itCombo;
	private Button jarAddButton;
	private Button jarDelButton;
	private Button sqlAddButton;
	private Button sqlDelButton;
	private Button configAddButton;
	private Button configDelButton;
	Button buttonLog;
	Button buttonPermission;
	private String patchNum;
	/**
	 * patchLog and patchPermission hold "true" or "false" as text. The checkbox listeners and
	 * loadData set them, and storeStatus writes them into the "extra" element.
	 */
	String patchLog = "false";
	String patchPermission = "false";
	/**
	 * Project map for the current module, taken from Info.getItemByModule. Only its keys are used,
	 * to build plist.
	 */
	private HashMap map;
	// 模块列表
	private String[] moduleList;
	// 项目列表
	public static String[] plist;
	/**
	 * Static copy of the last patch number picked in the number combo. The constructor resets it
	 * to an empty string.
	 */
	public static String numForCheck;
	/**
	 * projectList and sqlList are the inputs of the project and SQL viewers. configList is
	 * different: OK rebuilds it as plain SVN path strings, only to pass to checkHasMetasInfo.
	 */
	private List projectList = null;
	private List sqlList = null;
	private List configList = null;
	private String module;
	private String depends;
	/**
	 * ConfigFiles rows shown in the config table. getConfigList returns this list, not configList.
	 */
	private ArrayList configfilelist = new ArrayList();

	/**
	 * item is a ";"-separated list of project names. Each name becomes a row with metadata and
	 * BOS-tools output off. pmod is the starting module, which createDialogArea selects in
	 * moduleCombo when it is in the module list.
	 */
	public PatchesDialog(Shell parentShell, String item, String pmod) {
		super(parentShell);
		numForCheck = "";
		projectList = new ArrayList();
		sqlList = new ArrayList();
		configList = new ArrayList();
		moduleList = new Info().getAllModule().split(";");
		if (map != null) {
			map.clear();
		}
		map = new Info().getItemByModule(pmod);
		// Derived from the key set's toString. For example, "[bim, log]" becomes " bim, log " and
		// splits into " bim" and " log ", so items keep their surrounding spaces. An empty map
		// gives a single blank item.
		plist = map.keySet().toString().replace('[', ' ').replace(']', ' ')
				.split(",");
		Arrays.sort(plist);
		String[] tmp = item.split(";");
		for (int i = 0; i < tmp.length; i++) {
			Items tmpit = new Items();
			tmpit.setName(tmp[i]);
			tmpit.setHasMetas(false);
			tmpit.setOutBOSTools(false);
			// Row id is the current milliseconds followed by the name's hash code. For example,
			// 1000 ms and hash 97 give "100097".
			tmpit.setSerialID(new StringBuffer(String.valueOf(System.currentTimeMillis())).append(
					String.valueOf(tmpit.getName().hashCode())).toString());
			projectList.add(tmpit);
		}
		setModule(pmod);
	}

	/**
	 * Lays out the header row (patch number, module, dependencies), the checkbox group, and a
	 * vertical SashForm with three panes. Each pane is a table with an add/delete button column
	 * beside it.
	 */
	protected Control createDialogArea(Composite parent) {
		Composite comp = (Composite) super.createDialogArea(parent);
		comp.getShell().setText("制作补丁");

		Composite patchinfocomp = new Composite(comp, SWT.NONE);
		patchinfocomp
				.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		GridLayout gridLayout = new GridLayout();
		// Six columns hold the three label/field pairs on one row.
		gridLayout.numColumns = 6;
		patchinfocomp.setLayout(gridLayout);

		Label pnum = new Label(patchinfocomp, SWT.NONE);
		pnum.setText("补丁编号:");
		patchnum = new CCombo(patchinfocomp, SWT.BORDER);
		GridData gd_patchnum = new GridData(110, SWT.DEFAULT);
		gd_patchnum.minimumWidth = 70;
		patchnum.setLayoutData(gd_patchnum);
		// Offers the patch numbers that already have a saved XML file in the state location.
		patchnum.setItems(getLocalAllPatches());
		Label label_1 = new Label(patchinfocomp, SWT.NONE);
		label_1.setText("领域分类:");
		moduleCombo = new CCombo(patchinfocomp, SWT.READ_ONLY | SWT.BORDER);
		GridData gd_moduleCombo = new GridData(SWT.CENTER, SWT.CENTER, false,
				false);
		gd_moduleCombo.widthHint = 106;
		gd_moduleCombo.minimumWidth = 70;
		moduleCombo.setLayoutData(gd_moduleCombo);
		moduleCombo
				.setToolTipText("   必须选择补丁所属模块分类的名称,否则将无法制作补丁.");

		Label label_4 = new Label(patchinfocomp, SWT.NONE);
		label_4.setLayoutData(new GridData());
		label_4.setText("依赖补丁:");
		dependstext = new Text(patchinfocomp, SWT.BORDER);
		dependstext.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				true));
		dependstext
				.setToolTipText(" 添加补丁依赖关系(可以添加多个依赖的补丁编号,补丁号之间用分号进行分隔)");
		moduleCombo.setItems(moduleList);
		int index = moduleCombo.indexOf(getModule());
		if (index > -1)
			moduleCombo.select(index);
		// Listeners are added only after the items and the first selection are set, so this setup
		// does not run handleEvent.
		moduleCombo.addListener(SWT.Modify, this);
		// Only Selection is handled, so loadData runs when an entry is chosen, not on each edit of
		// the text.
		patchnum.addListener(SWT.Selection, this);

		Group group = new Group(comp, SWT.NONE);
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout gridLayout_6 = new GridLayout();
		gridLayout_6.numColumns = 2;
		group.setLayout(gridLayout_6);

		buttonPermission = new Button(group, SWT.CHECK);
		buttonPermission.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Keeps the string flag in step with the checkbox, because storeStatus writes the
				// field, not the button state.
				patchPermission = String.valueOf(buttonPermission
						.getSelection());
			}
		});
		buttonPermission.setText("输出Permission文件");

		buttonLog = new Button(group, SWT.CHECK);
		buttonLog.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				patchLog = String.valueOf(buttonLog.getSelection());
			}
		});
		buttonLog.setLayoutData(new GridData());
		buttonLog.setText("输出Log文件");

		SashForm sashForm = new SashForm(comp, SWT.NONE);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		sashForm.setSashWidth(5);
		sashForm.setOrientation(SWT.VERTICAL);

		Composite patchprojectcomp = new Composite(sashForm, SWT.NONE);
		patchprojectcomp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false));
		GridLayout gridLayout_4 = new GridLayout();
		gridLayout_4.numColumns = 2;
		gridLayout_4.verticalSpacing = 0;
		gridLayout_4.horizontalSpacing = 0;
		gridLayout_4.marginWidth = 0;
		gridLayout_4.marginHeight = 0;
		patchprojectcomp.setLayout(gridLayout_4);

		pjtv = new TableViewer(patchprojectcomp, SWT.MULTI | SWT.BORDER
				| SWT.FULL_SELECTION);
		pjtv.setContentProvider(new PatchItemContentProvider());
		pjtv.setLabelProvider(new PatchItemLabelProvider(pjtv));
		pjtv.setInput(projectList);

		Table jartable = pjtv.getTable();
		GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd_table.widthHint = 522;
		gd_table.heightHint = 133;
		jartable.setLayoutData(gd_table);
		jartable.setLinesVisible(true);
		jartable.setHeaderVisible(true);
		TableColumn col = new TableColumn(jartable, SWT.NONE);
		col.setWidth(92);
		col.setText("项目序号");
		col = new TableColumn(jartable, SWT.NONE);
		col.setWidth(161);
		col.setText("项目名称");

		// One editor per column, in the order of ColName.ITEMPROPS: a read-only id, the
		// project-name combo, then two checkboxes for metadata and BOS-tools output. The four
		// TableColumns are made around this array, but only their creation order ties them to
		// these positions.
		CellEditor[] itemeditors = new CellEditor[4];
		itemeditors[0] = new TextCellEditor(jartable, SWT.READ_ONLY);
		// Built from the plist of construction time. Later module changes replace its items
		// through setItems.
		itCombo = new ComboBoxCellEditor(jartable, plist, SWT.READ_ONLY);
		itemeditors[1] = itCombo;
		itemeditors[2] = new CheckboxCellEditor(jartable);
		itemeditors[3] = new CheckboxCellEditor(jartable);
		col = new TableColumn(jartable, SWT.NONE);
		col.setWidth(125);
		col.setText("输出元数据");
		col = new TableColumn(jartable, SWT.NONE);
		col.setWidth(111);
		col.setText("输出BOS工具");
		pjtv.setColumnProperties(ColName.ITEMPROPS);
		pjtv.setCellModifier(new PatchItemCellModifier(pjtv));
		pjtv.setCellEditors(itemeditors);
		if (projectList.size() > 0)
			pjtv.refresh();
		Composite composite_2 = new Composite(patchprojectcomp, SWT.NONE);

		GridLayout gridLayout_5 = new GridLayout();
		gridLayout_5.marginWidth = 0;
		gridLayout_5.marginHeight = 0;
		gridLayout_5.horizontalSpacing = 0;
		composite_2.setLayout(gridLayout_5);

		jarAddButton = new Button(composite_2, SWT.NONE);
		jarAddButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false));
		jarAddButton.setText("添加");

		jarDelButton = new Button(composite_2, SWT.NONE);
		jarDelButton.setText("删除");
		GridLayout gridLayout_3 = new GridLayout();
		gridLayout_3.marginWidth = 0;
		gridLayout_3.marginHeight = 0;
		gridLayout_3.horizontalSpacing = 0;
		composite_2.setLayout(gridLayout_3);

		jarAddButton.addListener(SWT.Selection, this);
		jarDelButton.addListener(SWT.Selection, this);

		Composite patchsqlcomp = new Composite(sashForm, SWT.NONE);
		patchsqlcomp
				.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout sqlgridLayout_3 = new GridLayout();
		sqlgridLayout_3.verticalSpacing = 0;
		sqlgridLayout_3.marginWidth = 0;
		sqlgridLayout_3.marginHeight = 0;
		sqlgridLayout_3.horizontalSpacing = 0;
		sqlgridLayout_3.numColumns = 2;
		patchsqlcomp.setLayout(sqlgridLayout_3);

		sqltv = new TableViewer(patchsqlcomp, SWT.MULTI | SWT.BORDER
				| SWT.FULL_SELECTION);
		sqltv.setContentProvider(new PatchSQLContentProvider());
		sqltv.setLabelProvider(new PatchSQLLabelProvider(sqltv));
		Table sqltable = sqltv.getTable();
		sqltable.setLinesVisible(true);
		sqltable.setHeaderVisible(true);
		GridData gd_table_1 = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd_table_1.widthHint = 895;
		gd_table_1.heightHint = 144;
		sqltable.setLayoutData(gd_table_1);

		TableColumn sqlcol = new TableColumn(sqltable, SWT.NONE);
		sqlcol.setWidth(50);
		sqlcol.setText("sql序号");
		sqlcol = new TableColumn(sqltable, SWT.NONE);
		sqlcol.setWidth(400);
		sqlcol.setText("sql文件路径");
		sqlcol = new TableColumn(sqltable, SWT.NONE);
		sqlcol.setWidth(80);
		sqlcol.setText("最后提交人");
		sqlcol = new TableColumn(sqltable, SWT.NONE);
		sqlcol.setWidth(120);
		sqlcol.setText("最后提交时间");
		sqlcol = new TableColumn(sqltable, SWT.NONE);
		sqlcol.setWidth(50);
		sqlcol.setText("版本");
		sqlcol = new TableColumn(sqltable, SWT.NONE);
		sqlcol.setWidth(50);
		sqlcol.setText("sql类型");
		sqlcol = new TableColumn(sqltable, SWT.NONE);
		sqlcol.setWidth(100);
		sqlcol.setText("支持的数据库");
		sqlcol = new TableColumn(sqltable, SWT.NONE);
		sqlcol.setWidth(50);
		sqlcol.setText("分隔符");

		// Eight editors for the eight SQL columns. Positions 0–4 are read-only, 5 is a checkbox in
		// the type column, 6 chooses from ColName.scriptDB and 7 is free text for the separator.
		CellEditor[] sqleditors = new CellEditor[8];
		sqleditors[0] = new TextCellEditor(sqltable, SWT.READ_ONLY);
		sqleditors[1] = new TextCellEditor(sqltable, SWT.READ_ONLY);
		sqleditors[2] = new TextCellEditor(sqltable, SWT.READ_ONLY);
		sqleditors[3] = new TextCellEditor(sqltable, SWT.READ_ONLY);
		sqleditors[4] = new TextCellEditor(sqltable, SWT.READ_ONLY);
		sqleditors[5] = new CheckboxCellEditor(sqltable);
		sqleditors[6] = new ComboBoxCellEditor(sqltable, ColName.scriptDB,
				SWT.READ_ONLY);
		sqleditors[7] = new TextCellEditor(sqltable);

		sqltv.setColumnProperties(ColName.SQLPROPS);
		sqltv.setCellModifier(new PatchSQLCellModifier(sqltv));
		sqltv.setCellEditors(sqleditors);
		sqltv.setInput(sqlList);

		Composite sqlButtonComp = new Composite(patchsqlcomp, SWT.NONE);
		GridLayout gridLayout_7 = new GridLayout();
		gridLayout_7.verticalSpacing = 0;
		gridLayout_7.marginWidth = 0;
		gridLayout_7.marginHeight = 0;
		gridLayout_7.horizontalSpacing = 0;
		sqlButtonComp.setLayout(gridLayout_7);

		sqlAddButton = new Button(sqlButtonComp, SWT.NONE);
		sqlAddButton.setText("添加");

		sqlDelButton = new Button(sqlButtonComp, SWT.NONE);
		sqlDelButton.setText("删除");

		sqlAddButton.addListener(SWT.Selection, this);
		sqlDelButton.addListener(SWT.Selection, this);

		Composite patchconfigcomp = new Composite(sashForm, SWT.NONE);
		patchconfigcomp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false));
		GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.numColumns = 2;
		gridLayout_1.verticalSpacing = 0;
		gridLayout_1.marginWidth = 0;
		gridLayout_1.marginHeight = 0;
		gridLayout_1.horizontalSpacing = 0;
		patchconfigcomp.setLayout(gridLayout_1);

		configTableViewer = new TableViewer(patchconfigcomp, SWT.MULTI
				| SWT.BORDER | SWT.FULL_SELECTION);
		configTableViewer.setContentProvider(new ConfigFilesContentProvider());
		configTableViewer.setLabelProvider(new ConfigFilesLabelProvider(
				configTableViewer));
		configTableViewer.setInput(configfilelist);
		configtable = configTableViewer.getTable();
		configtable.setLinesVisible(true);
		configtable.setHeaderVisible(true);
		GridData gd_configtable = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd_configtable.minimumHeight = 70;
		configtable.setLayoutData(gd_configtable);

		TableColumn icoColumnTableColumn = new TableColumn(configtable, SWT.NONE);
		icoColumnTableColumn.setResizable(false);
		icoColumnTableColumn.setWidth(30);
		icoColumnTableColumn.setText("   ");
		TableColumn pathColumnTableColumn = new TableColumn(configtable,
				SWT.NONE);
		pathColumnTableColumn.setWidth(420);
		pathColumnTableColumn.setText("配置文件路径");
		TableColumn authorColumnTableColumn = new TableColumn(configtable,
				SWT.NONE);
		authorColumnTableColumn.setWidth(80);
		authorColumnTableColumn.setText("最后提交人");
		TableColumn dateColumnTableColumn = new TableColumn(configtable,
				SWT.NONE);
		dateColumnTableColumn.setWidth(120);
		dateColumnTableColumn.setText("最后提交时间");
		TableColumn versionColumnTableColumn = new TableColumn(configtable,
				SWT.NONE);
		versionColumnTableColumn.setWidth(50);
		versionColumnTableColumn.setText("版本");

		Composite configButtonComp = new Composite(patchconfigcomp, SWT.NONE);
		GridLayout gridLayout_2 = new GridLayout();
		gridLayout_2.verticalSpacing = 0;
		gridLayout_2.marginWidth = 0;
		gridLayout_2.marginHeight = 0;
		gridLayout_2.horizontalSpacing = 0;
		configButtonComp.setLayout(gridLayout_2);

		configAddButton = new Button(configButtonComp, SWT.NONE);
		configAddButton.setText("添加");

		configDelButton = new Button(configButtonComp, SWT.NONE);
		configDelButton.setText("删除");

		configAddButton.addListener(SWT.Selection, this);
		configDelButton.addListener(SWT.Selection, this);
		// Equal weights split the three panes into thirds.
		sashForm.setWeights(new int[] { 200, 200, 200 });
		return comp;
	}

	/**
	 * Reads <state location>/<pnum>.xml; for example, "PT01" reads "PT01.xml". It returns without
	 * changes if the file is missing or cannot be parsed; parse and open errors go to
	 * KbsPlugin.opeError first. Otherwise it replaces the rows of all three tables and the two
	 * flags with the saved values.
	 */
	private void loadData(String pnum) {
		IPath path = KbsPlugin.getDefault().getStateLocation();
		String file = path
				.append(new StringBuffer(pnum).append(".xml")
						.toString()).toOSString();
		File t = new File(file);
		if (!t.exists())
			return;
		XMLMemento xml = null;
		try {
			xml = XMLMemento
					.createReadRoot(new FileReader(t));
		} catch (WorkbenchException e) {
			KbsPlugin.opeError("获取Eclipse工作空间出错：", e);
		} catch (FileNotFoundException e) {
			KbsPlugin.opeError("指定的文件不存在：", e);
		}
		if (xml == null)
			return;

		String hdep = xml.getChild("patch").getString("depends");
		// A blank saved value leaves the current dependency text as it is.
		if (hdep != null && hdep.trim().length() > 0)
			dependstext.setText(hdep);
		String module = xml.getChild("patch").getString("module");
		String allmodule = new Info().getAllModule();
		// The module must be a whole entry of the ";"-separated module list. On failure the method
		// returns before any list is cleared, so the tables keep their current rows.
		if ((";" + allmodule).indexOf(";" + module + ";") < 0) {
			MessageDialog
					.openError(
							getShell(),
							"KBS错误",
							new StringBuffer(
									" 该环境中的最新模块分类己经不存在[")
									.append(module)
									.append(
											"]这个模块,你不能继续使用这个模块,你必须重新进行模块类型的选择.")
									.toString());
			return;
		}
		// Cleared only after the module check has passed, then rebuilt from each "jar" child.
		projectList.clear();
		IMemento[] tmpit = xml.getChild("patch").getChild("jars").getChildren(
				"jar");
		if (tmpit != null && tmpit.length > 0) {
			for (int i = 0; i < tmpit.length; i++) {
				String tmpName = tmpit[i].getString("name");
				// Only the exact text "true" turns metadata on. "TRUE" or a missing value gives
				// false, where a missing value would throw before that.
				boolean tmpMetas = tmpit[i].getString("hasmetas").equals(
						"true");
				String tmpTools = tmpit[i].getString("bostools");
				Items it = new Items();
				it.setName(tmpName);
				it.setHasMetas(tmpMetas);
				// Unlike hasmetas, a missing value or "false" means off and any other text means
				// on. So "TRUE" turns BOS-tools output on.
				if (tmpTools == null
						|| tmpit[i].getString("bostools").equals("false"))
					it.setOutBOSTools(false);
				else
					it.setOutBOSTools(true);
				it.setSerialID(new StringBuffer(String.valueOf(System.currentTimeMillis())).append(
						String.valueOf(it.getName().hashCode())).toString());
				projectList.add(it);
			}
		}
		pjtv.refresh();

		sqlList.clear();
		IMemento[] tmpsql = xml.getChild("patch").getChild("sqls").getChildren(
				"sql");
		if (tmpsql != null && tmpsql.length > 0) {
			for (int i = 0; i < tmpsql.length; i++) {
				String tmpFile = tmpsql[i].getString("file");
				String tmpType = tmpsql[i].getString("type");
				String tmpDB = tmpsql[i].getString("supportdb");
				String tmpSplit = tmpsql[i].getString("split");
				String tmpSqlSvnAuthor = tmpsql[i].getString("svnauthor");
				String tmpSqlSvnDate = tmpsql[i].getString("svndate");
				String tmpSqlSvnVersion = tmpsql[i].getString("svnversion");
				PatchSQL ps = new PatchSQL();
				ps.setPatchnum(pnum);
				// Status 4 matches what the SQL add path in handleEvent gives new rows.
				ps.setSqlstatus(4);
				ps.setSqlfile(tmpFile);
				ps.setSqlsupportdb(tmpDB);
				ps.setSqlsplit(tmpSplit);
				ps.setSerialID(new StringBuffer(String.valueOf(System.currentTimeMillis())).append(
						String.valueOf(ps.getSqlfile().hashCode())).toString());
				ps.setSvnauthor(tmpSqlSvnAuthor);
				ps.setSvndate(tmpSqlSvnDate);
				ps.setSvnversion(tmpSqlSvnVersion);
				// Accepts "ksql" or "true" after trimming and lowercasing. storeStatus writes
				// String.valueOf(isKsql()), so files it saved come back as "true" or "false".
				if (tmpType.trim().toLowerCase().equals("ksql")
						|| tmpType.trim().toLowerCase().equals("true"))
					ps.setKsql(true);
				else
					ps.setKsql(false);
				sqlList.add(ps);
			}
		}
		sqltv.refresh();
		configfilelist.clear();
		// The config table's items are also removed directly before the viewer is refreshed from
		// the rebuilt list.
		configTableViewer.getTable().removeAll();
		IMemento[] tmpconfig = xml.getChild("patch").getChild("configs")
				.getChildren("config");
		if (tmpconfig != null && tmpconfig.length > 0) {
			for (int i = 0; i < tmpconfig.length; i++) {
				ConfigFiles tmpConfig = new ConfigFiles();
				tmpConfig.setSvnpath(tmpconfig[i].getString("file"));
				tmpConfig.setSvnauthor(tmpconfig[i].getString("svnauthor"));
				tmpConfig.setSvndate(tmpconfig[i].getString("svndate"));
				tmpConfig.setSvnversion(tmpconfig[i].getString("svnversion"));
				tmpConfig.setSvntype(tmpconfig[i].getString("svntype"));
				tmpConfig.setSvnfilename(tmpconfig[i].getString("svnfilename"));

				configfilelist.add(tmpConfig);
			}
		}
		configTableViewer.refresh();
		IMemento[] tmpextra = xml.getChild("patch").getChildren("extra");
		// Reads the first "extra" child. storeStatus writes exactly one.
		patchPermission = tmpextra[0].getString("permission");
		patchLog = tmpextra[0].getString("log");
		// Boolean.valueOf gives true only for "true" in any case, and false for null or any other
		// text.
		buttonPermission.setSelection(Boolean.valueOf(patchPermission)
				.booleanValue());
		buttonLog.setSelection(Boolean.valueOf(patchLog).booleanValue());
		// Set after all lists are filled. If this raises the combo's Modify event, handleEvent
		// checks the loaded projects against this module.
		moduleCombo.setText(module);
	}

	/**
	 * Lists the state directory and keeps names starting with "pt" in any case, with ".xml"
	 * removed. replaceAll treats the dot as a regex wildcard, so "PT1.xml" gives "PT1". The names
	 * are joined with ";" and split again. When nothing matches, the result is one empty string,
	 * because "".split(";") returns [""].
	 */
	private String[] getLocalAllPatches() {
		String list = "";
		IPath path = KbsPlugin.getDefault().getStateLocation();
		File t = new File(path.toOSString());
		String[] p = t.list();
		for (int i = 0; i < p.length; i++) {
			String tmp = p[i];
			if (tmp.toLowerCase().startsWith("pt"))
				list = new StringBuffer(list).append(
						tmp.replaceAll(".xml", "")).append(";").toString();
		}
		return list.split(";");
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Replaces the patch's XML file with a fresh memento. The layout is patches/patch, with name,
	 * depends and module attributes, child lists jars/sqls/configs, and one extra element; this is
	 * the layout loadData reads. A null or empty list still writes its empty container. The two
	 * flags come from the fields, not the parameters.
	 */
	private void storeStatus(String patchNum, String modulevalue,
			String depends, List jarlist, List sqllist, ArrayList configlist) {
		IPath path = KbsPlugin.getDefault().getStateLocation();
		String filename = path
				.append(new StringBuffer(patchNum).append(
						".xml").toString()).toOSString();
		File settings = new File(filename);
		// Removes the old file first, so the saved file holds only the current dialog state.
		if (settings.exists())
			settings.delete();
		XMLMemento memento = XMLMemento.createWriteRoot("patches");
		IMemento p = memento.createChild("patch");
		p.putString("name", patchNum);
		p.putString("depends", depends);
		p.putString("module", modulevalue);
		IMemento tmpit = p.createChild("jars");
		if (jarlist != null && jarlist.size() > 0) {
			for (int i = 0; i < jarlist.size(); i++) {
				Items tem = (Items) jarlist.get(i);
				IMemento tj = tmpit.createChild("jar");
				tj.putString("name", tem.getName());
				tj.putString("hasmetas", String.valueOf(tem.isHasMetas()));
				tj.putString("bostools", String.valueOf(tem.isOutBOSTools()));
			}
		}
		IMemento tmps = p.createChild("sqls");
		if (sqllist != null && sqllist.size() > 0) {
			for (int i = 0; i < sqllist.size(); i++) {
				PatchSQL tem = (PatchSQL) sqllist.get(i);
				IMemento sfile = tmps.createChild("sql");
				sfile.putString("svnauthor", tem.getSvnauthor());
				sfile.putString("svndate", tem.getSvndate());
				sfile.putString("svnversion", tem.getSvnversion());
				sfile.putString("file", tem.getSqlfile());
				// Written as "true" or "false", which loadData maps back to the ksql flag.
				sfile.putString("type", String.valueOf(tem.isKsql()));
				sfile.putString("split", tem.getSqlsplit());
				sfile.putString("supportdb", tem.getSqlsupportdb());
			}
		}
		IMemento tmpf = p.createChild("configs");
		if (configlist != null && configlist.size() > 0) {
			for (int i = 0; i < configlist.size(); i++) {
				ConfigFiles tem = (ConfigFiles) configlist.get(i);
				IMemento sfile = tmpf.createChild("config");
				sfile.putString("file", tem.getSvnpath());
				sfile.putString("svnauthor", tem.getSvnauthor());
				sfile.putString("svndate", tem.getSvndate());
				sfile.putString("svnversion", tem.getSvnversion());
				sfile.putString("svntype", tem.getSvntype());
				sfile.putString("svnfilename", tem.getSvnfilename());
			}
		}
		IMemento tmpe = p.createChild("extra");
		tmpe.putString("permission", patchPermission);
		tmpe.putString("log", patchLog);
		try {
			// Write failures are reported through opeError and are not thrown, so the OK path
			// still closes the dialog.
			memento.save(new FileWriter(filename));
		} catch (IOException e) {
			KbsPlugin.opeError(" 缓存当前对话框基本信息出错:", e);
		}
	}

	public String getPatchNum() {
		return patchNum;
	}

	public void setPatchNum(String patchNum) {
		this.patchNum = patchNum;
	}

	public List getSqlList() {
		return sqlList;
	}

	/**
	 * Returns the live projectList, not a copy. First it sets hasMetas on rows whose trimmed,
	 * lowercased name is permission, bim, log or mdbview; for example, " BIM " qualifies. Calling
	 * it changes those rows.
	 */
	public List getItemsList() {
		List tmp = projectList;
		for (int i = 0; i < tmp.size(); i++) {
			Items tmpit = (Items) tmp.get(i);
			String tmpname = tmpit.getName().trim().toLowerCase();
			if (tmpname.equals("permission") || tmpname.equals("bim")
					|| tmpname.equals("log") || tmpname.equals("mdbview")) {
				tmpit.setHasMetas(true);
			}
		}
		return tmp;
	}

	public String getDepends() {
		return depends;
	}

	public void setDepends(String depends) {
		this.depends = depends;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public ArrayList getConfigList() {
		return configfilelist;
	}

	public String getPatchLog() {
		return patchLog;
	}

	public String getPatchPermission() {
		return patchPermission;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// Copies the combo text into patchNum here. A number typed but never picked from the
			// list reaches patchNum only at this point.
			setPatchNum(patchnum.getText());
			if (getPatchNum() == null || getPatchNum().trim().length() == 0) {
				MessageDialog.openError(getShell(), "KBS错误",
						"你必须输入要备份的补丁编号,否则不能继续操作.");
				return;
			}

			Info info = new Info();
			if (!info.validatePatchNumber(getPatchNum())) {
				MessageDialog
						.openError(
								getShell(),
								"KBS错误",
								"  你必须输入一个唯一的补丁编号,并且此补丁号的版本和构建服务器的版本是一致的,否则不能继续操作，\n  请确定输入的补丁编号在DMP中是否存在、重复、补丁工作流己经结束或和构建服务器的版本不一致。");
				return;
			}
			String tmpMsg = info.isLockedModule(getModule(), getPatchNum());
			if (tmpMsg != null && tmpMsg.trim().length() > 0) {
				MessageDialog
						.openError(
								getShell(),
								"KBS错误",
								new StringBuffer(
										"  你申请的补丁模块中包含有补丁锁(该模块其它正在做的补丁中和你的补丁中包含有同样的项目)，锁信息如下\n[")
										.append(
												tmpMsg.substring(0, tmpMsg
														.length() - 1))
										.append(
												"]\n 请确定改领域的上一补丁已经发放或进行补丁合并。")
										.toString());
				return;
			}
			// Config location checked for the metadata list: ConfigSVNUrl, then the patch type,
			// "/", and the module.
			String version = new StringBuffer(
					info.getFParameterValue("ConfigSVNUrl"))
					.append(info.getPatchType(patchnum.getText())).append("/")
					.append(getModule()).toString();
			// Rebuilt on each OK from the config rows' SVN paths. A non-null result from
			// checkHasMetasInfo is the expected list-file path, shown to the user.
			configList.clear();
			for (int i = 0; i < configfilelist.size(); i++) {
				configList.add(((ConfigFiles) configfilelist.get(i))
						.getSvnpath());
			}
			String xls = info.checkHasMetasInfo(projectList, configList,
					version);
			if (xls != null) {
				MessageDialog
						.openError(
								getShell(),
								"KBS错误",
								new StringBuffer(
										"   检测到补丁要求输出元数据文件，但是你没有在配置文件中指定元数据修改清单文件[")
										.append(xls)
										.append(
												"]。\n补丁中如果要求输出元数据文件，则你必须提供这个文件，而且这个文件的路径要求同提示中的路径一致(包括大小写也要求一致).")
										.toString());
				return;
			}

			// Normalises the separators. Spaces become commas, then commas become semicolons, then
			// '|' becomes ';', and the result is uppercased. For example, "pt1 pt2,pt3|pt4"
			// becomes "PT1;PT2;PT3;PT4".
			setDepends(dependstext
					.getText() == null ? "" : dependstext
					.getText()
					.replace(' ', ',')
					.replace(',', ';')
					.replace('|', ';')
					.toUpperCase());
			// Saved only after every check has passed, so a rejected OK leaves the earlier file as
			// it was.
			storeStatus(getPatchNum(), getModule(), getDepends(), projectList,
					sqlList, configfilelist);
		}
		super.buttonPressed(buttonId);
	}

	/**
	 * One dispatcher for every registered widget. The branches are separate ifs, and each one
	 * tests event.widget against its own control.
	 */
	public void handleEvent(Event event) {
		if (event.widget == patchnum) {
			String tmppnum = patchnum.getText().trim();
			// Loads before patchNum is updated. A number with no saved file leaves the tables
			// unchanged.
			loadData(tmppnum);
			setPatchNum(tmppnum);
			numForCheck = tmppnum;
		}
		if (event.widget == jarAddButton) {
			// A module must be chosen before adding rows, because plist, and so the default name,
			// depends on it.
			if (moduleCombo.getText() == null
					|| moduleCombo.getText().trim().length() == 0) {
				MessageDialog.openInformation(getShell(), "KBS提示",
						"  做补丁之前请先选择补丁所属的模块分类名称，然后再添加需要的项目.");
				return;
			}
			Items tmp = new Items();
			// The new row starts with the first sorted name. The user changes it through itCombo.
			tmp.setName(plist[0]);
			tmp.setHasMetas(false);
			tmp.setOutBOSTools(false);
			tmp.setSerialID(new StringBuffer(String.valueOf(System.currentTimeMillis())).append(
					String.valueOf(tmp.getName().hashCode())).toString());
			projectList.add(tmp);
			pjtv.refresh();
		}

		if (event.widget == jarDelButton) {
			int[] index = pjtv.getTable().getSelectionIndices();
			if (index.length <= 0) {
				return;
			} else {
				for (int i = 0; i < index.length; i++) {
					// Elements are looked up before each removal. The viewer is refreshed only
					// after the loop, so every index still maps to the same table item while rows
					// are removed from the list.
					projectList.remove(pjtv.getElementAt(index[i]));
				}
				pjtv.refresh();
			}
		}

		if (event.widget == sqlAddButton) {
			Info info = new Info();
			// SQL files can be added only for a patch number that passes Info.validatePatchNumber.
			if (patchnum.getText() == null
					|| patchnum.getText().trim().length() == 0
					|| !info.validatePatchNumber(patchnum.getText())) {
				MessageDialog
						.openWarning(
								getShell(),
								"KBS警告",
								" 你必须输入一个唯一的补丁编号,并且此补丁号的版本和构建服务器的版本是一致的,\n  请确定输入的补丁编号在DMP中是否存在、重复、补丁工作流己经结束或和构建服务器的版本不一致，否则不能添加数据库脚本文件");
				return;
			}

			// SQL browse root: PatchSVNUrl, then the patch type, "/", the module, and "/sql".
			String svnurl = new StringBuffer(
					info.getFParameterValue("PatchSVNUrl"))
					.append(info.getPatchType(patchnum.getText())).append("/")
					.append(getModule()).append("/sql").toString();
			Properties p = new Properties();
			p.setProperty("svnurl", svnurl);
			p.setProperty("svnuser", info.getSvnUser());
			p.setProperty("svnpassword", info.getSvnPassword());
			p.setProperty("allowfile", String.valueOf(info
					.isAllowCommitFile()));
			p.setProperty("allowfolder", String.valueOf(info
					.isAllowCommitFolder()));
			p.setProperty("isadmin", String.valueOf(info.isAdmin()));
			p.setProperty("showhistory", "false");
			// isverifypatch is "true" here but "false" in the config branch. That is the only
			// difference in the two property sets apart from the URL.
			p.setProperty("isverifypatch", "true");
			p.setProperty("ispatch", "true");
			p.setProperty("verifypatchstring", patchnum.getText());
			ConfigFilesDialog dia = new ConfigFilesDialog(getShell(), p);
			dia.open();
			if (dia.getReturnCode() == Window.OK) {
				ArrayList svnlist = dia.getSvnlist();
				for (int i = 0; i < svnlist.size(); i++) {
					ConfigFiles cf = (ConfigFiles) svnlist.get(i);
					// Skips files whose SVN path matches an existing row's SQL file. This dedupes
					// against both earlier rows and rows added earlier in the same loop.
					boolean addsql = true;
					for (Iterator myiter = sqlList.iterator(); myiter.hasNext();) {
						PatchSQL mycf = (PatchSQL) myiter.next();
						if (mycf.getSqlfile().equals(cf.getSvnpath())) {
							addsql = false;
						}
					}

					if (addsql) {
						PatchSQL tmp = new PatchSQL();
						tmp.setPatchnum(patchnum.getText().trim());
						tmp.setSqlfile(cf.getSvnpath());
						tmp.setSvnauthor(cf.getSvnauthor());
						tmp.setSvndate(cf.getSvndate());
						tmp.setSvnversion(cf.getSvnversion());
						// New scripts default to ksql, all databases, ";" as separator and status
						// 4. The user edits these in the table.
						tmp.setKsql(true);
						tmp.setSqlsupportdb("all");
						tmp.setSqlsplit(";");
						tmp.setSqlstatus(4);
						tmp.setSerialID(new StringBuffer(String.valueOf(System.currentTimeMillis())).append(
								String.valueOf(tmp.getSqlfile().hashCode()))
								.toString());
						sqlList.add(tmp);
					}
				}
				sqltv.refresh();
			}
			dia.close();
		}
		if (event.widget == sqlDelButton) {
			int[] index = sqltv.getTable().getSelectionIndices();
			if (index.length <= 0) {
				return;
			} else {
				for (int i = 0; i < index.length; i++) {
					sqlList.remove(sqltv.getElementAt(index[i]));
				}
				sqltv.refresh();
			}
		}
		if (event.widget == configAddButton) {
			Info info = new Info();
			if (patchnum.getText() == null
					|| patchnum.getText().trim().length() == 0
					|| !info.validatePatchNumber(patchnum.getText())) {
				MessageDialog
						.openWarning(
								getShell(),
								"KBS警告",
								" 你必须输入一个唯一的补丁编号,并且此补丁号的版本和构建服务器的版本是一致的,\n  请确定输入的补丁编号在DMP中是否存在、重复、补丁工作流己经结束或和构建服务器的版本不一致，否则不能添加配置文件");
				return;
			}
			// Config browsing starts at ConfigSVNUrl itself, with no type or module appended.
			String svnurl = info.getFParameterValue("ConfigSVNUrl");
			Properties p = new Properties();
			p.setProperty("svnurl", svnurl);
			p.setProperty("svnuser", info.getSvnUser());
			p.setProperty("svnpassword", info.getSvnPassword());
			p.setProperty("allowfile", String.valueOf(info
					.isAllowCommitFile()));
			p.setProperty("allowfolder", String.valueOf(info
					.isAllowCommitFolder()));
			p.setProperty("isadmin", String.valueOf(info.isAdmin()));
			p.setProperty("showhistory", "false");
			p.setProperty("isverifypatch", "false");
			p.setProperty("ispatch", "true");
			p.setProperty("verifypatchstring",patchnum.getText());
			ConfigFilesDialog dia = new ConfigFilesDialog(getShell(), p);
			dia.open();
			if (dia.getReturnCode() == Window.OK) {
				ArrayList svnlist = dia.getSvnlist();
				for (int i = 0; i < svnlist.size(); i++) {
					ConfigFiles cf = (ConfigFiles) svnlist.get(i);
					boolean addfile = true;
					for (Iterator myiter = configfilelist.iterator(); myiter
							.hasNext();) {
						ConfigFiles mycf = (ConfigFiles) myiter.next();
						if (mycf.getSvnpath().equals(cf.getSvnpath())) {
							addfile = false;
						}
					}

					if (addfile) {
						// Adds the ConfigFiles object returned by the dialog itself, not a new one
						// built from it.
						configfilelist.add(cf);
					}
				}
				configTableViewer.refresh();
			}
			dia.close();
		}
		if (event.widget == configDelButton) {
			int[] index = configTableViewer.getTable().getSelectionIndices();
			if (index.length <= 0) {
				return;
			} else {
				// Removes by index from highest to lowest, so earlier removals don't shift the
				// indices still to come. For example, selection [1,3] removes index 3 and then
				// index 1.
				for (int i = index.length - 1; i >= 0; i--) {
					configfilelist.remove(index[i]);
				}
				configTableViewer.refresh();
			}
		}
		// On a module change, reloads the project names and the name editor. If rows exist, it
		// checks them against the new module. If they don't all fit, it clears the project and SQL
		// rows, configList and the dependency text. configfilelist and its table keep their rows.
		if (event.widget == moduleCombo) {
			if (moduleCombo.getText() == null
					|| moduleCombo.getText().trim().length() == 0) {
				return;
			}
			Info info = new Info();
			map.clear();
			map = info.getItemByModule(moduleCombo.getText().trim());
			plist = map.keySet().toString().replace('[', ' ')
					.replace(']', ' ').split(",");
			Arrays.sort(plist);
			itCombo.setItems(plist);
			if (projectList.size() > 0) {

				String tpname = "";
				for (int i = 0; i < projectList.size(); i++) {
					Items tmpit = (Items) projectList.get(i);
					String tmpname = tmpit.getName().trim();
					// Joins the names as "a;b;". split(";") drops the trailing empty part and
					// gives ["a","b"].
					tpname = new StringBuffer(tpname).append(
							tmpname).append(";").toString();
				}
				if (!info.checkSameModule(tpname.split(";"), moduleCombo
						.getText().trim())) {
					MessageDialog
							.openError(
									getShell(),
									"KBS错误",
									"  发现项目模块类型和补丁的模块类型不一致，需要你手工选定相应模块，然后再手工添加需要的项目列表.");
					projectList.clear();
					pjtv.refresh();
					sqlList.clear();
					sqltv.refresh();
					configList.clear();
					dependstext.setText("");
				}
			}
			// The module is stored whether or not the lists were cleared.
			setModule(moduleCombo.getText());
		}
	}

	/**
	 * Adds resize and maximize to the default dialog shell style.
	 */
	protected int getShellStyle() {
		return super.getShellStyle() | SWT.RESIZE | SWT.MAX;
	}
}
