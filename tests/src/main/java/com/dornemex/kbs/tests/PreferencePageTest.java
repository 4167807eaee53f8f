/*
 * Tests the plug-in's preference page against the seeded ServerInfo rows. The page is opened
 * without blocking, read through its private combo and text fields, and driven by clicking 测试,
 * Apply and Apply and Close. Each test then checks the store and the messages shown. The dialog
 * field lets closeDialog close whatever a test opened, even after a failed assertion.
 */
package com.dornemex.kbs.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dornemex.kbs.KbsPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Test;

/** Job 2: choosing the build server in Preferences > KBS. */
public class PreferencePageTest extends KbsTestCase {
	private PreferenceDialog dialog;

	private Object openPage() {
		// With a null shell and no filter or data, the page id alone chooses which page is
		// selected.
		dialog = PreferencesUtil.createPreferenceDialogOn(null, "com.dornemex.kbs.preferencepage.KBSPreferencePage", null, null);
		// A non-blocking open returns at once, so the test can drive the page on this same thread.
		dialog.setBlockOnOpen(false);
		// The preference shell is entered in Dialogs.handled with no answer before it opens.
		Dialogs.handled.put(dialog.getShell(), null);
		dialog.open();
		flush();
		// Returned as Object because its fields are only read by reflection.
		return dialog.getSelectedPage();
	}

	@After
	public void closeDialog() {
		if (dialog != null)
			dialog.close();
	}

	@Test
	public void listsTheUnlockedServersTestsAndAppliesTheChosenOne() throws Exception {
		IPreferenceStore store = KbsPlugin.getDefault().getPreferenceStore();
		// Both values are cleared, so the page's fields must come from the database and not from
		// the store.
		store.setValue("DBName", "");
		store.setValue("ServerPort", "");
		Object page = openPage();
		// Only the seeded server that is not locked is listed.
		assertArrayEquals(new String[] { "KBS 7.0.1 本机" }, ((Combo) field(page, "comboVersion")).getItems());
		assertEquals("127.0.0.1", ((Text) field(page, "textServerIP")).getText());
		assertEquals("配置管理员", ((Text) field(page, "textOwner")).getText());

		// OK answers the message that the 测试 click raises.
		Dialogs.press("OK");
		Dialogs.click(Dialogs.button(dialog.getShell(), "测试"));
		assertTrue(Dialogs.all(), Dialogs.all().contains("测试连接成功,服务器和数据库都可正常连接."));
		// The connection test also contacts the build server, whose log must record "fresh".
		assertTrue(log("buildserver.log", "fresh").contains("fresh"));

		Dialogs.press("OK");
		Dialogs.click(Dialogs.button(dialog.getShell(), "Apply"));
		assertTrue(Dialogs.all(), Dialogs.all().contains("你更改了KBS服务器的设置"));
		assertEquals("kbs", store.getString("DBName"));
		assertEquals("19090", store.getString("ServerPort"));
		assertEquals("127.0.0.1", store.getString("DBAddress"));
		assertEquals("mysql", store.getString("DBType"));
		// checkServerInfo then accepts the server that was just stored.
		assertTrue(KbsPlugin.checkServerInfo());
	}

	@Test
	public void aServerThatDoesNotAnswerFailsTheTest() throws Exception {
		// Changes the database port of the unlocked server, so the connection test cannot reach
		// the database.
		sql("update ServerInfo set DBPort=? where Locked=?", Integer.valueOf(13399), "false");
		openPage();
		Dialogs.press("OK");
		Dialogs.click(Dialogs.button(dialog.getShell(), "测试"));
		assertTrue(Dialogs.all(), Dialogs.all().contains("测试连接失败"));
	}

	@Test
	public void theManualLinkOpensKBSDocUrl() throws Exception {
		Object page = openPage();
		Link link = (Link) Dialogs.widgets(((Text) field(page, "textRemark")).getShell(), Link.class).get(0);
		assertTrue(link.getText().contains("file://localhost/kbsdoc/manual.html"));
		Event click = new Event();
		// The event's text carries the link target, as a real click on the link would.
		click.text = "file://localhost/kbsdoc/manual.html";
		link.notifyListeners(SWT.Selection, click);
		// The opened link must be logged followed by a newline.
		assertEquals("file://localhost/kbsdoc/manual.html\n", log("explorer.log", "manual.html"));
	}

	@Test
	public void aVersionWithoutAnUnlockedServerShowsNoServerToTestOrApply() throws Exception {
		// A locked server of a new version, so the version is offered but has no server to choose.
		sql("insert into ServerInfo (ServerName,Version,ServerIP,ServerPort,DBName,DBType,Locked) values ('KBS 7.5 停用','7.5','127.0.0.1',19092,'kbs75','mysql','true')");
		Object page = openPage();
		Combo versions = (Combo) field(page, "comboBigversion");
		versions.select(versions.indexOf("7.5"));
		// Combo.select fires no event, so Selection is sent by hand to reload the server list.
		versions.notifyListeners(SWT.Selection, new Event());
		assertEquals(0, ((Combo) field(page, "comboVersion")).getItemCount());
		assertEquals("", ((Text) field(page, "textServerIP")).getText());

		Dialogs.press("OK");
		Dialogs.click(Dialogs.button(dialog.getShell(), "测试"));
		Dialogs.press("OK");
		Dialogs.click(Dialogs.button(dialog.getShell(), "Apply"));
		// Both 测试 and Apply must refuse with the same message, counted via split, while the stored
		// server name stays unchanged.
		assertEquals(Dialogs.all(), 2, Dialogs.all().split("你没有选定KBS服务器").length - 1);
		assertEquals("KBS 7.0.1 本机", KbsPlugin.getDefault().getPreferenceStore().getString("ServerName"));
	}

	@Test
	public void applyAndCloseStoresTheChosenServer() throws Exception {
		IPreferenceStore store = KbsPlugin.getDefault().getPreferenceStore();
		// With the name and DBName cleared, only the page's Apply and Close can put them back.
		store.setValue("ServerName", "");
		store.setValue("DBName", "");
		openPage();
		Dialogs.press("OK");
		Dialogs.click(Dialogs.button(dialog.getShell(), "Apply and Close"));
		assertEquals("kbs", store.getString("DBName"));
		assertEquals("KBS 7.0.1 本机", store.getString("ServerName"));
	}

	@Test
	public void aServerListThatCannotBeReadLeavesThePageEmpty() throws Exception {
		breakTable("ServerInfo");
		// Two answers for the dialogs expected while the page opens without ServerInfo.
		Dialogs.press("OK");
		Dialogs.press("OK");
		Object page = openPage();
		assertTrue(Dialogs.all(), Dialogs.all().contains("获取数据库中的服务器列表出错"));
		assertEquals(0, ((Combo) field(page, "comboVersion")).getItemCount());
	}
}
