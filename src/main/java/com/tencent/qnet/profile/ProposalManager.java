/*
 * Keeps one shared map of network profiles, filled from a local XML cache and a per-user remote
 * store, and shows it to the UI as a list sorted by update time, newest first. LoadLocalProposal
 * and DownLoadMyProposals merge into the map and keep, for each ID, the copy with the later
 * UpdateTime. Edit, add and delete change the map, rewrite the cache from the sorted list, and
 * send the change to the server on a background thread. getProfileList rebuilds profileList and
 * records the selected index, which OnSelectedProfileChanged then uses. After construction or
 * Clear the map is null, so a load or GetProposal must run before add, edit, delete or lookup.
 */
package com.tencent.qnet.profile;

import android.os.Message;
import android.util.Log;

import com.tencent.qnet.common.XmlService;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetGlobalDefine;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.ui.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProposalManager
{
	/**
	 * Set only while empty (see SetProposalUser); Clear resets it to "". While blank, downloads
	 * return at once and add and delete change only the in-memory map.
	 */
	private String proposalUser;								//用于云端方案的标识
	/**
	 * Clones returned by the last getProfileList, newest first; SelectedIndex and the nID passed
	 * to OnSelectedProfileChanged are positions in this list.
	 */
	private List<NetProfile> profileList;
    /**
     * Created lazily by GetInstance; Clear sets it to null so the next GetInstance builds a fresh
     * manager with a new parser.
     */
    private static ProposalManager proposalManager = null;
    /**
     * The in-memory set of profiles, keyed by ID; null until a load or GetProposal creates it, and
     * again after Clear.
     */
    private Map<String, NetProfile> myProposalMap;
    /**
     * Becomes true only when LoadLocalProposal gets a non-null list from the cache; Clear resets
     * it.
     */
    private boolean bLoadLocalProposal = false;
    private boolean bDownLoadProposalComplete = false;
    /**
     * True while the download thread runs; reset both on an empty remote result and after a merge,
     * while the complete flag is set only after a merge.
     */
    private boolean bDownLoadingProposal = false;
    /**
     * Keeps its old value when no profile in the rebuilt list is marked Selected.
     */
    private int SelectedIndex;

    private XmlService xmlParser = null; 

    /**
     * Gates every server call and the remote download; the shown code only reads it.
     */
    private boolean bSynMode = true;
    private ProposalManager() {

		 if (xmlParser == null) {
	         xmlParser = new XmlService();
		 }

    }

    public boolean isbSynMode() {
		return bSynMode;
	}

	public static ProposalManager GetInstance()
    {
        if (proposalManager == null)
        {
            proposalManager = new ProposalManager();
        }
        return proposalManager;
    }
    
	/**
	 * Replaces profileList with a fresh sorted copy and returns the names in the same order, or
	 * null when there are none. Example: with profiles A, B, C and only B selected, it returns [A,
	 * B, C] and SelectedIndex becomes 1. The old list is cleared in place, so anyone still holding
	 * it sees it empty.
	 */
	public synchronized List<String> getProfileList()
	{
		if (profileList != null)
	      profileList.clear();
	    
	    profileList = GetProposal();
	    
	    List<String> proposalName = null;
	    if (profileList != null && profileList.size() > 0)
	    {
	    	int proposalSize = profileList.size();
	    	proposalName = new ArrayList<String>();
	    	
	        for (int i = 0; i < proposalSize; i++)
	        {
	            proposalName.add(profileList.get(i).Name);
	            if (profileList.get(i).Selected == true)
	            {
	            	SelectedIndex = i;
	            }
	        }
	    }

	    
		return proposalName;
	}

    public int GetSelectedProfileID()
    {
        return SelectedIndex;
    }

    /**
     * nID is a position in profileList, not a profile ID. The call is ignored when nothing changes
     * or when either index is out of range, so getProfileList must have built the list first.
     */
    public synchronized void OnSelectedProfileChanged(int nID, boolean update_fw)
    {
    	if(nID == SelectedIndex) {
    		return;
    	}
        if (profileList == null || nID < 0 || nID >= profileList.size() || SelectedIndex < 0 || SelectedIndex >= profileList.size())
        {
            return;
        }

        NetProfile currentProfile = profileList.get(SelectedIndex);
        currentProfile.Selected = false;

        NetProfile selectedProfile = profileList.get(nID);
        selectedProfile.Selected = true;
        
		final String selectedID = selectedProfile.ID;

        // Writes the changed clones back only for IDs still in the map, so a profile deleted since
        // the list was built is not brought back.
        if (myProposalMap != null)
        {
            if (myProposalMap.containsKey(currentProfile.ID))
            {
                myProposalMap.put(currentProfile.ID, currentProfile);
            }
            if (myProposalMap.containsKey(selectedProfile.ID))
            {
                myProposalMap.put(selectedProfile.ID, selectedProfile);
            }
        }

        // The activity is notified on its UI thread; the runnable captures the ID and the flag
        // because it runs after this method returns.
        final MainActivity ma = MainActivity.getMainActivity();
        if(ma != null) {
        	ma.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ma.profileChangedByFW(selectedID, update_fw);
				}
			});
        }

        // Stored last, so the range checks above still test the previous selection.
        SelectedIndex = nID;
        
        
    }

    public boolean IsProposalLoaded()
    {
        return bLoadLocalProposal;
    }

    public boolean isbDownLoadProposalComplete() {
		return bDownLoadProposalComplete;
	}

    
	public boolean isbDownLoadingProposal() {
		return bDownLoadingProposal;
	}

	
	public String GetProposalUser() {
		return proposalUser;
	}


    /// <summary>
    /// 设置方案用户名，仅在尚未设置用户名时生效
    /// </summary>
    public void SetProposalUser(String proposalUser)
    {
        // A blank name counts as unset, so after Clear stores "" the next call takes effect.
        if (this.proposalUser == null || this.proposalUser.trim().equals(""))
        {
            this.proposalUser = proposalUser;
        }
    }

	/*
	 * 用户登陆后，获取远程和本地方案合并
	 * */
	public void DownLoadMyProposals() {
		// Without a user there is nothing to query, so the complete flag stays false.
		if (proposalUser == null || proposalUser.trim().equals("")) {
			return;
		}
		if (bSynMode) {
			// Runs on a new thread; the merge locks on this manager, the same monitor the
			// synchronized methods use, so it cannot interleave with edits.
			new Thread() {
				@Override
				public void run() {

					bDownLoadingProposal = true;
					HashMap<String, NetProfile> networkProposal = PersonalNetProposal
							.QueryRemoteProposal(proposalUser);

					// An empty or failed remote query leaves the map unchanged and the complete
					// flag false.
					if (networkProposal == null || networkProposal.size() == 0) {

						Log.e(GlobalSettings.LOG_TAG, decodeDownloadLog("").intern());
						bDownLoadingProposal = false;
						return;
					}

					synchronized (ProposalManager.this) {
						// With no map yet the remote map is adopted as it is, without cloning.
						if (myProposalMap == null) {
							myProposalMap = networkProposal;

						} else {
							for (Map.Entry<String, NetProfile> profileEntry : networkProposal
									.entrySet()) {

								try {
									NetProfile currentProfile = profileEntry
											.getValue().clone();
									String currentID = currentProfile.ID;
									if (myProposalMap.containsKey(currentID)) {
										// Newer wins: a local copy at 10:00 is replaced by a
										// remote one at 11:00, while equal times keep the local
										// copy.
										if (myProposalMap.get(currentID).UpdateTime
												.compareTo(currentProfile.UpdateTime) < 0) {
											myProposalMap
													.put(currentID, currentProfile);
										}
									} else {
										myProposalMap.put(currentID, currentProfile);
									}
								} catch (Exception ex) {
									Log.e(GlobalSettings.LOG_TAG,
											decodeDownloadLog("").intern());
								}

							}

						}
					}

					bDownLoadProposalComplete = true;
					bDownLoadingProposal = false;

					// The cache is rewritten with the merged list so the next LoadLocalProposal
					// also sees the remote profiles.
					List<NetProfile> proposals = GetProposal(); 

					try {

						xmlParser.writeProposalParamsToCache(proposals);
					} catch (Exception ex) {

						Log.e(GlobalSettings.LOG_TAG,
								decodeDownloadLog("").intern());

					}

					Message msg = new Message();
					// The handler tells loaded profiles apart by arg1 holding the enum ordinal;
					// nothing is sent if the activity or its handler is absent.
					msg.arg1 = QnetGlobalDefine.QnetMessageType.MS_NET_PROPOSAL_LOADED.ordinal();
					if (MainActivity.getMainActivity() != null
							&& MainActivity.getMainActivity().m_profile_sync_handler != null) {
						MainActivity.getMainActivity().m_profile_sync_handler
								.sendMessage(msg);
					}

				}

			}.start();

		} else {
			// Without sync mode, loading counts as complete with no download at all.
			bDownLoadProposalComplete = true;
		}

	}

    /**
     * Sorts the map entries by UpdateTime, newest first (o2 is compared to o1), and returns
     * clones. Example: times 09:00, 12:00 and 10:00 come out as 12:00, 10:00, 09:00.
     */
    private List<NetProfile> GetSortedListFromMap(Map<String, NetProfile> proposalMap)
    {
    	List<NetProfile> allProposal = new ArrayList<NetProfile>();
    	List<Map.Entry<String, NetProfile>> allProposalSet = new ArrayList<Map.Entry<String, NetProfile>>(proposalMap.entrySet());
        
        //按更新时间倒序排序
        Collections.sort(allProposalSet,new Comparator<Map.Entry<String, NetProfile>>(){
            public int compare(Map.Entry<String, NetProfile> o1, Map.Entry<String, NetProfile> o2){
                return (o2.getValue().UpdateTime.compareTo(o1.getValue().UpdateTime));
            }
        }); 
        
        for (int i = 0; i < allProposalSet.size(); i++) {  
        	allProposal.add(allProposalSet.get(i).getValue().clone());  
        } 
        
        return allProposal;
        
    }
    
    /**
     * Creates an empty map when there is none, so this method never returns null and later map
     * edits have a map to use. The result holds clones, so callers can change them without
     * touching the map.
     */
    public synchronized List<NetProfile> GetProposal()
    {
        List<NetProfile> result = new ArrayList<NetProfile>();
        if (myProposalMap == null)
        {

        	myProposalMap = new HashMap<String, NetProfile>();
             
        }

        if (myProposalMap != null)
        {
            for (Map.Entry<String, NetProfile> profileEntry : myProposalMap.entrySet())
            {
                try
                {
                    NetProfile currentProfile = profileEntry.getValue().clone();
                    result.add(currentProfile);
                }
                catch (Exception ex)
                {

                    Log.e(GlobalSettings.LOG_TAG, decodeLog("").intern());
                }

            }
            
            //按更新时间倒序排序
            result = GetSortedListFromMap(myProposalMap);
            
        }
        else
        {
            result = GetProposalFromCache();
        }

        return result;
    }

    /// <summary>
    /// 用户刚登陆时，加载本地存储的方案
    /// </summary>
    public synchronized void LoadLocalProposal()
    {
        // IDs are trimmed before use, and clones are stored so the map shares no objects with the
        // parser's list. A tie in UpdateTime keeps the copy already in the map.
        if (myProposalMap == null)
        {
            myProposalMap = new HashMap<String, NetProfile>();
        }

        List<NetProfile> locProposal = GetProposalFromCache();
        if (locProposal != null)
        {
            for (int i = 0; i < locProposal.size();i++ )
            {
                NetProfile currentProfile = locProposal.get(i);
                String currentID = currentProfile.ID.trim();

                NetProfile currentClone = currentProfile.clone();

                if (!myProposalMap.containsKey(currentID))
                {
                    myProposalMap.put(currentID, currentClone);
                }
                else
                {
                    if (myProposalMap.get(currentID).UpdateTime.compareTo(currentProfile.UpdateTime) < 0)
                    {
                        myProposalMap.put(currentID, currentClone);
                    }
                }
            }

            this.bLoadLocalProposal = true;
        }

    }

	/**
	 * Returns null when the parser throws, after logging; callers treat null as no cached
	 * profiles.
	 */
	private List<NetProfile> GetProposalFromCache()
    {

        List<NetProfile> proposals = null;
        try
        {

            proposals = xmlParser.getProposalParams();
        }
        catch (Exception ex)
        {

            Log.e(GlobalSettings.LOG_TAG, decodeLog("").intern());
        }

        return proposals;

    }
    /**
     * Default edit: stamps the current time and syncs to the server.
     */
    public void EditProposal(NetProfile netpro)
    {
    	EditProposal(netpro, true, true);
    }

    /**
     * Only replaces a profile whose trimmed ID is already in the map; an unknown ID is not added,
     * but the cache rewrite and server update below still run. With bUpdateTime false the caller's
     * UpdateTime is kept, which decides the newer-wins merges. The time stamp is written onto the
     * caller's object too.
     */
    public synchronized void EditProposal(NetProfile netpro, boolean bUpdateTime, boolean bSyncServer)
    {
    	
        if (netpro == null)
        {
            return;
        }

        String newProfileID = netpro.ID;

        if (myProposalMap.containsKey(newProfileID.trim()))
        {
        	if(bUpdateTime)
        	{
        		netpro.UpdateTime = new Date(System.currentTimeMillis());
        	}
            myProposalMap.put(newProfileID.trim(), netpro.clone());
        }

        List<NetProfile> mdyProposals = GetProposal(); 

        try
        {
            xmlParser.writeProposalParamsToCache(mdyProposals);
        }
        catch (Exception ex)
        {

            Log.e(GlobalSettings.LOG_TAG, decodeLog("").intern());

        }
        if(bSyncServer)
        {
        	// Cloned before the thread starts, so later changes by the caller do not reach the
        	// copy sent to the server.
        	final NetProfile proposalToSave = netpro.clone();
        	new Thread()
	        {
	          public void run()
	          {
	        	  
	    		  boolean result = PersonalNetProposal.UpdateProposalToServer(proposalUser,proposalToSave);	
	    		  if (!result)
	                {
	                    Log.e(GlobalSettings.LOG_TAG, decodeUpdateLog("").intern());
	                }
			
	         }
	        }.start();
            
        }
       
        
    }


    /**
     * An existing ID is left as it is; a new one is stored as the caller's own object, not a
     * clone, after its UpdateTime is set to now. The cache write and server add below run even
     * when the ID already existed.
     */
    public synchronized void AddProposal(final NetProfile netpro)
    {

        if (!myProposalMap.containsKey(netpro.ID.trim()))
        {
            String newProfileID = netpro.ID.trim();
            netpro.UpdateTime = new Date(System.currentTimeMillis());
            
            myProposalMap.put(newProfileID, netpro);
        }

        
        if(proposalUser == null || proposalUser.trim().equals(""))
        {
        	return;
        }

        List<NetProfile> mdyProposals = GetProposal(); 
        
        try
        {
            xmlParser.writeProposalParamsToCache(mdyProposals);
        }
        catch (Exception ex)
        {

            Log.e(GlobalSettings.LOG_TAG, decodeLog("").intern());

        }
        if (bSynMode) {
			final NetProfile proposalToSave = netpro.clone();
			new Thread() {
				@Override
				public void run() {

					boolean result = PersonalNetProposal
							.AddProposalToServer(proposalUser, proposalToSave);
					if (!result) {
						Log.e(GlobalSettings.LOG_TAG,
								decodeAddLog("").intern());
					}

				}
			}.start();
		}
    }


    /// <summary>
	/// 删除本地方案，更新本地方案文件，并同步删除服务器上的方案
	/// </summary>
	/// <param name="proposalIDToDel">Proposal ID to delete.</param>
	public synchronized void DeleteProposal(final String proposalIDToDel)
    {
        
        // Blank IDs are ignored; the map key is trimmed, while the server call gets the ID as
        // passed.
        if (proposalIDToDel == null || proposalIDToDel.trim().equals(""))
        {
            return;
        }

        if (myProposalMap.containsKey(proposalIDToDel.trim()))
        {

        	myProposalMap.remove(proposalIDToDel.trim());
        	
            
        }
        
        // Without a user the delete stays in memory only; neither the cache nor the server is
        // touched.
        if(proposalUser == null || proposalUser.trim().equals("")) {
        	return;
        }

        List<NetProfile> mdyProposals = GetProposal(); 
        try
        {

            xmlParser.writeProposalParamsToCache(mdyProposals);
        }
        catch (Exception ex)
        {

            Log.e(GlobalSettings.LOG_TAG, decodeLog("").intern());

        }

        if (bSynMode) {
			new Thread() {
				@Override
				public void run() {

					boolean result = PersonalNetProposal
							.DeleteProposalToServer(proposalUser, proposalIDToDel);
					if (!result) {
						Log.e(GlobalSettings.LOG_TAG,
								decodeDeleteLog("").intern());
					}	
				}
			}.start();
		}
    }
    
    /**
     * Returns a clone, or null for a blank or unknown ID; the map must exist.
     */
    public synchronized NetProfile GetProposalById(String proposalIDToGet)
    {	
        if(proposalIDToGet == null || proposalIDToGet.trim().equals("")){
        	return null;
        }
        if (myProposalMap.containsKey(proposalIDToGet.trim()))
        {

        	return myProposalMap.get(proposalIDToGet.trim()).clone();
        }
        return null;
    }
    
    /**
     * Resets the user, drops the map and deletes the parser's XML file, then discards the parser
     * and the singleton. This instance has no parser afterwards, so callers must fetch a new
     * manager through GetInstance. Clearing the map empties it for anyone still holding it, such
     * as a remote map adopted during download.
     */
    public synchronized void Clear()
    {
    	this.bLoadLocalProposal = false;
    	this.proposalUser = "";
    	
    	this.myProposalMap.clear();
    	this.myProposalMap = null;
    	
        if(xmlParser != null) {

        	try {

        		xmlParser.deleteTemplateXml();
			} catch (Exception e) {

				Log.e(GlobalSettings.LOG_TAG,
						decodeLog("").intern());
			}
        }
    	this.xmlParser = null;
    	this.ClearLocalProposalCache();
    	proposalManager = null;
    }


    private void ClearLocalProposalCache()
    {
    }

    // 解码日志文本
    private static String decodeDownloadLog(String s) {
        StringBuilder builder = new StringBuilder();
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            // Maps each char by its position mod 4: XOR with one constant for positions 0, 1 and
            // 2, bitwise NOT for position 3. The cast to char keeps only the low 16 bits of each
            // result, and the output has the same length as the input, so an empty input gives an
            // empty string.
            switch (i % 4) {
                case 0:
                    builder.append((char) (cs[i] ^ 0x4ed9b));
                    break;
                case 1:
                    builder.append((char) (cs[i] ^ 0x59df5640));
                    break;
                case 2:
                    builder.append((char) (cs[i] ^ 0xae36df42));
                    break;
                default:
                    builder.append((char) ~cs[i]);
                    break;
            }
        }
        return builder.toString();
    }

    // 解码日志文本
    private static String decodeUpdateLog(String s) {
        StringBuilder builder = new StringBuilder();
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            // Same position-mod-4 scheme as decodeDownloadLog, with its own three constants.
            switch (i % 4) {
                case 0:
                    builder.append((char) (cs[i] ^ 0x3750d));
                    break;
                case 1:
                    builder.append((char) (cs[i] ^ 0x582c401b));
                    break;
                case 2:
                    builder.append((char) (cs[i] ^ 0x5127652a));
                    break;
                default:
                    builder.append((char) ~cs[i]);
                    break;
            }
        }
        return builder.toString();
    }

    // 解码日志文本
    private static String decodeAddLog(String s) {
        StringBuilder builder = new StringBuilder();
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            // Same position-mod-4 scheme, with constants for the add-failure message.
            switch (i % 4) {
                case 0:
                    builder.append((char) (cs[i] ^ 0x3ae64));
                    break;
                case 1:
                    builder.append((char) (cs[i] ^ 0x58461dc0));
                    break;
                case 2:
                    builder.append((char) (cs[i] ^ 0xe8e0277c));
                    break;
                default:
                    builder.append((char) ~cs[i]);
                    break;
            }
        }
        return builder.toString();
    }

    // 解码日志文本
    private static String decodeDeleteLog(String s) {
        StringBuilder builder = new StringBuilder();
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            // Same position-mod-4 scheme, with constants for the delete-failure message.
            switch (i % 4) {
                case 0:
                    builder.append((char) (cs[i] ^ 0x43303));
                    break;
                case 1:
                    builder.append((char) (cs[i] ^ 0x58723525));
                    break;
                case 2:
                    builder.append((char) (cs[i] ^ 0x85c5ff21));
                    break;
                default:
                    builder.append((char) ~cs[i]);
                    break;
            }
        }
        return builder.toString();
    }

    // 解码日志文本
    private static String decodeLog(String s) {
        StringBuilder builder = new StringBuilder();
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            // Same scheme, used for the cache read and write failures logged by the other methods.
            switch (i % 4) {
                case 0:
                    builder.append((char) (cs[i] ^ 0x239e6));
                    break;
                case 1:
                    builder.append((char) (cs[i] ^ 0x56932da1));
                    break;
                case 2:
                    builder.append((char) (cs[i] ^ 0x12757b43));
                    break;
                default:
                    builder.append((char) ~cs[i]);
                    break;
            }
        }
        return builder.toString();
    }

}
