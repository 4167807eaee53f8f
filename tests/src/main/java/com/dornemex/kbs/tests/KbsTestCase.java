/*
 * Base class for the plug-in's workbench UI tests, which run on the SWT UI thread against a live
 * database reached through DB. Before each test it clears the dialog bookkeeping and the crash
 * list, writes fixed server preferences, empties the seed tables and reloads them from seed.sql,
 * deletes the two helper logs, and opens the perspective with a refreshed tree. Tests then drive
 * the tree, the task table and the context menus through static helpers, and most of those helpers
 * call flush so that pending SWT events are handled before any assertion. After each test, tables
 * renamed by breakTable are renamed back, and the test fails if the event loop logged any
 * exception or if a dialog was unexpected or never appeared.
 */
package com.dornemex.kbs.tests;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dornemex.kbs.DB;
import com.dornemex.kbs.KbsPlugin;
import com.dornemex.kbs.Nodes;
import com.dornemex.kbs.bean.Items;
import com.dornemex.kbs.views.TreeView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;

/**
 * Each test starts on the seed data, with the seeded server chosen as Preferences > KBS > Apply
 * stores it, in the KBS perspective; it ends with every expected dialog answered.
 */
public abstract class KbsTestCase {
	/**
	 * Compared with the active page's perspective id by kbsOpen and closePerspective; view()
	 * asserts that each of the three view ids below is open on the active page.
	 */
	static final String PERSPECTIVE = "com.dornemex.kbs.perspective.BuildPerspectiveFactory";
	static final String TREE = "com.dornemex.kbs.views.TreeView";
	static final String TASKS = "com.dornemex.kbs.views.TaskView";
	static final String DETAIL = "com.dornemex.kbs.views.DetailMsgView";
	/**
	 * Directory of the helper logs: setUpKbs deletes them and log() polls them. If the variable is
	 * unset this is null, and new File(null, name) resolves the name against the working
	 * directory.
	 */
	static final String RUN = System.getenv("KBS_RUN");
	/**
	 * Login name of the JVM user. Tests compare it with the lock, commit and undo users the
	 * plug-in writes, and admin() adds it to the admin list.
	 */
	static final String USER = System.getProperty("user.name");

	/** The exceptions that escaped to the workbench's event loop, which logs them and goes on. */
	static final List crashes = new ArrayList();

	static {
		// This listener is registered once, when the class loads, so it collects crashes for every
		// test in the run; setUpKbs clears the list instead of registering again.
		Platform.addLogListener(new ILogListener() {
			public void logging(IStatus status, String plugin) {
				// Only statuses with exactly this message are counted, and other log entries are
				// ignored. The exception is added even when the status carries none.
				if ("Unhandled event loop exception".equals(status.getMessage()))
					crashes.add(status.getException());
			}
		});
	}

	@Before
	public void setUpKbs() throws Exception {
		// Clears what the previous test left in Dialogs before any step here can open a dialog.
		Dialogs.reset();
		crashes.clear();
		// The preferences are written before the perspective opens, because opening it checks the
		// chosen server (PerspectiveTest relies on this).
		chooseServer();
		// Reseeding before the view refresh means the tree is built only from freshly seeded rows.
		reseed();
		// File.delete returns false when the log is missing, and the result is ignored, so a run
		// without earlier logs raises no error.
		new File(RUN, "buildserver.log").delete();
		new File(RUN, "explorer.log").delete();
		openPerspective();
		((TreeView) view(TREE)).refresh();
		// Dispatches whatever the refresh left pending before the test body starts.
		flush();
	}

	/** Renames the table away until the test ends, so every query of it fails as on a broken database. */
	static void breakTable(String table) throws Exception {
		// The table name is concatenated into the statement because identifiers cannot be bound as
		// parameters. The _gone suffix is what restoreTables renames back.
		sql("rename table " + table + " to " + table + "_gone");
		// The table is recorded only after the rename succeeds, so a failed rename leaves nothing
		// to restore.
		broken.add(table);
	}

	/**
	 * Names of the renamed tables, in the order they were broken. The list is static, so
	 * restoreTables must empty it after every test.
	 */
	private static final List broken = new ArrayList();

	@After
	public void restoreTables() throws Exception {
		// Drains the list from the front. If a rename throws, that name has already been removed,
		// and the remaining names stay listed for the next test's teardown.
		while (!broken.isEmpty()) {
			String table = (String) broken.remove(0);
			sql("rename table " + table + "_gone to " + table);
		}
	}

	@After
	public void checkDialogs() {
		// Dispatches the remaining events first, so that a late dialog or crash is counted before
		// the checks run.
		flush();
		assertTrue("unhandled exceptions: " + crashes, crashes.isEmpty());
		assertTrue("unexpected dialogs: " + Dialogs.unexpected, Dialogs.unexpected.isEmpty());
		// pending() being true means an answer was set up for a dialog that never appeared.
		assertFalse("dialogs that never came: " + Dialogs.all(), Dialogs.pending());
	}

	// ------------------------------------------------------------ data

	static void chooseServer() {
		// Every key is set explicitly, so values a test cleared, such as DBName, ServerPort or
		// ServerName, come back for the next test.
		IPreferenceStore store = KbsPlugin.getDefault().getPreferenceStore();
		store.setValue("ServerName", "KBS 7.0.1 本机");
		store.setValue("ServerAddress", "127.0.0.1");
		store.setValue("ServerPort", "19090");
		store.setValue("DBName", "kbs");
		store.setValue("DBAddress", "127.0.0.1");
		store.setValue("DBPort", "13306");
		store.setValue("DBUser", "kbs");
		store.setValue("DBPassWord", "kbs");
		store.setValue("DBType", "mysql");
		store.setValue("Version", "7.0.1");
	}

	static void reseed() throws Exception {
		// All of these tables are emptied, so rows a test added to any of them are gone before
		// seed.sql refills them.
		String[] tables = { "T_Config", "ServerInfo", "T_Projects", "T_JarOut", "T_Tasks", "T_Output", "T_Patches", "T_PatchSQL" };
		for (int i = 0; i < tables.length; i++)
			sql("delete from " + tables[i]);
		// The kbs.root property must be set, or Paths.get receives a null first argument and
		// throws. Whole-line "--" comments are removed before the split, so a semicolon inside a
		// comment cannot cut a statement.
		String seed = new String(Files.readAllBytes(Paths.get(System.getProperty("kbs.root"), "src/main/sql/seed.sql")),
				StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
		// Statements must end with ';' followed by a bare newline. With CRLF line endings no ';\n'
		// is found, and the whole file is sent as a single statement.
		String[] statements = seed.split(";\n");
		// The piece after the last separator is often only whitespace, and the trim check skips
		// it.
		for (int i = 0; i < statements.length; i++)
			if (statements[i].trim().length() > 0)
				sql(statements[i]);
	}

	/**
	 * Each call opens its own connection and closes it in finally, so consecutive helper calls
	 * share no connection. The return value is the update count, which DDL such as rename also
	 * passes through.
	 */
	static int sql(String sql, Object... params) throws Exception {
		Connection con = DB.getConnection();
		try {
			return prepare(con, sql, params).executeUpdate();
		} finally {
			con.close();
		}
	}

	/** The first column of every row. */
	static List column(String sql, Object... params) throws Exception {
		// Every value is read with getString, so a count comes back as text such as "0", and the
		// tests compare it as text.
		List values = new ArrayList();
		Connection con = DB.getConnection();
		try {
			ResultSet res = prepare(con, sql, params).executeQuery();
			while (res.next())
				values.add(res.getString(1));
		} finally {
			con.close();
		}
		return values;
	}

	/**
	 * Returns null when there is no row. With several rows only the first is used, in whatever
	 * order the database returns them.
	 */
	static String value(String sql, Object... params) throws Exception {
		List values = column(sql, params);
		return values.isEmpty() ? null : (String) values.get(0);
	}

	/**
	 * Binds params to the ? placeholders in order, starting at index 1. setObject lets the driver
	 * pick the SQL type, so Integer.valueOf(1001) is sent as an integer.
	 */
	private static PreparedStatement prepare(Connection con, String sql, Object... params) throws Exception {
		PreparedStatement prep = con.prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			prep.setObject(i + 1, params[i]);
		return prep;
	}

	static void config(String name, String value) throws Exception {
		// Changes an existing T_Config row only. A name missing from the seed matches nothing, and
		// since the update count is ignored, no error is raised.
		sql("update T_Config set FParameterValue=? where FParameterName=?", value, name);
	}

	/** Adds projects 1001 to 1021 in the catalog BULK and selects all 21 of them. */
	static void selectTwentyOne() throws Exception {
		// Twenty-one is one more than the limit of 20 that the output, unlock and cancel tests
		// expect to be refused.
		String[] names = new String[21];
		for (int i = 0; i < names.length; i++) {
			// For example, i=0 gives the name bulk-1 with FPID 1001, and i=20 gives bulk-21 with
			// FPID 1021.
			names[i] = "bulk-" + (i + 1);
			sql("insert into T_Projects (FPID,FName,FCatalog,FClassify,FModule,FState) values (?,?,'bulk','biz','BD',1)",
					Integer.valueOf(1001 + i), names[i]);
		}
		((TreeView) view(TREE)).refresh();
		// The refresh just before this makes the tree read the inserted rows, so that item() can
		// find them by name.
		select(names);
	}

	static void admin(boolean admin) throws Exception {
		// The value is "kbsadmin;" followed by the user for admin, and "kbsadmin" alone otherwise,
		// so the only thing that changes is whether USER is listed.
		config("KBSAdmin", admin ? "kbsadmin;" + USER : "kbsadmin");
	}

	/**
	 * What a stand-in logged in $KBS_RUN (buildserver.log, explorer.log), waiting a little for an
	 * entry still on its way.
	 */
	static String log(String name, String expected) throws Exception {
		// Polls up to 50 times at 100 ms intervals, about five seconds in all, rereading the whole
		// file each time.
		File log = new File(RUN, name);
		String text = "";
		for (int i = 0; i < 50; i++) {
			// A missing file reads as empty text.
			text = log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
			if (text.contains(expected))
				break;
			Thread.sleep(100);
		}
		// On timeout this returns the last text read instead of throwing, so the caller's contains
		// assertion is what fails.
		return text;
	}

	// ------------------------------------------------------------ workbench

	static void flush() {
		// Display.getCurrent is null off the UI thread, so every helper must run on that thread.
		// readAndDispatch returns false once the queue is empty, and this loop does not wait for
		// work running on other threads.
		Display display = Display.getCurrent();
		while (display.readAndDispatch())
			;
	}

	static IWorkbenchPage page() {
		// Relies on an active window, since getActiveWorkbenchWindow returns null when there is
		// none and the chained call would then throw.
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	static boolean kbsOpen() {
		IPerspectiveDescriptor perspective = page().getPerspective();
		// A page with no perspective counts as not open.
		return perspective != null && perspective.getId().equals(PERSPECTIVE);
	}

	static void openPerspective() throws Exception {
		try {
			// The perspective is only shown when it is not already active, so calling this twice
			// opens nothing new.
			if (!kbsOpen())
				PlatformUI.getWorkbench().showPerspective(PERSPECTIVE, PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		} catch (RuntimeException e) {
			// When the plug-in closes the perspective while the workbench activates it, e4 fails on
			// the closed one; the menu's command only logs that.
			if (kbsOpen())
				throw e;
		}
		// Dispatches whatever the opening queued, including the dialogs the tests expect from it.
		flush();
	}

	static void closePerspective() {
		IPerspectiveDescriptor[] open = page().getOpenPerspectives();
		// Passing false for saveParts and closePage saves nothing and keeps the page open, so
		// page() still works afterwards.
		for (int i = 0; i < open.length; i++)
			if (open[i].getId().equals(PERSPECTIVE))
				page().closePerspective(open[i], false, false);
		flush();
	}

	static IViewPart view(String id) {
		// findView returns null when the view is not open on the page, and the assertion message
		// is then the view id.
		IViewPart view = page().findView(id);
		assertNotNull(id, view);
		return view;
	}

	static Object field(Object owner, String name) {
		try {
			// getDeclaredField searches only the runtime class of owner, not its superclasses.
			// Reflection errors are turned into AssertionError so they fail the test without
			// needing throws clauses.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static TreeViewer tree() {
		// Relies on the tree view's site selection provider being its TreeViewer; the cast fails
		// if anything else is registered.
		return (TreeViewer) view(TREE).getSite().getSelectionProvider();
	}

	static TableViewer tasks() {
		// Reads the field named "viewer" declared by the task view's class.
		return (TableViewer) field(view(TASKS), "viewer");
	}

	/** The tree's element of that name: a project, or a catalog node such as "BIZ". */
	static Items item(String name) {
		// The search starts at the tree's input, which must be a Nodes.
		Items found = find((Nodes) tree().getInput(), name);
		assertNotNull(name, found);
		return found;
	}

	private static Items find(Nodes parent, String name) {
		Items[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			// A child's own name is checked before its subtree is searched, so the search is
			// depth-first and the first match in child order wins when names repeat.
			if (name.equals(children[i].getName()))
				return children[i];
			Items found = children[i] instanceof Nodes ? find((Nodes) children[i], name) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	static void select(String... names) {
		Object[] items = new Object[names.length];
		for (int i = 0; i < names.length; i++)
			items[i] = item(names[i]);
		// Passing reveal=true expands the tree down to each item. JFace notifies selection
		// listeners of the change, and flush lets them finish.
		tree().setSelection(new StructuredSelection(items), true);
		flush();
	}

	/** Expands the SVN tree of a ConfigFilesDialog along the labels (the root's is its URL) and selects the last. */
	static void pick(Shell shell, String[] path) {
		// Uses the first Tree found in the shell.
		Tree tree = (Tree) Dialogs.widgets(shell, Tree.class).get(0);
		TreeItem[] items = tree.getItems();
		TreeItem item = null;
		for (int i = 0; i < path.length; i++) {
			item = null;
			// Items are matched by prefix, and the last matching sibling wins, because the loop
			// does not stop at the first match.
			for (int j = 0; j < items.length; j++)
				if (items[j].getText().startsWith(path[i]))
					item = items[j];
			assertTrue(path[i], item != null);
			Event expand = new Event();
			expand.item = item;
			// SWT.Expand is sent by hand, because setExpanded fires no Expand event and the
			// listener would otherwise never run.
			tree.notifyListeners(SWT.Expand, expand);
			item.setExpanded(true);
			items = item.getItems();
		}
		// Tree.setSelection fires no Selection event.
		tree.setSelection(item);
	}

	/** The context-menu entry of a view's control whose text starts with the given text. */
	static MenuItem menuItem(Control control, String text) {
		Menu menu = control.getMenu();
		// Sending SWT.Show gives a menu manager the chance to fill or update the menu before the
		// items are read. The first item whose text starts with the given text is returned.
		menu.notifyListeners(SWT.Show, new Event());
		MenuItem[] items = menu.getItems();
		for (int i = 0; i < items.length; i++)
			if (items[i].getText().startsWith(text))
				return items[i];
		throw new AssertionError("no menu entry " + text);
	}

	static boolean enabled(Control control, String text) {
		// Asks the action rather than the SWT item, since the item's data is the
		// ActionContributionItem the JFace menu manager stored on it.
		return ((ActionContributionItem) menuItem(control, text).getData()).getAction().isEnabled();
	}

	/** Chooses the entry from the context menu, as a click does. */
	static void choose(Control control, String text) {
		// Fails with the entry's text when its action is disabled.
		assertTrue(text + " is disabled", enabled(control, text));
		// The Selection event goes to the item's listeners on this thread, which run the action;
		// flush then handles whatever that action raised.
		menuItem(control, text).notifyListeners(SWT.Selection, new Event());
		flush();
	}
}
