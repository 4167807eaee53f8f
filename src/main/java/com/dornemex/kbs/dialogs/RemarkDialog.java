/*
 * Shows a dialog where the user writes a patch remark starting from a fixed template, or picks an
 * earlier remark from a read-only combo to replace the text. A modify listener copies the text
 * into content. Pressing OK appends a non-blank content to the plugin's dialog settings under the
 * key "msg", joined to earlier entries by commentSplit, and writes the settings to a file.
 * loadStatus splits that value back into the combo entries.
 */
package com.dornemex.kbs.dialogs;

import com.dornemex.kbs.KbsPlugin;

import java.io.IOException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * <pre>
 * 此类为备注信息对话框类
 * </pre>
 *
 */
public class RemarkDialog extends Dialog {
	/**
	 * 备注信息
	 */
	private String content;
	
	/**
	 * 这是备注内容在序列化时自定义的分隔符。
	 */
	private  String commentSplit = ">>>>>~~~~@@@@";
	
	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public RemarkDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		final GridLayout gridLayout = new GridLayout();
		container.setLayout(gridLayout);

		final Text text = new Text(container,SWT.H_SCROLL | SWT.V_SCROLL| SWT.MULTI
	            | SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// The template is set before the listener is added, so an untouched template leaves
		// content null and OK saves nothing.
		text.setText("补丁bug号：\r\n补丁变更号：\r\n验证优先级：\r\n代码审核人：\r\n补丁修改点：\r\n补丁验证点：\r\n补丁验证人：\r\n");
		
		text.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				setContent(text.getText());
			}
		});
		
		
		final CCombo combo = new CCombo(container, SWT.READ_ONLY);
		combo
				.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// With no saved history, loadStatus returns null and the combo stays empty.
		String[] history = loadStatus();
		if(history != null){
			combo.setItems(history);
		}
		combo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Copying the chosen entry into the text fires the modify listener, so content
				// then holds that entry.
				if (combo.getItemCount() > 0) {
					text.setText(combo.getText());
				}
			}
		});
		combo.setText("   <可选择历史信息...>  ");
		return container;
	}
	
	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(500, 375);
	}
	/**
	 * 重载此方法，设置对话框的标题
	 */
	@Override
	protected void configureShell(Shell newShell) {
	      super.configureShell(newShell);
	      newShell.setText("备注信息");
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
	
		// Saving happens before super.buttonPressed, which closes the dialog on OK.
		if(buttonId == IDialogConstants.OK_ID){
			//保存下填写的备注信息
			saveStatus(getContent());			
		}
		super.buttonPressed(buttonId);
	}
	
	/**
	 * 返回备注信息
	 */
	public String getContent(){
		return content;
	}
	
	/**
	 * 设置备注信息
	 * @param content
	 */
	public void setContent(String content){
		this.content = content;
	}
	
	/**
	 * 保存 msg
	 * 
	 * @param msg
	 */
	private void saveStatus(String msg) {
		
		// Null or blank remarks are skipped, so this call never adds an empty entry.
		if(msg == null ||msg.trim().length() == 0 ){
			return ;
		}
		
		// The file is dialog_settings.xml in the plugin state location, while loadStatus reads
		// from the same getDialogSettings object.
		final IPath path = KbsPlugin.getDefault().getStateLocation();
		final String workfile = path.append("dialog_settings.xml").toOSString();
		final IDialogSettings settings = KbsPlugin.getDefault()
				.getDialogSettings();
		
		//保存下以前的备注信息
		if(settings.get("msg") != null && settings.get("msg").trim().length() > 0){
			// Entries accumulate oldest first: history "A" plus a new "B" is stored as "A",
			// commentSplit, "B". Text saved twice is stored twice.
			msg = new StringBuffer(settings.get("msg")).append(commentSplit).append(msg).toString();
		}
		settings.put("msg",msg);
		try {
			settings.save(workfile);
		} catch (IOException e) {
			KbsPlugin.opeError("保存当前对话框信息出错：", e);
		}
	}

	/**
	 * 读取已经保存的备注信息
	 */
	private String[] loadStatus() {
		final IDialogSettings settings = KbsPlugin.getDefault()
				.getDialogSettings();
		String tmp = settings.get("msg");
		if(tmp == null){
			return null;
		}
		// split takes a regex, but commentSplit contains no regex metacharacters, so it splits on
		// the literal separator.
		return tmp.split(commentSplit);
	}

}
