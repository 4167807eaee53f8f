/*
 * UI tests of the 提交配置文件 command, which opens a dialog showing the configuration repository as a
 * tree next to a list of chosen entries. Each test scripts that dialog with a Dialogs.Answer that
 * runs while the dialog is open. The tests then check the T_Output rows, the build server log and
 * the explorer log.
 */
package com.dornemex.kbs.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dornemex.kbs.KbsPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.junit.Test;

/** Job 12: 提交配置文件 through ConfigFilesDialog. */
public class ConfigActionTest extends KbsTestCase {
	/**
	 * The repository URL that every stored file name must start with.
	 */
	private static final String CONFIG = "svn://127.0.0.1:13690/kbs/config/";

	/**
	 * The chosen-files list is the first Table found in the dialog, searching widgets in creation
	 * order.
	 */
	private static Table list(Shell shell) {
		return (Table) Dialogs.widgets(shell, Table.class).get(0);
	}

	/**
	 * Selects the node at the given tree path and presses 添加 to put it in the list.
	 */
	private static void add(Shell shell, String[] path) {
		pick(shell, path);
		Dialogs.click(Dialogs.button(shell, "添加"));
	}

	/**
	 * Adds a folder and a file, then adds the file again to trigger the duplicate message. It
	 * shows the first list entry, which writes its URL to the explorer log, and submits with OK.
	 */
	@Test
	public void submitsTheChosenFoldersAndFilesAndImportsThemNextTime() throws Exception {
		select("bd-config");
		Dialogs.then(new Dialogs.Answer() {
			public void answer(Shell shell) {
				add(shell, new String[] { "svn://", "common" });
				add(shell, new String[] { "svn://", "KBS", "BD", "server.xml" });
				// This OK is queued before the duplicate add: the poller keeps running inside the
				// nested message box and hands it this answer.
				Dialogs.press("OK");
				add(shell, new String[] { "svn://", "KBS", "BD", "server.xml" });
				list(shell).setSelection(0);
				Dialogs.click(Dialogs.button(shell, "显示列表内容"));
				Dialogs.press(shell, "OK");
			}
		});
		choose(tree().getControl(), "提交配置文件");
		assertTrue(Dialogs.all(), Dialogs.all().contains("不允许添加重复的文件"));
		String files = value("select FName from T_Output where FState=400 and FCommitUser=?", USER);
		// Each entry is the URL, the author kbs, the last-change date and revision 1 joined by #,
		// and each entry ends with ;. The \Q and \E markers make the URLs match literally.
		assertTrue(files, files.matches("\\Q" + CONFIG + "common#kbs#\\E[-0-9 :]+#1;\\Q" + CONFIG + "KBS/BD/server.xml#kbs#\\E[-0-9 :]+#1;"));
		assertTrue(log("buildserver.log", "config;").contains("config;"));
		assertEquals(CONFIG + "common\n", log("explorer.log", CONFIG + "common\n"));

		// A one-element array lets the anonymous Answer pass back the count it reads inside the
		// dialog.
		final int[] imported = new int[1];
		Dialogs.then(new Dialogs.Answer() {
			public void answer(Shell shell) {
				// 导入上次记录 reloads the two entries stored by the previous submit. Cancel then leaves
				// T_Output at one row.
				Dialogs.click(Dialogs.button(shell, "导入上次记录"));
				imported[0] = list(shell).getItemCount();
				Dialogs.press(shell, "Cancel");
			}
		});
		choose(tree().getControl(), "提交配置文件");
		assertEquals(2, imported[0]);
		assertEquals("1", value("select count(*) from T_Output"));
		// 刷新任务 reloads the task view, whose first row must be the waiting configuration task.
		choose(tasks().getControl(), "刷新任务");
		assertEquals("配置文件任务", tasks().getTable().getItem(0).getText(7));
		assertEquals("等待状态", tasks().getTable().getItem(0).getText(5));
	}

	/**
	 * A non-admin with AllowConfig false is refused outright. With the file and folder switches
	 * off, each add raises its own message, answered by the OK queued just before it, and Cancel
	 * stores nothing.
	 */
	@Test
	public void theSwitchesStopConfigurationFilesFilesAndFolders() throws Exception {
		admin(false);
		config("AllowConfig", "false");
		select("bd-config");
		Dialogs.press("OK");
		choose(tree().getControl(), "提交配置文件");
		assertTrue(Dialogs.all(), Dialogs.all().contains("[提交配置文件] 操作,配置文件提交暂停"));

		config("AllowConfig", "true");
		config("AllowCommitFile", "false");
		config("AllowCommitFolder", "false");
		Dialogs.then(new Dialogs.Answer() {
			public void answer(Shell shell) {
				Dialogs.press("OK");
				add(shell, new String[] { "svn://", "KBS", "BD", "server.xml" });
				Dialogs.press("OK");
				add(shell, new String[] { "svn://", "common" });
				Dialogs.press(shell, "Cancel");
			}
		});
		choose(tree().getControl(), "提交配置文件");
		assertTrue(Dialogs.all(), Dialogs.all().contains("由于 文件提交暂停 ,当前构建环境禁止提交文件"));
		assertTrue(Dialogs.all(), Dialogs.all().contains("由于 目录提交暂停 ,当前构建环境禁止提交目录"));
		assertEquals("0", value("select count(*) from T_Output"));
	}

	@Test
	public void anUnreachableRepositoryShowsAnEmptyTree() throws Exception {
		// A URL on another port, where the test expects opening to fail. The dialog still opens,
		// and its tree must have no root items.
		config("ConfigSVNUrl", "svn://127.0.0.1:13691/kbs/config/");
		select("bd-config");
		// The count starts at -1, so the assertion fails if the answer never ran.
		final int[] roots = new int[] { -1 };
		Dialogs.then(new Dialogs.Answer() {
			public void answer(Shell shell) {
				roots[0] = ((Tree) Dialogs.widgets(shell, Tree.class).get(0)).getItemCount();
				Dialogs.press(shell, "Cancel");
			}
		});
		choose(tree().getControl(), "提交配置文件");
		assertEquals(0, roots[0]);
	}

	@Test
	public void theUsersSubversionSettingsGoBackWhereTheyCameFrom() throws Exception {
		final File settings = new File(System.getProperty("user.home") + "\\Application Data\\Subversion");
		final File copy = new File(KbsPlugin.getDefault().getStateLocation().toFile(), "Subversion");
		settings.mkdirs();
		try {
			Files.write(new File(settings, "servers").toPath(), "old".getBytes());
			select("bd-config");
			Dialogs.then(new Dialogs.Answer() {
				public void answer(Shell shell) {
					try {
						Files.write(new File(copy, "servers").toPath(), "new".getBytes());
					} catch (IOException e) {
						throw new AssertionError(e);
					}
					Dialogs.press(shell, "Cancel");
				}
			});
			choose(tree().getControl(), "提交配置文件");
			assertEquals("new", new String(Files.readAllBytes(new File(settings, "servers").toPath())));
		} finally {
			new File(settings, "servers").delete();
			settings.delete();
			new File(copy, "servers").delete();
			copy.delete();
		}
	}
}
