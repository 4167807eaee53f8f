/*
 * Tests the tree's output menu entry. A granted request writes a T_Output row naming the selected
 * projects, reaches the build server log and appears in the task table. Output stopped for
 * non-admins, a forced change number left empty, and 21 selected projects are each refused,
 * leaving T_Output empty. Hiding the task view does not block a request.
 */
package com.dornemex.kbs.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: 申请输出, and the rules it checks. */
public class OutputActionTest extends KbsTestCase {

	private static void output() {
		choose(tree().getControl(), "申请输出");
	}

	@Test
	public void requestsOutputOfTheSelectedProjects() throws Exception {
		select("bd-basedata", "hr-employee");
		output();
		String names = value("select FName from T_Output where FState=4");
		// The test does not fix the order of the names in the stored row, so both orders pass.
		assertTrue(names, names.equals("bd-basedata; hr-employee") || names.equals("hr-employee; bd-basedata"));
		assertTrue(value("select FLogFileName from T_Output").startsWith("output_" + USER + "_"));
		assertTrue(log("buildserver.log", "output;").contains("output;"));
		// Column 7 of the first row holds the task's kind.
		assertEquals("项目输出任务", tasks().getTable().getItem(0).getText(7));
	}

	@Test
	public void refusedWhenStoppedForDevelopersBeyondTwentyOrWithoutAForcedChangeNumber() throws Exception {
		// Admin rights are removed first, because the refusals checked here are expected of a
		// developer.
		admin(false);
		config("AllowOutput", "false");
		select("bd-basedata");
		// This answer must be set up before output() raises the pause message.
		Dialogs.press("OK");
		output();
		assertTrue(Dialogs.all(), Dialogs.all().contains("[申请输出] 操作,输出暂停"));

		config("AllowOutput", "true");
		config("ForceCommitComment", "true");
		// Two answers, Cancel and then OK, for the two dialogs this attempt is expected to raise.
		Dialogs.press("Cancel");
		Dialogs.press("OK");
		output();
		assertTrue(Dialogs.all(), Dialogs.all().contains("你没有输入变更号码"));

		selectTwentyOne();
		Dialogs.press("OK");
		output();
		assertTrue(Dialogs.all(), Dialogs.all().contains("一次最多可以同时提交20个项目"));
		// None of the three refused attempts left a row.
		assertEquals("0", value("select count(*) from T_Output"));
	}

	@Test
	public void aClosedTaskViewStaysClosed() throws Exception {
		select("bd-basedata");
		page().hideView(view(TASKS));
		try {
			output();
			// The request still goes through while the view is hidden.
			assertEquals("1", value("select count(*) from T_Output where FState=4"));
		} finally {
			page().showView(TASKS);
		}
		// Once shown again, the view lists exactly that one task.
		assertEquals(1, tasks().getTable().getItemCount());
	}
}
