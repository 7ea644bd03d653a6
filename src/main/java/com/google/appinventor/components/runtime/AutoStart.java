/*
 * Relaunches the app after the device finishes booting. The annotations register this class as an
 * exported receiver for BOOT_COMPLETED and request the permission to receive it. Android creates
 * the receiver through the no-argument constructor, while the container constructor links a
 * designer-placed instance to its Form. On each broadcast it sets an alarm that starts the Screen1
 * activity of the app's own package shortly afterwards.
 */
package com.google.appinventor.components.runtime;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.UsesBroadcastReceivers;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.annotations.androidmanifest.ActionElement;
import com.google.appinventor.components.annotations.androidmanifest.CategoryElement;
import com.google.appinventor.components.annotations.androidmanifest.IntentFilterElement;
import com.google.appinventor.components.annotations.androidmanifest.ReceiverElement;
import com.google.appinventor.components.common.ComponentCategory;

@UsesBroadcastReceivers(
		receivers = {
				@ReceiverElement(
						name = "com.google.appinventor.components.runtime.AutoStart",
						exported = "true",
						intentFilters = {
								@IntentFilterElement(
										actionElements = {
												@ActionElement(
														name = "android.intent.action.BOOT_COMPLETED")
										},
										categoryElements = {
												@CategoryElement(name = "android.intent.category.LAUNCHER")
										}
								)
						}
				)
		}
)
@SimpleObject(external = false)
@DesignerComponent(version = 1,
		iconName = "images/autostart.png",
		nonVisible = true,
		category = ComponentCategory.INTERNAL,
		description = "Auto start the app after boot completed.")
@UsesPermissions(permissionNames = "android.permission.RECEIVE_BOOT_COMPLETED")
public class AutoStart extends BroadcastReceiver implements Component {
	// Null when the system creates the receiver, so getDispatchDelegate returns null in that case.
	protected final Form form;

	@Override
	public HandlesEventDispatching getDispatchDelegate() {
		return form;
	}

	public AutoStart(ComponentContainer container){
		this.form=container.$form();
	}

	// Used by Android to instantiate the receiver from the manifest, when no form exists.
	public AutoStart() {
		form=null;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		// Works only from the Context passed in, since form may be null here.
		AlarmManager alarmMgr=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		try {
			// The class name is built from the package, e.g. package com.example.app gives
			// com.example.app.Screen1; if it cannot be loaded, the exception is caught and nothing
			// is scheduled.
			Intent restartIntent = new Intent(context, Class.forName(context.getPackageName() + ".Screen1"));
			// A new task is needed because the activity is started from outside any existing
			// activity.
			restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, restartIntent, PendingIntent.FLAG_ONE_SHOT);
			// RTC fires by wall-clock time, here 100 ms from now, and does not wake a sleeping
			// device; FLAG_ONE_SHOT lets the pending intent be used only once.
			alarmMgr.set(AlarmManager.RTC,
					System.currentTimeMillis()+100,
					pendingIntent);
		} catch (Exception e) {
		}
	}
}
