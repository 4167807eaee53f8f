/*
 * Tests the patch entries of the tree's context menu, which make a patch, make an internal test
 * patch and unlock modules. The helpers fill PatchesDialog through its private fields patchnum,
 * pjtv, sqltv and configTableViewer, and answer the nested ConfigFilesDialogs by picking paths in
 * their SVN tree. Every answer is registered with Dialogs.then before the action that opens its
 * dialog; inside an answer, the nested answer comes before the 添加 click that opens the nested
 * dialog. The assertions read T_Patches, T_PatchSQL, the FLocked, FPatchNum and FLockUser columns
 * of T_Projects, and the build server log.
 */
package com.dornemex.kbs.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dornemex.kbs.KbsPlugin;
import com.dornemex.kbs.bean.PatchSQL;

import java.io.File;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/** Jobs 9, 10 and 11: 制作补丁, 内部测试补丁输出 and 模块解锁, with the patch-number checks and module locks. */
public class PatchesTest extends KbsTestCase {

	private static CCombo number(Shell shell) {
		// Relies on shell.getData() being the dialog object, whose private patchnum field holds
		// the number combo.
		return (CCombo) field(shell.getData(), "patchnum");
	}

	/** Answers PatchesDialog with the number alone, then OK. */
	private static void number(final String number) {
		// The text is set without any Selection event, and OK is pressed with no sql or
		// configuration file added.
		Dialogs.then(new Dialogs.Answer() {
			public void answer(Shell shell) {
				number(shell).setText(number);
				Dialogs.press(shell, "OK");
			}
		});
	}

	private static int rows(Shell shell, String viewer) {
		// Counts the rows of one of the dialog's table viewers, looked up by field name.
		return ((TableViewer) field(shell.getData(), viewer)).getTable().getItemCount();
	}

	/** Answers a ConfigFilesDialog: adds each path, then OK. */
	static Dialogs.Answer add(final String[]... paths) {
		return new Dialogs.Answer() {
			public void answer(Shell shell) {
				// Each path is picked and then added with its own click. With no paths at all, the
				// answer only presses OK.
				for (int i = 0; i < paths.length; i++) {
					pick(shell, paths[i]);
					Dialogs.click(Dialogs.button(shell, "添加"));
				}
				Dialogs.press(shell, "OK");
			}
		};
	}

	/**
	 * Answers PatchesDialog: the number, an sql file of it and a configuration file, then OK, and
	 * presses the given button in each dialog that OK opens.
	 */
	private static Dialogs.Answer patch(final String number, final String sql, final String... after) {
		return new Dialogs.Answer() {
			public void answer(Shell shell) {
				number(shell).setText(number);
				// The nested answer must exist before the click opens its ConfigFilesDialog. Add
				// button 1 receives the sql file and add button 2 the configuration file.
				Dialogs.then(add(new String[] { "svn://", sql }));
				Dialogs.click(Dialogs.button(shell, "添加", 1));
				Dialogs.then(add(new String[] { "svn://", "KBS", "BD", "server.xml" }));
				Dialogs.click(Dialogs.button(shell, "添加", 2));
				// The after answers are set up before OK, so they are ready for the dialogs that
				// OK opens.
				for (int i = 0; i < after.length; i++)
					Dialogs.press(after[i]);
				Dialogs.press(shell, "OK");
			}
		};
	}

	@Test
	public void makesAPatchLocksItsModuleAndKeepsTheDialogForTheNumber() throws Exception {
		select("bd-print");
		Dialogs.then(patch("PT000101", "PT000101_print.sql"));
		choose(tree().getControl(), "制作补丁");
		// FJars lists the project with a trailing ';'. The row waits in state 4 under the module
		// BD of the selected project.
		assertEquals("bd-print;", value("select FJars from T_Patches where FName='PT000101' and FState=4 and FModule='BD'"));
		assertEquals("server", value("select FScope from T_Patches"));
		assertTrue(value("select FConfig from T_Patches").startsWith("svn://127.0.0.1:13690/kbs/config/KBS/BD/server.xml#kbs#"));
		assertEquals("svn://127.0.0.1:13690/kbs/patches/KBS/BD/sql/PT000101_print.sql#true#kbs",
				value("select concat(FSqlFile,'#',FSqlType,'#',FLatestModifyUser) from T_PatchSQL where FName='PT000101' and FState=4"));
		// distinct collapses to one value only if every BD project carries the same lock, number
		// and user.
		assertEquals("[true#PT000101#" + USER + "]",
				column("select distinct concat(FLocked,'#',FPatchNum,'#',FLockUser) from T_Projects where FModule='BD'").toString());
		// HR projects are outside the patch and stay unlocked.
		assertEquals("[false]", column("select distinct FLocked from T_Projects where FModule='HR'").toString());
		assertTrue(log("buildserver.log", "patches;").contains("patches;"));
		assertEquals("补丁备份任务", tasks().getTable().getItem(0).getText(7));
		// The dialog's content is saved under the plug-in's state location by patch number, and
		// the second opening below expects to get it back.
		assertTrue(new File(KbsPlugin.getDefault().getStateLocation().toFile(), "PT000101.xml").exists());

		// An array, so that the anonymous answer can pass counts out after the dialog has closed.
		final int[] reloaded = new int[3];
		Dialogs.then(new Dialogs.Answer() {
			public void answer(Shell shell) {
				CCombo number = number(shell);
				number.select(number.indexOf("PT000101"));
				// CCombo.select fires no event, so Selection is sent by hand for the dialog to
				// load the saved patch.
				number.notifyListeners(SWT.Selection, new Event());
				reloaded[0] = rows(shell, "pjtv");
				reloaded[1] = rows(shell, "sqltv");
				reloaded[2] = rows(shell, "configTableViewer");
				Dialogs.press(shell, "Cancel");
			}
		});
		// Two projects are selected this time, yet the reloaded patch must show its one saved
		// project, one sql file and one configuration file.
		select("bd-basedata", "bd-print");
		choose(tree().getControl(), "制作补丁");
		assertEquals("[1, 1, 1]", java.util.Arrays.toString(reloaded));
		// Cancelling stored nothing new.
		assertEquals("1", value("select count(*) from T_Patches"));
	}

	@Test
	public void theNumberMustBeKnownOfTheServersVersionAndNotEnded() throws Exception {
		select("bd-print");
		Dialogs.then(new Dialogs.Answer() {
			public void answer(Shell shell) {
				// The empty number draws the prompt to enter one, and each of the other three
				// draws the uniqueness message counted below.
				String[] numbers = { "", "PT999999", "PT000201", "PT000301" };
				for (int i = 0; i < numbers.length; i++) {
					number(shell).setText(numbers[i]);
					// The message's answer is registered before the dialog's OK raises it.
					Dialogs.press("OK");
					Dialogs.press(shell, "OK");
				}
				Dialogs.press(shell, "Cancel");
			}
		});
		choose(tree().getControl(), "制作补丁");
		String shown = Dialogs.all();
		assertTrue(shown, shown.contains("你必须输入要备份的补丁编号"));
		// n occurrences split the text into n+1 pieces when text follows the last one, so three
		// messages give four pieces.
		assertEquals(shown, 3, shown.split("你必须输入一个唯一的补丁编号").length - 1);
		assertEquals("0", value("select count(*) from T_Patches"));
	}

	@Test
	public void aNumberAlreadyQueuedIsRefused() throws Exception {
		// An existing row for the number, in a state other than 4, still counts as already
		// submitted.
		sql("insert into T_Patches (FName,FModule,FCommitUser,FCommitTime,FState) values ('PT000102','BD','other',now(),104)");
		select("bd-print");
		number("PT000102");
		Dialogs.press("OK");
		choose(tree().getControl(), "制作补丁");
		assertTrue(Dialogs.all(), Dialogs.all().contains("PT000102 这个补丁己经被提交"));
		assertEquals("1", value("select count(*) from T_Patches"));
	}

	@Test
	public void anotherPatchsLockRefusesTheModuleAndLockedModuleIsNeverLocked() throws Exception {
		// Every BD project is locked by another user under PT000103.
		sql("update T_Projects set FLocked='true', FPatchNum='PT000103', FLockUser='other' where FModule='BD'");
		select("bd-print");
		Dialogs.then(new Dialogs.Answer() {
			public void answer(Shell shell) {
				number(shell).setText("PT000101");
				// OK answers the lock message, the dialog's OK raises it, and Cancel then leaves
				// the dialog.
				Dialogs.press("OK");
				Dialogs.press(shell, "OK");
				Dialogs.press(shell, "Cancel");
			}
		});
		choose(tree().getControl(), "制作补丁");
		assertTrue(Dialogs.all(), Dialogs.all().contains("你申请的补丁模块中包含有补丁锁"));
		// The refusal lists each lock as number--project--user.
		assertTrue(Dialogs.all(), Dialogs.all().contains("PT000103--bd-print--other"));

		select("hr-salary");
		// Reuses the number that already locks BD, this time for an HR project: the patch row is
		// stored with module HR, and HR stays unlocked.
		number("PT000103");
		choose(tree().getControl(), "制作补丁");
		assertEquals("HR", value("select FModule from T_Patches where FName='PT000103'"));
		assertEquals("[false]", column("select distinct FLocked from T_Projects where FModule='HR'").toString());
	}

	@Test
	public void metadataNeedsItsUpdateListAmongTheConfigurationFiles() throws Exception {
		select("bd-basedata");
		Dialogs.then(new Dialogs.Answer() {
			public void answer(Shell shell) {
				number(shell).setText("PT000101");
				TableViewer projects = (TableViewer) field(shell.getData(), "pjtv");
				// Ticks the first project's metadata column through the cell modifier, as an edit
				// in the table would.
				projects.getCellModifier().modify(projects.getTable().getItem(0), "输出元数据", Boolean.TRUE);
				// The first OK is expected to be refused because the update list is missing. After
				// the list is added as a configuration file, the second OK is accepted.
				Dialogs.press("OK");
				Dialogs.press(shell, "OK");
				Dialogs.then(add(new String[] { "svn://", "KBS", "BD", "source_metas_update_list.xls" }));
				Dialogs.click(Dialogs.button(shell, "添加", 2));
				Dialogs.press(shell, "OK");
			}
		});
		choose(tree().getControl(), "制作补丁");
		assertTrue(Dialogs.all(), Dialogs.all().contains("检测到补丁要求输出元数据文件"));
		// FMetas lists the project whose metadata was ticked.
		assertEquals("bd-basedata;", value("select FMetas from T_Patches where FName='PT000101'"));
	}

	@Test
	public void anInternalTestPatchIsMarkedAsATest() throws Exception {
		select("bd-print");
		number("PT000102");
		choose(tree().getControl(), "内部测试补丁输出");
		// Same flow as a normal patch, but the row has FTest set to true.
		assertEquals("true", value("select FTest from T_Patches where FName='PT000102' and FState=4"));
		assertTrue(log("buildserver.log", "patches;").contains("patches;"));
	}

	@Test
	public void aDeveloperUnlocksOnlyTheirOwnModules() throws Exception {
		admin(false);
		// BD is locked by this user and HR by another user.
		sql("update T_Projects set FLocked='true', FPatchNum='PT000101', FLockUser=? where FModule='BD'", USER);
		sql("update T_Projects set FLocked='true', FPatchNum='PT000103', FLockUser='other' where FModule='HR'");
		select("bd-print", "hr-salary");
		Dialogs.press("OK");
		choose(tree().getControl(), "模块解锁");
		// Unlocks are reported per module, and the refusal names the lock user, the number and the
		// module.
		assertTrue(Dialogs.all(), Dialogs.all().contains("你申请的[BD]这些项目解锁成功"));
		assertTrue(Dialogs.all(), Dialogs.all().contains("你申请的[other--PT000103--HR]这些模块不能解锁"));
		assertEquals("[false]", column("select distinct FLocked from T_Projects where FModule='BD'").toString());
		assertEquals("[true]", column("select distinct FLocked from T_Projects where FModule='HR'").toString());
	}

	@Test
	public void anAdminUnlocksEveryonesModulesButAtMostTwentyProjectsAtOnce() throws Exception {
		// As admin, both modules are unlocked whoever holds the lock, so every active project ends
		// with FLocked false.
		admin(true);
		sql("update T_Projects set FLocked='true', FPatchNum='PT000101', FLockUser='other' where FModule='BD'");
		sql("update T_Projects set FLocked='true', FPatchNum='PT000103', FLockUser=? where FModule='HR'", USER);
		select("bd-print", "hr-salary");
		Dialogs.press("OK");
		choose(tree().getControl(), "模块解锁");
		assertTrue(Dialogs.all(), Dialogs.all().contains("管理员项目解锁完成"));
		assertEquals("[false]", column("select distinct FLocked from T_Projects where FState=1").toString());

		selectTwentyOne();
		Dialogs.press("OK");
		choose(tree().getControl(), "模块解锁");
		assertTrue(Dialogs.all(), Dialogs.all().contains("一次最多可以同时解锁20个项目"));
	}

	@Test
	public void aPatchThatCannotBeStoredKeepsNothingReleasesItsLockAndTellsNoServer() throws Exception {
		// With T_PatchSQL gone, storing the patch fails. The test requires that no T_Patches row
		// and no BD lock remain for either entry.
		breakTable("T_PatchSQL");
		String[] entries = { "制作补丁", "内部测试补丁输出" };
		for (int i = 0; i < entries.length; i++) {
			select("bd-print");
			// The final OK answers the expected error message.
			Dialogs.then(patch("PT000101", "PT000101_print.sql", "OK"));
			choose(tree().getControl(), entries[i]);
			assertTrue(Dialogs.all(), Dialogs.all().contains("提交任务时出错"));
			assertEquals("0", value("select count(*) from T_Patches"));
			assertEquals("[false]", column("select distinct FLocked from T_Projects where FModule='BD'").toString());
		}
		// Checked once after both entries: neither may have reached the build server.
		assertFalse(log("buildserver.log", "patches;").contains("patches;"));
	}

	@Test
	public void withoutTheServersVersionNoNumberIsValid() throws Exception {
		// The row with FPID 0 is deleted, and the test expects the server version lookup to fail
		// without it, so that even PT000101 is refused.
		sql("delete from T_Projects where FPID=0");
		select("bd-print");
		Dialogs.then(new Dialogs.Answer() {
			public void answer(Shell shell) {
				number(shell).setText("PT000101");
				// Two OKs, one for the version error and one for the uniqueness refusal.
				Dialogs.press("OK");
				Dialogs.press("OK");
				Dialogs.press(shell, "OK");
				Dialogs.press(shell, "Cancel");
			}
		});
		choose(tree().getControl(), "制作补丁");
		assertTrue(Dialogs.all(), Dialogs.all().contains("jdbc获取构建服务器版本出错"));
		assertTrue(Dialogs.all(), Dialogs.all().contains("你必须输入一个唯一的补丁编号"));
	}

	@Test
	public void anSqlFileKeepsItsDatabaseWhenItsComboIsLeftAlone() throws Exception {
		select("bd-print");
		final String[] kept = new String[1];
		Dialogs.then(new Dialogs.Answer() {
			public void answer(Shell shell) {
				number(shell).setText("PT000101");
				Dialogs.then(add(new String[] { "svn://", "PT000101_print.sql" }));
				Dialogs.click(Dialogs.button(shell, "添加", 1));
				TableViewer sqls = (TableViewer) field(shell.getData(), "sqltv");
				// Sets the database column to index 2 through the cell modifier. It then opens
				// column 6's editor and sends DefaultSelection without changing the combo, and the
				// element must still hold the value set.
				sqls.getCellModifier().modify(sqls.getTable().getItem(0), "支持的数据库", Integer.valueOf(2));
				sqls.editElement(sqls.getElementAt(0), 6);
				((CCombo) sqls.getCellEditors()[6].getControl()).notifyListeners(SWT.DefaultSelection, new Event());
				kept[0] = ((PatchSQL) sqls.getElementAt(0)).getSqlsupportdb();
				Dialogs.press(shell, "Cancel");
			}
		});
		choose(tree().getControl(), "制作补丁");
		assertEquals("oracle", kept[0]);
	}

	@Test
	public void modulesAreUnlockedByTheirWholeNames() throws Exception {
		admin(false);
		// bd-basedata moves to module BDX and a project with an empty module is added; the like
		// 'BD%' update then locks both BD and BDX.
		sql("update T_Projects set FModule='BDX' where FName='bd-basedata'");
		sql("insert into T_Projects (FPID,FName,FCatalog,FClassify,FModule,FState) values (105,'a-new','biz','biz','',1)");
		sql("update T_Projects set FLocked='true', FPatchNum='PT000101', FLockUser=? where FModule like 'BD%'", USER);
		((com.dornemex.kbs.views.TreeView) view(TREE)).refresh();
		select("a-new", "bd-basedata", "bd-print");
		// OK answers the unlock report.
		Dialogs.press("OK");
		choose(tree().getControl(), "模块解锁");
		assertTrue(Dialogs.all(), Dialogs.all().contains("这些项目解锁成功"));
		// Both BD and BDX end unlocked, each matched by its whole module name, and the selected
		// project with an empty module does not prevent this.
		assertEquals("[false]", column("select distinct FLocked from T_Projects where FModule like 'BD%'").toString());
	}
}
