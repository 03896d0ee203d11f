// Stand-in for the IKEv2 engine's application class: it hosts the local certificate provider.
package org.matrixvpn.strongswan.logic;

import android.app.Application;

import org.matrixvpn.strongswan.security.LocalCertificateKeyStoreProvider;

import java.security.Security;

public class StrongSwanApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // addProvider ignores a provider whose name is already installed, so this registers once
        Security.addProvider(new LocalCertificateKeyStoreProvider());
    }
}
