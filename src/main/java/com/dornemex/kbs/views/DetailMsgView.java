/*
 * Shows one project record chosen in the tree view, lets the user edit it and writes it to the
 * database. A selection listener registered on the tree view part fills the form from the selected
 * Items and sets whether the id field can be edited. On save, the enabled state of that id field
 * is the only thing that chooses between inserting and updating. Jar and metas output entries live
 * in two in-memory lists that back two table viewers; the add and delete buttons change those
 * lists in place. Saving writes the project row, then replaces the output rows in T_JarOut, then
 * refreshes the tree view.
 */
package com.dornemex.kbs.views;

import com.dornemex.kbs.DB;
import com.dornemex.kbs.Info;
import com.dornemex.kbs.KbsPlugin;
import com.dornemex.kbs.bean.ColName;
import com.dornemex.kbs.bean.Items;
import com.dornemex.kbs.bean.JarItem;
import com.dornemex.kbs.views.provider.JarItemContentProvider;
import com.dornemex.kbs.views.provider.JarItemLabelProvider;
import com.dornemex.kbs.views.provider.cell.JarItemCellModifier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.eclipse.ui.part.ViewPart;

/**
 * The view itself is the SWT Listener for all five buttons, so handleEvent tells them apart by
 * comparing event.widget.
 */
public class DetailMsgView extends ViewPart implements Listener {

	private Text itemRemark ;
	private Text jspoutpathtxt;
	private FormToolkit toolkit;
	private ScrolledForm form;

	/**
	 * Holds the project number; its enabled state also serves as the insert-or-update flag that
	 * handleEvent reads when saving.
	 */
	private Text itemID;
	private Text itemName;
	private Text itemCvsSrc;
	private Text itemCvsMetas;
	private Text itemNameSpace;

	private Text classfiydir;//插件输出在BOSModular中的目录名称

	private Text itemCatalog;//项目的目录分类(自己指定的类型)
	private Text itemModule;//项目按模块分类(代码来自哪个领域)
	private CCombo classfiy;//项目的类型值(种类)

	private Text itemPrincalName;
	private Text itemPrincalEmail;

	private Button save;

	private Button jarOutAddButton;
	private Button jarOutDelButton;

	private Button metasOutAddButton;
	private Button metasOutDelButton;

	private TableViewer jartv;
	private TableViewer metastv;
	private Table metasOutTable;

	/**
	 * Live input of jartv: loading, adding and deleting change this list in place and then refresh
	 * the viewer, so it stays the same object that setInput received.
	 */
	private List jarList = new ArrayList();
	/**
	 * Live input of metastv, handled the same way as jarList.
	 */
	private List metasList = new ArrayList();

	/**
	 * Kept in a field so dispose can unregister the same instance from the page.
	 */
	private ISelectionListener listener;

	@Override
	public void createPartControl(Composite parent) {
		// The toolkit creates most widgets and the colors below, and dispose releases it after the
		// form.
		toolkit = new FormToolkit(parent.getDisplay());
		// Two editors per table, one for each column (file name, output path), in column order.
		CellEditor jaritemeditors[] = new CellEditor[2];
		CellEditor metasitemeditors[] = new CellEditor[2];
		this.form = toolkit.createScrolledForm(parent);
		// The form stays hidden until the tree supplies a single usable selection; see the
		// listener below.
		form.setVisible(false);
		form.setExpandVertical(true);
		form.setExpandHorizontal(true);
		form.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite body = form.getBody();
		TableWrapLayout layout = new TableWrapLayout();
		layout.numColumns = 1;
		body.setLayout(layout);
		body.setLayoutData(new TableWrapData(TableWrapData.FILL));

		Composite firestRowComp = toolkit.createComposite(body);
		TableWrapLayout firestLayout = new TableWrapLayout();
		// Eight columns hold four label/field pairs per row, so the eight pairs created below wrap
		// into two rows.
		firestLayout.numColumns = 8;// 一共分为8列
		firestRowComp.setLayout(firestLayout);
		firestRowComp.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));

		Label lId = toolkit.createLabel(firestRowComp, "id编号");
		itemID = toolkit.createText(firestRowComp, "树中的节点编号");

		Label lName = toolkit.createLabel(firestRowComp, "项目名称");
		itemName = toolkit.createText(firestRowComp, "树中的节点名称", SWT.BORDER);
		// The name cannot be typed here and comes only from the loaded item; the add buttons rely
		// on it to build default file names.
		itemName.setEnabled(false);
		itemName.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));

		Label lprincaler = toolkit.createLabel(firestRowComp, "负责人");
		itemPrincalName = toolkit.createText(firestRowComp, "负责人姓名",
				SWT.BORDER);
		itemPrincalName.setToolTipText("输入负责人的中文姓名");
		itemPrincalName.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));

		Label lprincaler2 = toolkit.createLabel(firestRowComp, "负责人邮件");
		itemPrincalEmail = toolkit.createText(firestRowComp, "负责人邮件地址",
				SWT.BORDER);
		itemPrincalEmail
				.setToolTipText("要求输入负责人的kdsv邮件地址，\n支持输入多个邮件地址，但必须以分号来分隔每个邮件地址");
		itemPrincalEmail.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));

		Label ltype = toolkit.createLabel(firestRowComp, "项目目录");
		itemCatalog = new Text(firestRowComp, SWT.BORDER);
		itemCatalog.setBackground(toolkit.getColors().createColor(
				"formCComboBackground", 255, 255, 255));
		itemCatalog
				.setToolTipText("   项目在构建树中的节点分类，此值可以自己指定,相同的分类将会在构建树的同一个树支下面显示这些项目.");
		itemCatalog.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));

		Label lItemModule = toolkit.createLabel(firestRowComp, "领域名称");
		// Read-only and disabled, so the module text comes only from the loaded item.
		itemModule = toolkit.createText(firestRowComp, "", SWT.BORDER | SWT.READ_ONLY);
		itemModule.setEnabled(false);
		itemModule
				.setToolTipText("   项目按模块进行分类,如bd,bs,gr等");
		itemModule.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));

		Label ltypeNameLable = toolkit.createLabel(firestRowComp, "项目分类");
		classfiy = new CCombo(firestRowComp, SWT.BORDER | SWT.READ_ONLY);
		classfiy.select(0);
		classfiy
				.setBackground(toolkit.getColors().createColor(
						"formCComboBackground", 255, 255, 255));
		classfiy
				.setToolTipText("项目分类用于构建系统后台逻辑处理，此值由管理员维护，不能修改");
		classfiy.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
		// The combo is only filled by setText from the loaded item; its text decides in
		// inputMsgCheck whether a plugin directory is required.
		classfiy.setEnabled(false);

		Label lclassfiydire = toolkit.createLabel(firestRowComp, "插件输出目录");
		classfiydir = toolkit.createText(firestRowComp, "", SWT.BORDER);
		classfiydir
				.setToolTipText("插件输出在BOSModular中的目录名称，非插件项目请填写notplugin");
		classfiydir.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));

		Composite threeRowComp = toolkit.createComposite(body);
		TableWrapLayout threeLayout = new TableWrapLayout();
		// Each row holds one label and one field.
		threeLayout.numColumns = 2;// 一共分为2列
		threeRowComp.setLayout(threeLayout);
		threeRowComp.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));

		Label lsource = toolkit.createLabel(threeRowComp, "代码路径");
		itemCvsSrc = toolkit.createText(threeRowComp,
				"项目的源代码于cvs上的绝对位置", SWT.BORDER);
		TableWrapData twd_itemCvsSrc = new TableWrapData(TableWrapData.FILL);
		twd_itemCvsSrc.grabHorizontal = true;
		itemCvsSrc.setLayoutData(twd_itemCvsSrc);

		Label lmetas = toolkit.createLabel(threeRowComp, "元数据路径");
		itemCvsMetas = toolkit.createText(threeRowComp,
				"项目的元数据于svn上的绝对位置", SWT.BORDER);
		TableWrapData twd_itemCvsMetas = new TableWrapData(TableWrapData.FILL);
		twd_itemCvsMetas.grabHorizontal = true;
		itemCvsMetas.setLayoutData(twd_itemCvsMetas);

		Label lNameSpace = toolkit.createLabel(threeRowComp, "命名空间");
		itemNameSpace = toolkit.createText(threeRowComp, "项目所采用的命名空间",
				SWT.BORDER);
		itemNameSpace.setLayoutData(new TableWrapData(TableWrapData.FILL));

		Label lRemark = toolkit.createLabel(threeRowComp, "项目说明", SWT.NULL);
		itemRemark = toolkit.createText(threeRowComp, null,
				SWT.BORDER);
		// TOP alignment keeps the remark field at the top of its cell instead of centring it.
		TableWrapData twd_itemRemark = new TableWrapData(TableWrapData.FILL,
				TableWrapData.TOP);
		itemRemark.setLayoutData(twd_itemRemark);
		itemRemark.setText("项目说明信息");

		/*
		 * 输出jar表格说明：该表格共有两列，一列为jar的文件名称一列为该jar的输出位置，该位置写的是相对于pt的输出位置的相对路径。
		 */
		Composite jarOutComp = toolkit.createComposite(body);
		//以下是jar输出的组件
		{
			// The default single column makes everything added to jarOutComp stack vertically:
			// both captions, both table composites and the jsp path row.
			GridLayout gridLayout = new GridLayout();
			gridLayout.marginHeight = 0;
			gridLayout.horizontalSpacing = 0;
			jarOutComp.setLayout(gridLayout);
			jarOutComp.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));

			toolkit.adapt(jarOutComp);

			Label lb = new Label(jarOutComp, SWT.NONE);
			toolkit.adapt(lb, true, true);
			lb.setText(" 配置输出的jar文件信息(文件名称须使用全称,同时可用通配符指定文件名称)");

			Composite jarOutTableComp = new Composite(jarOutComp, SWT.NONE);
			{
				GridLayout sevengridLayout = new GridLayout();
				sevengridLayout.marginWidth = 0;
				sevengridLayout.marginHeight = 0;
				sevengridLayout.horizontalSpacing = 0;
				sevengridLayout.numColumns = 2;// 一共分为2列
				jarOutTableComp.setLayout(sevengridLayout);

				jarOutTableComp.setLayoutData(new GridData(SWT.FILL,
						SWT.CENTER, true, false));
			}

			// MULTI allows several rows to be selected and deleted at once; FULL_SELECTION
			// highlights whole rows.
			this.jartv = new TableViewer(jarOutTableComp, SWT.MULTI
					| SWT.BORDER | SWT.FULL_SELECTION);
			this.jartv.setContentProvider(new JarItemContentProvider());
			this.jartv.setLabelProvider(new JarItemLabelProvider());
			this.jartv.setInput(jarList);

			final Table jarOutTable = jartv.getTable();

			GridData tdata = new GridData(SWT.FILL, SWT.CENTER, true, false);
			// Fixed height of 80 pixels for the jar table; the metas table below uses 60.
			tdata.heightHint = 80;
			jarOutTable.setLayoutData(tdata);
			jarOutTable.setLinesVisible(true);
			jarOutTable.setHeaderVisible(true);

			final TableColumn jarnameColumn = new TableColumn(jarOutTable,
					SWT.NONE);
			jarnameColumn.setWidth(150);
			jarnameColumn.setText("jar文件名称");

			final TableColumn outpathColumn = new TableColumn(jarOutTable,
					SWT.NONE);
			outpathColumn.setWidth(380);
			outpathColumn.setText("输出位置(相对pt)");

			// 表格单元编辑器：
			jaritemeditors[0] = new TextCellEditor(jarOutTable);
			jaritemeditors[1] = new TextCellEditor(jarOutTable);

			// The column property names let JarItemCellModifier tell which of the two columns is
			// being edited; the metas table reuses the same names.
			jartv.setColumnProperties(ColName.JARPROPS);
			jartv.setCellModifier(new JarItemCellModifier(jartv));
			jartv.setCellEditors(jaritemeditors);

			{
				// 以下为编辑按钮
				Composite jarOutButtonComp = toolkit
						.createComposite(jarOutTableComp);
				GridData jarOutButtonCompgdata = new GridData();
				jarOutButtonCompgdata.verticalAlignment = SWT.FILL;
				jarOutButtonCompgdata.grabExcessVerticalSpace = true;
				jarOutButtonComp.setLayoutData(jarOutButtonCompgdata);
				TableWrapLayout jarOutButtonCompLayout = new TableWrapLayout();
				jarOutButtonCompLayout.numColumns = 1;
				jarOutButtonComp.setLayout(jarOutButtonCompLayout);

				jarOutAddButton = toolkit.createButton(jarOutButtonComp, "新增",
						SWT.FLAT);
				jarOutAddButton
						.setLayoutData(new TableWrapData(TableWrapData.LEFT, TableWrapData.FILL));
				// Clicks on this button and every other button go to handleEvent.
				jarOutAddButton.addListener(SWT.Selection, this);

				jarOutDelButton = toolkit.createButton(jarOutButtonComp, "删除",
						SWT.FLAT);
				jarOutDelButton.addListener(SWT.Selection, this);

			}
			// Draws the toolkit's borders around bordered children of jarOutComp.
			toolkit.paintBordersFor(jarOutComp);
		}
		//以下是metas输出的组件
		{
			// The metas section is added to jarOutComp as well, so it continues the same
			// one-column stack below the jar table.
			Label lmetasmessage = new Label(jarOutComp, SWT.NONE);
			toolkit.adapt(lmetasmessage, true, true);
			lmetasmessage.setText("配置输出的metas文件信息(文件名称须使用全称,同时可用通配符指定文件名称)");

			Composite metasOutTableComp = new Composite(jarOutComp, SWT.NONE);
			metasOutTableComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
					true, false));

			GridLayout gridLayout = new GridLayout();
			gridLayout.numColumns = 2;
			gridLayout.marginWidth = 0;
			gridLayout.marginHeight = 0;
			gridLayout.horizontalSpacing = 0;

			metasOutTableComp.setLayout(gridLayout);
			{
				toolkit.adapt(metasOutTableComp);
				// Built like the jar viewer: same providers, same modifier class and its own list
				// as input.
				metastv = new TableViewer(metasOutTableComp, SWT.MULTI
						| SWT.BORDER | SWT.FULL_SELECTION);

				metastv.setLabelProvider(new JarItemLabelProvider());
				metastv.setContentProvider(new JarItemContentProvider());
				metastv.setInput(metasList);
				metasOutTable = metastv.getTable();
				toolkit.adapt(metasOutTable, true, true);

				metasOutTable.setLinesVisible(true);
				metasOutTable.setHeaderVisible(true);

				// 表格单元编辑器：
				metasitemeditors[0] = new TextCellEditor(metasOutTable);
				metasitemeditors[1] = new TextCellEditor(metasOutTable);

				metastv.setColumnProperties(ColName.JARPROPS);
				metastv.setCellModifier(new JarItemCellModifier(metastv));
				metastv.setCellEditors(metasitemeditors);

				GridData tdata = new GridData(SWT.FILL, SWT.CENTER, true, false);
				tdata.heightHint = 60;
				metasOutTable.setLayoutData(tdata);

				final TableColumn jarnameColumn = new TableColumn(
						metasOutTable, SWT.NONE);
				jarnameColumn.setWidth(150);
				jarnameColumn.setText("metas文件名称");

				final TableColumn outpathColumn = new TableColumn(
						metasOutTable, SWT.NONE);
				outpathColumn.setWidth(380);
				outpathColumn.setText("输出位置(相对pt)");
			}

			Composite metasOutButtonComp = toolkit.createComposite(
					metasOutTableComp, SWT.NONE);
			
			// The button column aligns left and grabs vertical space so it spans the height of the
			// table beside it.
			GridData jarOutButtonCompgdata = new GridData(SWT.LEFT, SWT.FILL, false,
					true);
			metasOutButtonComp.setLayoutData(jarOutButtonCompgdata);
			metasOutButtonComp.setLayout(new TableWrapLayout());
			
			toolkit.paintBordersFor(metasOutButtonComp);
			
			metasOutAddButton = toolkit.createButton(metasOutButtonComp, "新增",SWT.FLAT);
			metasOutAddButton.addListener(SWT.Selection, this);
			metasOutAddButton.setLayoutData(new TableWrapData(TableWrapData.LEFT, TableWrapData.FILL));
			
			metasOutDelButton = toolkit.createButton(metasOutButtonComp, "删除", SWT.FLAT);
			metasOutDelButton.addListener(SWT.Selection, this);
		}
		
		// Last child of jarOutComp: a two-column row holding the jsp output path label and field.
		Composite composite = new Composite(jarOutComp, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		TableWrapLayout tableWrapLayout = new TableWrapLayout();
		tableWrapLayout.numColumns = 2;
		composite.setLayout(tableWrapLayout);
		toolkit.adapt(composite);
		
		Label jsplable = toolkit.createLabel(composite, "Web类项目jsp文件输出路径(相对pt)", SWT.NONE);
		jspoutpathtxt = toolkit.createText(composite,null,SWT.BORDER);
		TableWrapData twd_jspoutpathtxt = new TableWrapData(TableWrapData.FILL,TableWrapData.TOP);
		
		twd_jspoutpathtxt.grabHorizontal = true;
		jspoutpathtxt.setLayoutData(twd_jspoutpathtxt);
		jspoutpathtxt.setText("Web类项目jsp文件输出路径");
		jspoutpathtxt.setToolTipText("非Web类的项目此处的值不必设置，可以为空");
		
		// In the final row, an empty grabbing label in the first column pushes the save button to
		// the right edge.
		Composite eightRowComp = toolkit.createComposite(body);
		TableWrapLayout eightLayout = new TableWrapLayout();
		eightLayout.numColumns = 2;
		
		eightRowComp.setLayout(eightLayout);
		eightRowComp.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
		
		Label lblank = toolkit.createLabel(eightRowComp, "");
		lblank.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
		
		save = toolkit.createButton(eightRowComp, "保存", SWT.FLAT);
		save.addListener(SWT.Selection, this);
		
		toolkit.paintBordersFor(body);
		
		listener = new ISelectionListener() {
			public void selectionChanged(IWorkbenchPart part, ISelection selection) {
				// Empty selections leave the form as it is, and events that arrive after the form
				// is disposed are ignored because widget calls would throw.
				if (selection == null || selection.isEmpty()
						|| form.isDisposed())
					return;
				IStructuredSelection seleciton = (IStructuredSelection) selection;
				// Only a single selected element is shown; selecting several elements hides the
				// form.
				if (seleciton.size() == 1) {
					// Elements coming from the tree are cast to Items, and their id decides how
					// the form is opened.
					Items item = (Items) seleciton.getFirstElement();
					// A positive id locks the id field, so a later save of this form runs
					// updateProject for that FPID.
					if (item.getId() > 0) {
						itemID.setEditable(false);
						itemID.setEnabled(false);
						initFormData(item);
						form.setVisible(true);
					} else if (item.getId() == -99999) {
						itemID.setEditable(true);
						itemID.setEnabled(true);
						initFormData(item);
						form.setVisible(true);
					} else
						form.setVisible(false);
				} else
					form.setVisible(false);
			}
		};
		// Registered for the tree view part's id only; dispose removes it with the same id and
		// listener.
		this.getViewSite().getPage()
				.addSelectionListener("com.dornemex.kbs.views.TreeView", listener);
		initializeToolBar();
	}

	// 用于初始化表单数据的填充
	private void initFormData(Items it) {
		// Each string property is turned from null into empty text before setText, because SWT's
		// setText rejects null.
		itemID.setText(String.valueOf(it.getId()));

		itemName.setText((it.getName() == null ? "" : it.getName()));

		itemCvsSrc.setText((it.getSrc() == null ? "" : it.getSrc()));
		itemCvsMetas.setText((it.getMetas() == null ? "" : it.getMetas()));
		itemNameSpace.setText((it.getNamespace() == null ? "" : it
				.getNamespace()));
		itemCatalog.setText((it.getCatalog() == null ? "" : it.getCatalog()));
		itemModule.setText((it.getModule() == null ? "" : it.getModule()));
		itemPrincalEmail
				.setText((it.getOwnerusermail() == null ? "" : it
						.getOwnerusermail()));
		itemPrincalName.setText((it.getOwnerusername() == null ? "" : it
				.getOwnerusername()));
		classfiydir.setText((it.getPluginDir() == null ? "" : it.getPluginDir()));
		classfiy.setText(it.getClassfiy().trim());
		itemRemark.setText(it.getRemark() == null ? "" : it.getRemark());
		// The output tables are reloaded from the item every time a project is shown, so unsaved
		// table edits are discarded.
		initJarOutTable(it.getJarOutArr());
		initMetasOutTable(it.getMetasOutArr());
		
		jspoutpathtxt.setText(null == it.getJspOutPath() ? "" : it.getJspOutPath());
	}

	// Jar输出的表格数据加载
	private void initJarOutTable(ArrayList arr) {
		// Clears and refills the viewer's input list instead of replacing it. Both branches
		// refresh, so an item with no entries also empties the table.
		jarList.clear();
		if (arr != null && arr.size() > 0) {
			for (int i = 0; i < arr.size(); i++) {
				jarList.add(arr.get(i));
			}
			jartv.refresh();
		} else
			jartv.refresh();
	}

	// Metas输出的表格数据加载
	private void initMetasOutTable(ArrayList arr) {
		// Same reload as initJarOutTable, for the metas list and viewer.
		metasList.clear();
		if (arr != null && arr.size() > 0) {
			for (int i = 0; i < arr.size(); i++) {
				metasList.add(arr.get(i));
			}
			metastv.refresh();
		} else
			metastv.refresh();
	}

	public void setFocus() {
		form.setFocus();
	}

	/**
	 * Inserts the project row, then replaces its jar and metas rows and refreshes the tree. A
	 * failed check, a failed insert or a failed close returns before any output rows are written.
	 */
	private void addProject() {
		// 对输入数据进行校验
		String msg = inputMsgCheck();
		if (!msg.equals("OK")) {
			MessageDialog.openError(this.getViewSite().getShell(), "KBS错误",
					msg);
			return;
		}

		Connection con = DB.getConnection();
		PreparedStatement prep = null;
		try {
			Info info = new Info();
			String sql = "insert into T_Projects (FPID,FName,FSrc,FMetas,FNameSpace,"
					+ "FOwnerUserName,FOwnerUserMail,FAddUser,FAddIP,FAddTime,FState,"
					+ "FCatalog,FClassify,FPlugindir,FModule,FJspOutPath,FRemark) "
					+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

			prep = con.prepareStatement(sql);
			// inputMsgCheck has already ensured the id text parses to a positive int, so parseInt
			// does not throw here.
			prep.setInt(1, Integer.parseInt(itemID.getText().trim()));
			prep.setString(2, itemName.getText().trim());
			prep.setString(3, itemCvsSrc.getText().trim());
			prep.setString(4, itemCvsMetas.getText().trim());
			prep.setString(5, itemNameSpace.getText().trim());
			prep.setString(6, itemPrincalName.getText().trim());
			prep.setString(7, itemPrincalEmail.getText().trim());
			// The audit columns record the local user and address taken from Info, plus the
			// current time.
			prep.setString(8, info.getHostUser());
			prep.setString(9, info.getHostAddress());
			prep.setTimestamp(10, new Timestamp(Calendar.getInstance()
					.getTimeInMillis()));
			// A new project starts with FState 1, the same value the output rows use for active
			// entries.
			prep.setInt(11, 1);
			prep.setString(12, itemCatalog.getText().trim());
			prep.setString(13, classfiy.getText().trim());
			prep.setString(14, classfiydir.getText().trim());
			prep.setString(15, itemModule.getText().trim());
			prep.setString(16, jspoutpathtxt.getText().trim());
			prep.setString(17, itemRemark.getText().trim());
			prep.execute();
			// Locking the id after the insert makes the next save from this form run updateProject
			// instead of inserting the same FPID again.
			itemID.setEditable(false);
			itemID.setEnabled(false);
		} catch (SQLException e) {
			KbsPlugin.opeError("添加项目到数据库中时出错：", e);
			return;
		} finally {
			try {
				if (prep != null)
					prep.close();
				// The connection is closed on every path; prep is closed only if it was created.
				con.close();
			} catch (SQLException e) {
				KbsPlugin.opeError(" 不能关闭数据连接出错:", e);
				return;
			}
		}
		// Output rows are written on separate connections after this one closes. Each save commits
		// on its own and its result is ignored, so a failure in one leaves the project row and the
		// other list as saved.
		saveJarOut(jarList, Integer.parseInt(itemID.getText().trim()));
		saveMetasOut(metasList, Integer.parseInt(itemID.getText().trim()));
		// Looks up the open tree view by its id so it reloads and shows the new project.
		IViewPart tree = this.getViewSite().getPage().findView("com.dornemex.kbs.views.TreeView");
		((TreeView) tree).refresh();
	}

	/**
	 * Same flow as addProject, but updates the row whose FPID equals the locked id. FState is left
	 * unchanged, and FAddUser, FAddIP and FAddTime are overwritten with the current user, address
	 * and time.
	 */
	private void updateProject() {
		// 对输入数据进行校验
		String msg = inputMsgCheck();
		if (!msg.equals("OK")) {
			MessageDialog.openError(this.getViewSite().getShell(), "KBS错误",
					msg);
			return;
		}

		Connection con = DB.getConnection();
		PreparedStatement prep = null;
		try {
			Info info = new Info();
			String sql = "update T_Projects set FName=?,FSrc=?,FMetas=?,"
					+ "FNameSpace=?,FOwnerUserName=?,FOwnerUserMail=?,"
					+ "FAddUser=?,FAddIP=?,FAddTime=?,FCatalog=?,FClassify=?,"
					+ "FPlugindir=?,FModule=?,FJspOutPath=?,FRemark=? where FPID=?";

			prep = con.prepareStatement(sql);

			prep.setString(1, itemName.getText().trim());
			prep.setString(2, itemCvsSrc.getText().trim());
			prep.setString(3, itemCvsMetas.getText().trim());
			prep.setString(4, itemNameSpace.getText().trim());
			prep.setString(5, itemPrincalName.getText().trim());
			prep.setString(6, itemPrincalEmail.getText().trim());
			prep.setString(7, info.getHostUser());
			prep.setString(8, info.getHostAddress());
			prep.setTimestamp(9, new Timestamp(Calendar.getInstance()
					.getTimeInMillis()));
			prep.setString(10, itemCatalog.getText().trim());
			prep.setString(11, classfiy.getText().trim());
			prep.setString(12, classfiydir.getText().trim());
			// The module is stored upper-cased on update; for example 'bd' is written as 'BD'.
			prep.setString(13, itemModule.getText().trim().toUpperCase());
			prep.setString(14, jspoutpathtxt.getText().trim());
			prep.setString(15, itemRemark.getText().trim());
			prep.setInt(16, Integer.parseInt(itemID.getText().trim()));
			// If no row has this FPID, zero rows change without an exception and the output rows
			// are still written.
			prep.executeUpdate();
		} catch (SQLException e) {
			KbsPlugin.opeError("修改数据库中项目的基本信息时出错：", e);
			return;
		} finally {
			try {
				if (prep != null)
					prep.close();
				con.close();
			} catch (SQLException e) {
				KbsPlugin.opeError(" 不能关闭数据连接出错:", e);
				return;
			}
		}
		saveJarOut(jarList, Integer.parseInt(itemID.getText().trim()));
		saveMetasOut(metasList, Integer.parseInt(itemID.getText().trim()));
		IViewPart tree = this.getViewSite().getPage().findView("com.dornemex.kbs.views.TreeView");
		((TreeView) tree).refresh();
	}

	// 对数据输入的信息进行校验。
	private String inputMsgCheck() {
		// Returns the literal "OK" or the message of the first failing check, so callers compare
		// with "OK" and show at most one message.
		String str = "OK";
		if (itemID.getText() == null || itemID.getText().trim().length() == 0) {
			str = "项目的id号码不能为空，你必须指定一个编号。";
			return str;
		}
		int _itemID;
		try {
			// For example, '12' gives 12 and passes, while 'abc' (caught, set to 0) and '-3' both
			// fail with the same must-be-positive message.
			_itemID = Integer.parseInt(itemID.getText().trim());
		} catch (NumberFormatException e) {
			// 非数字的编号按无效编号处理
			_itemID = 0;
		}
		if (_itemID <= 0) {
			str = "项目的id号码必须大于0，而且不能和其它的项目编号重复，你必须指定一个大于0的编号。";
			return str;
		}

		if (itemName.getText() == null || itemName.getText().trim().length() == 0) {
			str = "项目的名称不能为空，你必须为项目指定一个名称，名称只能用英文字母进行组合，不能含有中文。";
			return str;
		}

		if (itemCvsSrc.getText() == null || itemCvsSrc.getText().trim().length() == 0) {
			str = "项目的源代码在SVN的路径不能为空，你必须指定项目在SVN上的源代码路径。";
			return str;
		}
		if (itemCatalog.getText() == null || itemCatalog.getText().trim().length() == 0) {
			str = "项目的类型不能为空，你必须指定项目的类型，一般情况下项目的类型均为biz,设置后项目会处于构建树以项目类型命名的目录下";
			return str;
		}

		if (itemPrincalName.getText() == null || itemPrincalName.getText().trim().length() == 0) {
			str = "项目的负责人姓名不能为空，你必须指定项目的负责人姓名。";
			return str;
		}

		if (itemPrincalEmail.getText() == null || itemPrincalEmail.getText().trim().length() == 0) {
			str = "项目的负责人的邮件地址不能为空，你必须指定项目的负责人的邮件地址。";
			return str;
		}
		// The directory rule applies only when the classification, trimmed and lower-cased, equals
		// 'plugin'; for example ' Plugin ' also requires a directory.
		if ((classfiy.getText().trim().toLowerCase().equals("plugin")) 
				&& 
				(classfiydir.getText() == null || classfiydir.getText().trim().length() == 0) ) {
			
			str = "项目的类型是插件项目，你必须指定插件项目输出在BOSModular中的目录名称。";
			return str;
		}
		return str;
	}

	// 保存jar输出路径
	private boolean saveJarOut(List jarlist, int itemid) {
		// Returns false on any SQL error, including a failed close; true only after the commit and
		// a clean close.
		Info info = new Info();
		Connection con = DB.getConnection();
		PreparedStatement prep = null;
		try {
			// Saving replaces the list instead of merging it. First every active (FState=1) jar
			// row of this project is marked inactive (FState=0), then the whole current table is
			// inserted again as active rows. An empty table therefore leaves the project with no
			// active jar rows. Both steps commit together: closing the connection without the
			// commit below rolls the deactivation back.
			con.setAutoCommit(false);
			String sql = "update T_JarOut set FState=0, FAddUser=?, FAddIP=?,"
					+ " FAddTime=?  where FState=1 and FType=? and FPID=?";
			prep = con.prepareStatement(sql);
			prep.setString(1, info.getHostUser());
			prep.setString(2, info.getHostAddress());
			prep.setTimestamp(3, new Timestamp(Calendar.getInstance().getTimeInMillis()));
			prep.setString(4, "jar");
			prep.setInt(5, itemid);
			prep.execute();
			// The first statement is closed here because prep is reassigned for the insert, and
			// the finally block closes only the statement prep holds last.
			prep.clearParameters();
			prep.clearWarnings();
			prep.clearBatch();
			prep.close();

			sql = "insert into T_JarOut (FPID,FJarName,"
					+ "FOutPath,FAddUser,FAddIP,FAddTime,FState,FType) VALUES" + "(?,?,?,?,?,?,?,?)";
			prep = con.prepareStatement(sql);
			// Adds one batched insert per table row, all with this FPID, FState 1 and FType 'jar'.
			for (int i = 0; i < jarlist.size(); i++) {
				JarItem tmpit = (JarItem) jarlist.get(i);
				prep.setInt(1, itemid);
				// Jar names are stored lower-cased, for example 'MyProj' becomes 'myproj'; output
				// paths keep their case.
				prep.setString(2, tmpit.getJarName().toLowerCase());
				prep.setString(3, tmpit.getJarOutPath());
				prep.setString(4, info.getHostUser());
				prep.setString(5, info.getHostAddress());
				prep.setTimestamp(6, new Timestamp(Calendar.getInstance().getTimeInMillis()));
				prep.setInt(7, 1);
				prep.setString(8, "jar");
				prep.addBatch();
			}
			// With an empty list the batch holds no statements, so only the deactivation takes
			// effect when committed.
			prep.executeBatch();
			con.commit();
		} catch (SQLException ex) {
			KbsPlugin.opeError("向数据库中添加jar关联的sql时出错：", ex);
			return false;
		} finally {
			try {
				if (prep != null)
					prep.close();
				con.close();
			} catch (SQLException e) {
				KbsPlugin.opeError(" 不能关闭数据连接出错:", e);
				return false;
			}
		}
		return true;
	}

	// 保存metas输出路径
	private boolean saveMetasOut(List metaslist, int itemid) {
		Info info = new Info();
		Connection con = DB.getConnection();
		PreparedStatement prep = null;
		try {
			// Auto-commit is off so the deactivation and the inserts below take effect only
			// together, at the commit.
			con.setAutoCommit(false);
			String sql = "update T_JarOut set FState=0, FAddUser=?, "
					+ "FAddIP=?, FAddTime=?  where FState=1 and FType=? and FPID=?";
			prep = con.prepareStatement(sql);
			prep.setString(1, info.getHostUser());
			prep.setString(2, info.getHostAddress());
			prep.setTimestamp(3, new Timestamp(Calendar.getInstance()
					.getTimeInMillis()));
			prep.setString(4, "metas");
			prep.setInt(5, itemid);
			prep.execute();
			prep.clearParameters();
			prep.clearWarnings();
			prep.clearBatch();
			prep.close();

			sql = "insert into T_JarOut (FPID,FJarName,"
					+ "FOutPath,FAddUser,FAddIP,FAddTime,FState,FType) VALUES"
					+ "(?,?,?,?,?,?,?,?)";
			prep = con.prepareStatement(sql);
			for (int i = 0; i < metaslist.size(); i++) {
				JarItem tmpit = (JarItem) metaslist.get(i);
				prep.setInt(1, itemid);
				// Metas names are lower-cased too; a default such as 'demo-metas.jar' is stored
				// unchanged.
				prep.setString(2, tmpit.getJarName().toLowerCase());
				prep.setString(3, tmpit.getJarOutPath());
				prep.setString(4, info.getHostUser());
				prep.setString(5, info.getHostAddress());
				prep.setTimestamp(6, new Timestamp(Calendar.getInstance()
						.getTimeInMillis()));
				prep.setInt(7, 1);
				prep.setString(8, "metas");
				prep.addBatch();
			}
			prep.executeBatch();
			con.commit();
		} catch (SQLException ex) {
			KbsPlugin.opeError("向数据库中添加metas关联的sql时出错：", ex);
			return false;
		} finally {
			try {
				if (prep != null)
					prep.close();
				con.close();
			} catch (SQLException e) {
				KbsPlugin.opeError(" 不能关闭数据连接出错:", e);
				return false;
			}
		}
		return true;
	}

	/**
	 * Stops listening to the tree view and clears both output lists before disposing the form and
	 * the toolkit that created its widgets and colors.
	 */
	public void dispose() {
		this.getViewSite().getPage()
				.removeSelectionListener("com.dornemex.kbs.views.TreeView", listener);
		jarList.clear();
		metasList.clear();
		form.dispose();
		toolkit.dispose();
		super.dispose();
	}

	private void initializeToolBar() {
		// 初始化工具栏ToolBar
		getViewSite().getActionBars()
				.getToolBarManager();

	}

	/**
	 * Checks each button in turn. A click comes from only one widget, so at most one branch runs.
	 */
	public void handleEvent(Event event) {
		if (event.widget == jarOutAddButton) {
			final String tmpName = itemName.getText();
			// The project name seeds the new entry's file name, so adding is refused while the
			// name is blank.
			if(tmpName == null || tmpName.trim().length() == 0)
			{
				MessageDialog.openWarning(this.getViewSite().getShell(),
						"KBS警告", " 必须先指定项目名称，然后才能添加输出路径。");
				return;
			}
			
			JarItem tmp = new JarItem();
			// Defaults are the project name as the jar name and the lib output path; both can be
			// changed afterwards through the table's cell editors.
			tmp.setJarName(itemName.getText());
			tmp.setJarOutPath("eas/Server/server/lib/");
			jarList.add(tmp);
			jartv.refresh();
		}
		if (event.widget == jarOutDelButton) {
			// Selected rows are mapped back to their list elements through getElementAt before the
			// table rows are removed, while the indices still match the rows.
			int[] index = jartv.getTable().getSelectionIndices();
			if (index.length <= 0) {
				return;
			}
			for (int i = 0; i < index.length; i++) {
				jarList.remove(jartv.getElementAt(index[i]));
			}
			// Removing the rows and then refreshing keeps the table and jarList in step.
			jartv.getTable().remove(index);
			jartv.refresh();
		}

		if (event.widget == metasOutAddButton) {

			final String tmpName = itemName.getText();
			if(tmpName == null || tmpName.trim().length() == 0)
			{
				MessageDialog.openWarning(this.getViewSite().getShell(),
						"KBS警告", " 必须先指定项目名称，然后才能添加输出路径。");
				return;
			}
			
			JarItem tmp = new JarItem();
			// The default metas name is the trimmed, lower-cased project name plus '-metas.jar';
			// for example ' Demo ' gives 'demo-metas.jar'.
			tmp.setJarName(new StringBuffer(itemName.getText().trim()
					.toLowerCase()).append("-metas.jar").toString());
			tmp.setJarOutPath("eas/Server/server/metas/");
			metasList.add(tmp);
			metastv.refresh();
		}
		if (event.widget == metasOutDelButton) {
			// Same delete sequence as the jar table, for metasList and metastv.
			int[] index = metastv.getTable().getSelectionIndices();
			if (index.length <= 0) {
				return;
			}
			for (int i = 0; i < index.length; i++) {
				metasList.remove(metastv.getElementAt(index[i]));
			}
			metastv.getTable().remove(index);
			metastv.refresh();
		}
		if (event.widget == save) {
			if (MessageDialog.openQuestion(this.getViewSite().getShell(),
					"KBS询问", "确定保存修改的结果吗？")) {
				// The id field's enabled state picks the path. It is locked after an existing
				// project is loaded or after an insert, which means update; when editable, it
				// means insert.
				if (!itemID.isEnabled()) {
					updateProject();
				} else if (itemID.isEnabled()) {
					addProject();
				}
			}
		}

	}
}
