/*
 * UI tests of the 提交构建 command on the project tree. Each test selects projects, queues through
 * Dialogs the answers the command's dialogs will need, runs the command, and then checks the
 * T_Tasks rows, the build server's log and the task view. The row counts it asserts expect T_Tasks
 * to hold nothing before each test.
 */
package com.dornemex.kbs.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.widgets.Table;
import org.junit.Test;

/** Job 7: 提交构建, and the rules it checks. */
public class BuildActionTest extends KbsTestCase {

	/**
	 * Runs the tree's context menu entry by its label. Each dialog it raises takes the next answer
	 * queued before this call.
	 */
	private static void build() {
		choose(tree().getControl(), "提交构建");
	}

	/**
	 * Two plain projects are queued with no dialog, one state-4 task each. The log file name
	 * starts with the project name, the user and an underscore, and the command sent to the server
	 * must contain one biz; per project.
	 */
	@Test
	public void queuesTheSelectedProjectsTellsTheServerAndShowsTheTasks() throws Exception {
		select("bd-basedata", "hr-employee");
		build();
		assertEquals("[bd-basedata, hr-employee]",
				column("select FName from T_Tasks where FState=4 and FCommitUser=? order by FName", USER).toString());
		assertTrue(value("select FLogFileName from T_Tasks where FPID=101").startsWith("bd-basedata_" + USER + "_"));
		assertTrue(log("buildserver.log", "biz;biz;").contains("biz;biz;"));
		Table table = tasks().getTable();
		assertEquals(2, table.getItemCount());
		// In the task table, column 7 holds the task type text and column 5 the state text.
		assertEquals("提交构建任务", table.getItem(0).getText(7));
		assertEquals("等待状态", table.getItem(0).getText(5));
	}

	/**
	 * bos-core asks for a remark. The first queued answer cancels it, so nothing is queued. The
	 * second types a bug number, which is stored with a leading semicolon.
	 */
	@Test
	public void aBosProjectTakesARemarkAndCancellingItQueuesNothing() throws Exception {
		select("bos-core");
		Dialogs.press("Cancel");
		build();
		assertEquals("0", value("select count(*) from T_Tasks"));
		Dialogs.type("补丁bug号：1234", "OK");
		build();
		assertEquals(";补丁bug号：1234", value("select FCommitComment from T_Tasks where FPID=103"));
		assertTrue(log("buildserver.log", "bos;").contains("bos;"));
	}

	/**
	 * With AllowBuild false, a non-admin gets the maintenance message and queues nothing. The same
	 * selection as an admin goes through. Each run gets one OK for the dialog it raises.
	 */
	@Test
	public void whenBuildsAreStoppedOnlyAnAdminMaySubmit() throws Exception {
		admin(false);
		config("AllowBuild", "false");
		select("bd-basedata");
		Dialogs.press("OK");
		build();
		assertTrue(Dialogs.all(), Dialogs.all().contains("很抱歉,您不能进行  [提交构建] 操作,构建服务器正在维护"));
		assertEquals("0", value("select count(*) from T_Tasks"));
		admin(true);
		Dialogs.press("OK");
		build();
		assertEquals("1", value("select count(*) from T_Tasks"));
	}

	/**
	 * Twenty-one projects go over the limit of 20, so the command refuses with a message and
	 * writes no row.
	 */
	@Test
	public void atMostTwentyProjectsAtOnce() throws Exception {
		selectTwentyOne();
		Dialogs.press("OK");
		build();
		assertTrue(Dialogs.all(), Dialogs.all().contains("一次最多可以同时提交20个项目"));
		assertEquals("0", value("select count(*) from T_Tasks"));
	}

	/**
	 * With ForceCommitComment true, cancelling the change number prompt brings the must-enter
	 * message, answered by the second OK, and no task is queued. A typed number is stored as the
	 * comment without a leading semicolon.
	 */
	@Test
	public void aForcedChangeNumberMustBeGiven() throws Exception {
		config("ForceCommitComment", "true");
		select("bd-basedata");
		Dialogs.press("Cancel");
		Dialogs.press("OK");
		build();
		assertTrue(Dialogs.all(), Dialogs.all().contains("你必须输入变更号码"));
		assertEquals("0", value("select count(*) from T_Tasks"));
		Dialogs.type("CDC005426", "OK");
		build();
		assertEquals("CDC005426", value("select FCommitComment from T_Tasks where FPID=101"));
	}

	/**
	 * A state-104 row for bd-basedata by another user is reported as already submitted, and only
	 * hr-employee (201) is queued. A second run with just bd-basedata queues nothing, and the
	 * server log must not hold two consecutive biz; lines.
	 */
	@Test
	public void projectsAlreadyQueuedAreFilteredOut() throws Exception {
		sql("insert into T_Tasks (FPID,FName,FCommitUser,FCommitTime,FCommitIP,FState) values (101,'bd-basedata','other',now(),'10.0.0.9',104)");
		select("bd-basedata", "hr-employee");
		Dialogs.press("OK");
		build();
		assertTrue(Dialogs.all(), Dialogs.all().contains("以下列表中的项目己经被提交过了"));
		assertEquals("[101, 201]", column("select FPID from T_Tasks order by FPID").toString());
		select("bd-basedata");
		Dialogs.press("OK");
		build();
		assertEquals("2", value("select count(*) from T_Tasks"));
		assertFalse(log("buildserver.log", "biz;\nbiz;").contains("biz;\nbiz;"));
	}

	/**
	 * A broken T_Tasks makes the duplicate lookup fail with an error and nothing is sent. The
	 * tables are restored before the second part, so the build there can write.
	 */
	@Test
	public void aFailingLookupStopsTheBuildAndAClosedTaskViewStaysClosed() throws Exception {
		select("bd-basedata");
		breakTable("T_Tasks");
		Dialogs.press("OK");
		build();
		assertTrue(Dialogs.all(), Dialogs.all().contains("过滤信息时出错"));
		assertFalse(log("buildserver.log", "biz;").contains("biz;"));
		restoreTables();

		// The view is shown again in finally, so a failing assertion does not leave later tests
		// without it.
		page().hideView(view(TASKS));
		try {
			build();
			assertEquals("1", value("select count(*) from T_Tasks"));
			assertTrue(log("buildserver.log", "biz;").contains("biz;"));
		} finally {
			page().showView(TASKS);
		}
		assertEquals(1, tasks().getTable().getItemCount());
	}

	/**
	 * With T_Config broken, each configuration read fails. Four OK answers are queued for the
	 * error dialogs, and the build still queues its task because unreadable settings count as
	 * unset.
	 */
	@Test
	public void anUnreadableConfigurationIsReportedAndCountsAsUnset() throws Exception {
		select("bd-basedata");
		breakTable("T_Config");
		for (int i = 0; i < 4; i++)
			Dialogs.press("OK");
		build();
		assertTrue(Dialogs.all(), Dialogs.all().contains("获取配置信息出错"));
		assertEquals("1", value("select count(*) from T_Tasks"));
	}
}
