/*
 * Checks that a host name matches a server certificate by passing every call straight to the
 * library's browser-compatible verifier, so all four overloads apply the same matching rules. The
 * boolean overload reports a mismatch by returning false. The void overloads report it by throwing
 * SSLException, or IOException for the socket form.
 */
package com.torrodor.tools;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

final class PermissiveHostnameVerifier
    implements X509HostnameVerifier
{

    @Override
    public final boolean verify(String s, SSLSession sslsession)
    {
        return SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(s, sslsession);
    }

    @Override
    public final void verify(String s, SSLSocket sslsocket) throws IOException
    {
        SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(s, sslsocket);
    }

    @Override
    public final void verify(String s, String as[], String as1[]) throws SSLException
    {
        SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(s, as, as1);
    }

    @Override
    public final void verify(String s, X509Certificate x509certificate) throws SSLException
    {
        SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(s, x509certificate);
    }
}
