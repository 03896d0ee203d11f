// Stand-in for the IKEv2 engine's VPN service: only its disconnect action, passed on to
// VpnStateService.
package org.matrixvpn.strongswan.logic;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Unlike strongSwan's CharonVpnService, which is a VpnService that runs the tunnel, this stub is a
 * plain Service that only forwards a disconnect.
 */
public class CharonVpnService extends Service {
    public static final String DISCONNECT_ACTION = "org.matrixvpn.strongswan.CharonVpnService.DISCONNECT";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && DISCONNECT_ACTION.equals(intent.getAction())) {
            bindService(new Intent(this, VpnStateService.class), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    ((VpnStateService.LocalBinder) service).getService().disconnect();
                    unbindService(this);
                    stopSelf();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
