// Stand-in for the IKEv2 engine's local certificate KeyStore: certificate entries only, held in
// memory and shared by every instance, each under "local:" + SHA-1 of its encoding.
package org.matrixvpn.strongswan.security;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalCertificateKeyStoreSpi extends KeyStoreSpi {
    /**
     * Certificates are kept in memory only and are lost when the process ends, while strongSwan's
     * local store writes each certificate to a file.
     */
    private static final Map<String, Certificate> CERTIFICATES = new ConcurrentHashMap<>();

    private static String aliasOf(Certificate cert) throws CertificateEncodingException, NoSuchAlgorithmException {
        StringBuilder alias = new StringBuilder("local:");
        for (byte b : MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())) {
            alias.append(String.format("%02x", b & 0xff));
        }
        return alias.toString();
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return CERTIFICATES.get(alias);
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("key entries are not supported");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("key entries are not supported");
    }

    // The given alias is ignored: entries are named after the certificate itself.
    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        try {
            CERTIFICATES.put(aliasOf(cert), cert);
        } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
            throw new KeyStoreException(e);
        }
    }

    @Override
    public void engineDeleteEntry(String alias) {
        CERTIFICATES.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(new ArrayList<>(CERTIFICATES.keySet()));
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return CERTIFICATES.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return CERTIFICATES.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return false;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return CERTIFICATES.containsKey(alias);
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        try {
            String alias = aliasOf(cert);
            return CERTIFICATES.containsKey(alias) ? alias : null;
        } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }
}
