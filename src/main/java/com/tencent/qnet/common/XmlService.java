/*
 * Loads and saves a list of NetProfile objects as XML. getProposalParams reads the XML file in the
 * external cache directory when it exists, otherwise the bundled net_template resource, and both
 * paths go through parseNetProfiles. writeProposalParamsToCache serializes a list back to that
 * file, and deleteTemplateXml removes it so that the resource is read again. The constructor calls
 * initDefaultProfile, which fills the static s_default_profile and the ordered name list
 * s_sortedParamList once per process from net_template_default. Parsing keeps only params whose
 * names are in that list, and writing emits params in its order.
 */
package com.tencent.qnet.common;

import android.app.Application;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Xml;

import com.tencent.qnet.R;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.net.NetProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class XmlService {

    private Context m_context = com.tencent.qnet.global.QnetApplication.getContext();
    private static final String XML_FILE = "";
    /**
     * One SimpleDateFormat shared by all instances, used both to parse and to format UpdateTime;
     * SimpleDateFormat keeps internal state, so calls from different threads must not overlap.
     */
    private static DateFormat m_dateFormat = new SimpleDateFormat(decodeString("").intern());
    /**
     * Whether this file exists decides if profiles come from the cache or from the resource.
     */
    private File m_cache_xml;

    /**
     * Gets the Application by looking up a class by name and invoking one of its static
     * no-argument methods. If any step throws, the trace is printed and m_context keeps the value
     * from its field initializer. The cache path is then built from m_context. initDefaultProfile
     * runs last so that s_sortedParamList is filled before anything is parsed.
     */
    public XmlService(){
        Application app;
        try {
            Class<?> systemClass = Class.forName(decodeString("").intern());
            Method applicationGetter = systemClass.getMethod(decodeString("").intern());
            app = (Application)applicationGetter.invoke(null);
            m_context = app.getApplicationContext();
        } catch (Exception e) {
            e.printStackTrace();
        }

        m_cache_xml = new File(m_context.getExternalCacheDir(),decodeString("").intern());
        initDefaultProfile();
    }

    public List<NetProfile> getProposalParams(){

        List<NetProfile> ProfileList = null;
        try {
            if(!m_cache_xml.exists()) {
                //如果缓存中，没有就使用资源中的默认报价参数
                ProfileList = getProposalParamsFromRes();
            }else{
                //报价参数只从缓存中读取
                ProfileList = getProposalParamsFromCache(m_cache_xml);
            }
        } catch (Exception e) {
            // Exceptions from either source end here and leave ProfileList null.
            Log.d(GlobalSettings.LOG_TAG, decodeString("").intern());
        }

        // parseNetProfiles is @Nullable: it returns null when the document never reaches the
        // element that creates its list, so callers always receive a list.
        if (ProfileList == null) {
            ProfileList = new ArrayList<>();
        }

        return ProfileList;
    }

    private List<NetProfile> getProposalParamsFromRes(){
        return parseNetProfiles(m_context.getResources().getXml(R.xml.net_template));
    }

    /**
     * Shared by all instances; once it is non-null, initDefaultProfile returns early.
     */
    private static NetProfile s_default_profile = null;
    /**
     * Param names in the order they appear in the default template; it filters params when parsing
     * and sets their order when writing.
     */
    private static List<String> s_sortedParamList = new ArrayList<>();
    public void initDefaultProfile()
    {
        // If the default template had no profile element, this stays null and the next instance
        // parses the template again.
        if(s_default_profile!=null)
            return;

        try {
            // initDefaultNetProfile catches its own exceptions, so NetProfile.initDefault still
            // runs with whatever was read before a failure.
            initDefaultNetProfile(m_context.getResources().getXml(R.xml.net_template_default));
            NetProfile.initDefault(s_default_profile,s_sortedParamList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only START_TAG events are handled, and the element name selects one of four actions. The
     * list element creates the result list, and a profile element creates a profile and appends
     * it. A param element attaches to the latest profile, and a change element sets
     * Delta/Interval/Max on the latest kept param. Any exception, such as a non-numeric Delta or
     * an unparseable date, discards everything read and returns an empty list.
     */
    @Nullable
    private List<NetProfile> parseNetProfiles(XmlPullParser res){
        List<NetProfile> ProfileList = null;
        try {
            int eventType = res.getEventType();
            NetProfile profile = null;
            NetProfile.Param param = null;
            while (eventType != XmlPullParser.END_DOCUMENT){
                switch (eventType){
                    case XmlPullParser.START_TAG:
                        if(res.getName().equals(decodeString("").intern())){
                            profile = NetProfile.createDefault(m_context);
                            profile.Name = res.getAttributeValue(null, decodeString("").intern());
                            profile.Desc = res.getAttributeValue(null, decodeString("").intern());
                            profile.ID = res.getAttributeValue(null, decodeString("").intern());
                            profile.Selected = Boolean.parseBoolean(res.getAttributeValue(null, decodeString("").intern()));
                            profile.Preset = Boolean.parseBoolean(res.getAttributeValue(null, decodeString("").intern()));
                            profile.UpdateTime = m_dateFormat.parse(res.getAttributeValue(null, decodeString("").intern()));
                            ProfileList.add(profile);
                        } else if(res.getName().equals(decodeString("").intern())){
                            String name = res.getAttributeValue(null, decodeString("").intern());
                            String value = res.getAttributeValue(null, decodeString("").intern());
                            // A name missing from s_sortedParamList sets param to null. With a
                            // list of [a, b], a param named c is dropped, and so is any change
                            // element that follows it.
                            param = s_sortedParamList.contains(name) ? profile.addParam(name,value) : null;
                        } else if(res.getName().equals(decodeString("").intern())){
                            int Delta = Integer.parseInt(res.getAttributeValue(null, decodeString("").intern()));
                            int Interval = Integer.parseInt(res.getAttributeValue(null, decodeString("").intern()));
                            int Max = Integer.parseInt(res.getAttributeValue(null, decodeString("").intern()));
                            // A change element after a dropped param, or before any param, is
                            // ignored.
                            if ( param != null ) {
                                param.setChange(Delta,Interval,Max);
                            }
                        } else if(res.getName().equals(decodeString("").intern())){
                            ProfileList = new ArrayList<NetProfile>();
                        }
                        break;
                }
                eventType = res.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ProfileList = new ArrayList<>();
        }
        return ProfileList;
    }

    /**
     * Clears s_sortedParamList and refills it in document order, adding every param name,
     * duplicates included. Only the first profile element becomes s_default_profile. Params under
     * later profile elements are still added to that first profile and to the list, because
     * profile is not reassigned.
     */
    private void initDefaultNetProfile(XmlPullParser res){
        try {
            s_sortedParamList.clear();
            int eventType = res.getEventType();
            NetProfile profile = null;
            NetProfile.Param param = null;
            while (eventType != XmlPullParser.END_DOCUMENT){
                switch (eventType){
                    case XmlPullParser.START_TAG:
                        if(res.getName().equals(decodeString("").intern())){
                            if(s_default_profile==null) {
                                profile = NetProfile.createNew();
                                profile.Name = res.getAttributeValue(null, decodeString("").intern());
                                profile.Desc = res.getAttributeValue(null, decodeString("").intern());
                                profile.ID = res.getAttributeValue(null, decodeString("").intern());
                                profile.Selected = Boolean.parseBoolean(res.getAttributeValue(null, decodeString("").intern()));
                                profile.Preset = Boolean.parseBoolean(res.getAttributeValue(null, decodeString("").intern()));
                                profile.UpdateTime = m_dateFormat.parse(res.getAttributeValue(null, decodeString("").intern()));
                                s_default_profile = profile;
                            }
                        }else if(res.getName().equals(decodeString("").intern())){
                            String name = res.getAttributeValue(null, decodeString("").intern());
                            String value = res.getAttributeValue(null, decodeString("").intern());
                            s_sortedParamList.add(name);
                            // Uses addParam's return value so that a following change element can
                            // update the param just added.
                            param = profile.addParam(name,value);
                        }else if(res.getName().equals(decodeString("").intern())){
                            int Delta = Integer.parseInt(res.getAttributeValue(null, decodeString("").intern()));
                            int Interval = Integer.parseInt(res.getAttributeValue(null, decodeString("").intern()));
                            int Max = Integer.parseInt(res.getAttributeValue(null, decodeString("").intern()));
                            if ( param != null ) {
                                param.setChange(Delta,Interval,Max);
                            }
                        }else if(res.getName().equals(decodeString("").intern())){
                        }
                        break;
                }
                eventType = res.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * try-with-resources closes the stream on every path. The charset comes from decodeString. A
     * null result from parseNetProfiles passes through unchanged, and exceptions yield an empty
     * list.
     */
    private List<NetProfile> getProposalParamsFromCache(File xml) {
        List<NetProfile> ProfileList = null;
        try (FileInputStream in = new FileInputStream(xml)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, decodeString("").intern());
            ProfileList = parseNetProfiles(parser);
        } catch (Exception e) {
            e.printStackTrace();
            ProfileList = new ArrayList<>();
        }

        return ProfileList;
    }

    //写缓存
    public void writeProposalParamsToCache(List<NetProfile> list) {
        // A null list leaves the existing cache file untouched.
        if (list == null) {
            return;
        }
        // Append is false, so the file is truncated and fully rewritten, with one root element
        // wrapping every profile.
        try (FileOutputStream out = new FileOutputStream(m_cache_xml, false)) {
            XmlSerializer build = Xml.newSerializer();
            build.setOutput(out, decodeString("").intern());
            build.startDocument(decodeString("").intern(), true);
            build.startTag(null, decodeString("").intern());
            for(int i=0; i < list.size(); i++ ) {
                NetProfile item = list.get(i);
                // writeNetProfile catches its own exceptions, so a failure inside one profile is
                // printed and writing continues with the next.
                writeNetProfile(build, item);
            }
            build.endTag(null, decodeString("").intern());
            build.endDocument();
            out.flush();
            out.close();
        } catch (Exception e) {
            // Unlike the read paths, a failure opening or finishing the file reaches the caller as
            // a RuntimeException.
            throw new RuntimeException(e);
        }
    }


    /**
     * Writes params in s_sortedParamList order, not in the profile's own order. A name the profile
     * lacks is first added to the passed profile, with a value from decodeString, so the caller's
     * object changes. With a list of [a, b, c] and a profile holding only a and c, it writes a,
     * then adds and writes b, then writes c.
     */
    private void writeNetProfile(XmlSerializer build, NetProfile profile) {
        try {
            build.startTag(null, decodeString("").intern());
            build.attribute(null, decodeString("").intern(),profile.Name);
            build.attribute(null, decodeString("").intern(),Boolean.toString(profile.Selected));
            build.attribute(null, decodeString("").intern(),Boolean.toString(profile.Preset));
            build.attribute(null, decodeString("").intern(),profile.Desc);
            build.attribute(null, decodeString("").intern(),m_dateFormat.format(profile.UpdateTime));
            build.attribute(null, decodeString("").intern(),profile.ID);

            for(int i = 0; i < s_sortedParamList.size(); i++ )
            {
                String key = s_sortedParamList.get(i);
                NetProfile.Param param = profile.getParam(key);
                if( param == null ) {
                    profile.addParam(key,decodeString("").intern());
                    param = profile.getParam(key);
                }
                writeNetProfileParam(build, param);
            }
            build.endTag(null, decodeString("").intern());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void writeNetProfileParam(XmlSerializer build, NetProfile.Param param) {
        try {
            build.startTag(null, decodeString("").intern());
            build.attribute(null, decodeString("").intern(),param.Name);
            build.attribute(null, decodeString("").intern(),param.StringValue);

            // The change element is nested inside its param element, which matches the parser's
            // rule of applying a change to the preceding param.
            if ( param.getChange() != null ) {
                build.startTag(null, decodeString("").intern());
                build.attribute(null, decodeString("").intern(),Integer.toString(param.getChange().Delta));
                build.attribute(null, decodeString("").intern(),Integer.toString(param.getChange().Interval));
                build.attribute(null, decodeString("").intern(),Integer.toString(param.getChange().Max));
                build.endTag(null, decodeString("").intern());
            }
            build.endTag(null, decodeString("").intern());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Once the file is gone, getProposalParams falls back to the resource template.
     */
    public void deleteTemplateXml(){
        try{
            if(this.m_cache_xml.exists()){
                this.m_cache_xml.delete();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Maps each character by its index mod 4: positions 0 to 2 are XORed with a constant, and
     * position 3 is bitwise complemented. The char is widened to int and the result is cast back
     * to char, so only the low 16 bits of each constant matter. Each step is its own inverse, so
     * applying the method twice returns the input. For example, index 5 gives 5 % 4 = 1 and uses
     * the second constant. The output has the same length as the input.
     */
    private static String decodeString(String s)
    {
        final StringBuilder ret = new StringBuilder();
        final char[] carray = s.toCharArray();
        for (int n = 0 ; n < carray.length ; n++)
        {
            final char base = carray[n];
            switch (n%4)
            {
                case 0:
                {
                    ret.append((char) (base^0x25ab9));
                    break;
                }
                case 1:
                {
                    ret.append((char) (base^0x56a0ba40));
                    break;
                }
                case 2:
                {
                    ret.append((char) (base^0x4597dd46));
                    break;
                }
                default:
                {
                    ret.append((char) ~base);
                    break;
                }
            }
        }
        return ret.toString();
    }
}
