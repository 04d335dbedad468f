/*
 * A broadcast receiver whose onReceive ignores every intent it gets and does nothing.
 */
package ml.quickemail.vsms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MmsReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
