/*
 * Apache HttpClient SSL socket factory that creates sockets from its own SSLContext instead of the
 * one the superclass builds, while still using the superclass's hostname verifier. One constructor
 * initializes that context with a SocketFactoryTrustManager; the other adopts a context supplied
 * by the caller.
 */
package com.torrodor.tools;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class MySSLSocketFactory extends SSLSocketFactory {  
		  
	        /**
	         * Created before either constructor body runs, which is why both constructors declare
	         * NoSuchAlgorithmException; the second constructor replaces it.
	         */
	        SSLContext sslContext = SSLContext.getInstance("TLS");  
		  
	        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {  
	            super(truststore);  
		  
	            TrustManager tm = new SocketFactoryTrustManager(this);  
	            sslContext.init(null, new TrustManager[] { tm }, null);  
	        }  
		  
	        public MySSLSocketFactory(SSLContext context) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {  
	            // The cast selects the KeyStore overload among the superclass constructors.
	            super((KeyStore)null);  
	            sslContext = context;  
	        }  
		  
	        @Override  
	        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {  
	            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);  
	            // Runs after TLS is layered over the existing connection; a host mismatch makes
	            // verify throw, and the socket is not returned.
	            getHostnameVerifier().verify(host, sslSocket);  
	            return sslSocket;  
	        }  
		  
	        @Override  
	        public Socket createSocket() throws IOException {  
	            // Returns an unconnected socket from the same context; the caller connects it.
	            return sslContext.getSocketFactory().createSocket();  
	        }  
	    }
