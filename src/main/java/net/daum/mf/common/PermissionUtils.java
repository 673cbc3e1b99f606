/*
 * Checks whether the app holds a given Android permission and, for a required one, reports a
 * message explaining how to declare it.
 */
package net.daum.mf.common;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class PermissionUtils {

	private static Log log = LogFactory.getLog(PermissionUtils.class);
	
	private PermissionUtils() {}
	
	public static boolean checkMandatoryPermission(Context context, String permission) {
		if (!hasPermission(context, permission)) {
			String errorMessage = "Library requires permission " + permission + 
					   "\nPlease add a \"uses-permission\" element in the \"AndroidManifest.xml\" />";
			
			// In debug builds the message is shown to the user: an Application context gets a
			// toast, and any other context gets an alert dialog. In other build modes it is only
			// logged.
			if (BuildSettings.getInstance().isDebug()) {
				if (context instanceof Application) {
					Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Error");
					builder.setMessage(errorMessage);
					
					builder.create().show();
				}
			} else {
				log.error(errorMessage);
			}
			
			// Returns false however the message was reported.
			return false;
		}
		
		return true;
	}
	
	public static boolean hasPermission(Context context, String permission) {
		// checkCallingOrSelfPermission also grants when the calling process, not only this app,
		// holds the permission.
		return (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);  
	}

}
