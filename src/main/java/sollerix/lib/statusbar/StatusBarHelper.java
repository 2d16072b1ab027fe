/*
 * Expands or collapses the notification panel by calling a hidden StatusBarManager method through
 * reflection, with the method name chosen by API level.
 */
package sollerix.lib.statusbar;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

public class StatusBarHelper
{
	@SuppressWarnings("rawtypes")
	public static void setStatusBarExpanded(Context context, boolean expand)
	{
		String methodName = (Build.VERSION.SDK_INT > 16) ?
			(expand ? "expandNotificationsPanel" : "collapsePanels") :
			(expand ? "expand" : "collapse");
			
		// Any reflection failure, including a missing method, is swallowed, and the call then has
		// no effect.
		try
		{
			Object statusBarService = context.getSystemService("statusbar");
			Class statusBarManager = Class.forName("android.app.StatusBarManager");
			
			Method expand2 = statusBarManager.getMethod(methodName);
			if (expand2 == null)
				return;
			
			expand2.invoke(statusBarService);
		}
		catch (Exception ignored) { }
	}
}
