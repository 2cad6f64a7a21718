/*
 * Sends a form-encoded HTTPS POST and returns the response body as text. Each call builds its own
 * HTTP client, registers MySSLSocketFactory over a default TLS context for port 443, and shuts the
 * client's connection manager down when done, so nothing is reused between calls. Failures come
 * back as a null result, except keystore errors, which reach the caller unchecked.
 */
package com.torrodor.tools;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class SSLWebService {
		
		
		public static final String sendHttpsRequestByPost(String url, Map<String,String> map) {  
		    String result = null;  
		    
		    DefaultHttpClient client = new DefaultHttpClient();
		     
		    //ssl https
		    try {
		    	
		    	SSLContext sslcontext = SSLContext.getInstance("TLS");  
		     
		    	// Null arguments select the platform's default key managers, trust managers and
		    	// random source.
		    	sslcontext.init(null, null, null);  
		     
		    	// Uses the context-taking constructor, so this context decides the certificate
		    	// checks; the verifier set next is the one createSocket applies.
		    	SSLSocketFactory sf = new MySSLSocketFactory(sslcontext);
		        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);  
		                         
		    	/* Set the SSLSocketFactory */
		    	Scheme httpsScheme = new Scheme("https", sf, 443);
		    	// Registering under "https" sends every https URL in this client through
		    	// MySSLSocketFactory.
		    	client.getConnectionManager().getSchemeRegistry().register(httpsScheme);             
		    	
		        HttpPost httpPost = new HttpPost(url);
		 
		        //参数
		        List<NameValuePair> nvps = new ArrayList<NameValuePair>();  
		        
		    	// A null map throws NullPointerException here. Each entry becomes one name/value
		    	// pair in the map's iteration order; for example, {a=1, b=x y} is sent as
		    	// a=1&b=x+y.
		    	for(Map.Entry<String, String> mapItem: map.entrySet()) {
		        	nvps.add(new BasicNameValuePair(mapItem.getKey(), (String)mapItem.getValue()));
		    	} 
		         
		        
		        httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));   
		        // The body is returned for any status code, because the status line is not
		        // checked.
		        HttpResponse response = client.execute(httpPost);  
		        HttpEntity entity = response.getEntity();  
		        if (entity != null) {  
		            // Decodes with the charset the entity declares, or with UTF-8 when it declares
		            // none.
		            result = EntityUtils.toString(entity, HTTP.UTF_8);  
		        }  
		    } catch (KeyManagementException e) {  
		        e.printStackTrace();  
		    } catch (NoSuchAlgorithmException e) {  
		        e.printStackTrace();  
		    } catch (UnsupportedEncodingException e) {  
		        e.printStackTrace();  
		    } catch (ClientProtocolException e) {  
		        e.printStackTrace();  
		    } catch (ParseException e) {  
		        e.printStackTrace();  
		    } catch (IOException e) {  
		        e.printStackTrace();  
		    } catch (KeyStoreException | UnrecoverableKeyException e) {  
		        // propagated to the caller unchanged
		        throw SSLWebService.<RuntimeException>rethrowUnchecked(e);  
		    }  
		    finally {
		    	// Runs on every path, including the rethrow, so the client's connections are
		    	// released after each call.
		    	client.getConnectionManager().shutdown();
		    }
		     
		    return result;  
		}  
		
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		    throw (T) thrown;
		}
		 	
	}
