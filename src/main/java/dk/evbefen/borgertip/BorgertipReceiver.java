/*
 * Forwards every broadcast it receives to BorgertipService as a start request.
 */
package dk.evbefen.borgertip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BorgertipReceiver extends BroadcastReceiver {
    public BorgertipReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, BorgertipService.class);
        // The service is told to start an upload through this intent category.
        i.addCategory(BorgertipService.BROADCAST_ACTION_START_UPLOAD);
        context.startService(i);
    }
}
