/*
 * A broadcast receiver whose onReceive ignores every intent it gets.
 */
package com.ixlerel.dev22199.app756175;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
