// Stand-in for the IKEv2 engine's CA certificate cache, filled from the "LocalCertificateStore"
// KeyStore.
package org.matrixvpn.strongswan.logic;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TrustedCertificateManager {
    private static TrustedCertificateManager instance;

    private Map<String, X509Certificate> caCertificates;

    private TrustedCertificateManager() {
    }

    public static synchronized TrustedCertificateManager getInstance() {
        if (instance == null) {
            instance = new TrustedCertificateManager();
        }
        return instance;
    }

    /** Reloads the CA certificates from the "LocalCertificateStore" KeyStore. */
    public synchronized void reset() {
        // Only the "LocalCertificateStore" KeyStore is read here, whereas strongSwan's manager
        // also loads the system CA store.
        try {
            caCertificates = load();
        } catch (GeneralSecurityException | IOException e) {
            caCertificates = Collections.emptyMap();
        }
    }

    private static Map<String, X509Certificate> load() throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("LocalCertificateStore");
        store.load(null, null);
        Map<String, X509Certificate> certificates = new HashMap<>();
        for (String alias : Collections.list(store.aliases())) {
            Certificate certificate = store.getCertificate(alias);
            if (certificate instanceof X509Certificate) {
                certificates.put(alias, (X509Certificate) certificate);
            }
        }
        return certificates;
    }
}
