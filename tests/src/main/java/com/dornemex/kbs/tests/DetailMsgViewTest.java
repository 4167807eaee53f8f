/*
 * UI tests of the project detail view. They select tree nodes, change the view's Text fields,
 * buttons and table viewers looked up by field name, and then check T_Projects, T_JarOut and the
 * tree's item objects after each save or refusal. Dialog answers are queued before the step that
 * opens the dialog.
 */
package com.dornemex.kbs.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Test;

/** Jobs 4, 5 and 6: show and save a project, add one, delete one. */
public class DetailMsgViewTest extends KbsTestCase {

	/**
	 * Returns the detail view's Text field of that name. Tests set its text directly, with no key
	 * events.
	 */
	private static Text text(String name) throws Exception {
		return (Text) field(view(DETAIL), name);
	}

	/**
	 * Fires the button's selection and then calls flush() before the test reads any result.
	 */
	private static void click(String button) throws Exception {
		Dialogs.click((Button) field(view(DETAIL), button));
		flush();
	}

	/**
	 * Saving first asks a yes/no question, so the Yes answer is queued before the click.
	 */
	private static void save() throws Exception {
		Dialogs.press("Yes");
		click("save");
	}

	/**
	 * bd-basedata shows id 101 in a disabled field. A new jar row starts with the output path
	 * eas/Server/server/lib/. Deleting the only metas row leaves no active metas rows after
	 * saving.
	 */
	@Test
	public void showsAProjectAndSavesItsFieldsAndOutputs() throws Exception {
		select("bd-basedata");
		assertEquals("101", text("itemID").getText());
		assertFalse(text("itemID").isEnabled());
		assertEquals("trunk/bd/basedata", text("itemCvsSrc").getText());
		TableViewer jars = (TableViewer) field(view(DETAIL), "jartv");
		TableViewer metas = (TableViewer) field(view(DETAIL), "metastv");
		assertEquals("bd-basedata.jar", jars.getTable().getItem(0).getText(0));
		assertEquals(1, metas.getTable().getItemCount());

		text("itemPrincalName").setText("赵六");
		click("jarOutAddButton");
		assertEquals("eas/Server/server/lib/", jars.getTable().getItem(1).getText(1));
		// The cell modifier is driven directly with the column property. The mixed-case name is
		// stored as bd-basedata-api.jar, so jar names are lowercased on save.
		jars.getCellModifier().modify(jars.getTable().getItem(1), "jar文件名称", "BD-Basedata-API.jar");
		metas.getTable().setSelection(0);
		click("metasOutDelButton");
		assertEquals(0, metas.getTable().getItemCount());
		save();

		assertEquals("赵六", value("select FOwnerUserName from T_Projects where FPID=101"));
		assertEquals("[bd-basedata.jar, bd-basedata-api.jar]",
				column("select FJarName from T_JarOut where FPID=101 and FState=1 and FType='jar' order by FSeq").toString());
		assertEquals("[]", column("select FJarName from T_JarOut where FPID=101 and FState=1 and FType='metas'").toString());
		// Besides the database, the tree's item object must carry the new owner name.
		assertEquals("赵六", item("bd-basedata").getOwnerusername());
	}

	/**
	 * Each case blanks or breaks one field of bd-print, saves, expects its message and then
	 * restores the field. Yes answers the save question and OK answers the error box. The value
	 * abc gets the greater-than-0 message. The unchanged owner at the end shows that no refused
	 * save wrote.
	 */
	@Test
	public void eachMissingFieldIsRefusedWithItsMessage() throws Exception {
		select("bd-print");
		String[][] cases = { { "itemID", "", "项目的id号码不能为空" }, { "itemID", "abc", "项目的id号码必须大于0" },
				{ "itemName", "", "项目的名称不能为空" }, { "itemCvsSrc", "", "项目的源代码在SVN的路径不能为空" },
				{ "itemCatalog", "", "项目的类型不能为空" }, { "itemPrincalName", "", "项目的负责人姓名不能为空" },
				{ "itemPrincalEmail", "", "项目的负责人的邮件地址不能为空" }, { "classfiydir", "", "项目的类型是插件项目" } };
		for (int i = 0; i < cases.length; i++) {
			Text field = text(cases[i][0]);
			String kept = field.getText();
			field.setText(cases[i][1]);
			// Clears answers left unused by the previous case, so each case starts with only its
			// own two answers.
			Dialogs.reset();
			Dialogs.press("Yes");
			Dialogs.press("OK");
			click("save");
			assertTrue(cases[i][2] + " in " + Dialogs.all(), Dialogs.all().contains(cases[i][2]));
			field.setText(kept);
		}
		assertEquals("张三", value("select FOwnerUserName from T_Projects where FPID=102"));
	}

	/**
	 * 新增节点 adds a "new Items" sibling of the selected project. setSelection sends no event, so the
	 * test fires Selection itself to load the node into the view.
	 */
	@Test
	public void anAdminAddsAProjectFromANewNode() throws Exception {
		admin(true);
		select("hr-employee");
		Dialogs.press("Yes");
		choose(tree().getControl(), "新增节点");
		Tree tree = tree().getTree();
		TreeItem node = null;
		TreeItem[] projects = tree.getSelection()[0].getParentItem().getItems();
		for (int i = 0; i < projects.length; i++)
			if (projects[i].getText().equals("new Items"))
				node = projects[i];
		tree.setSelection(node);
		Event selection = new Event();
		selection.item = node;
		tree.notifyListeners(SWT.Selection, selection);
		flush();

		assertTrue(text("itemID").isEnabled());
		// A new project shows the placeholder id -99999 in an editable field, and the catalog biz
		// matches the BIZ node it was added under.
		assertEquals("-99999", text("itemID").getText());
		assertEquals("biz", text("itemCatalog").getText());
		text("itemID").setText("150");
		click("jarOutAddButton");
		save();

		assertEquals("new Items", value("select FName from T_Projects where FPID=150 and FState=1 and FCatalog='biz'"));
		assertEquals(USER, value("select FAddUser from T_Projects where FPID=150"));
		// The jar row added without a name takes the project name in lower case.
		assertEquals("new items", value("select FJarName from T_JarOut where FPID=150 and FType='jar'"));
		assertFalse(text("itemID").isEnabled());
		assertEquals("BIZ", item("new Items").getParent().getName());
	}

	/**
	 * Two selected projects, and then the server row, each refuse 新增节点 with their own message. No
	 * "new Items" node may appear under any catalog.
	 */
	@Test
	public void newNodesGoUnderOneNodeAndNotUnderTheServerRow() throws Exception {
		admin(true);
		select("bd-basedata", "hr-employee");
		Dialogs.press("OK");
		choose(tree().getControl(), "新增节点");
		select("KBS 7.0.1");
		Dialogs.press("OK");
		choose(tree().getControl(), "新增节点");
		assertTrue(Dialogs.all(), Dialogs.all().contains("不能同时在多个节点下面执行新建动作"));
		assertTrue(Dialogs.all(), Dialogs.all().contains("不能在这个节点下面执行新建动作"));
		TreeItem[] catalogs = tree().getTree().getItems();
		for (int i = 0; i < catalogs.length; i++)
			for (int j = 0; j < catalogs[i].getItemCount(); j++)
				assertFalse(catalogs[i].getItem(j).getText().equals("new Items"));
	}

	/**
	 * Deleting sets FState to 0 and records the deleting user, but the row stays in the table. The
	 * node leaves the tree only after refresh. A catalog node cannot be deleted, so six projects
	 * stay active.
	 */
	@Test
	public void anAdminDeletesAProjectButNotACatalog() throws Exception {
		admin(true);
		select("hr-salary");
		choose(tree().getControl(), "删除节点");
		assertEquals("0", value("select FState from T_Projects where FName='hr-salary'"));
		assertEquals(USER, value("select FDelUser from T_Projects where FName='hr-salary'"));
		((com.dornemex.kbs.views.TreeView) view(TREE)).refresh();
		assertNull(find("hr-salary"));

		select("BIZ");
		Dialogs.press("OK");
		choose(tree().getControl(), "删除节点");
		assertTrue(Dialogs.all(), Dialogs.all().contains("以下列表中的项目不能被删除"));
		assertEquals("6", value("select count(*) from T_Projects where FState=1"));
	}

	/**
	 * item() fails with AssertionError when no node has the name, and this helper turns that into
	 * null.
	 */
	private static Object find(String name) {
		try {
			return item(name);
		} catch (AssertionError e) {
			return null;
		}
	}
}
