/*
 * Handles clicks on the 管理员 button, which createDialogArea creates hidden; its widgetSelected body
 * is empty.
 */
package com.dornemex.kbs.dialogs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class AdminSelectionListener extends SelectionAdapter {

	final ConfigFilesDialog dialog;

	AdminSelectionListener(ConfigFilesDialog dialog) {
		this.dialog = dialog;
	}

	public void widgetSelected(SelectionEvent e) {
	}

}
