/*
 * Validates client and server certificate chains by forwarding each call to the platform's default
 * X509 trust manager, looked up anew every time. Errors while obtaining that manager are rethrown
 * as CertificateException, so an unverifiable chain is rejected. getAcceptedIssuers returns an
 * empty array in that case.
 */
package com.torrodor.tools;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TrustAllManager
    implements X509TrustManager
{

    private static X509TrustManager platformTrustManager() throws CertificateException
    {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing null as the KeyStore makes the factory use the system's default trusted
            // certificates.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        // Reached only when none of the factory's managers handles X.509 certificates.
        throw new CertificateException("No X509TrustManager available");
    }

    @Override
    public final void checkClientTrusted(X509Certificate ax509certificate[], String s) throws CertificateException
    {
        platformTrustManager().checkClientTrusted(ax509certificate, s);
    }

    @Override
    public final void checkServerTrusted(X509Certificate ax509certificate[], String s) throws CertificateException
    {
        // A chain that does not end in a trusted root makes this throw, which aborts the TLS
        // handshake.
        platformTrustManager().checkServerTrusted(ax509certificate, s);
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers()
    {
        try {
            return platformTrustManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            return new X509Certificate[0];
        }
    }
}
