/*
 * Syncs network profiles with a remote server over HTTP. The add, update and delete methods each
 * build a JSON body from a profile or an id, POST it, and report success only on HTTP 200.
 * QueryRemoteProposal builds a GET URL from an IP and the optional preSetUserName, and parses the
 * returned JSON array into NetProfile objects keyed by trimmed ID. On a non-success status it
 * notifies MainActivity's sync handler instead. QueryVersionUpdate does a similar GET and returns
 * the raw body. Every URL suffix, JSON key, date pattern and log text passes through decodeString.
 */
package com.tencent.qnet.profile;

import android.net.Uri;
import android.os.Message;
import android.util.Log;

import com.google.gson.JsonObject;
import com.tencent.qnet.common.HttpProcessor;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetGlobalDefine;
import com.tencent.qnet.global.ServerHelper;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.ui.MainActivity;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalNetProposal {	
	/**
	 * Optional user name that QueryRemoteProposal appends to its URL; a null or blank value leaves
	 * it out. It is static and unsynchronized, so every caller shares it, and it must be set
	 * before a query to affect that query.
	 */
	public static String preSetUserName = null;
	public static boolean AddProposalToServer(String ipAddr, NetProfile profile)
	{
		// A null profile yields true without sending any request, whereas the update and delete
		// guards return false.
		if(profile == null) return true;
		boolean result = true;		
		String url = ServerHelper.getServerUrlPrefix()+decodeString("").intern();
		try {
			String profileName = profile.Name;
			String profileId = profile.ID;
			String profileDesc = profile.Desc;
			String selected = String.valueOf(profile.Selected);
			String preset = String.valueOf(profile.Preset);
			
			// UpdateTime is formatted with the same decoded pattern that QueryRemoteProposal uses
			// to parse it back, so the two must stay in step.
			String updateTime = new SimpleDateFormat(decodeString("").intern()).format(profile.UpdateTime);
			JsonObject temp = new JsonObject();
			temp.addProperty(decodeString("").intern(), ipAddr);
			temp.addProperty(decodeString("").intern(), profileName);
			temp.addProperty(decodeString("").intern(), profileId);
			temp.addProperty(decodeString("").intern(), profileDesc);
			temp.addProperty(decodeString("").intern(), selected);
			temp.addProperty(decodeString("").intern(), preset);
			temp.addProperty(decodeString("").intern(), updateTime);
			// Each parameter, in NetProfile's sorted order, becomes its own property. Parameters
			// with no value are logged and omitted, not sent as null.
			List<String> sortedParamNames = NetProfile.getSortedList();
			for (int i = 0; i < sortedParamNames.size(); i++) {
				String p = sortedParamNames.get(i);
				if (profile.getParamValue(p) != null) {
					temp.addProperty(p, profile.getParamValue(p));
				} else {
					Log.e(GlobalSettings.LOG_TAG, decodeString("").intern() + p);
				}
			}
			
			int addResult = HttpProcessor.httpPost(url, temp.toString());
			// Only an exact 200 counts as success. Any other status, or an exception while
			// building or posting, gives false.
			result = (addResult == HttpURLConnection.HTTP_OK);
		} catch (Exception e) {
			Log.e(GlobalSettings.LOG_TAG, decodeString("").intern() + e.getMessage());
			result = false;
		}
		
		return result;
	}
	
	public static boolean UpdateProposalToServer(String ipAddr, NetProfile profile)
	{
		if(profile == null) return false;
		boolean result = false;		
		String url = ServerHelper.getServerUrlPrefix()+decodeString("").intern();
		try {
			// Unlike the add path, this path percent-encodes the IP and each parameter value with
			// Uri.encode before putting them in the JSON body.
			String encodedIP = Uri.encode(ipAddr);
			String profileName = profile.Name;
			String profileId = profile.ID;
			String profileDesc = profile.Desc;
			String selected = String.valueOf(profile.Selected);
			String preset = String.valueOf(profile.Preset);
			
			String updateTime = new SimpleDateFormat(decodeString("").intern()).format(profile.UpdateTime);
			JsonObject temp = new JsonObject();
			temp.addProperty(decodeString("").intern(), encodedIP);
			temp.addProperty(decodeString("").intern(), profileName);
			temp.addProperty(decodeString("").intern(), profileId);
			temp.addProperty(decodeString("").intern(), profileDesc);
			temp.addProperty(decodeString("").intern(), selected);
			temp.addProperty(decodeString("").intern(), preset);
			temp.addProperty(decodeString("").intern(), updateTime);
			List<String> sortedParamNames = NetProfile.getSortedList();
			for (int i = 0; i < sortedParamNames.size(); i++) {
				String p = sortedParamNames.get(i);
				if (profile.getParamValue(p) != null) {
					temp.addProperty(p, Uri.encode(profile.getParamValue(p)));
				} else {
					Log.e(GlobalSettings.LOG_TAG, decodeString("").intern() + p);
				}
			}

			int updateResult = HttpProcessor.httpPost(url, temp.toString());
			result = (updateResult == HttpURLConnection.HTTP_OK);
		} catch (Exception e) {
			// result keeps its initial false here, so any failure reports false.
			Log.e(GlobalSettings.LOG_TAG, decodeString("").intern() + e.getMessage());
		}
		
		return result;
	}
	
	public static boolean DeleteProposalToServer(String ipAddr, String profileID)
	{				
		// A null, empty or whitespace-only address returns false with no request; profileID is not
		// checked.
		if(ipAddr == null || ipAddr.trim().equals("")) return false;
		boolean result = false;		
		String url = ServerHelper.getServerUrlPrefix()+decodeString("").intern();
		try {			
			
			JsonObject temp = new JsonObject();
			temp.addProperty(decodeString("").intern(), ipAddr);
			temp.addProperty(decodeString("").intern(), profileID);
			int updateResult = HttpProcessor.httpPost(url, temp.toString());
			result = (updateResult == HttpURLConnection.HTTP_OK);
		} catch (Exception e) {
			Log.e(GlobalSettings.LOG_TAG, decodeString("").intern() + e.getMessage());
		}
		
		return result;
	}
	
	public static HashMap<String, NetProfile> QueryRemoteProposal(String ipAddress)
	{
		String respJson = "";
		HashMap<String, NetProfile> result = new HashMap<String, NetProfile>();
		String url = ServerHelper.getServerUrlPrefix()+decodeString("").intern();
		try {
			String encodeIP = Uri.encode(ipAddress);
			// The IP is percent-encoded and appended first, then the trimmed and encoded
			// preSetUserName, if one is set.
			url = url + decodeString("").intern() + encodeIP; 
			if(preSetUserName != null && !preSetUserName.trim().equals(""))
			{
				url = url + decodeString("").intern() + Uri.encode(preSetUserName.trim());				
			}
		} catch (Exception e) {
			// If building the URL throws, the error is only logged, and the GET below still goes
			// out with whatever URL was built so far.
			Log.e(GlobalSettings.LOG_TAG, decodeString("").intern() + e.getMessage());			
		}
		HashMap<String, String> serverReturn = HttpProcessor.httpGet(url);
		// The status check runs only when the response map holds this key. Without it, respJson
		// stays empty and the method returns an empty map.
		if(serverReturn.containsKey(decodeString("").intern()))
		{
			// A missing or non-success status posts MS_NET_PROPOSAL_LOAD_FAILED to the sync
			// handler, with another response entry as obj, and returns the empty map. With no
			// activity or handler, the message is dropped.
			if(serverReturn.get(decodeString("").intern()) == null || !serverReturn.get(decodeString("").intern()).trim().equals(QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_SUCCESS.toString()))
			{
				Log.e(GlobalSettings.LOG_TAG, decodeString("").intern());
				Message message = new Message();
		        message.arg1 = QnetGlobalDefine.QnetMessageType.MS_NET_PROPOSAL_LOAD_FAILED.ordinal();
		        message.obj = serverReturn.get(decodeString("").intern());
		        if(MainActivity.getMainActivity() != null && MainActivity.getMainActivity().m_profile_sync_handler != null)
		        {
		        	MainActivity.getMainActivity().m_profile_sync_handler.sendMessage(message);
		        }
		        return result;
			}
			respJson = serverReturn.get(decodeString("").intern());
			if(respJson == null) respJson ="";
		}
		// A blank body returns the empty map without parsing.
		if(respJson == null || respJson.trim().equals("")) return result;
		try
        {
			JSONArray profileList = new JSONArray(respJson);
			
			for(int i=0;i <profileList.length();i++)
			{
				JSONObject profObj = profileList.getJSONObject(i);
				NetProfile np = NetProfile.createNew();
				// Selected and Preset arrive as integers, and any nonzero value means true. A
				// field that is not an Integer makes the cast throw, and the outer catch logs it.
				np.Selected = (((Integer) profObj.get(decodeString("").intern()) != 0) ? true : false);
				np.Name = (String) profObj.get(decodeString("").intern());
				np.Preset = (((Integer) profObj.get(decodeString("").intern()) != 0) ? true : false);
				// Parsed with the same pattern used to format UpdateTime when sending.
				np.UpdateTime = new SimpleDateFormat(decodeString("").intern()).parse((String)profObj.get(decodeString("").intern()));
				np.ID = (String) profObj.get(decodeString("").intern());
				np.Desc = (String) profObj.get(decodeString("").intern());
				
				List<String> sortedParamNames = NetProfile.getSortedList();
				for (int j = 0; j < sortedParamNames.size(); j++) {
					String paramName = sortedParamNames.get(j);
					// Every sorted parameter must be present as an integer; a missing key makes
					// get throw JSONException.
					np.setParamIntValue(paramName, (Integer) profObj.get(paramName));
				}
				
				// With duplicate IDs, the first profile seen is kept. A null ID throws here.
				if(!result.containsKey(np.ID.trim()))
					result.put(np.ID.trim(), np);
			}
						
        }
        catch(Exception ex)
        {
        	// A parse error stops the loop, but profiles added before it are still returned.
        	Log.e(GlobalSettings.LOG_TAG, decodeString("").intern() + ex.getMessage());
        }
		 
		return result;
	}
	
	public static String QueryVersionUpdate(String version)
	{
		String url = ServerHelper.getServerUrlPrefix();
		String encodeVersion = null;
		String respJson = null;
		encodeVersion = Uri.encode(version);
		// The encoded version is appended to the bare server prefix after a decoded suffix, with
		// true passed as httpGet's second argument.
		HashMap<String, String> serverReturn = HttpProcessor.httpGet(url+decodeString("").intern()+encodeVersion, true);
		
		// Returns the response text only when the status entry is present and equals
		// HTTP_RESP_SUCCESS; every other case gives null.
		if(serverReturn.containsKey(decodeString("").intern()))
		{
			if(serverReturn.get(decodeString("").intern()) == null || !serverReturn.get(decodeString("").intern()).trim().equals(QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_SUCCESS.toString()))
			{
				Log.e(GlobalSettings.LOG_TAG, decodeString("").intern());			       
		        return null;
			}
			respJson = serverReturn.get(decodeString("").intern());
			if(respJson == null) return null;
			return respJson;						
		}			
		return null;
	}
	
	 /**
	  * Transforms each char by its index modulo 4. Positions 0 to 2 are XORed with their own fixed
	  * constant, and position 3 is bitwise complemented. The char cast keeps the low 16 bits of
	  * each result, and the output has the same length as the input.
	  */
	 private static String decodeString(String encodeStr)
	    {
	        StringBuilder buff = new StringBuilder();
	        char[] cs = encodeStr.toCharArray();
	        for(int i=0;i<cs.length;i++)
	        {
	            switch(i%4)
	            {
	                case 0:
	                    buff.append((char)(cs[i]^0x3879A));
	                    break;
	                case 1:
	                    buff.append((char)(cs[i] ^ 0x583809A3));
	                    break;
	                case 2:
	                    buff.append((char)(cs[i] ^ 0xD95D7DD6));
	                    break;
	                default:
	                    buff.append((char)(~(int)cs[i]));
	                    break;
	            }
	        }
	        return buff.toString();
	    }
}
