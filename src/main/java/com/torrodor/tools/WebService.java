/*
 * Fetches a URL with the Apache HTTP client. getHttpData first checks for an active network.
 * loadHttpData then sends a form POST when parameters are given, or a GET when they are null, and
 * reads the body of a 200 response as text. The result is a StringBuffer on success and a String
 * starting with "Connection Fail" otherwise, so callers must test its type. checkConnect and its
 * two wrappers report whether a given network type is connected.
 */
package com.torrodor.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torrodor.lib.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WebService {


	public static Object getHttpData(Context context,String URL,String[][] ParaVal) {
		// With no available network the request is never attempted and the fixed failure string is
		// returned.
		if (isConnect(context))
			return loadHttpData(URL, ParaVal);
		else
			return "Connection Fail No Network Connection";
	}

	// Registers an https scheme on the client's connection manager; returns null on failure.
	private static HttpClient createTrustingClient(HttpClient httpClient) {
		  try {
			    // A new TLS context is built on each call. Any setup exception lands in the empty
			    // catch, so the caller gets null.
			    SSLContext sslcontext = SSLContext.getInstance("TLS");
			    // default trust managers verify the server's certificate chain
			    sslcontext.init(null, null, null);
			    SSLSocketFactory sf = new MySSLSocketFactory(sslcontext);
			    sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			    
		        ClientConnectionManager ccm = httpClient.getConnectionManager();
		        SchemeRegistry sr = ccm.getSchemeRegistry();
		        // Replacing the https entry on port 443 and building the new client from the same
		        // connection manager and params keeps the caller's timeouts.
		        sr.register(new Scheme("https", sf, 443));
		        return new DefaultHttpClient(ccm, httpClient.getParams());
		  } catch (Exception e) {
		    }
		      return null;
		  }

	
	public static Object loadHttpData(String URL,String[][] ParaVal) {
		
		HttpResponse HttpResponse = null;
		StringBuffer RtnBuf = null;
		String RtnString = null;
		
		HttpParams httpParameters = new BasicHttpParams();
  		// Timeouts are in milliseconds: 20 seconds to connect and 65 seconds of silence while
  		// reading. Socket buffers are 8192 bytes.
  		int timeoutConnection = 20000;
  		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
  		int timeoutSocket = 65000;
  		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
  		HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
		// HttpClient is null when createTrustingClient fails; execute then throws a
		// NullPointerException that the generic catch only logs.
		HttpClient HttpClient = createTrustingClient(new DefaultHttpClient(httpParameters));
		// A non-null ParaVal selects POST even with no rows, which sends an empty form body; null
		// selects GET.
		if (ParaVal != null) {
			try {
				// 創建一個POST方式的HTTPRequest
				HttpPost HttpPost = new HttpPost(URL);
				// 有參數要加入 POST 中
				if (ParaVal != null) {
					// 要加入的參數 List
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					for (int i = 0; i < ParaVal.length; i++) {
						// Each row needs a name then a value. For example, {{"id","7"},{"q","a
						// b"}} is sent as id=7&q=a+b in UTF-8. Extra entries are ignored; a
						// shorter row throws, which is logged and leaves no response.
						nvps.add(new BasicNameValuePair(ParaVal[i][0], ParaVal[i][1]));
					}
					// Post 的內容
					HttpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				}
				HttpResponse = HttpClient.execute(HttpPost);
			} catch (ClientProtocolException e) {
				DebugLog.logShow("HttpPost, ClientProtocolException " + e);
			} 
			catch (IOException e) {
				DebugLog.logShow("HttpPost, IOException " + e);
			}
			catch (Exception e) {
				DebugLog.logShow("HttpPost, Exception " + e);
			}
			finally {
				// The URL is logged whether or not the request succeeded.
				DebugLog.logShow("HttpPost, " + URL);
			}
		} 
		else {
			try {
				HttpResponse = HttpClient.execute(new HttpGet(URL));
			} catch (ClientProtocolException e) {
				DebugLog.logShow("HttpGet, ClientProtocolException " + e);
			} 
			catch (IOException e) {
				DebugLog.logShow("HttpGet, IOException " + e);
			}
			catch (Exception e) {
				DebugLog.logShow("HttpGet, Exception " + e);
			}
			finally {
				DebugLog.logShow("HttpGet, " + URL);
			}
		}
		
		try {
			// If the request failed above, HttpResponse is still null; reading the status then
			// throws a NullPointerException that ends in "Connection Fail L4".
			int StatusCode = HttpResponse.getStatusLine().getStatusCode();
			if (StatusCode == HttpStatus.SC_OK) {
				// For example, a Content-Type of "text/html; charset=UTF-8" selects UTF-8. No
				// header, or no charset parameter, keeps ISO-8859-1.
				String charset = "ISO-8859-1";
				//使用response之charset，若沒有使用預設值("ISO-8859-1")
				if(HttpResponse.getEntity().getContentType() != null) {
					HeaderElement[] values = HttpResponse.getEntity().getContentType().getElements();
					if (values.length > 0) {
						NameValuePair param = values[0].getParameterByName("charset");
						if (param != null) {
							charset = param.getValue();
						}
					}
				}
				// An unknown charset name makes InputStreamReader throw
				// UnsupportedEncodingException, reported as "Connection Fail L1".
				BufferedReader reader = new BufferedReader(new InputStreamReader(HttpResponse.getEntity().getContent(),
						charset));
				try {
					RtnBuf = new StringBuffer();
					String LineBuf = reader.readLine();
					while (LineBuf != null) {
						// readLine strips line endings, so "\n" is added back to each line. CRLF
						// bodies come out with LF only, and a body without a final newline gains
						// one.
						RtnBuf.append(LineBuf + "\n");
						LineBuf = reader.readLine();
					}
				} finally {
					reader.close();
				}
				// The finally block still runs after this return and shuts the connection manager
				// down, so the body must be fully read before returning.
				return RtnBuf;
			} else {
				// For example, a 404 response returns "Connection Fail StatusCode 404" and the
				// body is not read.
				RtnString = "Connection Fail StatusCode " + HttpResponse.getStatusLine().getStatusCode();
				DebugLog.logShow(RtnString);
			}
		} 
		catch (UnsupportedEncodingException e) {
			RtnString = "Connection Fail L1";
			DebugLog.logShow("LoadData, UnsupportedEncodingException " + e);
		}
		catch (IllegalStateException e) {
			RtnString = "Connection Fail L2";
			DebugLog.logShow("LoadData, IllegalStateException " + e);
		} 
		catch (IOException e) {
			RtnString = "Connection Fail L3";
			DebugLog.logShow("LoadData, IOException " + e);
		}
		catch (Exception e) {
			RtnString = "Connection Fail L4";
			DebugLog.logShow("LoadData, Exception " + e);
		}
		finally {
			// A new client is built per call, so shutting its manager down closes only this
			// request's connections.
			if (HttpClient != null)
				HttpClient.getConnectionManager().shutdown();
		}
		
		return RtnString;
	}

	public static boolean checkConnect(Context context, int Type) {
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the CONNECTED state counts. CONNECTING or SUSPENDED return false, as does a type
		// with no NetworkInfo.
		NetworkInfo activeNetwork = conMgr.getNetworkInfo(Type);
		return activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED;
	}

	public static boolean isConnectMobileNetwork(Context context) {
		return checkConnect(context, ConnectivityManager.TYPE_MOBILE);
	}

	public static boolean isConnectWIFI(Context context) {
		return checkConnect(context, ConnectivityManager.TYPE_WIFI);
	}

	public static boolean isConnect(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// isAvailable reports whether connectivity is possible, not whether it is established,
		// unlike the CONNECTED test in checkConnect.
		if (conMgr.getActiveNetworkInfo() != null)
			return conMgr.getActiveNetworkInfo().isAvailable();
		else
			return false;
	}

}
