/*
 * Tests the task table. queue() seeds tasks of every kind and a patch that locks the BD module,
 * and key() delivers F5, F4 and F3 to the table as key presses. The listing test checks each row's
 * name, state and type. The cancel tests check which states become 0 for a developer and for an
 * admin, and that cancelling the patch releases BD's lock. Admin rights are read when the view is
 * made, so tests that change them reopen the view before queueing.
 */
package com.dornemex.kbs.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.Test;

/** Job 13: the task queue, refreshed, its logs, and the rules for cancelling. */
public class TaskViewTest extends KbsTestCase {

	/** The tasks of every kind: this user's, someone else's, one older than four hours. */
	private static void queue() throws Exception {
		// This user's rows carry the local address, so they look submitted from this machine,
		// while another user's rows carry a different address.
		String ip = InetAddress.getLocalHost().getHostAddress();
		// FCommitTime is now minus the given number of hours: 0 gives a fresh task, and 5 makes
		// hr-salary older than four hours.
		String task = "insert into T_Tasks (FPID,FName,FLogFileName,FCommitUser,FCommitIP,FCommitTime,FState) values (?,?,'b.log',?,?,"
				+ "now() - interval ? hour,4)";
		sql(task, Integer.valueOf(101), "bd-basedata", USER, ip, Integer.valueOf(0));
		sql(task, Integer.valueOf(201), "hr-employee", "other", "10.0.0.9", Integer.valueOf(0));
		sql(task, Integer.valueOf(202), "hr-salary", "other", "10.0.0.9", Integer.valueOf(5));
		String output = "insert into T_Output (FName,FLogFileName,FCommitUser,FCommitIP,FCommitTime,FState) values (?,'o.log',?,?,now(),?)";
		// State 104 instead of 4, and the listing expects a different state text for it than for
		// the waiting rows.
		sql(output, "bd-print", "other", ip, Integer.valueOf(104));
		// A configuration-file output, named by its SVN path.
		sql(output, "svn://127.0.0.1:13690/kbs/config/common#kbs#2026-12-01 10:00:00#1;", USER, ip, Integer.valueOf(400));
		// A waiting patch with its sql row, plus BD locked to that patch, so the tests can check
		// that cancelling the patch releases the lock.
		sql("insert into T_Patches (FName,FModule,FLogFileName,FCommitUser,FCommitIP,FCommitTime,FState) values ('PT000101','BD','p.log',?,?,now(),4)",
				USER, ip);
		sql("insert into T_PatchSQL (FName,FSqlFile,FState) values ('PT000101','a.sql',4)");
		sql("update T_Projects set FLocked='true', FPatchNum='PT000101', FLockUser=? where FModule='BD'", USER);
	}

	private static void key(int key) {
		Event event = new Event();
		event.keyCode = key;
		// KeyDown goes straight to the table's listeners, with no focus or real keystroke
		// involved.
		tasks().getTable().notifyListeners(SWT.KeyDown, event);
		flush();
	}

	/** The TaskView reads KBSAdmin when it is made: it is made again after admin(). */
	private static void reopen() throws Exception {
		// Hiding the view and showing it again creates it anew, so it reads KBSAdmin as just
		// configured.
		page().hideView(view(TASKS));
		page().showView(TASKS);
		flush();
	}

	private static String state(String table, String name) throws Exception {
		// Matches by prefix, so "svn:" finds the configuration-file output and PT000101 finds its
		// own rows.
		return value("select FState from " + table + " where FName like ?", name + "%");
	}

	@Test
	public void listsTheQueuedTasksOfEveryKind() throws Exception {
		queue();
		// With builds stopped, the F5 refresh warns but still lists the queue.
		config("AllowBuild", "false");
		Dialogs.press("OK");
		key(SWT.F5);
		assertTrue(Dialogs.all(), Dialogs.all().contains("构建服务器正在维护"));
		Table table = tasks().getTable();
		List rows = new ArrayList();
		// Name, state and type columns, sorted because the table's own order is not asserted; the
		// patch's name appears in lower case.
		for (int i = 0; i < table.getItemCount(); i++)
			rows.add(table.getItem(i).getText(1) + "/" + table.getItem(i).getText(5) + "/" + table.getItem(i).getText(7));
		java.util.Collections.sort(rows);
		assertEquals("[bd-basedata/等待状态/提交构建任务, bd-print/正在处理/项目输出任务, hr-employee/等待状态/提交构建任务, "
				+ "hr-salary/等待状态/提交构建任务, pt000101/等待状态/补丁备份任务, svn://127.0.0.1:13690/kbs/config/common#kbs#2026-12-01 10:00:00#1;/等待状态/配置文件任务]",
				rows.toString());

		// F3 on the first row tries to open its log, and the expected error says the file cannot
		// be opened.
		table.setSelection(0);
		Dialogs.press("OK");
		key(SWT.F3);
		assertTrue(Dialogs.all(), Dialogs.all().contains("无法打开日志文件"));
	}

	@Test
	public void aDeveloperCancelsOwnWaitingTasksAndTasksOlderThanFourHours() throws Exception {
		admin(false);
		reopen();
		queue();
		key(SWT.F5);
		tasks().getTable().selectAll();
		// Yes confirms the cancel, and OK answers the report, which must mention _build and
		// _output.
		Dialogs.press("Yes");
		Dialogs.press("OK");
		key(SWT.F4);
		assertTrue(Dialogs.all(), Dialogs.all().contains("_build"));
		assertTrue(Dialogs.all(), Dialogs.all().contains("_output"));
		assertEquals("0", state("T_Tasks", "bd-basedata"));
		assertEquals(USER, value("select FUndoUser from T_Tasks where FName='bd-basedata'"));
		// Another user's recent task stays waiting in state 4, while hr-salary is cancelled
		// because it is five hours old, even though another user submitted it.
		assertEquals("4", state("T_Tasks", "hr-employee"));
		assertEquals("0", state("T_Tasks", "hr-salary"));
		// Another user's output in state 104 is left alone.
		assertEquals("104", state("T_Output", "bd-print"));
		assertEquals("0", state("T_Output", "svn:"));
		assertEquals("0", state("T_Patches", "PT000101"));
		assertEquals("0", state("T_PatchSQL", "PT000101"));
		// Cancelling the patch released the BD lock that queue() set.
		assertEquals("[false]", column("select distinct FLocked from T_Projects where FModule='BD'").toString());
		TableItem[] left = tasks().getTable().getItems();
		// The two rows left are hr-employee and bd-print.
		assertEquals(2, left.length);
	}

	@Test
	public void anAdminCancelsAnyTaskButAtMostTwentyAtOnce() throws Exception {
		admin(true);
		reopen();
		queue();
		key(SWT.F5);
		tasks().getTable().selectAll();
		Dialogs.press("Yes");
		// The context-menu entry cancels the selection as F4 does.
		choose(tasks().getControl(), "取消任务");
		// As admin, every task and every output ends in state 0, whoever submitted it.
		assertEquals("[0]", column("select distinct FState from T_Tasks").toString());
		assertEquals("[0]", column("select distinct FState from T_Output").toString());

		// Adds 21 new waiting tasks, with FPIDs 1001 to 1021, one more than the limit of 20.
		for (int i = 0; i < 21; i++)
			sql("insert into T_Tasks (FPID,FName,FCommitUser,FCommitIP,FCommitTime,FState) values (?,'bulk','other','10.0.0.9',now(),4)",
					Integer.valueOf(1001 + i));
		key(SWT.F5);
		tasks().getTable().selectAll();
		Dialogs.press("OK");
		key(SWT.F4);
		assertTrue(Dialogs.all(), Dialogs.all().contains("一次最多可以同时取消20个己经提交的任务"));
		// None of the 21 tasks was cancelled.
		assertEquals("21", value("select count(*) from T_Tasks where FState=4"));
	}

	@Test
	public void aFailingQueryOfOneKindIsReportedAndTheOthersAreListed() throws Exception {
		queue();
		// With T_Output gone, its two rows cannot be read, but the other 4 rows, three tasks and
		// one patch, still appear.
		breakTable("T_Output");
		Dialogs.press("OK");
		key(SWT.F5);
		assertTrue(Dialogs.all(), Dialogs.all().contains("访问数据库中的输出记录表时出错"));
		assertEquals(4, tasks().getTable().getItemCount());
	}
}
