package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import listeners.ConnectionDetector;

/**
 * Hears the platform's connectivity changes and tells the checkout's screens with the
 * "ConnectivityBroadCast" broadcast, whose boolean is_connected says whether there is a connection.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent connectivity = new Intent("ConnectivityBroadCast");
        connectivity.setPackage(context.getPackageName());
        connectivity.putExtra("is_connected", new ConnectionDetector(context).isConnectingToInternet());
        context.sendBroadcast(connectivity);
    }
}
