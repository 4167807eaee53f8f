/*
 * Tests opening the plug-in perspective after it has been closed. With a server chosen, it opens
 * with the tree, task and detail views and shows no dialog. With DBName empty, it warns, opens
 * Preferences and stays closed. A newer KBSVersion in T_Config closes it, while an older one keeps
 * it open.
 */
package com.dornemex.kbs.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dornemex.kbs.KbsPlugin;

import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/** Job 1: opening the KBS perspective checks the chosen server and the client's version. */
public class PerspectiveTest extends KbsTestCase {

	@Test
	public void opensWithTheThreeViewsWhenAServerIsChosen() throws Exception {
		closePerspective();
		openPerspective();
		assertTrue(kbsOpen());
		view(TREE);
		view(TASKS);
		view(DETAIL);
		// Dialogs.all() renders as [] when no dialog was shown.
		assertEquals("[]", Dialogs.all());
	}

	@Test
	public void withoutAServerItSaysSoOpensPreferencesAndCloses() throws Exception {
		closePerspective();
		// An empty DBName is what the perspective treats as no server chosen.
		KbsPlugin.getDefault().getPreferenceStore().setValue("DBName", "");
		Dialogs.press("OK");
		final String[] preferences = new String[1];
		Dialogs.then(new Dialogs.Answer() {
			public void answer(Shell shell) {
				// Records the shell's title before closing it, so the test can check which dialog
				// followed the warning.
				preferences[0] = shell.getText();
				shell.close();
			}
		});
		openPerspective();
		assertTrue(Dialogs.all(), Dialogs.all().contains("你没有指定要KBS连接的服务器"));
		assertEquals("Preferences", preferences[0]);
		assertFalse(kbsOpen());
	}

	@Test
	public void aNewerVersionOnTheServerClosesIt() throws Exception {
		closePerspective();
		// OK is set up next for the new-version message, which closes the perspective.
		config("KBSVersion", "3.1.0");
		Dialogs.press("OK");
		openPerspective();
		assertTrue(Dialogs.all(), Dialogs.all().contains("KBS己经发布了新的版本"));
		assertFalse(kbsOpen());
	}

	@Test
	public void anOlderVersionOnTheServerKeepsItOpen() throws Exception {
		closePerspective();
		// No answer is set up, so any dialog here would fail the test.
		config("KBSVersion", "3.0.4");
		openPerspective();
		assertTrue(kbsOpen());
	}
}
