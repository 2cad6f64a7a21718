/*
 * Checks certificate chains against the platform's default trust store. Each check creates a
 * system trust manager through TrustManagerFactory and delegates to it, so trust follows the
 * device's installed CA certificates. A missing manager or a factory error becomes a
 * CertificateException, which rejects the chain.
 */
package com.torrodor.tools;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TrustAllCertificates
    implements X509TrustManager
{

    /**
     * The default algorithm with a null KeyStore selects the system CA store; the loop returns the
     * first X509 manager found.
     */
    private static X509TrustManager platformTrustManager() throws CertificateException
    {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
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
        // A chain that does not lead to a trusted root makes this throw, ending the handshake.
        platformTrustManager().checkServerTrusted(ax509certificate, s);
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers()
    {
        try {
            return platformTrustManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            // An empty issuer list is returned instead of an exception because this interface
            // method cannot throw a checked exception.
            return new X509Certificate[0];
        }
    }
}
