/*
 * Tests the project tree: the catalogs and projects it loads from the database, the outputs of
 * each project, and which context-menu entries a selection enables. Enablement depends on the kind
 * of selection, the admin flag and the AllowOutPatches setting. A failing project query must leave
 * the tree empty.
 */
package com.dornemex.kbs.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dornemex.kbs.Nodes;
import com.dornemex.kbs.bean.Items;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Control;
import org.junit.Test;

/** Job 3: the project tree, and which of its menu entries a selection enables. */
public class TreeViewTest extends KbsTestCase {
	/**
	 * The entries are in menu order; enabledEntries keeps this order, so expected strings must
	 * list the entries in the same order.
	 */
	private static final String[] ENTRIES = { "提交构建", "新增节点", "删除节点", "申请输出", "制作补丁", "内部测试补丁输出", "模块解锁", "提交配置文件" };

	/**
	 * Returns the enabled subset through List.toString, for example "[]" when nothing is enabled.
	 */
	private static String enabledEntries() {
		Control tree = tree().getControl();
		List on = new ArrayList();
		for (int i = 0; i < ENTRIES.length; i++)
			if (enabled(tree, ENTRIES[i]))
				on.add(ENTRIES[i]);
		return on.toString();
	}

	@Test
	public void showsTheActiveProjectsByCatalogWithTheirOutputs() throws Exception {
		// The database row is changed before the refresh, so the tree is rebuilt from the new
		// data.
		sql("update T_Projects set FState=0 where FName=?", "hr-salary");
		choose(tree().getControl(), "刷新视图");
		Items[] catalogs = ((Nodes) tree().getInput()).getChildren();
		List names = new ArrayList();
		for (int i = 0; i < catalogs.length; i++)
			names.add(catalogs[i].getName() + "=" + ((Nodes) catalogs[i]).getChildren().length);
		// Sorting makes the check independent of the order in which the catalogs arrive.
		java.util.Collections.sort(names);
		assertEquals("[BIZ=3, BOS=2, SERVER=1]", names.toString());
		Items project = item("bd-basedata");
		assertEquals("BIZ", project.getParent().getName());
		assertEquals("bd-basedata.jar", ((com.dornemex.kbs.bean.JarItem) project.getJarOutArr().get(0)).getJarName());
		assertEquals("server/metas/", ((com.dornemex.kbs.bean.JarItem) project.getMetasOutArr().get(0)).getJarOutPath());
		// A project without metas outputs yields null rather than an empty list.
		assertNull(item("bd-print").getMetasOutArr());
	}

	@Test
	public void entriesFollowTheKindOfTheSelection() throws Exception {
		admin(false);
		select("bd-basedata", "hr-employee");
		assertEquals("[提交构建, 申请输出, 制作补丁, 内部测试补丁输出, 模块解锁]", enabledEntries());
		select("BIZ");
		assertEquals("[]", enabledEntries());
		select("bd-config");
		assertEquals("[提交配置文件]", enabledEntries());
		// A mixed selection of a catalog and a config node enables the same entries as the config
		// node alone.
		select("BIZ", "bd-config");
		assertEquals("[提交配置文件]", enabledEntries());
	}

	@Test
	public void adminsMayCreateAndDeleteAndAllowOutPatchesGatesTheTestPatch() throws Exception {
		admin(true);
		// With AllowOutPatches false, the sixth entry stays off even for an admin, unlike the
		// non-admin case above.
		config("AllowOutPatches", "false");
		select("bd-basedata");
		assertEquals("[提交构建, 新增节点, 删除节点, 申请输出, 制作补丁, 模块解锁]", enabledEntries());
		select("BIZ");
		assertEquals("[新增节点, 删除节点]", enabledEntries());
		assertFalse(enabled(tree().getControl(), "提交配置文件"));
		assertTrue(enabled(tree().getControl(), "刷新视图"));
	}

	@Test
	public void aFailingProjectQueryIsReportedAndLeavesTheTreeEmpty() throws Exception {
		breakTable("T_Projects");
		// The press is set up before the refresh, which is where the error dialog opens.
		Dialogs.press("OK");
		choose(tree().getControl(), "刷新视图");
		assertTrue(Dialogs.all(), Dialogs.all().contains("访问数据库中的项目表的记录时出错"));
		assertEquals(0, ((Nodes) tree().getInput()).getChildren().length);
	}
}
