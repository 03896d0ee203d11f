// Stand-in for the OpenVPN engine's status hub: records the last level and tells every listener.
package de.blinkt.openvpn.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public interface StateListener {
        void updateState(ConnectionStatus level);
    }

    /**
     * Unlike the real VpnStatus, which skips a listener that is already registered, this stub adds
     * duplicates and notifies each copy.
     */
    private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    private static volatile ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    private VpnStatus() {
    }

    public static void addStateListener(StateListener listener) {
        listeners.add(listener);
        listener.updateState(lastLevel);
    }

    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    public static void updateState(ConnectionStatus level) {
        lastLevel = level;
        for (StateListener listener : listeners) {
            listener.updateState(level);
        }
    }

    public static ConnectionStatus getLastLevel() {
        return lastLevel;
    }
}
