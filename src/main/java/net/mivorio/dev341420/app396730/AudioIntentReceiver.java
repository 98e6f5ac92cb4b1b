/*
 * Broadcast receiver whose onReceive takes no action for any intent it receives.
 */
package net.mivorio.dev341420.app396730;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
