/*
 * Checks client and server certificate chains against the platform's default trust store by
 * building a system trust manager on each call and delegating to it. A failure to obtain that
 * manager surfaces as a CertificateException, so the check rejects the chain rather than passing
 * it. getAcceptedIssuers falls back to an empty array in that case.
 */
package com.torrodor.tools;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class SocketFactoryTrustManager
    implements X509TrustManager
{

	final MySSLSocketFactory socketFactory;

    SocketFactoryTrustManager(MySSLSocketFactory factory)
    {
        socketFactory = factory;
    }

    /**
     * Initialising the factory with a null KeyStore loads the system's default CA certificates;
     * the loop returns the first X509TrustManager the factory offers.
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
        // Reached only when the factory returned no X509TrustManager.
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
        // Throws CertificateException when the chain does not lead to a trusted root, which aborts
        // the TLS handshake.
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
