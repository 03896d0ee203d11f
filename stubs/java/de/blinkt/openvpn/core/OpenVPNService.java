// Stand-in for the OpenVPN engine's service: no tun device here, so a config naming a remote
// host, port and protocol "connects" and any other fails.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class OpenVPNService extends Service {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    private final IBinder binder = new LocalBinder();
    private volatile OpenVPNManagement management;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? binder : null;
    }

    public void startVPN(String config) {
        ProfileManager.setConnectedVpnProfile(config);
        final boolean usable = isUsable(config);
        final OpenVPNManagement tunnel = new OpenVPNManagement() {
            @Override
            public void stopVPN(boolean replaceConnection) {
                if (management == this) {
                    management = null;
                    VpnStatus.updateState(ConnectionStatus.LEVEL_NOTCONNECTED);
                }
            }
        };
        management = tunnel;
        VpnStatus.updateState(ConnectionStatus.LEVEL_CONNECTING);
        new Handler(Looper.getMainLooper()).post(() -> {
            // skipped when the tunnel was stopped or replaced meanwhile
            if (management == tunnel) {
                VpnStatus.updateState(usable ? ConnectionStatus.LEVEL_CONNECTED : ConnectionStatus.LEVEL_ERROR);
            }
        });
    }

    public OpenVPNManagement getManagement() {
        return management;
    }

    /**
     * The real engine parses a whole config. This check looks only for a remote line with a port
     * from 1 to 65535 and udp or tcp, given either as the remote's fourth word or on a proto line.
     */
    private static boolean isUsable(String config) {
        if (config == null) {
            return false;
        }
        boolean remote = false;
        boolean proto = false;
        for (String line : config.split("\r?\n")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("remote") && words.length >= 3 && isPort(words[2])) {
                remote = true;
                proto |= words.length >= 4 && isProto(words[3]);
            } else if (words[0].equals("proto") && words.length >= 2) {
                proto |= isProto(words[1]);
            }
        }
        return remote && proto;
    }

    private static boolean isProto(String word) {
        return word.equals("udp") || word.equals("tcp");
    }

    private static boolean isPort(String word) {
        try {
            int port = Integer.parseInt(word);
            return port > 0 && port < 65536;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
