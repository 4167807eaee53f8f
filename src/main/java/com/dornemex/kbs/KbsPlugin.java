/*
 * Eclipse UI plugin activator that keeps a static shared instance and loads an optional resource
 * bundle. On start it registers a listener that runs each time the KBS perspective is activated.
 * The listener first checks that a database name is configured; if not, it opens the preferences
 * and closes the perspective. It then reads the latest client version from T_Config through
 * DB.getConnection. If the hard-coded current version compares lower, it closes the perspective.
 * Database errors are shown in dialogs built by opeError.
 */
package com.dornemex.kbs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.OpenPreferencesAction;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class KbsPlugin extends AbstractUIPlugin {
	//The shared instance.
	private static KbsPlugin plugin;
	//Resource bundle.
	private ResourceBundle resourceBundle;

	
	/**
	 * The constructor.
	 */
	public KbsPlugin() {
		super();
		// The instance is set in the constructor, so getDefault, DB.getConnection and
		// checkServerInfo can use it before start runs.
		plugin = this;
		try {
			resourceBundle= ResourceBundle.getBundle("com.dornemex.kbs.KbsPluginResources");
		} catch (MissingResourceException x) {
			// A null bundle makes getResourceString return each key unchanged.
			resourceBundle = null;
		}
	}

	/**
	 * This method is called upon plug-in activation
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		PlatformUI.getWorkbench().getDecoratorManager().setEnabled("com.dornemex.kbs.perspective.BuildPerspectiveFactory", true);
		
		// The listener is attached only to the window that is active when the plugin starts.
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().addPerspectiveListener(new IPerspectiveListener(){

			public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
				if(perspective.getId().equals("com.dornemex.kbs.perspective.BuildPerspectiveFactory")){
					//当切换到透视图的时候，检查KBS的服务器连接信息和版本信息
					if(!KbsPlugin.checkServerInfo()){
						MessageDialog.openInformation(PlatformUI.getWorkbench().getDisplay().getActiveShell(), "KBS提示", "　你没有指定要KBS连接的服务器，请在接下来的界面中选择[KBS]，然后再选定一个服务器，并点击[Apply]按钮后重新打开KBS透视图即可正常使用。");
						OpenPreferencesAction opa = new OpenPreferencesAction();
						opa.run();
						// Returning after the close skips the version check until the perspective
						// is opened again.
						page.closePerspective(perspective, true, true);
						return;
					}
					
					String latestVersion=getLatestVersion();
					// A null version means the lookup failed and the check is skipped. Strings
					// compare character by character: "3.0.5" against "3.1.0" differs at index 2
					// ('0' < '1'), so the result is negative and the perspective closes.
					if(latestVersion!=null && getCurrentVersion().compareTo(latestVersion)<0){
						MessageDialog.openInformation(PlatformUI.getWorkbench().getDisplay().getActiveShell(),"更新KBS客户端","  KBS己经发布了新的版本，请及时更新，\n插件将会自动关闭，请更新之后再，继续使用，谢谢！\n\n更新方法和更新位置请联系KBS配置管理人员！");
						page.closePerspective(perspective, true, true);
					}
					
				}

			}

			public void perspectiveChanged(IWorkbenchPage page,
					IPerspectiveDescriptor perspective, String changeId) {

			}
			
		});
	}

	/**
	 * This method is called when the plug-in is stopped
	 */
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 */
	public static KbsPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns the string from the plugin's resource bundle,
	 * or 'key' if not found.
	 */
	public static String getResourceString(String key) {
		ResourceBundle bundle= KbsPlugin.getDefault().getResourceBundle();
		try {
			// A key missing from the bundle also falls back to the key itself.
			return (bundle != null) ? bundle.getString(key) : key;
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * Returns the plugin's resource bundle,
	 */
	public ResourceBundle getResourceBundle() {
		return resourceBundle;
	}
	
	private String getCurrentVersion(){
		return "3.0.5";
	}
	
	private String getLatestVersion(){
		String latestVersion="";
		try{
			Connection con=DB.getConnection();
			// the connection error has already been reported
			if(con==null){
				return null;
			}
			PreparedStatement pre=con.prepareStatement("select FparameterValue from T_Config where FparameterName=? ");
			pre.setString(1, "KBSVersion");
			ResultSet res=pre.executeQuery();
			// If several rows match, the last one read wins.
			while(res.next()){
				latestVersion=res.getString("FparameterValue");
			}
			res.close();
			pre.close();
			con.close();
			return latestVersion;
		}catch(SQLException e){
			KbsPlugin.opeError("从数据库中获取获取KBS版本号出现错误，详细信息如下：\n",e);
		}
		return null;
	}
	
	
	/**
	 * <p>Title: opeError</p>
	 * <p>Description: 进行异常处理，并以错误信息对话框的形式来显示出来</p>
	 * @param content 提示信息显示的时候最上面那行信息，对管理员来说更有用的提示信息。
	 * @param e		  程序抛出的异常事件
	 */
	public static void opeError(String content,Exception e){
		// The status plugin id is the active perspective's id, so this needs an active window and
		// page with an open perspective.
		String pluginid=PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective().getId();
		MultiStatus info=new MultiStatus(pluginid, IStatus.INFO, e.getMessage(), null);
		info.add(new Status(IStatus.INFO, pluginid, IStatus.INFO, e.getMessage(), null)) ;
		StackTraceElement[] stack=e.getStackTrace();
		// Each stack frame becomes a child status of the form "    at Class(File:line)", which
		// fills the dialog's details.
		for(int i=0;i<stack.length;i++){
			StringBuffer message=new StringBuffer();
			message.append("    at ").append(stack[i].getClassName()).append("(").append(stack[i].getFileName()).append(":").append(stack[i].getLineNumber()).append(")");
			info.add(new Status(IStatus.INFO, pluginid, IStatus.INFO, message.toString(),null));
		}
		// The mask includes INFO so the INFO-level children are displayed. open blocks until the
		// user dismisses the dialog.
		ErrorDialog errorDialog=new ErrorDialog(KbsPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(),"错误",content,info,IStatus.INFO|IStatus.ERROR);
		errorDialog.open();
		errorDialog.close();
	}
	
	
	/**
	 * <p>Title: checkServerInfo</p>
	 * <p>Description: 检查KBS的服务器连接信息，以判断KBS是否己经连接过数据库服务器</p>
	 * @return true服务器连接信息指定了，false服务器连接信息没有指定
	 */
	public static boolean checkServerInfo(){
		IPreferenceStore ips=KbsPlugin.getDefault().getPreferenceStore();
		String dbName=ips.getString("DBName");
		// Only DBName decides this; a whitespace-only name counts as unset, and the other
		// connection fields are not checked.
		if(dbName!=null && dbName.trim().length()!=0){
			return true;
		}
		return false;
	}
}
