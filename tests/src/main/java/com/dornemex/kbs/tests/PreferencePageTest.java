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
		dialog = PreferencesUtil.createPreferenceDialogOn(null, "com.dornemex.kbs.preferencepage.KBSPreferencePage", null, null);
		dialog.setBlockOnOpen(false);
		Dialogs.handled.put(dialog.getShell(), null);
		dialog.open();
		flush();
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
		store.setValue("DBName", "");
		store.setValue("ServerPort", "");
		Object page = openPage();
		assertArrayEquals(new String[] { "KBS 7.0.1 本机" }, ((Combo) field(page, "comboVersion")).getItems());
		assertEquals("127.0.0.1", ((Text) field(page, "textServerIP")).getText());
		assertEquals("配置管理员", ((Text) field(page, "textOwner")).getText());

		Dialogs.press("OK");
		Dialogs.click(Dialogs.button(dialog.getShell(), "测试"));
		assertTrue(Dialogs.all(), Dialogs.all().contains("测试连接成功,服务器和数据库都可正常连接."));
		assertTrue(log("buildserver.log", "fresh").contains("fresh"));

		Dialogs.press("OK");
		Dialogs.click(Dialogs.button(dialog.getShell(), "Apply"));
		assertTrue(Dialogs.all(), Dialogs.all().contains("你更改了KBS服务器的设置"));
		assertEquals("kbs", store.getString("DBName"));
		assertEquals("19090", store.getString("ServerPort"));
		assertEquals("127.0.0.1", store.getString("DBAddress"));
		assertEquals("mysql", store.getString("DBType"));
		assertTrue(KbsPlugin.checkServerInfo());
	}

	@Test
	public void aServerThatDoesNotAnswerFailsTheTest() throws Exception {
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
		click.text = "file://localhost/kbsdoc/manual.html";
		link.notifyListeners(SWT.Selection, click);
		assertEquals("file://localhost/kbsdoc/manual.html\n", log("explorer.log", "manual.html"));
	}
}
