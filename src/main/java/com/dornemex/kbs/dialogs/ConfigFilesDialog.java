/*
 * Builds a resizable dialog in which the user browses a Subversion repository tree and collects
 * files or folders into svnlist, shown as a table below the tree. The constructor reads the
 * repository URL, user, password, messages and boolean switches from a Properties object, and the
 * button listeners in this package read those package-private fields and change svnlist.
 * createDialogArea first copies the user's Subversion settings folder into the plugin state
 * location, and buttonPressed copies it back before closing. When showhistory is on, OK stores the
 * list as one delimited string in the plugin dialog settings, which loadStatus parses back for the
 * history button.
 */
package com.dornemex.kbs.dialogs;

import com.dornemex.kbs.KbsPlugin;
import com.dornemex.kbs.bean.ConfigFiles;
import com.dornemex.kbs.svn.SelectedRootElement;
import com.dornemex.kbs.views.provider.ConfigFilesContentProvider;
import com.dornemex.kbs.views.provider.ConfigFilesLabelProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.tigris.subversion.subclipse.core.ISVNRemoteFile;
import org.tigris.subversion.subclipse.core.ISVNRemoteFolder;
import org.tigris.subversion.subclipse.core.ISVNRepositoryLocation;
import org.tigris.subversion.subclipse.ui.repository.RepositorySorter;
import org.tigris.subversion.subclipse.ui.repository.model.RemoteContentProvider;

/**
 * 选择提交构建配置文件的对话框
 * 
 */
public class ConfigFilesDialog extends Dialog {
	private Tree treeControl;
	private Table table;
	private Text svnlocation;
	protected Object result;
	protected Shell shell;
	protected Shell parentshell;

	/**
	 * Returns the live list itself, so a caller sees every later addition and removal.
	 */
	public ArrayList getSvnlist() {
		return svnlist;
	}

	/**
	 * The table input is bound once in createDialogArea, so a list set after that is not the one
	 * the table shows.
	 */
	public void setSvnlist(ArrayList svnlist) {
		this.svnlist = svnlist;
	}

	/**
	 * Raw list of ConfigFiles records: the table input and the list that the add, delete and
	 * history actions change.
	 */
	ArrayList svnlist = new ArrayList();
	/**
	 * Base repository URL from the svnurl property; it also picks the window title and drives the
	 * sql-folder check when adding patch files.
	 */
	String mysvnurl;
	private String mysvnuser;
	private String mysvnpassword;
	String myfilecomment;
	String myfoldercomment;
	private boolean myisadmin;
	boolean allowfile; // 该配置项控制是否允许提交文件
	boolean allowfolder; // 该配置项控制是否允许提交整个目录
	private boolean showhistorybutton;

	/**
	 * When true, patch file names must start with verifypatchstring.
	 */
	boolean isverifypatch;
	String verifypatchstring;
	boolean ispatch; // 判断获取的文件是否作为补丁文件
	private Tree tree;

	/**
	 * Connection settings handed to SelectedRootElement under the keys user, password and url.
	 */
	private Properties myproperties;

	/**
	 * Each of the six switches (isadmin, allowfile, allowfolder, showhistory, isverifypatch,
	 * ispatch) is true only when its property is exactly 'true', case-sensitive; any other value
	 * gives false.
	 */
	public ConfigFilesDialog(Shell parent, Properties properties) {
		super(parent);
		this.parentshell = this.shell;
		this.mysvnurl = properties.getProperty("svnurl");
		this.mysvnuser = properties.getProperty("svnuser");
		this.mysvnpassword = properties.getProperty("svnpassword");
		this.myfilecomment = properties.getProperty("filecomment");
		this.myfoldercomment = properties.getProperty("foldercomment");
		this.verifypatchstring = properties.getProperty("verifypatchstring");
		if (properties.getProperty("isadmin").equals("true")) {
			this.myisadmin = true;
		} else {
			this.myisadmin = false;
		}

		if (properties.getProperty("allowfile").equals("true")) {
			this.allowfile = true;
		} else {
			this.allowfile = false;
		}

		if (properties.getProperty("allowfolder").equals("true")) {
			this.allowfolder = true;
		} else {
			this.allowfolder = false;
		}

		if (properties.getProperty("showhistory").equals("true")) {
			this.showhistorybutton = true;
		} else {
			this.showhistorybutton = false;
		}

		if (properties.getProperty("isverifypatch").equals("true")) {
			this.isverifypatch = true;
		} else {
			this.isverifypatch = false;
		}

		if (properties.getProperty("ispatch").equals("true")) {
			this.ispatch = true;
		} else {
			this.ispatch = false;
		}
	}

	/**
	 * Lays out a vertical SashForm: on top the repository tree beside a column with the logo label
	 * and buttons, below the selected-files table and a read-only detail line. The tree root comes
	 * from the svnurl, svnuser and svnpassword properties, and each button gets a listener from
	 * this package that shares this dialog and the viewers.
	 */
	protected Control createDialogArea(final Composite parent) {

		// The shared resource manager keeps one image for the logo, however often the dialog opens.
		final Image svnbigicon = JFaceResources.getResources().createImage(ImageDescriptor
				.createFromURL(
						KbsPlugin.getDefault().getBundle()
								.getEntry("icons/SvnLogo.gif"))); // 打标记用
		// 获取配置文件应该放的位置
		IPath path = KbsPlugin.getDefault().getStateLocation();
		// The Subversion folder under the user's home is copied into a Subversion folder of the
		// plugin state location before the tree is built. buttonPressed later copies that folder
		// back to where it came from.
		String userhome = System.getProperties().getProperty("user.home");
		userhome = userhome + "\\Application Data\\Subversion";

		// 拷贝ini配置文件到指定位置
		copyFolder(userhome, path.toString() + "//Subversion");

		// 显示的内容提供对象
		RemoteContentProvider contentProvider = new RemoteContentProvider();
		// 存储参数的对象
		myproperties = new Properties();

		myproperties.setProperty("user", mysvnuser); // 用户名
		myproperties.setProperty("password", mysvnpassword); // 密码
		myproperties.setProperty("url", mysvnurl); // url
		// 把参数放到Properties里面，再参数传递给root对象
		SelectedRootElement root = new SelectedRootElement(myproperties);

		// 主界面分割对象
		SashForm sashForm = new SashForm(parent, SWT.NONE);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Patch mode with no '/sql' in svnurl gets the config-file title and with '/sql' the
		// sql-file title; outside patch mode the build-config title is used.
		if (ispatch) {
			if (mysvnurl.lastIndexOf("/sql") == -1) {
				sashForm.getShell().setText("提交补丁配置文件");
			} else {
				sashForm.getShell().setText("提交补丁sql文件");
			}
		} else {
			sashForm.getShell().setText("提交构建配置文件");
		}

		final Composite composite = new Composite(sashForm, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		composite.setLayout(gridLayout);

		final TreeViewer treeViewer = new TreeViewer(composite, SWT.BORDER
				| SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL); // 树
		// 选中节点时在下方文本框显示其提交信息
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				String name = "";
				IStructuredSelection selection = (IStructuredSelection) treeViewer
						.getSelection();
				// The detail line formats time with dashes ('HH-mm-ss'), unlike the colons stored
				// in the list. A repository location or a folder ends the loop; folders fill the
				// line only outside patch mode, so in patch mode selecting a folder leaves the
				// earlier text. With several files selected, the last one's text remains.
				for (final Iterator iter = selection.iterator(); iter.hasNext();) {
					final Object object = iter.next();

					if (object instanceof ISVNRepositoryLocation) {
						return;
					} else if (object instanceof ISVNRemoteFolder) {
						if (!ispatch) {
							ISVNRemoteFolder rf = ((ISVNRemoteFolder) object);
							DateFormat format1 = new SimpleDateFormat(
									"yyyy-MM-dd HH-mm-ss");
							name = rf.getUrl() + " 最后提交人:" + rf.getAuthor()
									+ " 最后提交时间:" + format1.format(rf.getDate())
									+ " 版本号:" + rf.getLastChangedRevision();

							svnlocation.setText(name);

						}
						return;
					} else if (object instanceof ISVNRemoteFile) {
						ISVNRemoteFile rf = ((ISVNRemoteFile) object);
						DateFormat format1 = new SimpleDateFormat(
								"yyyy-MM-dd HH-mm-ss");
						name = rf.getUrl() + " 最后提交人:" + rf.getAuthor()
								+ " 最后提交时间:" + format1.format(rf.getDate())
								+ " 版本号:" + rf.getLastChangedRevision();

						svnlocation.setText(name);
					}
				}
			}
		});
		treeControl = treeViewer.getTree();

		GridData gdTree = new GridData(SWT.FILL, SWT.FILL, true, true);
		gdTree.heightHint = 353;
		treeControl.setLayoutData(gdTree);

		tree = treeViewer.getTree();
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		treeViewer.setContentProvider(contentProvider);
		treeViewer.setLabelProvider(new WorkbenchLabelProvider());
		treeViewer.setInput(root);
		treeViewer.setSorter(new RepositorySorter());

		// 下面是按钮的组件
		final Composite labelComposite = new Composite(composite, SWT.NONE);
		GridData gdLabelComposite = new GridData(SWT.RIGHT,
				SWT.FILL, false, true);
		gdLabelComposite.minimumHeight = 150;
		labelComposite.setLayoutData(gdLabelComposite);
		labelComposite.setLayout(new GridLayout());

		final Label label = new Label(labelComposite, SWT.NONE);
		label.setText("Label");
		label.setImage(svnbigicon);

		Composite buttonComposite = new Composite(labelComposite, SWT.NONE);
		buttonComposite.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false,
				false, 1, 1));
		buttonComposite.setLayout(new GridLayout());

		Composite tableComposite = new Composite(sashForm, SWT.NONE);
		tableComposite.setLayout(new GridLayout());

		// 文件列表 文件内容提供对象
		final TableViewer tableViewer = new TableViewer(tableComposite,
				SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER);

		// Double-click passes the text of column 1 of the first selected row to explorer.exe; an
		// exec failure is only printed.
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// 如果没有选中任何节点,则返回
				int myindices[] = tableViewer.getTable().getSelectionIndices();
				if (myindices.length <= 0) {
					return;
				}
				try {
					Runtime
							.getRuntime()
							.exec(
									"explorer.exe "
											+ (tableViewer.getTable()
													.getSelection()[0])
													.getText(1));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

		tableViewer.setContentProvider(new ConfigFilesContentProvider()); // 文件列表内容提供对象
		tableViewer.setLabelProvider(new ConfigFilesLabelProvider(tableViewer)); // 文件列表标签提供对象
		// The table is bound to svnlist itself, so the listeners only change the list and call
		// refresh.
		tableViewer.setInput(svnlist);

		table = tableViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd_table.heightHint = 101;
		table.setLayoutData(gd_table);

		// Column 0 is a narrow fixed-width icon column; column 1 holds the path text that the open
		// actions pass to explorer.exe.
		TableColumn icoColumnTableColumn = new TableColumn(table, SWT.NONE);
		icoColumnTableColumn.setResizable(false);
		icoColumnTableColumn.setWidth(33);
		icoColumnTableColumn.setText("   ");

		TableColumn pathColumnTableColumn = new TableColumn(table, SWT.NONE);
		pathColumnTableColumn.setWidth(420);
		pathColumnTableColumn.setText("选中文件");

		TableColumn authorColumnTableColumn = new TableColumn(table, SWT.NONE);
		authorColumnTableColumn.setWidth(80);
		authorColumnTableColumn.setText("最后提交人");

		TableColumn dateColumnTableColumn = new TableColumn(table, SWT.NONE);
		dateColumnTableColumn.setWidth(120);
		dateColumnTableColumn.setText("最后提交时间");

		TableColumn versionColumnTableColumn = new TableColumn(table, SWT.NONE);
		versionColumnTableColumn.setWidth(50);
		versionColumnTableColumn.setText("版本");

		svnlocation = new Text(tableComposite, SWT.BORDER);
		GridData gd_svnlocation = new GridData(SWT.FILL, SWT.BOTTOM, false,
				false);
		gd_svnlocation.widthHint = 472;
		svnlocation.setLayoutData(gd_svnlocation);
		svnlocation.setEditable(false);

		// 下面是按钮
		final Button addButton = new Button(buttonComposite, SWT.NONE);
		addButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false,
				1, 1));
		addButton.setText("添加");

		Button deleteButton = new Button(buttonComposite, SWT.NONE);
		deleteButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 1, 1));
		deleteButton.setText("删除");

		Button openButton = new Button(buttonComposite, SWT.NONE);
		openButton.setText("显示列表内容");

		final Button historyButton = new Button(buttonComposite, SWT.NONE);
		historyButton.setText("导入上次记录");
		// The history import button shows only when showhistory is 'true'; the same switch
		// controls saving on OK.
		historyButton.setVisible(showhistorybutton);

		final Button adminButton = new Button(buttonComposite, SWT.NONE);
		adminButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 1, 1));
		adminButton.setText("管理员");
		// The admin button is created and wired but kept hidden.
		adminButton.setVisible(false);
		// 顺便创个监听器

		addButton.addSelectionListener(new AddSelectionListener(this,
				treeViewer, tableViewer));
		deleteButton.addSelectionListener(new DeleteSelectionListener(this,
				tableViewer));
		openButton.addSelectionListener(new OpenSelectionListener(this,
				tableViewer));
		adminButton.addSelectionListener(new AdminSelectionListener(this));
		historyButton.addSelectionListener(new HistorySelectionListener(this,
				tableViewer));

		sashForm.setSashWidth(5);
		sashForm.setOrientation(SWT.VERTICAL);
		// Weights 352:198 give the tree part about 64% of the height.
		sashForm.setWeights(new int[] { 352, 198 });

		return sashForm;
	}

	protected void buttonPressed(int buttonId) {
		// Only OK saves the list, and only when the history button is enabled. An empty list
		// produces an empty message, which saveStatus ignores, so the earlier record survives.
		if (buttonId == IDialogConstants.OK_ID) {// 确定按钮已被按下
			if (showhistorybutton) {
				String svnmsg = "";
				// Each record becomes six '#'-separated fields ending in ';', e.g. two records
				// give 'p1#a1#d1#v1#file#n1;p2#a2#d2#v2#folder#n2;', the layout loadStatus splits.
				for (int i = 0; i < svnlist.size(); i++) {
					ConfigFiles cf = (ConfigFiles) svnlist.get(i);
					svnmsg = svnmsg + cf.getSvnpath() + "#"
							+ cf.getSvnauthor() + "#" + cf.getSvndate() + "#"
							+ cf.getSvnversion() + "#" + cf.getSvntype() + "#"
							+ cf.getSvnfilename() + ";";
				}
				saveStatus(svnmsg);
			}

		}

		// Same two paths as in createDialogArea, used in the opposite direction.
		IPath path = KbsPlugin.getDefault().getStateLocation();
		String userhome = System.getProperties().getProperty("user.home");
		userhome = userhome + "\\Application Data\\Subversion";

		// This runs for every button, Cancel included, and before super.buttonPressed closes the
		// dialog. It copies the Subversion folder from the state location back to the user's
		// Subversion folder.
		copyFolder(path.toString() + "//Subversion", userhome);

		super.buttonPressed(buttonId);

	}

	// 该函数负责把文件搜集信息保存到配置文件里面
	private void saveStatus(String msg) {
		if (msg == null || msg.trim().length() == 0) {
			return;
		}

		IPath path = KbsPlugin.getDefault().getStateLocation();
		String filename = path.append("dialog_settings.xml").toOSString();

		// Updates the plugin's shared IDialogSettings under the key svnlist, then writes them to
		// dialog_settings.xml in the state location; a write failure goes to KbsPlugin.opeError
		// and the value stays set in memory.
		IDialogSettings settings = KbsPlugin.getDefault().getDialogSettings();
		settings.put("svnlist", msg);

		try {
			settings.save(filename);
		} catch (IOException e) {
			KbsPlugin.opeError("保存当前对话框信息出错：", e);
		}
	}

	// 以前保存过svnlist对象，这次加载进去
	final void loadStatus() {
		IDialogSettings settings = KbsPlugin.getDefault().getDialogSettings();
		// A null value means nothing has been saved yet, and the list is left unchanged.
		String tmp = settings.get("svnlist");
		// 尚未保存过记录
		if (tmp == null) {
			return;
		}
		// String.split drops the trailing empty piece, so 'x;y;' yields two entries.
		String[] entries = tmp.split(";");

		for (int i = 0; i < entries.length; i++) {
			// Fields are read back in the order saveStatus writes them: path, author, date,
			// revision, type, name.
			String[] myelement = entries[i].split("#");
			ConfigFiles tmpcfg = new ConfigFiles();
			tmpcfg.setSvnpath(myelement[0]);
			tmpcfg.setSvnauthor(myelement[1]);
			tmpcfg.setSvndate(myelement[2]);
			tmpcfg.setSvnversion(myelement[3]);
			tmpcfg.setSvntype(myelement[4]);
			tmpcfg.setSvnfilename(myelement[5]);

			// Records are appended, not substituted; HistorySelectionListener clears the list
			// before calling this.
			svnlist.add(tmpcfg);
		}

	}

	// 校验补丁的文件名
	final boolean verifyPatchFile(String svnfilename) {

		// Only the pattern is trimmed, so with verifypatchstring ' P_ ' the name 'P_fix.sql'
		// passes and 'fix.sql' fails.
		if (svnfilename.startsWith(verifypatchstring.trim())) {
			return true;
		}

		return false;
	}

	protected int getShellStyle() { // 返回对话框样式
		// Adds resize and maximize to the default dialog shell style.
		return super.getShellStyle() | SWT.RESIZE | SWT.MAX;
	}

	// 复制整个文件夹内容到新路径
	public void copyFolder(String oldPath, String newPath) {

		try {
			(new File(newPath)).mkdirs(); // 如果文件夹不存在 则建立新文件夹
			File a = new File(oldPath);
			String[] file = a.list();
			File temp = null;
			for (int i = 0; i < file.length; i++) {
				// The separator is added only when oldPath lacks a trailing one; subfolder
				// recursion passes '/'-joined paths.
				if (oldPath.endsWith(File.separator)) {
					temp = new File(oldPath + file[i]);
				} else {
					temp = new File(oldPath + File.separator + file[i]);
				}

				if (temp.isFile()) {
					FileInputStream input = new FileInputStream(temp);
					FileOutputStream output = new FileOutputStream(newPath
							+ "/" + temp.getName());
					// 5 KB buffer; only the len bytes read each time are written.
					byte[] b = new byte[1024 * 5];
					int len;
					while ((len = input.read(b)) != -1) {
						output.write(b, 0, len);
					}
					output.flush();
					output.close();
					input.close();
				}
				if (temp.isDirectory()) {
					// 如果是子文件夹
					copyFolder(oldPath + "/" + file[i], newPath + "/" + file[i]);
				}
			}
		} catch (Exception e) {
			System.out.println("复制整个文件夹内容操作出错");
			e.printStackTrace();

		}

	}

}
