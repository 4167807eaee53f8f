package com.dornemex.kbs.tests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Answers the modal dialogs the plug-in opens. A test queues its answers before the step that
 * opens them; a poller on the UI thread, which keeps running inside the dialogs' event loops, hands
 * each new modal shell to the next answer and records its title and text. A dialog nobody expected
 * is recorded and closed.
 */
final class Dialogs implements Runnable {
	interface Answer {
		void answer(Shell shell);
	}

	/**
	 * Answers are used first in, first out, one per new modal shell.
	 */
	private static final LinkedList answers = new LinkedList();
	// Each dialog already handed out, with when; a test's own dialog has no time and is never closed.
	static final Map handled = new HashMap();
	static final List shown = new ArrayList();
	static final List unexpected = new ArrayList();

	static void start(Display display) {
		// Polls every 50 ms on the UI thread; run re-arms itself, so one start lasts the whole
		// run.
		display.timerExec(50, new Dialogs());
	}

	/**
	 * handled is kept, so a dialog seen before a reset is never answered again.
	 */
	static void reset() {
		answers.clear();
		shown.clear();
		unexpected.clear();
	}

	static void then(Answer answer) {
		answers.add(answer);
	}

	static void press(final String button) {
		then(new Answer() {
			public void answer(Shell shell) {
				press(shell, button);
			}
		});
	}

	static boolean pending() {
		return !answers.isEmpty();
	}

	/** Every dialog shown since the last reset: its title, a line break, then its labels. */
	static String all() {
		return shown.toString();
	}

	// The poller is re-armed first: an answer may open a nested dialog and wait in its event loop.
	public void run() {
		Display display = Display.getCurrent();
		display.timerExec(50, this);
		Shell[] shells = display.getShells();
		for (int i = 0; i < shells.length; i++) {
			Shell shell = shells[i];
			// Skips non-modal shells such as the workbench window.
			if (shell.isDisposed() || !shell.isVisible()
					|| (shell.getStyle() & (SWT.APPLICATION_MODAL | SWT.PRIMARY_MODAL | SWT.SYSTEM_MODAL)) == 0)
				continue;
			// A dialog an answer left open would stop the whole run: it is closed after 30 s.
			if (handled.containsKey(shell)) {
				Long since = (Long) handled.get(shell);
				// A null time marks a dialog put in by a test; such a dialog is never closed.
				if (since != null && System.currentTimeMillis() - since.longValue() > 30000) {
					unexpected.add("left open: " + text(shell));
					shell.close();
				}
				continue;
			}
			handled.put(shell, Long.valueOf(System.currentTimeMillis()));
			String text = text(shell);
			shown.add(text);
			if (answers.isEmpty()) {
				unexpected.add(text);
				shell.close();
			} else {
				((Answer) answers.removeFirst()).answer(shell);
			}
			// Only one new dialog per tick, since the answer may have opened or closed others.
			break;
		}
	}

	static void press(Shell shell, String label) {
		Button button = button(shell, label);
		if (button == null) {
			unexpected.add("no button " + label + " in " + text(shell));
			shell.close();
			return;
		}
		// Check boxes are flipped before the click, so pressing toggles them.
		if ((button.getStyle() & SWT.CHECK) != 0)
			button.setSelection(!button.getSelection());
		click(button);
	}

	static Button button(Composite parent, String label) {
		return button(parent, label, 0);
	}

	/** The n-th button (from 0) with that label. */
	static Button button(Composite parent, String label, int n) {
		List buttons = widgets(parent, Button.class);
		for (int i = 0; i < buttons.size(); i++)
			if (((Button) buttons.get(i)).getText().replace("&", "").equals(label) && n-- == 0)
				return (Button) buttons.get(i);
		return null;
	}

	static void click(Button button) {
		// Only sends the Selection event; the button's state and enablement are not checked.
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** The controls of a type below parent, in the order they were created. */
	static List widgets(Composite parent, Class type) {
		List found = new ArrayList();
		// Depth first: a child's descendants come before its later siblings.
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (type.isInstance(children[i]))
				found.add(children[i]);
			if (children[i] instanceof Composite)
				found.addAll(widgets((Composite) children[i], type));
		}
		return found;
	}

	/** Types into the dialog's first text field and presses the button. */
	static void type(final String text, final String button) {
		then(new Answer() {
			public void answer(Shell shell) {
				((Text) widgets(shell, Text.class).get(0)).setText(text);
				press(shell, button);
			}
		});
	}

	static String text(Shell shell) {
		StringBuffer text = new StringBuffer(shell.getText()).append("\n");
		List labels = widgets(shell, Label.class);
		for (int i = 0; i < labels.size(); i++)
			text.append(((Label) labels.get(i)).getText()).append(" ");
		return text.toString();
	}
}
