/*
 * Static helpers for HTTP traffic and small conversions. httpPost prepends a random salt to the
 * body and AES-encrypts it with a key from CustomEncryption. It adds version, timestamp and
 * signature headers, writes the ciphertext and returns only the status code, or -1. httpGet sends
 * the same version, timestamp and signature headers with no body, reads the response or error
 * stream and reports outcome and text as map entries. sendMsg hands results to a Handler and
 * getStringFromJson pulls one field from JSON text, while every literal passes through
 * decodeString first.
 */
package com.tencent.qnet.common;

import android.app.Application;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tencent.qnet.R;
import com.tencent.qnet.encrypt.CommonEncryption;
import com.tencent.qnet.encrypt.CustomEncryption;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.global.QnetGlobalDefine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

public class HttpProcessor {
	/**
	 * Sets what to 1 and carries the text in obj before queueing; once sent, the Message belongs
	 * to the handler's queue and the caller must not reuse it.
	 */
	public static void sendMsg(Handler handler, Message msg, String data) {
		msg.what = 1;
			msg.obj = data;
		handler.sendMessage(msg);

	}
	/**
	 * Hashes the password's default-charset bytes with the algorithm named by decodeString and
	 * returns the hex digest; any exception, including a null password, yields the empty string
	 * instead of propagating.
	 */
	public static String md5Password(String password) {
	        try {
	            MessageDigest digest = MessageDigest.getInstance(decodeString("").intern());
	            byte[] result = digest.digest(password.getBytes());
	            StringBuffer buffer = new StringBuffer();
	            // hex-encode the digest, padding single digits
	            for (byte b : result) {
	                // Masking with 0xff turns the signed byte into 0..255, so byte -1 prints as
	                // "ff" rather than "ffffffff".
	                int number = b & 0xff;
	                String str = Integer.toHexString(number);
	                // toHexString drops leading zeros, e.g. byte 10 gives "a", so a prefix from
	                // decodeString is appended first.
	                if (str.length() == 1) {
	                    buffer.append(decodeString("").intern());
	                }
	                buffer.append(str);
	            }
	            return buffer.toString();
	        } catch (NoSuchAlgorithmException e) {
	            e.printStackTrace();
	            return "";
	        } catch (Exception e) {
	            e.printStackTrace();
	            return "";
	        }
	 }
	/**
	 * Same as the String overload, but obj holds a List, so receivers must check the type of obj
	 * before casting.
	 */
	public static void sendMsg(Handler handler, Message msg, List datalist) {
		msg.what = 1;
			msg.obj = datalist;
		handler.sendMessage(msg);

	}
	/**
	 * Only the status code comes back; the response body is never read.
	 */
	public static int httpPost(String urlString, String params){

		HttpURLConnection urlConn = null;
		// Stays -1 whenever an exception is caught before getResponseCode returns.
		int resultCode = -1;
		long timeStamp = 0;
		try{
			// prefix a random salt and encrypt the body with AES
			String paramsTmp = CustomEncryption.getRandom20bytesSalt() + params;
			byte[] key = CustomEncryption.getAESKey();
			String paramsEnc = CommonEncryption.aes128EcbEncrypt(key, paramsTmp);
			// Taken after encryption; the same value goes into its header and into the signature,
			// so both must come from this one variable.
			timeStamp = System.currentTimeMillis();
			URL url = new URL(urlString);
			urlConn=(HttpURLConnection) url.openConnection();
			// The HttpsURLConnection casts run only when the URL protocol matches the decodeString
			// value, ignoring case, and only outside release mode.
			if(!QnetApplication.ReleaseMode() && decodeString("").intern().equalsIgnoreCase(url.getProtocol()))
            {
                // outside release mode use the custom SSL socket factory and hostname verifier
                ((HttpsURLConnection)urlConn).setSSLSocketFactory(SSLSocketClient.getSSLSocketFactory());
                ((HttpsURLConnection)urlConn).setHostnameVerifier(SSLSocketClient.getHostnameVerifier());
            }
			urlConn.setRequestMethod(decodeString("").intern());
			urlConn.setRequestProperty(decodeString("").intern(), decodeString("").intern());
			// Uses the same default-charset getBytes as the write below, so the declared length
			// equals the number of bytes sent.
			urlConn.setRequestProperty(decodeString("").intern(), String.valueOf(paramsEnc.getBytes().length));
			urlConn.setRequestProperty(decodeString("").intern(), GlobalSettings.getInstance().appVersion);
			urlConn.setRequestProperty(decodeString("").intern(), String.valueOf(timeStamp));
			// The signature covers timestamp, app version and ciphertext, so changing any of them
			// after this line breaks the match.
			urlConn.setRequestProperty(decodeString("").intern(), CustomEncryption.createEncInfoSign(String.valueOf(timeStamp), GlobalSettings.getInstance().appVersion, paramsEnc));
			urlConn.setDoInput(true);       //allow Input
			urlConn.setDoOutput(true);      //allow Output
			// getOutputStream connects, so every request property must be set before this line;
			// setting one afterwards throws IllegalStateException.
			urlConn.getOutputStream().write(paramsEnc.getBytes());
			// Any status, including 4xx and 5xx, is returned as-is rather than treated as an
			// exception.
			resultCode=urlConn.getResponseCode();


		    } catch (MalformedURLException e) {
			Log.e(GlobalSettings.LOG_TAG, decodeString("").intern() +  e.getMessage());
			resultCode=-1;
		    } catch (IOException e) {
			Log.e(GlobalSettings.LOG_TAG, decodeString("").intern() + e.getMessage());
			resultCode=-1;
		    } catch (Exception e) {
			Log.e(GlobalSettings.LOG_TAG, decodeString("").intern() + e.getMessage());
			resultCode=-1;
		    } finally {
			// Runs on success and failure alike; urlConn is null only if the failure came before
			// openConnection.
			if (urlConn != null) {
			    urlConn.disconnect();
			}
		    }

			return resultCode;

	}

	/**
	 * On success the map gets a HTTP_RESP_SUCCESS status and the body under keys from
	 * decodeString. readLine strips line ends, so appendNewLine false joins "a\nb" into "ab",
	 * while true gives "a\nb\n".
	 */
	public static HashMap<String, String> httpGet(String urlString, boolean appendNewLine){
		HashMap<String, String> httpResp= new HashMap<String, String>();
		HttpURLConnection urlConn = null;
		long timeStamp = 0;
		try{
			timeStamp = System.currentTimeMillis();
			URL url = new URL(urlString);
			urlConn=(HttpURLConnection) url.openConnection();
			if(!QnetApplication.ReleaseMode() && decodeString("").intern().equalsIgnoreCase(url.getProtocol()))
            {
                // outside release mode use the custom SSL socket factory and hostname verifier
                ((HttpsURLConnection)urlConn).setSSLSocketFactory(SSLSocketClient.getSSLSocketFactory());
                ((HttpsURLConnection)urlConn).setHostnameVerifier(SSLSocketClient.getHostnameVerifier());
            }

			urlConn.setRequestMethod(decodeString("").intern());
			try {
				// connect timeout comes from the application's string resources
				Application ctx =(Application) Class.forName(decodeString("").intern()).getMethod(decodeString("").intern()).invoke(null);
				String timeOutThread=ctx.getResources().getString(R.string.httpTimeOutThread);
				urlConn.setConnectTimeout(Integer.valueOf(timeOutThread));
			} catch (Exception e) {
				Log.e(GlobalSettings.LOG_TAG, decodeString("").intern() +  e.getMessage());
		  }


			urlConn.setRequestProperty(decodeString("").intern(), GlobalSettings.getInstance().appVersion);
			urlConn.setRequestProperty(decodeString("").intern(), String.valueOf(timeStamp));
			// The signature is computed with an empty body because a GET sends none.
			urlConn.setRequestProperty(decodeString("").intern(), CustomEncryption.createEncInfoSign(String.valueOf(timeStamp), GlobalSettings.getInstance().appVersion, ""));
			urlConn.setDoInput(true);       //allow Input
			StringBuilder sb = new StringBuilder();
	        String line;
	        BufferedReader reader;
		        // getInputStream throws for codes of 400 and above, so those bodies are read from
		        // getErrorStream; either way the status stored is HTTP_RESP_SUCCESS, so callers
		        // must inspect the body text.
		        if (urlConn.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
		            reader = new BufferedReader(new InputStreamReader(urlConn.getErrorStream()));
		        }
		        else {
		            reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
		        }

	        while((line=reader.readLine()) != null){
	            sb.append(line);
	            if(appendNewLine)
	            	sb.append('\n');
	        }
	        line = sb.toString();
	        httpResp.put(decodeString("").intern(), QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_SUCCESS.toString());
	        httpResp.put(decodeString("").intern(), line);
		    } catch (ConnectTimeoutException e) {
				httpResp.put(decodeString("").intern(), QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_TIMEOUT.toString());
		    	Log.e(GlobalSettings.LOG_TAG, decodeString("").intern() + e.getMessage());
		    } catch (SocketTimeoutException e) {
				httpResp.put(decodeString("").intern(), QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_TIMEOUT.toString());
		    	Log.e(GlobalSettings.LOG_TAG, decodeString("").intern() + e.getMessage());
		    } catch (MalformedURLException e) {
			e.printStackTrace();
                        httpResp.put(decodeString("").intern(), QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_UNDEFINED.toString());
		    } catch (IOException e) {
			e.printStackTrace();
			Log.e(GlobalSettings.LOG_TAG, decodeString("").intern() + e.getMessage());
			// Outside release mode, an IOException whose class name equals a decodeString value is
			// reported as success: the map is cleared and refilled with two entries from
			// decodeString.
			if(e.getClass().getName().equals(decodeString("").intern()) && !QnetApplication.ReleaseMode()){
				httpResp.clear();
				httpResp.put(decodeString("").intern(), QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_SUCCESS.toString());
				httpResp.put(decodeString("").intern(), decodeString("").intern());
		    }
			else{
				httpResp.put(decodeString("").intern(), QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_UNDEFINED.toString());
			}
		    } catch (Exception e) {
		    	e.printStackTrace();
			Log.e(GlobalSettings.LOG_TAG, decodeString("").intern()+  e.getMessage());
			httpResp.put(decodeString("").intern(), QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_UNDEFINED.toString());
		    } finally {
			if (urlConn != null) {
			    urlConn.disconnect();
			}
		    }

			return httpResp;
	}
	/**
	 * Same as httpGet with appendNewLine false.
	 */
	public static HashMap<String, String> httpGet(String urlString){
		return httpGet(urlString,false);
	}
	/**
	 * Returns the value under key, or "" when the key is missing, the text is not valid JSON or
	 * the value is empty.
	 */
	public static String getStringFromJson(String line,String key){

		String value="";
		try{
			JSONObject  jsonObject = new JSONObject(line);
			value=jsonObject.getString(key);
			if(value!=null & value.length()!=0)
				return value;
			else
				return "";
		} catch (Exception e) {
			e.printStackTrace();
		Log.e(GlobalSettings.LOG_TAG, decodeString("").intern()+  e.getMessage());
		return "";
		}
	}
	/**
	 * Each character is transformed by position mod 4: XOR with one of three constants at
	 * positions 0 to 2, bitwise complement at position 3, and each result is cast to a 16-bit
	 * char.
	 */
	private static String decodeString(String input) {
		StringBuilder sb=new StringBuilder();
		char[] key = input.toCharArray();
		for (int j = 0; j < key.length; j++) {
		   switch (j % 4) {
		   case 0:
		    sb.append((char)(key[j] ^ 0x393fd));
		    break;
		   case 1:
		    sb.append((char)(key[j] ^ 0x58396b5b));
		    break;
		   case 2:
		    sb.append((char)(key[j] ^ 0xdb04a3b6));
		    break;
		   default:
			sb.append((char)(~key[j]));
		    break;
		   }
		  }
		 return sb.toString();
	}
	/**
	 * Non-static inner class, so each instance needs an enclosing HttpProcessor; it pairs a state
	 * code with data text.
	 */
	public class HttpResponse
	{
		public HttpResponse(int state, String data)
		{
			this.state = state;
			this.data = data;
		}
		public int state;
		public String data;
		/**
		 * Uses the same per-position scheme as decodeString, with different XOR constants.
		 */
		private static String decodeText(String input) {
			StringBuilder sb=new StringBuilder();
			char[] key = input.toCharArray();
			for (int j = 0; j < key.length; j++) {
			   switch (j % 4) {
			   case 0:
			    sb.append((char)(key[j] ^ 0x2c3fd));
			    break;
			   case 1:
			    sb.append((char)(key[j] ^ 0x56c9a309));
			    break;
			   case 2:
			    sb.append((char)(key[j] ^ 0xdf104ae9));
			    break;
			   default:
				sb.append((char)(~key[j]));
			    break;
			   }
			  }
			 return sb.toString();
		}
	}
}
