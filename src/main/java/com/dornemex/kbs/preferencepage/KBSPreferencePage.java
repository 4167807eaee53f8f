/*
 * Shows the build servers listed in a database and stores the one the user picks in the plugin's
 * preference store. createContents builds the widgets and then calls initializeKBSPrePage, which
 * loads two things from the database: a map of unlocked server rows (getKbsServerInfo) and a list
 * of versions (getKbsVersionInfo). That method then restores the stored Version and ServerName
 * selections. The shared map kbsServerInfo, keyed by server name, is read by refreshVersionCombo,
 * refreshDetail, the test button and performApply. The version combo filters the server combo, and
 * the server combo drives the detail fields. Apply and OK copy the chosen row's values into the
 * store.
 */
package com.dornemex.kbs.preferencepage;

import com.dornemex.kbs.KbsPlugin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class KBSPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	/**
	 * Read-only fields for the selected server's ip, dbip, owner and remark; only refreshDetail
	 * writes them.
	 */
	private Text textRemark;
	private Text textOwner;
	private Text textDBIP;
	private Text textServerIP;
	/**
	 * Holds the server names for the chosen version; a selection index below zero means no server
	 * is chosen, which the test button, refreshDetail and performApply each check.
	 */
	private Combo comboVersion;
	/**
	 * Holds the versions; changing its selection rebuilds the server list in comboVersion.
	 */
	Combo comboBigversion;
	
	/**
	 * Maps each server name to a Properties with keys name, version, ip, port, dbname, dbip,
	 * dbport, dbuser, dbpass, dbtype, owner and remark; lookups use the trimmed combo item as key.
	 */
	HashMap kbsServerInfo;

	/**
	 * Warning shown by the test button and by Apply when no server is selected.
	 */
	private static final String NO_SERVER = "  你没有选定KBS服务器，请先选定一个服务器。";

	/**
	 * Create the preference page
	 */
	public KBSPreferencePage() {
		super();
		setTitle("Kingdee EAS Build System Config");
	}

	/**
	 * Create the preference page
	 * 
	 * @param title
	 */
	public KBSPreferencePage(String title) {
		super(title);
		setTitle("Kingdee EAS Build System Config");
	}

	/**
	 * Create the preference page
	 * 
	 * @param title
	 * @param image
	 */
	public KBSPreferencePage(String title, ImageDescriptor image) {
		super(title, image);
		setTitle("Kingdee EAS Build System Config");
	}

	/**
	 * Makes getPreferenceStore return the plugin's store, so the keys written by performApply are
	 * visible to the rest of the plugin.
	 */
	protected IPreferenceStore doGetPreferenceStore() {
		return KbsPlugin.getDefault().getPreferenceStore();
	}

	protected void initializeDefaultPreferences(IPreferenceStore store) {
	}

	/**
	 * Create contents of the preference page
	 * 
	 * @param parent
	 */
	
	protected Control createContents(Composite parent) {
		// Four rows stacked in one column: version chooser, server chooser with test button,
		// detail grid, and documentation link.
		final Composite pref = new Composite(parent, 2);
		final GridLayout clay = new GridLayout();
		pref.setLayout(clay);

		final Composite compositeBigVersion = new Composite(pref, SWT.NONE);
		final GridData gd_compositeBigVersion = new GridData(SWT.FILL,
				SWT.CENTER, true, false);
		compositeBigVersion.setLayoutData(gd_compositeBigVersion);
		final GridLayout gridLayout_2 = new GridLayout();
		gridLayout_2.numColumns = 2;
		compositeBigVersion.setLayout(gridLayout_2);
		
		// The version combo starts disabled, so the version restored from the store stays fixed
		// until this box is checked.
		final Button buttonVersion = new Button(compositeBigVersion, SWT.CHECK);
		buttonVersion.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				comboBigversion.setEnabled(buttonVersion.getSelection());
			}
		});
		final GridData gd_buttonVersion = new GridData();
		buttonVersion.setLayoutData(gd_buttonVersion);
		buttonVersion.setText("版本:   ");
		buttonVersion.setSelection(false);
		
		comboBigversion = new Combo(compositeBigVersion, SWT.READ_ONLY);
		// Picking a version rebuilds the server list, which also selects its first entry and
		// refreshes the details.
		comboBigversion.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refreshVersionCombo();
			}
		});
		final GridData gd_comboBigversion = new GridData(SWT.FILL, SWT.CENTER,
				true, true);
		gd_comboBigversion.widthHint = 344;
		comboBigversion.setLayoutData(gd_comboBigversion);
		comboBigversion.setEnabled(false);
		
		final Composite compositeVersion = new Composite(pref, SWT.NONE);
		final GridData gd_compositeVersion = new GridData(SWT.FILL,
				SWT.CENTER, true, false);
		compositeVersion.setLayoutData(gd_compositeVersion);
		final GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		compositeVersion.setLayout(gridLayout);

		final Label labelServer = new Label(compositeVersion, SWT.NONE);
		labelServer.setText("构建环境:  ");

		comboVersion = new Combo(compositeVersion, SWT.READ_ONLY);
		final GridData gd_comboVersion = new GridData(SWT.FILL, SWT.CENTER,
				true, false);
		comboVersion.setLayoutData(gd_comboVersion);
		comboVersion.setVisibleItemCount(15);

		final Button buttonTest = new Button(compositeVersion, SWT.NONE);
		buttonTest.setText("测试");
		buttonTest.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// Without a chosen server there is nothing to test.
				if (comboVersion.getSelectionIndex() < 0) {
					MessageDialog.openWarning(getShell(), "KBS警告", NO_SERVER);
					return;
				}
				// The item text is trimmed before lookup, matching how the map is queried
				// elsewhere.
				Properties db = (Properties) kbsServerInfo.get(comboVersion.getItem(
						comboVersion.getSelectionIndex()).trim());
				// A null result means both the socket stage and the database stage of testServer
				// succeeded.
				Exception error = testServer(db);
				if (error == null) {
					MessageDialog.openInformation(getShell(), "KBS提示",
							"测试连接成功,服务器和数据库都可正常连接.");
				} else {
					KbsPlugin.opeError("测试连接失败：", error);
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		final Composite compositeDetail = new Composite(pref, SWT.NONE);
		// Width hint of 421 pixels with default height.
		final GridData gd_compositeDetail = new GridData(421, SWT.DEFAULT);
		compositeDetail.setLayoutData(gd_compositeDetail);
		final GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.numColumns = 2;
		compositeDetail.setLayout(gridLayout_1);

		final Label labelServerIP = new Label(compositeDetail, SWT.NONE);
		labelServerIP.setText("构建服务器:");

		textServerIP = new Text(compositeDetail, SWT.READ_ONLY);
		final GridData gd_textServerIP = new GridData(SWT.LEFT, SWT.CENTER,
				true, false);
		gd_textServerIP.widthHint = 120;
		textServerIP.setLayoutData(gd_textServerIP);

		final Label labelDBIP = new Label(compositeDetail, SWT.NONE);
		labelDBIP.setText("数据库地址:");

		textDBIP = new Text(compositeDetail, SWT.READ_ONLY);
		final GridData gd_textDBIP = new GridData(SWT.LEFT, SWT.CENTER, true,
				false);
		gd_textDBIP.widthHint = 120;
		textDBIP.setLayoutData(gd_textDBIP);

		final Label labelOwner = new Label(compositeDetail, SWT.NONE);
		final GridData gd_labelOwner = new GridData(SWT.FILL, SWT.CENTER,
				false, false);
		labelOwner.setLayoutData(gd_labelOwner);
		labelOwner.setText("申请人姓名:");

		textOwner = new Text(compositeDetail, SWT.READ_ONLY);
		final GridData gd_textOwner = new GridData(SWT.LEFT, SWT.CENTER, true,
				false);
		gd_textOwner.widthHint = 120;
		textOwner.setLayoutData(gd_textOwner);

		final Label labelRemark = new Label(compositeDetail, SWT.NONE);
		labelRemark.setText("备注的信息:");

		textRemark = new Text(compositeDetail, SWT.READ_ONLY);
		final GridData gd_textRemark = new GridData(SWT.FILL, SWT.CENTER,
				true, false);
		gd_textRemark.widthHint = 323;
		textRemark.setLayoutData(gd_textRemark);

		final Composite compositeLink = new Composite(pref, SWT.NONE);
		compositeLink.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false));
		compositeLink.setLayout(new GridLayout());

		final Label separator = new Label(compositeLink, SWT.SEPARATOR
				| SWT.HORIZONTAL);
		final GridData gd_separator = new GridData(SWT.FILL, SWT.CENTER,
				true, false);
		separator.setLayoutData(gd_separator);

		final Link kbsdocLink = new Link(compositeLink, SWT.NONE);
		// Opens its own database connection while the page is being built to read the KBSDocUrl
		// row from T_Config.
		String myurl = this.getFParameterValue("KBSDocUrl");
		kbsdocLink.setText("<a href=\"file:" + myurl
				+ "\">查看 构建规范和使用手册</a>");
		kbsdocLink.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				try {
					// For an SWT Link, e.text is the clicked href, so the "file:" URL built above
					// is what gets passed to explorer.exe.
					Runtime.getRuntime().exec(
							"explorer.exe   " + e.text);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});

		// Must run after every widget exists, because it fills both combos and all four text
		// fields.
		initializeKBSPrePage();
		comboVersion.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refreshDetail(kbsServerInfo);
			}
		});
		return pref;
	}

	public void init(IWorkbench workbench) {
	}

	private void initializeKBSPrePage() {
		// Each loader opens and closes its own connection, so two connections are made here in
		// sequence.
		kbsServerInfo = getKbsServerInfo();
		String bigstr = getKbsVersionInfo();
		// A failed load has been reported; the page then opens with no servers to choose.
		if (kbsServerInfo == null)
			kbsServerInfo = new HashMap();
		if (bigstr == null)
			bigstr = "";
		// The trailing comma produces no extra item: "8.0,7.5," becomes ["8.0","7.5"] and sorts to
		// ["7.5","8.0"]. An empty string becomes one blank item instead.
		String[] tmpBigVersion = bigstr.split(",");
		Arrays.sort(tmpBigVersion);
		comboBigversion.setItems(tmpBigVersion);
		// The first version is a fallback; the loop below replaces it with the stored Version when
		// a trimmed, case-insensitive match exists.
		if (comboBigversion.getItemCount()>0)
		comboBigversion.select(0);
		IPreferenceStore store = getPreferenceStore();
		String selectversion = store.getString("Version").trim();
		for (int i = 0; i < comboBigversion.getItemCount(); i++) {
			if (comboBigversion.getItem(i).trim().toLowerCase().equals(selectversion.toLowerCase())) {
				comboBigversion.select(i);
				break;
			}
		}
		
		// Rebuilds the server list for the chosen version and selects its first server; the stored
		// ServerName then wins when it is in that list.
		refreshVersionCombo();
		String selectserver = store.getString("ServerName").trim();
		for (int i = 0; i < comboVersion.getItemCount(); i++) {
			if (comboVersion.getItem(i).trim().toLowerCase().equals(selectserver.toLowerCase())) {
				comboVersion.select(i);
				break;
			}
		}
		// Called again because the stored server may have replaced the default selection made
		// inside refreshVersionCombo.
		refreshDetail(kbsServerInfo);
	}

	/**
	 * Collects the names of map entries whose version equals the selected version text, joins them
	 * with commas, then splits and sorts them. Example: servers A and C at version 8 and B at 7,
	 * with 8 selected, give "A,C," in map order, then [A, C], with A selected. When no server
	 * matches, the combo stays empty with no selection, and refreshDetail clears the fields.
	 */
	final void refreshVersionCombo() {
		comboVersion.removeAll();
		String kbsitem = "";
		Properties kbspro;
		// 获得表示映射关系的Set
		Set entries = kbsServerInfo.entrySet();
		Iterator iter = entries.iterator();
		while (iter.hasNext()) {
			// 获得某一项的Map.Entry实例
			Map.Entry entry = (Map.Entry) iter.next();

			// 获得值
			kbspro = (Properties) entry.getValue();
			
			if (kbspro.getProperty("version").trim().equals(comboBigversion.getText().trim()))
			{
				kbsitem = kbsitem + kbspro.getProperty("name").trim() + ",";
			}
		}
		if (!kbsitem.equals("")) {
			String[] itemarr = kbsitem.split(",");
			Arrays.sort(itemarr);
			comboVersion.setItems(itemarr);
			comboVersion.select(0);
		}
		refreshDetail(kbsServerInfo);
	}
	
	/**
	 * Receives the server map and fills the four fields from the entry for the selected server.
	 */
	final void refreshDetail(HashMap myit) {
		// With no server listed for the chosen version, the fields show no server.
		if (comboVersion.getSelectionIndex() < 0) {
			textServerIP.setText("");
			textDBIP.setText("");
			textOwner.setText("");
			textRemark.setText("");
			return;
		}
		Properties db = (Properties) myit.get(comboVersion.getItem(
				comboVersion.getSelectionIndex()).trim());

		// Owner and remark are stored as "" when blank in the database, while ip and dbip are
		// taken from the row as they are.
		textServerIP.setText(db.getProperty("ip"));
		textDBIP.setText(db.getProperty("dbip"));
		textOwner.setText(db.getProperty("owner"));
		textRemark.setText(db.getProperty("remark"));
	}

	protected void initialize() {
	}

	protected void performDefaults() {
	}

	@Override
	protected void performApply() {
		// Nothing is written when no server is chosen; the store keeps its previous values.
		if (comboVersion.getSelectionIndex() < 0) {
			MessageDialog.openWarning(getControl().getShell(), "KBS警告", NO_SERVER);
			return;
		}
		Properties env = (Properties) kbsServerInfo.get(comboVersion.getItem(
				comboVersion.getSelectionIndex()).trim());
		
		IPreferenceStore store = getPreferenceStore();
		// Copies the whole row into the store; the port values come from getInt, so a NULL port
		// arrives here as "0".
		store.setValue("ServerName", env.getProperty("name"));
		store.setValue("ServerAddress", env.getProperty("ip"));
		store.setValue("ServerPort", env.getProperty("port"));		
		store.setValue("DBName", env.getProperty("dbname"));
		store.setValue("DBAddress", env.getProperty("dbip"));
		store.setValue("DBPort", env.getProperty("dbport"));
		store.setValue("DBUser", env.getProperty("dbuser"));
		store.setValue("DBPassWord", env.getProperty("dbpass"));
		store.setValue("DBType", env.getProperty("dbtype"));
		store.setValue("Version", env.getProperty("version"));
		
		// Tells the user to close and reopen the KBS perspective, or to refresh its build and task
		// views, before the change takes effect.
		String messages = "   你更改了KBS服务器的设置，请你先关闭KBS透视图，然后再打开KBS透视图，这样修改才能生效;\n   或者在分别在己经打开的KBS透视图的构建和任务视图中进行刷新也可以使修改生效。";

		MessageDialog.openInformation(getControl().getShell(), "KBS提示", messages);
	}
	
	/**
	 * OK stores the chosen server as Apply does, unless Apply has stored it already.
	 */
	@Override
	public boolean performOk() {
		// A selection matching the stored ServerName is skipped, so pressing OK after Apply does
		// not rewrite the store or show the dialog a second time. The method returns true either
		// way, so the page closes even after performApply only warned.
		if (!comboVersion.getText().trim().equals(getPreferenceStore().getString("ServerName")))
			performApply();
		return true;
	}

	
	/**
	 * Reads driver, url, user and password from server.properties, which is resolved relative to
	 * this class's package. On any failure it reports the error through opeError and returns null.
	 * The query selects rows whose Locked column is the string "false". Its descending order is
	 * lost in the HashMap, which is why refreshVersionCombo sorts the names. A repeated ServerName
	 * keeps the last row read.
	 */
	private HashMap getKbsServerInfo() {
		HashMap map = new HashMap();
		final Properties env = new Properties();
		Connection con = null;
		try {
			env
					.load(this.getClass().getResourceAsStream(
							"server.properties"));
			// Connect to database
			Class.forName(env.getProperty("driver"));		
			con = DriverManager.getConnection(env.getProperty("url"), env
					.getProperty("user"), env.getProperty("password"));
		} catch (final IOException e) {
			KbsPlugin.opeError("加载指定的资源文件lib/server.properties时出错:", e);
			return null;
		} catch (final ClassNotFoundException e) {
			KbsPlugin.opeError("加载jdbc驱动文件时出错:", e);
			return null;
		} catch (final SQLException e) {
			KbsPlugin.opeError("获取数据库连接时出错:", e);
			return null;
		}

		PreparedStatement prep = null;
		ResultSet res = null;
		Properties prop = null;
		final String sql = "select * from ServerInfo where (Locked=?) order by ServerName desc";
		try {
			prep = con.prepareStatement(sql);
			prep.setString(1, "false");
			res = prep.executeQuery();
			while (res.next()) {
				prop = new Properties();
				prop.setProperty("name", res.getString("ServerName"));

				prop.setProperty("version", res.getString("Version"));
				prop.setProperty("ip", res.getString("ServerIP"));
				// getInt yields 0 for a NULL column, so the port string is "0" rather than
				// missing.
				prop.setProperty("port", String.valueOf(res.getInt("ServerPort")));
				prop.setProperty("dbname", res.getString("DBName"));
				prop.setProperty("dbip", res.getString("DBIP"));
				prop.setProperty("dbport", String.valueOf(res.getInt("DBPort")));
				prop.setProperty("dbuser", res.getString("DBUser"));
				prop.setProperty("dbpass", res.getString("DBPassWord"));
				// Lowercased here so that testServer's comparisons with "mysql" and "sqlserver"
				// match whatever case the table uses.
				prop.setProperty("dbtype", res.getString("DBType").toLowerCase());
				String owner = res.getString("Owner");
				String remark = res.getString("Remark");
				// Blank or NULL owner and remark become "" so refreshDetail and the map never
				// receive a null for these keys.
				if (owner != null && owner.trim().length() > 0)
					prop.setProperty("owner", res.getString("Owner"));
				else
					prop.setProperty("owner", "");
				if (remark != null && remark.trim().length() > 0)
					prop.setProperty("remark", res.getString("Remark"));
				else
					prop.setProperty("remark", "");
				map.put(res.getString("ServerName"), prop);
			}
		} catch (final SQLException e) {
			KbsPlugin.opeError("获取数据库中的服务器列表出错:", e);
			return null;
		} finally {
			// A return inside finally overrides the earlier result, so a failure while closing
			// makes the method return null even after all rows were read.
			try {
				if (res != null)
					res.close();
				if (prep != null)
					prep.close();
				con.close();
			} catch (final SQLException e) {
				KbsPlugin.opeError("释放数据库连接的资源时出错:", e);
				return null;
			}

		}
		return map;
	}

	/**
	 * Unlike the server query, this one has no Locked filter, so a version may be listed whose
	 * only servers are locked; choosing it leaves the server combo empty.
	 */
	private String getKbsVersionInfo() {
		final Properties env = new Properties();
		Connection con = null;
		try {
			env
					.load(this.getClass().getResourceAsStream(
							"server.properties"));
			// Connect to database
			Class.forName(env.getProperty("driver"));			
			con = DriverManager.getConnection(env.getProperty("url"), env
					.getProperty("user"), env.getProperty("password"));
		} catch (final IOException e) {
			KbsPlugin.opeError("加载指定的资源文件lib/server.properties时出错:", e);
			return null;
		} catch (final ClassNotFoundException e) {
			KbsPlugin.opeError("加载jdbc驱动文件时出错:", e);
			return null;
		} catch (final SQLException e) {
			KbsPlugin.opeError("获取数据库连接时出错:", e);
			return null;
		}

		PreparedStatement prep = null;
		ResultSet res = null;
		String versionstr = "";
		final String sql = "select Version from ServerInfo group by Version";
		try {
			prep = con.prepareStatement(sql);
			res = prep.executeQuery();
			while (res.next()) {
				// Builds a comma-terminated list, for example rows 7.5 and 8.0 give "7.5,8.0,",
				// which initializeKBSPrePage splits.
				versionstr += res.getString("Version") + ",";
			}
		} catch (final SQLException e) {
			KbsPlugin.opeError("获取数据库中的服务器列表出错:", e);
			return null;
		} finally {
			try {
				if (res != null)
					res.close();
				if (prep != null)
					prep.close();
				con.close();
			} catch (final SQLException e) {
				KbsPlugin.opeError("释放数据库连接的资源时出错:", e);
				return null;
			}

		}
		return versionstr;
	}
	
	/**
	 * Returns the trimmed value of the last matching row, "" when no row matches, and null after
	 * reporting a configuration, connection or query error.
	 */
	public String getFParameterValue(String fparamname) {
		final Properties env = new Properties();
		Connection con = null;
		final String sql = "select FParameterValue from T_Config where FParameterName=?";
		String fparametervalue = "";
		PreparedStatement prep = null;
		ResultSet res = null;
		try {
			env
					.load(this.getClass().getResourceAsStream(
							"server.properties"));
			// Connect to database
			Class.forName(env.getProperty("driver"));			
			con = DriverManager.getConnection(env.getProperty("url"), env
					.getProperty("user"), env.getProperty("password"));
		} catch (final IOException e) {
			KbsPlugin.opeError("加载指定的资源文件lib/server.properties时出错:", e);
			return null;
		} catch (final ClassNotFoundException e) {
			KbsPlugin.opeError("加载jdbc驱动文件时出错:", e);
			return null;
		} catch (final SQLException e) {
			KbsPlugin.opeError("获取数据库连接时出错:", e);
			return null;
		}

		
		try {
			prep = con.prepareStatement(sql);
			prep.setString(1, fparamname.trim());
			res = prep.executeQuery();
			while (res.next()) {
				fparametervalue = res.getString("FParameterValue").trim();
			}
		} catch (final SQLException e) {
			KbsPlugin.opeError("获取数据库中的KBS参数出错:", e);
			return null;
		} finally {
			try {
				if (res != null)
					res.close();
				if (prep != null)
					prep.close();
				con.close();
			} catch (final SQLException e) {
				KbsPlugin.opeError("释放数据库连接的资源时出错:", e);
				return null;
			}

		}
		return fparametervalue;
	}

	/**
	 * Runs two stages and reports the last failure. The first stage opens a socket to ip:port and
	 * sends data. The second stage connects to the server's database. The database stage runs even
	 * when the socket stage failed. If both stages fail, the database exception is returned; if
	 * only the socket stage fails, its exception survives.
	 */
	private Exception testServer(Properties prop) {
		Exception ex = null;
		try {
			final SocketChannel channel = SocketChannel.open();
			final InetSocketAddress isa = new InetSocketAddress(
					prop.getProperty("ip"), Integer.parseInt(prop
							.getProperty("port")));
			// The connect happens while the channel is still blocking, so it completes before the
			// switch to non-blocking mode, and finishConnect has nothing left to wait for.
			channel.connect(isa);
			channel.configureBlocking(false);
			channel.finishConnect();
			// Sends the UTF-8 bytes of the word "fresh" as a probe, then closes the channel
			// without reading any reply.
			final CharBuffer buf = CharBuffer.wrap("fresh");
			final Charset utfCharset = Charset.forName("UTF-8");
			final CharsetEncoder encoder = utfCharset.newEncoder();
			ByteBuffer encoding = encoder.encode(buf);

			int nBytes = channel.write(encoding);
			encoding.clear();
			channel.close();
			if (nBytes < 0)
				ex = new Exception("不能和服务器正常通信,发送的字节丢失.");
		} catch (UnknownHostException e) {
			ex = e;
		} catch (IOException e) {
			ex = e;
		}
		try {
			String className = "";
			String url = "";
			String type = prop.getProperty("dbtype");
			if (type.toLowerCase().equals("mysql")) {
				className = "org.gjt.mm.mysql.Driver";
				url = "jdbc:mysql://" + prop.getProperty("dbip") + ":"
						+ prop.getProperty("dbport") + "/"
						+ prop.getProperty("dbname");
			}
			if (type.toLowerCase().equals("sqlserver")) {
				className = "net.sourceforge.jtds.jdbc.Driver";
				url = "jdbc:jtds:sqlserver://" + prop.getProperty("dbip") + ":"
						+ prop.getProperty("dbport") + "/"
						+ prop.getProperty("dbname");
			}
			// Loads the driver so DriverManager can match the URL built above.
			Class.forName(className);
			final Connection con = DriverManager.getConnection(url,
					prop.getProperty("dbuser"), prop.getProperty("dbpass"));
			if (con == null)
				ex = new Exception("不能获取数据库的连接.");
			else
				con.close();
		} catch (SQLException e) {
			ex = e;
		} catch (ClassNotFoundException e) {
			ex = e;
		}
		
		return ex;
	}
}
