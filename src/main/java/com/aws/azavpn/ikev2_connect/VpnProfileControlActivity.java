/*
 * Starts or stops an IKEv2 VPN connection through VpnStateService and then finishes itself.
 * onCreate reads the credentials, remote id and certificate alias from the "DATA" preferences and
 * the gateway from the Best_server_Strong_Swan extra, then binds the service. The intent is acted
 * on once onServiceConnected has a service, or in onNewIntent if one is already bound. A
 * START_PROFILE intent builds a VpnProfile, packs it into a Bundle and asks the system for VPN
 * consent through VpnService.prepare; on approval the bundle goes to the service's connect. A
 * DISCONNECT intent tears the connection down, and the bound service sits in a static field so
 * isConnected can be queried from other classes.
 */
package com.aws.azavpn.ikev2_connect;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.aws.azavpn.R;

import java.util.UUID;

import org.matrixvpn.strongswan.data.VpnProfile;
import org.matrixvpn.strongswan.data.VpnType;
import org.matrixvpn.strongswan.logic.VpnStateService;

public class VpnProfileControlActivity extends AppCompatActivity {
    public static final String START_PROFILE = "org.matrixvpn.strongswan.action.START_PROFILE";
    public static final String DISCONNECT = "org.matrixvpn.strongswan.action.DISCONNECT";
    private static final String PROFILE_NAME = "PROFILE_NAME";
    private static final String PROFILE_REQUIRES_PASSWORD = "REQUIRES_PASSWORD";
    private static final String PROFILE_DISCONNECT = "DISCONNECT";
    private static final String PROFILE_RECONNECT = "RECONNECT";

    /**
     * Request code used both for the system consent activity and for the direct onActivityResult
     * call made when consent already exists.
     */
    private static final int PREPARE_VPN_SERVICE = 0;
    private static final String WAITING_FOR_RESULT = "WAITING_FOR_RESULT";
    private static final String DIALOG_TAG = "Dialog";


    /**
     * Static so isConnected and isConnected2 work without an instance; set in onServiceConnected
     * and cleared in onServiceDisconnected.
     */
    public static VpnStateService mService;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((VpnStateService.LocalBinder) service).getService();
            // Intent handling waits for the bind because both starting and stopping go through the
            // service.
            handleIntent();
        }
    };
    static Context context;
    static SharedPreferences sharedPreferences;
    String USER_NAME;
    String PASSWORD;
    String REMOTE_ID;
    String Best_server;
    /**
     * True while the consent activity is showing; saved across recreation so a second
     * prepareVpnService call only replaces mProfileInfo instead of launching another consent
     * screen.
     */
    private boolean mWaitingForResult;
    /**
     * Bundle of the profile awaiting consent, handed to the service in onActivityResult.
     */
    private Bundle mProfileInfo;

    String strong_swan_alias;
    CountDownTimer countdowntimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        sharedPreferences = getSharedPreferences("DATA", MODE_PRIVATE);
        // Missing keys become empty strings, so the profile built later never gets a null
        // username, password, remote id or alias from here.
        USER_NAME = sharedPreferences.getString("username_ipsec", "");
        PASSWORD = sharedPreferences.getString("password_ipsec", "");
        REMOTE_ID = sharedPreferences.getString("ipsec_server", "");
        strong_swan_alias = sharedPreferences.getString("ikev2_decrypted_alias", "");
        // Without this extra, a START_PROFILE intent starts nothing.
        Best_server = getIntent().getStringExtra("Best_server_Strong_Swan");
        if (Best_server != null) {
            Log.d("best_server", Best_server);
        }
        if (savedInstanceState != null) {
            mWaitingForResult = savedInstanceState.getBoolean(WAITING_FOR_RESULT, false);
        }
        bindService(new Intent(this, VpnStateService.class),
                mServiceConnection, Context.BIND_AUTO_CREATE);


    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
            outState.putBoolean(WAITING_FOR_RESULT, mWaitingForResult);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mServiceConnection);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent and its server replace the stored ones so that handleIntent() reads them.
        // Before binding, only the stored intent is kept until onServiceConnected.
        setIntent(intent);
        Best_server = intent.getStringExtra("Best_server_Strong_Swan");
        if (mService != null) {
            handleIntent();
        }
    }

    /**
     * Prepare the VpnService. If this succeeds, the connection attempt is initiated.
     *
     * @param profileInfo bundle with information of the profile to start
     */
    protected void prepareVpnService(Bundle profileInfo) {
        if (mWaitingForResult) {
            /* we already have a pending request for vpn preparation,
             * overwrite pending bundle */
            mProfileInfo = profileInfo;
            return;
        }
        Intent intent = null;
        try {
            // prepare returns an Intent when the user still has to grant VPN consent and null when
            // it is already granted. An IllegalStateException maps to the lockdown message and a
            // NullPointerException to the generic one; both open VpnNotSupportedError, which
            // finishes the activity when dismissed.
            intent = VpnService.prepare(this);
        } catch (IllegalStateException e) {
            VpnNotSupportedError.showWithMessage(this, R.string.vpn_not_supported_during_lockdown);
            return;
        } catch (NullPointerException e) {
            VpnNotSupportedError.showWithMessage(this, R.string.vpn_not_supported);
            return;
        }
        // Stored before consent is requested so onActivityResult finds it whether the result comes
        // from the system or from the direct call below.
        mProfileInfo = profileInfo;
        if (intent != null) {
            try {
                mWaitingForResult = true;
                startActivityForResult(intent, PREPARE_VPN_SERVICE);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, R.string.vpn_not_supported, Toast.LENGTH_SHORT).show();
                // With no consent activity available the flag is reset so a later attempt can
                // launch one; the activity stays open.
                mWaitingForResult = false;
            }
        } else {
            /* user already granted permission to use VpnService */
            onActivityResult(PREPARE_VPN_SERVICE, AppCompatActivity.RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For PREPARE_VPN_SERVICE, RESULT_OK with a pending bundle connects through the bound
        // service and finishes; if no service is bound the connect is skipped but the activity
        // still finishes. A refusal also finishes, except when the fragment manager has already
        // saved state, where it returns and leaves the activity open.
        switch (requestCode) {
            case PREPARE_VPN_SERVICE:
                mWaitingForResult = false;
                if (resultCode == AppCompatActivity.RESULT_OK && mProfileInfo != null) {
                    if (mService != null) {
                        mService.connect(mProfileInfo, true);
                    }
                    finish();
                } else {
                    if (getSupportFragmentManager().isStateSaved()) {
                        return;
                    }
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * False when no service is bound or it reports any error state; true only for State.CONNECTED,
     * so CONNECTING counts as not connected. free_server uses this to decide whether to attach its
     * list right away.
     */
    public static boolean isConnected() {
        if (mService == null) {
            return false;
        }
        if (mService.getErrorState() != VpnStateService.ErrorState.NO_ERROR) {
            return false;
        }
        Log.d("Ikev2_Connection_Status", "" + mService.getState());
        return mService.getState() == VpnStateService.State.CONNECTED;
    }

    /**
     * Same checks and result as isConnected, logged under a different tag.
     */
    public static boolean isConnected2() {
        if (mService == null) {
            return false;
        }
        if (mService.getErrorState() != VpnStateService.ErrorState.NO_ERROR) {
            return false;
        }
        // When mService is not null this will be return the status
        Log.d("Connecting_Status", "" + mService.getState());
        return mService.getState() == VpnStateService.State.CONNECTED;
    }

    /**
     * Packs the profile into the Bundle keys the service reads. When already connected, only
     * PROFILE_DISCONNECT is set (true if the active profile has the same UUID) and no start is
     * requested; otherwise the bundle goes on to the password check.
     */
    public void startVpnProfile(VpnProfile profile) {
        Bundle data = new Bundle();
        data.putString("_uuid", profile.getUUID().toString());
        data.putString("username", profile.getUsername());
        data.putString("password", profile.getPassword());
        data.putBoolean(PROFILE_REQUIRES_PASSWORD, profile.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS));
        data.putString(PROFILE_NAME, profile.getName());
        if (isConnected()) {
            data.putBoolean(PROFILE_DISCONNECT, mService.getProfile().getUUID().equals(profile.getUUID()));
        } else {
            startVpnProfile(data);
        }
    }

    private void startVpnProfile(Bundle data) {
        // A profile type that needs username and password is dropped without notice when no
        // password is present; anything else goes on to consent.
        if (data.getBoolean(PROFILE_REQUIRES_PASSWORD) &&
                data.getString("password") == null) {
            /* a password is required but none is saved */
            return;
        }
        prepareVpnService(data);
    }

    /**
     * Builds the only profile this activity starts: IKEv2 EAP to the Best_server gateway with the
     * stored credentials, remote id and certificate alias. The id and UUID are fixed, so every
     * profile made here shares one UUID and the comparison in startVpnProfile(VpnProfile) sees
     * them as the same profile.
     */
    private void startVpnProfile(Intent intent) {
        if (Best_server != null) {
            VpnProfile startProfile = new VpnProfile();
            startProfile.setId(1L);
            startProfile.setUUID(UUID.fromString("5565c7cf-3f4d-4b1d-8da1-1842963e2a4e"));
            startProfile.setName("Example Tunnel");
            startProfile.setGateway(Best_server);
            startProfile.setVpnType(VpnType.IKEV2_EAP);
            startProfile.setUsername(USER_NAME);
            startProfile.setPassword(PASSWORD);
            startProfile.setCertificateAlias(strong_swan_alias);
            startProfile.setUserCertificateAlias(null);
            startProfile.setMTU(null);
            startProfile.setPort(null);
            startProfile.setSplitTunneling(null);
            startProfile.setLocalId(null);
            startProfile.setRemoteId(REMOTE_ID);
            startProfile.setExcludedSubnets(null);
            startProfile.setSelectedAppsHandling(VpnProfile.SelectedAppsHandling.SELECTED_APPS_DISABLE);
            startProfile.setSelectedApps("");
            startProfile.setNATKeepAlive(null);
            startProfile.setFlags(0);
            startProfile.setIkeProposal(null);
            startProfile.setIkeProposal(null);
            startProfile.setDnsServers(null);
            startVpnProfile(startProfile);
        }
    }

    /**
     * When bound, a CONNECTED or CONNECTING state is disconnected before finishing and any other
     * state just finishes; when not bound the activity stays open.
     */
    private void disconnect(Intent intent) {
        if (mService != null) {
            if (mService.getState() == VpnStateService.State.CONNECTED) {
                mService.disconnect();
                finish();

            } else if (mService.getState() == VpnStateService.State.CONNECTING) {
                mService.disconnect();
                finish();
            } else {
                finish();
            }
        }
    }

    /**
     * Dispatches on the action of the current intent; any other action leaves the activity as it
     * is.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        if (START_PROFILE.equals(intent.getAction())) {
            startVpnProfile(intent);
        } else if (DISCONNECT.equals(intent.getAction())) {
            disconnect(intent);
        }
    }

    /**
     * Non-cancelable error dialog whose message resource id travels in its arguments so it
     * survives recreation; confirming or cancelling it finishes the host activity.
     */
    public static class VpnNotSupportedError extends AppCompatDialogFragment {
        static final String ERROR_MESSAGE_ID = "org.matrixvpn.strongswan.VpnNotSupportedError.MessageId";

        public static void showWithMessage(AppCompatActivity activity, int messageId) {
            Bundle args = new Bundle();
            args.putInt(ERROR_MESSAGE_ID, messageId);

            VpnNotSupportedError dialog = new VpnNotSupportedError();
            dialog.setArguments(args);
            dialog.show(activity.getSupportFragmentManager(), DIALOG_TAG);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int msgId = getArguments().getInt(ERROR_MESSAGE_ID);
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.vpn_not_supported_title)
                    .setMessage(msgId)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, whichButton) ->
                            VpnNotSupportedError.this.getActivity().finish())
                    .create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            getActivity().finish();
        }
    }
}
