/*
 * Packs one kind of definitions into a compact id-indexed table and reads entries back by id. At
 * build time, readXml drives onSubElement for each child element, and write saves the result to
 * the file that load later reads as the bundled resource /bdefs/<kind>. Ids are zero-padded to
 * four characters and kept in mIds in strictly increasing order. The bodies are packed into one
 * byte array, with mOffsets marking where each one starts in 2-byte units. The last offset marks
 * the end, so mCount is always one more than the number of ids.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Entries are read back from the packed arrays, not kept as child stores, which is why the child
 * accessors below only fail an assertion.
 */
public final class DefInfos extends PersistentStore {

    /**
     * Start of each body in 2-byte units, plus a final end marker, so entry i spans mOffsets[i] to
     * mOffsets[i+1].
     */
    private short[] mOffsets;
    /**
     * All entry bodies back to back, each padded to an even length.
     */
    private byte[] mBodies;
    /**
     * Four-character padded ids, where slot i belongs to body i.
     */
    private StringsPack mIds;

    /**
     * mCount counts offsets including the end marker; mLastId is the last id accepted during a
     * parse.
     */
    private int mCount, mLastId;
    /**
     * These are static, so they exist only while readXml runs, and only one parse may be in
     * progress at a time.
     */
    private static ByteArrayOutputStream mBodiesStream;
    private static DataOutputStream mBodiesOStream;
    public static DefInfos instance = null;

    public static void resetGlobals() {
        instance = null;
    }

    public static DefInfos getInstance() {
        return instance;
    }

    /**
     * Returns the stored string when the id is present. A present entry with an empty body gives
     * null, not def.
     */
    public static String getStringOrDefault(int attr, String def) {
        String attrStr = StringUtil.encodeInt(attr);
        if (instance.hasAttribute(attrStr)) {
            return instance.getAttributeMapped(attrStr);
        }
        return def;
    }

    public static int getIntOrDefault(int attr, int def) {
        String attrStr = StringUtil.encodeInt(attr);
        if (instance.hasAttribute(attrStr)) {
            String str = instance.getAttributeMapped(attrStr);
            return StringUtil.parseIntOrDefault(str, def);
        }
        return def;
    }

    /**
     * Only "t" or "true" count as true. Any other present value, such as "1" or "T", gives false,
     * and def is used only when the id is absent.
     */
    public static boolean getBoolOrDefault(int attr, boolean def) {
        String attrStr = StringUtil.encodeInt(attr);
        if (instance.hasAttribute(attrStr)) {
            String str = instance.getAttributeMapped(attrStr);
            if ("t".equals(str) || "true".equals(str)) {
                return true;
            } else {
                return false;
            }
        }
        return def;
    }

    /**
     * For example, langId 3 gives "CFG[3]".
     */
    public static String cfgKey(int langId) throws Exception {
        return "CFG[" + langId + "]";
    }

    // creates the definitions of the given kind and loads them from the bundled resource
    public static DefInfos create(int kind) throws Exception {
        DefInfos defs = new DefInfos(kind);
        defs.load();
        return defs;
    }

    public final int getChildCount(int type) {
        Logger.assertTrue(false,
                "DefiInfos.getNumChildren: must not be called");
        return 0;
    }

    public final PersistentStore[] getChildren(int type) {
        Logger.assertTrue(false,
                "Call getChildren from DefInfos is impossible");
        return null;
    }

    public final PersistentStore getChild(int i, int type) {
        Logger.assertTrue(false,
                "Call getChild from DefInfos is impossible");
        return null;
    }

    public DefInfos(int kind) {
        super(null, (String[])null, null);
        String attrs[] = null, children[] = null;
        String entryAttrNames[] = null;
        String idAttr, valueAttr;

        // Kinds 81 to 83 and the default case take the entry value from "cdata"; kind 84 switches
        // it to "v".
        valueAttr = "cdata";
        idAttr = "id";

        switch (kind) {
            case 81: // screen definitions
                attrs = AppConstants.sectionIdKeys; 
                children = AppConstants.sdefKeys; 
                entryAttrNames = AppConstants.nodeAttributeKeys;
                break;
            case 84:
                attrs = AppConstants.headerKeys; 
                children = AppConstants.infoKeys; 
                entryAttrNames = AppConstants.nodeAttributeKeys;
                valueAttr = "v";
                break;
            default:
                attrs = AppConstants.headerKeys; 
                children = AppConstants.infoKeys; 
                entryAttrNames = AppConstants.nodeAttributeKeys;
                break;
        }

        initAttributes(attrs, children, entryAttrNames, idAttr, valueAttr);
        super.kind = kind;
    }

    private void initAttributes(String attrNames[], String childTags[], String entryAttrNames[], String idAttr, String valueAttr) {
        setArrays(attrNames, childTags);
        this.entryAttrNames = entryAttrNames;
        this.idAttr = idAttr;
        this.valueAttr = valueAttr;
    }

    public String[] entryAttrNames;
    public String idAttr, valueAttr;

    public final int readXml(InputStream stream) throws Exception {
        // The offsets and ids get 300 slots, enough for at most 299 entries plus the end marker.
        mBodiesStream = new ByteArrayOutputStream();
        mBodiesOStream = new DataOutputStream(mBodiesStream);
        mCount = 0;
        mLastId = 0; // check order of ids
        mOffsets = new short[300];
        mIds = new StringsPack(300, 4, true);
        int members = super.readXml(stream);

        // This closing call records the end offset of the last body, so openEntry can compute that
        // body's length.
        endEntry();
        mBodies = mBodiesStream.toByteArray();
        mBodiesOStream.close();
        mBodiesStream = null;
        mBodiesOStream = null;
        return members;
    }

    /**
     * Turns one child element into a store of its attributes and sets "cdata" to its CDATA text.
     * For kinds 82 and 83 it falls back to the text of a "minf" element when there is no CDATA.
     */
    private PersistentStore makeInfo(StringBuffer sbuf) {
        Logger.assertTrue(sbuf != null, "makeInfo: sbuf=null");
        PersistentStore info = new PersistentStore(null, entryAttrNames, null);
        info.parseAttributes(sbuf);
        String cdata = StringUtil.extractCData(sbuf);
        if ((null == cdata) && (kind == 82 || kind == 83)) {
            cdata = StringUtil.getElementText(sbuf.toString(), "minf");
        }
        info.setAttribute("cdata", cdata);
        return info;
    }

    public final void onRootTag(String tag) throws Exception {
        super.parseAttributes(tag);
    }

    public final void onSubElement(StringBuffer sbuf, int type) throws Exception {
        PersistentStore info = makeInfo(sbuf);
        String id = info.getAttribute(idAttr);

        // Longer ids are rejected here because padKey and the packed id table hold only four
        // characters.
        if (id.length() > 4) {
            throw new Exception("sdef id must be less than 4 chars! id=" + id);
        }
        // An empty or non-numeric id throws here. Since mLastId starts at 0, the first id must be
        // at least 1.
        int intId = Integer.parseInt(id);
        // Ids must strictly increase. getSDef depends on this because it finds them with a binary
        // search over the padded keys. A duplicate or lower id aborts the whole parse.
        if (intId <= mLastId) {
            throw new Exception("wrong order for id=" + id);
        } else { // ok, order is correct
            mLastId = intId;
        }
        // The id is inserted before endEntry increments mCount, so it shares index mCount with the
        // offset that endEntry records next.
        mIds.insertEntry(mCount, padKey(id));
        endEntry();

        switch (kind) {
            case 81: // screen definitions
                ScreenDef sdef = new ScreenDef();
                // Screen bodies are binary ScreenDef records rather than a UTF string, so they can
                // only be read back through getSDef and not through getAttributeMapped.
                sdef.parseScreen(sbuf.toString());
                sdef.write(mBodiesOStream);
                return;
            case 82:
            case 83:
            case 84:
                // If the value attribute is missing, nothing is written, the entry has zero
                // length, and getAttributeMapped later returns null for it.
                String val = info.getAttribute(valueAttr);
                if (null != val) {
                    mBodiesOStream.writeUTF(val);
                }
                break;
        }
    }
    private static final String ZEROS = "0000";

    /**
     * Records the current body length as the start of the next entry. The flush comes first so
     * that size counts every byte already written.
     */
    private void endEntry() throws IOException {
        mBodiesOStream.flush();

        int offset = mBodiesStream.size();
        // For example, a size of 7 gets one zero byte, becoming 8, and is stored as 4. readUTF
        // stops at its own length prefix, so the pad byte is never read as data.
        if ((offset & 1) != 0) { // padding to multiple of 2
            mBodiesOStream.writeByte(0);
            offset++;
        }
        mOffsets[mCount++] = (short) (offset >> 1); // divide by 2 to reduce size
    }

    /**
     * Reads the layout that write produces, in the same order: kind, header attributes, offsets,
     * bodies, and ids.
     */
    private void deserialize(DataInputStream is) throws IOException {
        kind = is.readByte();
        setAttributeValues(StringUtil.readStrings(is));

        mCount = is.readShort();
        mOffsets = new short[mCount];
        for (int i = 0; i < mCount; i++) {
            mOffsets[i] = is.readShort();
        }
        // The end marker times two gives the exact byte count of all bodies, including padding.
        int bodiesLen = (mOffsets[mCount - 1] << 1); // offset of the last entry, times 2
        mBodies = new byte[bodiesLen];
        int len = 0, pos = 0;
        // read may return fewer bytes than requested, so it is repeated until the buffer is full
        // or the stream ends.
        while (pos < bodiesLen && (len = is.read(mBodies, pos, bodiesLen - pos)) != -1) {
            pos += len;
        }
        Logger.assertTrue(pos == bodiesLen, "DefInfos.deserialize: wrong mBodies length, len=" + pos + " mBodies.length=" + mBodies.length);

        // The id table holds one fewer entry than mCount, because the last offset is only the end
        // marker.
        mIds = new StringsPack(mCount - 1, 4, true);
        int idsLen = is.readShort();
        byte[] ids = new byte[idsLen];
        pos = 0;
        while (pos < idsLen && (len = is.read(ids, pos, idsLen - pos)) != -1) {
            pos += len;
        }
        Logger.assertTrue(pos == ids.length, "DefInfos.deserialize: wrong mIds length");
        mIds.readFrom(ids);
    }

    // Mirror of deserialize: writes the layout that load() reads back from /bdefs/<kind>
    public final void write(DataOutputStream os) throws IOException {
        os.writeByte(kind);
        StringUtil.writeStrings(os, attributes);
        os.writeShort(mCount);
        for (int i = 0; i < mCount; i++) {
            os.writeShort(mOffsets[i]);
        }
        // Only the bytes up to the end marker are written, which matches what deserialize reads.
        os.write(mBodies, 0, mOffsets[mCount - 1] << 1);
        int n = mCount - 1;
        // The id block is written as a length of 2 + 4n, then n in low-byte-first order, then n
        // four-byte ids. deserialize passes this whole block to mIds.readFrom.
        os.writeShort(2 + 4 * n);
        os.writeByte(n & 255);
        os.writeByte(n >> 8);
        os.write(mIds.data, 0, 4 * n);
    }

    // Build step: turns <dir>/<kind>.xml into <out>/bdefs/<kind> for the kinds 81..84
    public static void main(String[] args) throws Exception {
        // Each kind needs the file <kind>.xml in args[0]; the output goes to args[1]/bdefs/<kind>.
        for (int kind = 81; kind <= 84; kind++) {
            DefInfos defs = new DefInfos(kind);
            defs.readXml(new java.io.FileInputStream(args[0] + "/" + kind + ".xml"));
            new java.io.File(args[1] + "/bdefs").mkdirs();
            DataOutputStream os = new DataOutputStream(new java.io.FileOutputStream(args[1] + "/bdefs/" + kind));
            defs.write(os);
            os.close();
        }
    }

    /**
     * Nothing is written to a record store, because these definitions come only from the bundled
     * resource.
     */
    public final boolean store() throws Exception {
        return true;
    }

    public final boolean load() throws Exception {
        DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/bdefs/" + kind));
        deserialize(is);

        is.close();
        return true;
    }

    private boolean hasAttribute(String aID) {
        aID = StringUtil.unwrapDollars(aID);
        int idx;
        // The index must also be below mCount - 1, since the last offset has no id.
        if ((idx = mIds.indexOf(padKey(aID))) >= 0
                && idx < mCount - 1) {
            return true;
        }
        return false;
    }

    /**
     * The ids of all entries, with the zero padding stripped, so "0007" gives "7".
     */
    public final Enumeration keys() {
        Vector ids = new Vector(mCount);
        for (int i = 0; i < mCount - 1; i++) {
            ids.addElement(Integer.toString(Integer.parseInt(mIds.getEntry(i))));
        }
        return ids.elements();
    }

    /**
     * Reads the UTF string of one entry. The assertion is needed because kind 81 bodies are binary
     * ScreenDef records.
     */
    public final String getAttributeMapped(String aID) {
        Logger.assertTrue(kind != 81, "sdefs can't be accessed via getMappedAttribute()");

        aID = StringUtil.unwrapDollars(aID);
        int idx;
        
        Logger.assertTrue((idx = mIds.indexOf(padKey(aID))) >= 0
                && idx < mCount - 1, "wrong idx=" + idx);

        DataInputStream is;
        // openEntry returns null for an entry with no body.
        if ((is = openEntry(idx)) == null) {
            return null;
        }

        try {
            return is.readUTF();
        } catch (IOException ex) {
            Logger.logErrorWith("DefInfos.getMappedAttribute", ex);
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException ex) {
                Logger.logErrorWith("DefInfos.getMappedAttribute 2", ex);
            }
        }
    }

    /**
     * Wraps entry idx's bytes in a stream. The length is the difference of the neighbouring
     * offsets, doubled back into bytes.
     */
    private DataInputStream openEntry(int idx) {
        int entryLength, entryOffset;

        // load entry
        if ((entryLength = mOffsets[idx + 1] - mOffsets[idx]) == 0) {
            return null; // empty entry
        }
        entryLength <<= 1;

        // For example, offsets 4 and 9 give bytes 8 to 17, a length of 10.
        entryOffset = mOffsets[idx] << 1;
        ByteArrayInputStream bis = new ByteArrayInputStream(mBodies, entryOffset, entryLength);
        DataInputStream dis = new DataInputStream(bis);

        return dis;
    }

    public static void deleteAllStores() {
        // listRecordStores returns null when the suite has no record stores, hence the null check
        // in the loop.
        String [] names = RecordStore.listRecordStores();
        for (int i = 0; null!=names && i < names.length; ++i) {
            PersistentStore.deleteStore(names[i]);
        }
    }

    /**
     * The binary search works only because onSubElement enforces increasing ids, and zero-padding
     * makes string order match numeric order up to 9999.
     */
    public final ScreenDef getSDef(int id) throws Exception {
        Logger.assertTrue(kind == 81, "getSDef() can be called only for OBJTYPE_SDEFS");

        String aID = Integer.toString(id);
        int idx;
        Logger.assertTrue((idx = mIds.binarySearch(padKey(aID))) >= 0
                && idx < mCount - 1, "wrong idx=" + idx);

        DataInputStream is = openEntry(idx);
        ScreenDef sdef = new ScreenDef();
        sdef.read(is);
        is.close();
        return sdef;
    }

    private static String padKey(String key) {
        Logger.assertTrue(key.length() <= 4, "addLeadingZeros: too long key");
        Logger.assertTrue(ZEROS.length() == 4, "addLeadingZeros: ZEROS!=MAX_ENTRY_SIZE");
        int l = key.length();
        // For example, "7" takes ZEROS.substring(1), which is "000", and gives "0007". A
        // four-character key gets no zeros.
        String s = ZEROS.substring(l);
        return s + key;
    }

    public final String toXml() {

        // Attribute names saved in attrMap take priority; the names set by the constructor are the
        // fallback.
        String attrNames[] = PersistentStore.getSavedNames(attrMap);
        
        if (attrNames==null) {
            attrNames = this.attrNames;
        }

        // Without attribute names or a tag name, there is nothing to render, and an empty string
        // is returned.
        if (attrNames != null && tagName != null) 
        {
            String attrsXml = StringUtil.makeElement(tagName, attrNames, super.attributes, false);
            StringBuffer sb = new StringBuffer(attrsXml);
            sb.append(childrenToXml()).append("</").append(tagName).append(">");
            return sb.toString();
        }
        
        return "";
    }

    /**
     * Joins the XML of every non-null child store in array order; it returns an empty string when
     * there are no children.
     */
    public final String childrenToXml() {
        if (null != children) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < children.length; ++i) {
                if (null != children[i]) {
                    for (int j = 0; j < children[i].length; ++j) {
                        sb.append(children[i][j].toXml());
                    }
                }
            }
            return sb.toString();
        }
        return "";
    }

    public static void _touch() {}
}
