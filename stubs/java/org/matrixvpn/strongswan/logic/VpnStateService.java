// Stand-in for the IKEv2 engine's state service: no device here, so a profile with the needed
// credentials goes CONNECTING, then CONNECTED on the main looper.
package org.matrixvpn.strongswan.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.matrixvpn.strongswan.data.VpnProfile;
import org.matrixvpn.strongswan.data.VpnType;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStateService extends Service {
    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    public enum ErrorState {
        NO_ERROR,
        AUTH_FAILED
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<VpnStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile State state = State.DISABLED;
    private volatile ErrorState errorState = ErrorState.NO_ERROR;
    private volatile VpnProfile profile;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerListener(VpnStateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    public State getState() {
        return state;
    }

    public ErrorState getErrorState() {
        return errorState;
    }

    public VpnProfile getProfile() {
        return profile;
    }

    /**
     * Unlike strongSwan, which hands the profile to CharonVpnService and gets its states from the
     * native daemon, this stub fakes the connection. A required but empty password gives
     * AUTH_FAILED at once. Otherwise the state is CONNECTING now and CONNECTED on a later
     * main-looper turn, and the type is always IKEV2_EAP.
     */
    public void connect(Bundle profileInfo, boolean fromScratch) {
        String password = profileInfo.getString("password");
        if (profileInfo.getBoolean("REQUIRES_PASSWORD") && (password == null || password.isEmpty())) {
            state = State.DISABLED;
            errorState = ErrorState.AUTH_FAILED;
            notifyListeners();
            return;
        }
        final VpnProfile started = new VpnProfile();
        started.setUUID(UUID.fromString(profileInfo.getString("_uuid")));
        started.setName(profileInfo.getString("PROFILE_NAME"));
        started.setUsername(profileInfo.getString("username"));
        started.setPassword(password);
        started.setVpnType(VpnType.IKEV2_EAP);
        profile = started;
        errorState = ErrorState.NO_ERROR;
        state = State.CONNECTING;
        notifyListeners();
        mainHandler.post(() -> {
            // skipped when disconnect() or another connect() came in between
            if (profile == started && state == State.CONNECTING) {
                state = State.CONNECTED;
                notifyListeners();
            }
        });
    }

    /**
     * Drops to DISABLED at once and never passes through DISCONNECTING.
     */
    public void disconnect() {
        state = State.DISABLED;
        profile = null;
        notifyListeners();
    }

    private void notifyListeners() {
        Runnable tell = () -> {
            for (VpnStateListener listener : listeners) {
                listener.stateChanged();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            tell.run();
        } else {
            mainHandler.post(tell);
        }
    }
}
