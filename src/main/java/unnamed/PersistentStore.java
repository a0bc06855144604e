/*
 * Keeps an object's string attributes, named integers and extra strings in a MIDP record store,
 * plus an optional companion "-data" store of raw byte records. load reads the three metadata
 * records and then every data record into records; store deletes both stores, rewrites the
 * metadata and appends each record in order. An attribute map of four-column rows ties attribute
 * names to keys in a static globals table shared by all instances, with a save flag and a default;
 * applyAttrMap and fillDefaults copy values between the two. readXml scans a character stream and
 * passes the root start tag and the raw text of each top-level child to overridable hooks. The
 * inner stream classes turn a byte stream into data-store records and back, and a separate
 * "transaction" store keeps a bit set of open transaction flags in the first byte of its record 1.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class PersistentStore {
    /**
     * Shown by toString; nothing else in this class reads it.
     */
    public int kind;
    /**
     * Names that run parallel to attributes, so attrNames[i] names attributes[i]; when null,
     * parseAttributes does nothing and name lookups find no position.
     */
    public String[] attrNames;
    /**
     * Element name used by toXml; while it is null, toXml returns an empty string.
     */
    public String tagName;
    /**
     * Rows read through the ATTR_IX_* columns below: attribute name, global key, save flag and
     * default value.
     */
    public String[][] attrMap;
    /**
     * Values parallel to attrNames; setArrays allocates it with the same length, and loadMetadata
     * replaces the whole array with the stored one.
     */
    public String[] attributes;
    /**
     * Written in place of null records, so each slot of records still yields one record and later
     * records keep their positions.
     */
    public static final byte[] EMPTY_BYTES = new byte[] {};
    public static final PersistentStore[] EMPTY_CHILDREN = {};
    public static final PersistentStore[][] EMPTY_CHILDREN_2D = {};
    /**
     * One process-wide table of strings shared by every instance; applyAttrMap reads it and
     * fillDefaults writes to it.
     */
    public static Hashtable globals = new Hashtable();
    /**
     * Position of the attribute that findFirstChild compares against the searched name.
     */
    public int childIndex = 0;
    /**
     * One array of child stores per group; setArrays starts every group as the shared empty array.
     */
    public PersistentStore[][] children;
    /**
     * Free-form strings saved as the third metadata record.
     */
    public String[] extra;
    /**
     * Created lazily by setInt and maps String names to Integer values; loadMetadata sets it to
     * null when no integer record is stored.
     */
    public Hashtable intValues;
    /**
     * Raw data-store contents; store writes them in array order, and load fills them in ascending
     * record id order.
     */
    public byte[][] records;
    /**
     * Decides in readFrom whether input is parsed as XML (false) or copied raw into the data store
     * (true).
     */
    public boolean inTransaction = false;
    public String storeName; //The storeName for metadata.
    /**
     * Stays -1 until checkFreeSpace records the store's available size; setRecord then updates it
     * locally rather than querying the store.
     */
    public int rmsFreeSize = -1;
    /**
     * Same as clearGlobals, so the "$scrid$" entry survives.
     */
    public static void resetGlobals() {
        clearGlobals();
    }
    /**
     * A null storeName gives a null data store name as well.
     */
    public PersistentStore (String storeName, String[] attrs, String[] children) {
        this.storeName = storeName;
        setArrays(attrs, children);
    }
    /**
     * attrs is kept by reference as attrNames, while attributes is a new all-null array of the
     * same length; only the length of the children argument is used, giving one empty group per
     * entry.
     */
    public final void setArrays (String[] attrs, String[] children) {
        attributes = null;
        this.children = EMPTY_CHILDREN_2D;
        attrNames = null;
        if (attrs != null) {
            attributes = new String[attrs.length];
            attrNames = attrs;
        }
        if (children != null && children.length > 0) {
            this.children = new PersistentStore[children.length][];
            for (int i = 0; i < children.length; i++) this.children[i] = EMPTY_CHILDREN;
        } else {
            this.children = EMPTY_CHILDREN_2D;
        }
    }
    /**
     * Returns false in this class and can be overridden.
     */
    public boolean isReadOnly() {
        return false;
    }
    /**
     * For example "notes" gives "notes-data"; deleteStoreWithData builds the same suffix by hand.
     */
    public final String getDataStoreName() {
        return storeName == null ? null : storeName + "-data";
    }
    /**
     * The kind argument is ignored here; the same text is returned for every kind.
     */
    public String getEmptyLabel (int kind) {
        return ">> No Items <<";
    }
    public String getDisplayName() {
        return null;
    }
    /**
     * Shows the simple class name, kind and the attribute values.
     */
    public String toString() {
        return "[" + StringUtil.getSimpleClassName(this) + " " + kind + " " + StringUtil.toBracketedList(attributes) + "]";
    }
    /**
     * Compares attribute 0 with case kept.
     */
    public final int compareItems (Object other) {return compareItems(other, 0, false);}
    /**
     * Compares the attribute at index attrIx; a null value sorts before a non-null one, and
     * anything that is not a PersistentStore sorts before this one.
     */
    public int compareItems (Object other, int attrIx, boolean insensitive) {
        int ret;
        if (other == null || !(other instanceof PersistentStore)) {ret = 1;} 
        else { 
            String value1 = getAttributeAt(attrIx);
            String value2 = ((PersistentStore)other).getAttributeAt(attrIx);
            // Both sides are upper-cased before compareTo, so "apple" against "Banana" compares
            // "APPLE" with "BANANA" and comes out negative.
            if (insensitive) {
                if (value1 != null) value1 = value1.toUpperCase();
                if (value2 != null) value2 = value2.toUpperCase();
            }
            // Both null gives 0, only this value null gives -1, only the other null gives 1; for
            // example "x" against null gives 1.
            if (value1 == null || value2 == null) ret = value1 == null && value2 == null ? 0 : value1 == null ? -1 : 1;
            else ret = value1.compareTo(value2);
        }
        return ret;
    }
    /** The default implementation of this method must not be used */
    public String getSortKey() {
        Logger.logError("getSortKey: default implementation must not be used");
        return null;
    }
    /**
     * A null key returns null before reaching Hashtable.get, which throws on a null key.
     */
    public static final String getGlobal (String key) {return key == null ? null : (String) globals.get(key);}
    /**
     * A null value removes the entry because a Hashtable cannot hold nulls; a null key is ignored.
     */
    public static void setGlobal (String key, String value) {
        if (key == null) return;
        if (value == null) globals.remove(key);
        else globals.put(key, value);
    }
    /**
     * A missing key gives defVal, but a stored value that is not a number makes Integer.parseInt
     * throw NumberFormatException.
     */
    public final static int getGlobalInt (String key, int defVal) {
        String s;
        return (s = (String) globals.get(key)) == null ? defVal : Integer.parseInt(s);
    }
    /**
     * Replaces the table with a new one and copies only the "$scrid$" entry across, so that one
     * value outlives every reset.
     */
    public static void clearGlobals() {
        Object scrid = globals.get("$scrid$");
        globals = new Hashtable();
        if (scrid != null) globals.put("$scrid$", scrid);
    }
    /**
     * Both this and collectGarbageNow do no more than ask the VM to run a collection through
     * System.gc.
     */
    public static void collectGarbage() {System.gc();}
    public static void collectGarbageNow() {System.gc();}
    /**
     * Searches only group 0, comparing each child's attribute at childIndex; returns null when
     * there are no groups.
     */
    public PersistentStore findFirstChild (String name) throws Exception {
        PersistentStore child = null;
        if (children != null && children.length >= 1) {
            child = findChild(name, children[0], childIndex);
        }
        return child;
    }
    /**
     * Linear scan returning the first child whose attribute at attrIx equals name; an empty name,
     * a null array or a negative index returns null without scanning.
     */
    public static PersistentStore findChild (String name, PersistentStore[] children, int attrIx) {
        PersistentStore child = null;
        if (!StringUtil.isEmpty(name) && children != null && attrIx >= 0) {
            for (int index = 0; index < children.length; index++) {
                Logger.check(null != (child = children[index]), "find " + name + ", child " + index + " is null");
                if (name.equals(child.getAttributeAt(attrIx))) break;
                // Cleared on each miss so that a loop which runs to the end returns null rather
                // than the last child.
                child = null;
            }
        }
        return child;
    }
    /**
     * Fills attributes by position from the values StringUtil extracts for each name in attrNames.
     */
    public void parseAttributes (String record) throws RecordStoreException {
        if (attrNames != null) setAttributeValues(StringUtil.getAttributeValues(record, attrNames));
    }
    public final void parseAttributes (StringBuffer sb) {
        if (attrNames != null) setAttributeValues(StringUtil.getAttributeValues(sb, attrNames));
    }
    /**
     * Each name's value goes through setAttribute, so every name must also appear in attrNames or
     * Logger.check reports it.
     */
    public final void setAttributeValues (String record, String[] names) {
        if (names != null) {
            for (int i = 0; i < names.length; i++) setAttribute(names[i], StringUtil.getAttributeValue(record, names[i]));
        }
    }
    /**
     * Writes the names whose save flag is "y" in attrMap, or all attrNames when none are flagged,
     * then the children's XML, then the end tag.
     */
    public String toXml() {
        String xml = "";
        String[] saved;
        if ((saved = getSavedNames(attrMap)) == null) saved = attrNames;
        if (saved != null && tagName != null) {
            StringBuffer sb = new StringBuffer(StringUtil.makeElement(tagName, saved, attributes, false));
            sb.append(childrenToXml());
            sb.append("</").append(tagName).append(">");
            xml = sb.toString();
        }
        return xml;
    }
    /**
     * Joins the XML of every child in every group in order; null groups are skipped.
     */
    public String childrenToXml() {
        StringBuffer sb;
        if (children != null) {
            sb = new StringBuffer();
            for (int c = 0; c < children.length; c++)
                if (children[c] != null) for (int i = 0; i < children[c].length; i++) sb.append(children[c][i].toXml());
        } else {
            sb = new StringBuffer();
        }
        return sb.toString();
    }
    /**
     * Decodes the stream as UTF-8 and returns how many characters it read, including any text
     * after the root end tag. Each top-level child is collected as raw text from its '<' to its
     * matching end tag and handed to onSubElement with a position that counts from 1.
     */
    public int readXml (InputStream inStream) throws Exception {
        StringBuffer sb = new StringBuffer();
        int c, prev;
        boolean closing = false;
        InputStreamReader reader = new InputStreamReader(inStream, "UTF-8");
        String closeHeader = null, rootName = null;
        int readSize = 0;
        // Stops at the first '<' that is not followed by '!' or '?', so an "<?xml ...?>" prolog
        // and "<!...>" constructs before the root are passed over; c is left on the first
        // character of the root name.
        for (prev = -1; (c = reader.read()) != -1; ) {
            ++readSize;
            if (prev == '<' && c != '!' && c != '?') {
                break;
            } 
            prev = c;               
        }
        if (c == -1) throw new IOException("End of Xml stream encounterd before start of root element");
        // The scan consumed the '<', so it is put back in front of the first name character.
        sb.append('<').append((char)c);
        
        int last = c;
        // Collects up to the first '>', so rootHeader holds the whole start tag; a '/' just before
        // it marks an empty root such as "<r/>", which leaves closing true and parses no children.
        while ((c = reader.read()) != -1) {
            ++readSize;
            sb.append((char)c);
            if (c == '>') {
                if (last == '/') closing = true;
                break;
            }
            last = c;    
        }
        if (c == -1) throw new IOException("End of Xml stream encounterd before end of header");
        int ix;
        String rootHeader = sb.toString();
        // The name ends at the first space, else at '/', else before the final '>': "<list
        // id=\"1\">", "<list/>" and "<list>" all give "list".
        if ((ix = rootHeader.indexOf(' ')) == -1) ix = rootHeader.indexOf('/');
        if (ix == -1) ix = rootHeader.length()-1;
        rootName = rootHeader.substring(1, ix);
        closeHeader = "</" + rootName + '>';
        onRootTag(rootHeader);
        if (!closing) {
            boolean done = false;
            int ct = 0;
            // Each pass gathers one top-level child; the loop ends when the root end tag is seen.
            while (c != -1 && !done) {
                boolean first = true;
                String childCloseHeader = null;
                sb.setLength(0);
                // prev starts as the '>' that ended the previous tag, so text between elements is
                // skipped up to the next '<'.
                for (prev = c; (c = reader.read()) != -1; ) {
                    ++readSize;
                    if (prev == '<' && c != '!' && c != '?') {
                        break;
                    } 
                    prev = c;               
                }
                if (c == -1) throw new IOException("End of Xml stream encounterd before start of sub element");
                sb.append('<').append((char)c);
                
                last = c;
                while ((c = reader.read()) != -1) {
                    ++readSize;
                    sb.append((char)c);
                    if (c == '>') {
                        // The root end tag matches on the suffix "</" + rootName + ">", so a child
                        // element whose name ends with the root name does not end parsing.
                        if (StringUtil.endsWithText(sb, closeHeader)) {done = true;break;}
                        // The first '>' ends the child's start tag, from which its end tag is
                        // built; each later '>' is tested against that end tag.
                        if (first) {
                            int nameEnd;
                            if ((nameEnd = StringUtil.indexOfFrom(sb, " ", 0)) == -1) nameEnd = StringUtil.indexOfFrom(sb, "/", 0);
                            if (nameEnd == -1) nameEnd = sb.length()-1;
                            // The child's end is found by the same suffix test on "</" plus its
                            // name and '>', so a nested element of the same name closes the child
                            // at its first inner end tag.
                            childCloseHeader = "</" + StringUtil.substringSync(sb, 1, nameEnd) + '>';
                            // A child such as "<item/>" is complete at its own start tag.
                            if (last == '/') {
                                break;   //empty sub element
                            } 
                            first = false;
                        } else if (StringUtil.endsWithText(sb, childCloseHeader)) {
                            break;
                        }
                    }
                    last = c;
                }
                if (c == -1) throw new IOException("End of Xml stream encountered before end of sub element");
                // The root end tag is also gathered into sb, and this check keeps it from being
                // passed on as a child.
                if (!done) {
                ++ct;
                onSubElement(sb, ct);
                }
            }
        }
        // Reads to the end of the stream so the returned count includes whatever follows the root
        // element.
        int junk = 0;
        while ((c = reader.read()) != -1) ++junk;
        return (readSize + junk);
    }
    /**
     * Hook that gets the full root start tag text, such as "<list id=\"1\">"; does nothing here.
     */
    public void onRootTag (String element) throws Exception {}
    /**
     * Hook that gets one child's complete raw text and its 1-based position; the buffer is cleared
     * and reused for the next child, so an override must copy whatever it keeps.
     */
    public void onSubElement (StringBuffer sb, int seq) throws Exception {}
    /**
     * With no integers stored, returns the keys of a new empty table, which is an empty
     * enumeration.
     */
    public final Enumeration getIntKeys() {return (intValues == null ? new Hashtable() : intValues).keys();}
    public final int getIntCount() {return intValues == null ? 0 : intValues.size();}
    /**
     * The table is created even for a null name; a null name is then ignored because a Hashtable
     * rejects null keys.
     */
    public final void setInt(String nm, int value) {
        if (intValues == null) intValues = new Hashtable();
        if (nm != null) intValues.put(nm, new Integer(value));
    }
    public final void removeInt(String name) {
        if (intValues != null && name != null) {intValues.remove(name);}
    }
    /**
     * Returns -1 for a missing key, an empty key or no table, so a stored -1 cannot be told apart
     * from a missing one.
     */
    public final int getInt (String key) {
        Integer i;
        return intValues != null && !StringUtil.isEmpty(key) && (i = (Integer) intValues.get(key)) != null ? i.intValue() : -1;
    }
    /**
     * Reverse lookup by linear scan; when several keys share val, the one returned depends on
     * Hashtable enumeration order.
     */
    public final String findIntKey (int val) {
        String ret = null;
        if (intValues != null) {
            Enumeration keys = getIntKeys();
            Integer v;
            String k;
           while (keys.hasMoreElements()) if ((v = (Integer) intValues.get(k = (String) keys.nextElement())) != null && v.intValue() == val) {ret = k; break;}
        }
        return ret;
    }
    public static int indexOf (String[] list, String target) {return StringUtil.indexOfExact(list, target);}
    /**
     * Finds the position of nm in names and reads values at that position; if that yields null,
     * defVal is returned instead.
     */
    public static String lookup (String[] values, String[] names, String nm, String defVal) {
        String ret;
        return  (ret = (getAttributeValue(values, indexOf(names, nm)))) == null ? defVal : ret;
    }
    public final String getAttribute (String name) {return getAttribute(name, null);}
    public final String getAttribute (String name, String defaultValue) { return lookup(attributes, attrNames, name, defaultValue);}
    /**
     * Goes through setAttributeValue, so a name missing from attrNames is reported by
     * Logger.check.
     */
    public final void setAttribute(String nm, String attVal) {setAttributeValue(attributes, indexOf(attrNames, nm), attVal);}
    public final int getAttributeInt(String nm) {return getAttributeInt(nm, 0);}
    public final int getAttributeInt(String nm, int defVal) {return getAttributeInt(attributes, attrNames, nm, defVal);}
    /**
     * Passes the looked-up text, or null when absent, to StringUtil.parseIntOrDefault together
     * with defVal.
     */
    public static int getAttributeInt(String[] values, String[] names, String nm, int defVal) {
        return StringUtil.parseIntOrDefault(lookup(values, names, nm, null), defVal);
    }
    public final boolean getAttributeBool(String nm) {return getAttributeBool(nm, false);}
    // a stored value of "t" means true
    public final boolean getAttributeBool(String nm, boolean defVal) {
        String value;
        return (value = getAttribute(nm)) == null ? defVal : "t".equals(value);
    }
    public static String getAttributeValue (String[] attRec, int ix) {
        return StringUtil.getStringAt(attRec, ix);
    }
    /**
     * Reads by position with no Logger.check, unlike getAttributeChecked.
     */
    public final String getAttributeAt(int ix) {
        return getAttributeValue(attributes, ix);
    }
    /**
     * Reports a missing array or an out-of-range index through Logger.check before indexing.
     */
    public final String getAttributeChecked(int ix) {
        Logger.check(null != attributes, "Persistent.getAttribute1: mAttributes!=null");
        Logger.check(ix >=0 && ix < attributes.length, "Persistent.getAttribute1: wrong ix=" + ix);
        return attributes[ix];
    }
    /**
     * On a bad index Logger.check reports the problem, and the assignment still runs.
     */
    public static void setAttributeValue (String[] attRec, int ix, String attVal) {
        Logger.check(attRec != null && ix >=0 && ix < attRec.length, "Can't find attribute in list attributes");
            attRec[ix] = attVal;
    }
    /**
     * store and loadMetadata treat a null result from StringUtil.nullIfAllNull as "no attributes".
     */
    public final String[] getAttributeValues() {
        return (String[]) StringUtil.nullIfAllNull(attributes);
    }
    /**
     * Does nothing until attributes exists. A null argument puts in a new all-null array of the
     * same length (the old array is left as it was); otherwise values are copied by position
     * through StringUtil.getStringAt.
     */
    public final void setAttributeValues (String[] values) {
        if (attributes == null) return;
        if (values == null) {
            attributes = new String[attributes.length];
        } else {
            for (int ix=0; ix < attributes.length; ix++) {
                attributes[ix] = StringUtil.getStringAt(values, ix);
            }
        }
    }
    /**
     * Uses this object's attrMap and no default value.
     */
    public String getAttributeMapped(String rmsKey) {
        return mapAttribute(rmsKey, attrMap, null);
    }
    /**
     * Column 0 of an attrMap row is the attribute name.
     */
    private static final int ATTR_IX_DB = 0;
    /**
     * Column 1 is the key under which the value appears in globals.
     */
    private static final int ATTR_IX_DATA = 1;
    /**
     * Column 2 is the save flag; only "y" counts.
     */
    private static final int ATTR_IX_SAVE = 2;
    /**
     * Column 3 is the default value.
     */
    private static final int ATTR_IX_DEF = 3;

    /**
     * Uses the first row whose key column equals rmsKey; its attribute value comes first, then the
     * row's default, then defaultValue. Rows with fewer than four entries are skipped, and no
     * match returns null, not defaultValue. For example, the row {"color","clr","y","red"} with
     * color unset gives "red" for "clr".
     */
    public final String mapAttribute(String rmsKey, String[][] map, String defaultValue) {
        if (map == null || rmsKey == null) return null;
        for (int ix=0; ix < map.length; ix++) {
            Logger.check(map[ix] != null, "null attrMap entry");
            if (map[ix].length < 4 || !rmsKey.equals(map[ix][ATTR_IX_DATA])) continue;
            String ret = getAttribute(map[ix][ATTR_IX_DB]);
            ret = ret == null ? map[ix][ATTR_IX_DEF] : ret;
            return ret == null ? defaultValue : ret;
        }
        return null;
    }
    /**
     * Passes the mapped text, or null, to StringUtil.parseIntOrDefault with defaultVal.
     */
    public final int getMappedInt(String rmsKey, int defaultVal) {
        return StringUtil.parseIntOrDefault(getAttributeMapped(rmsKey), defaultVal);
    }
    /**
     * Lists the global keys of the rows.
     */
    public static String[] getMappedNames(String[][] attrMap) {return getMappedNames(attrMap, ATTR_IX_DATA);}
    /**
     * Collects the non-null entries of column mapIx in row order; returns null rather than an
     * empty array when there are none.
     */
    public static String[] getMappedNames(String[][] attrMap, int mapIx) {
        Logger.check(mapIx >=0 && mapIx < 4, "Invalid Attribute Map index: " + mapIx);
        if (attrMap == null) return null;
        Vector rms = new Vector();
        for (int ix=0; ix < attrMap.length; ix++) {
            Logger.check(attrMap[ix] != null, "null attrMap entry");
            if (attrMap[ix][mapIx] != null) rms.addElement(attrMap[ix][mapIx]);
        }
        String[] ret = null;
        if (rms.size() > 0) {ret = new String[rms.size()]; rms.copyInto(ret);}
        return ret;
    }
    /**
     * Attribute names of rows whose save column is exactly "y"; null when there are none, which
     * makes toXml fall back to attrNames.
     */
    public static String[] getSavedNames(String[][] attrMap) {
        if (attrMap == null) return null;
        Vector rms = new Vector();
        for (int ix=0; ix < attrMap.length; ix++) {
            Logger.check(attrMap[ix] != null, "null attrMap entry");
            if (attrMap[ix][ATTR_IX_DB] != null) {
                if ("y".equals(attrMap[ix][ATTR_IX_SAVE])) rms.addElement(attrMap[ix][ATTR_IX_DB]);
            }
        }
        String[] ret = null; 
        if (rms.size() > 0) {ret = new String[rms.size()]; rms.copyInto(ret);}
        return ret;
    }
    /**
     * Overridable entry point that save uses; here it applies this object's own attrMap.
     */
    public void applyAttrMap() throws Exception {
        applyAttrMap(attrMap);
    }
    /**
     * For each row with an attribute name, a value in globals under the row's key always
     * overwrites the attribute. Without one, only an unset attribute is filled, from
     * getAttributeMapped or else the row default. For example, globals "clr"="green" sets color to
     * "green", while with no global a color already "red" stays "red".
     */
    public final void applyAttrMap (String[][] rmsMap) {
        if (rmsMap == null) return;
        for (int ix=0; ix < rmsMap.length; ix++) {
            String db, mappedName, value, rms; 
            if ((db = StringUtil.getStringAt(rmsMap[ix], ATTR_IX_DB)) != null) {
                if ((value = getGlobal(rms = StringUtil.getStringAt(rmsMap[ix], ATTR_IX_DATA))) != null) {
                    setAttribute(db, value);
                } else if (getAttribute(db) == null) {
                    setAttribute(db, (mappedName = getAttributeMapped(rms)) != null ? mappedName
                            : StringUtil.getStringAt(rmsMap[ix], ATTR_IX_DEF));
                }
            }
        }
    }
    /**
     * Works the other way from applyAttrMap: each mapped attribute, or its default, is published
     * to globals under the row's key, and a null result removes that key. Rows with no key or
     * fewer than four entries are skipped.
     */
    public final void fillDefaults() {
        if (attrMap == null) return;
        for (int ix=0; ix < attrMap.length; ix++) {
            Logger.check(attrMap[ix] != null, "null attrMap entry");
            if (attrMap[ix].length < 4 || attrMap[ix][ATTR_IX_DATA] == null) continue;
            String value = getAttribute(attrMap[ix][ATTR_IX_DB]);
            value = value == null ? attrMap[ix][ATTR_IX_DEF] : value;
            setGlobal(attrMap[ix][ATTR_IX_DATA], value);
        }
    }
    /**
     * A null group counts as 0.
     */
    public int getChildCount(int attrIx) {
        PersistentStore[] ch;
        return (ch = getChildren(attrIx)) == null ? 0 : ch.length;
    }
    /**
     * attrIx is not range-checked here, so an index outside children throws
     * ArrayIndexOutOfBoundsException.
     */
    public PersistentStore [] getChildren (int attrIx) {
        Logger.check(children != null, "Persistent.getChildren: mChildren=null");
        return children[attrIx];
    }
    /**
     * An index out of range is ignored.
     */
    public final void setChildren (int attrIx, PersistentStore[] myChildren) {
        if (children != null && attrIx >= 0 && attrIx < children.length) children[attrIx] = myChildren;
    }
    /**
     * Returns null for any record index out of range.
     */
    public PersistentStore getChild (int attrIx, int recIx) {
        PersistentStore ret = null;
        PersistentStore[] ch;
        if ((ch = getChildren(attrIx)) != null && recIx >=0 && recIx < ch.length) ret = ch[recIx];
        return ret;
    }

    /**
     * load swaps in a new attribute array rather than clearing the old one, so before still holds
     * the earlier values; any slot the reload left null gets its earlier value back, but only when
     * both arrays have the same length.
     */
    public boolean reloadAttributes() throws Exception {
        String[] before = attributes;
        boolean ret = load();
        if (before != null && attributes != null && before.length == attributes.length) {
            for (int ix=0; ix < attributes.length; ix++) {
                if (attributes[ix] == null) attributes[ix] = before[ix];
            }
        }
        return ret;
    }
    /**
     * The attribute map is applied first so that values held in globals are part of what gets
     * stored.
     */
    public boolean save() throws Exception {
        applyAttrMap();
        return store();
    }
    /**
     * Clears records and attributes first, so a missing metadata store leaves the object empty and
     * returns false.
     */
    public boolean load() throws Exception {
        records = null;
        setAttributeValues(null);
        if (exists(storeName)) {
            boolean ok = loadMetadata();
            if (exists(getDataStoreName())) {
                RecordStore rs = null;
                byte[][] data = null; int nRecs = 0, dataSize = 0;
                try {
                    rs= RecordStore.openRecordStore(getDataStoreName(), false);
                    // An empty data store returns loadMetadata's result and leaves records null;
                    // the finally block still closes the store.
                    if ((nRecs = rs.getNumRecords()) == 0) return ok;
                    data = new byte[nRecs][];
                    // Record ids are probed from 1 upward, and ids freed by deletion throw
                    // InvalidRecordIDException and are skipped until all nRecs records are found.
                    // With only ids 1 and 3 present, data[0] is record 1 and data[1] is record 3.
                    for (nRecs=1, dataSize=0; dataSize < data.length; nRecs++) {
                        try {
                            data[dataSize] = rs.getRecord(nRecs);
                            dataSize++;
                        } catch(InvalidRecordIDException e) {continue;}
                    }
                } finally {
                    closeStore(rs);
                }
                records = data;
                return true;
            }
            return true;
        }
        return false;
    }
    /**
     * Deletes both stores first, so with no attributes and no records nothing is left and false is
     * returned; intValues and extra alone do not lead to a write. checkFreeSpace throws before any
     * data record is added when less than RMS_FREE_LIMIT is available.
     */
    public boolean store() throws Exception {
        deleteAllData();
        if (getAttributeValues() == null && records == null) return false;
        RecordStore rs = null; 
        saveMetadata();
        if (records != null) {
            try {
                rs = RecordStore.openRecordStore(getDataStoreName(), true);
                checkFreeSpace(rs);
                for (int e = 0; e < records.length; e++) {
                    if (records[e] == null) addRecord(rs, EMPTY_BYTES);
                    else addRecord(rs, records[e]);
                }
            } finally {
                closeStore(rs);
            }
        }
        return true;
    }
    /**
     * Ids of the three metadata records; a new store numbers its records from 1 in the order they
     * are added.
     */
    private static final int ATTR_RMS = 1;
    private static final int INT_RMS = 2;
    private static final int EXTRA_RMS = 3;
    /**
     * Reads record 1 as attributes, record 2 as integer pairs and record 3 as extras, reusing one
     * ByteBuffer. A missing record reads as an empty buffer. Returns true when attributes or
     * integers were found, and false when the store does not exist.
     */
    public boolean loadMetadata() throws Exception {
        RecordStore rs = null;
        String[] rec = null;
        int count = 0;
        ByteBuffer buffer;
        try {
            rs = RecordStore.openRecordStore(storeName, false);
            attributes = StringUtil.deserializeStrings(readRecord(ATTR_RMS, rs, buffer = new ByteBuffer()));
            // When no attributes were stored, an all-null array sized to attrNames is created so
            // setters still have slots.
            if (attributes == null && attrNames != null) attributes = new String[attrNames.length];
            if ((rec = StringUtil.deserializeStrings(readRecord(INT_RMS, rs, buffer))) == null) {
                intValues = null;
            } else {
                intValues = new Hashtable();
                // Keys and values alternate, so {"a","5","b","7"} gives a=5 and b=7; a value is
                // read with StringUtil.parseIntOrDefault and default -1, and an odd trailing key
                // is dropped by the division.
                count = rec.length/2;
                for (int v = 0; v < count; v++) {
                    if (v+1 >= rec.length) continue;
                    intValues.put(rec[v*2+0], new Integer(StringUtil.parseIntOrDefault(rec[v*2+1], -1)));
                }
            }
            extra = StringUtil.deserializeStrings(readRecord(EXTRA_RMS, rs, buffer));
            return getAttributeValues() != null || intValues != null;
        } catch (RecordStoreNotFoundException e) {
        } finally {
            closeStore(rs);
        }
        return false;
    }
    /**
     * Deletes and recreates the store so the three records added below get ids 1, 2 and 3,
     * matching ATTR_RMS, INT_RMS and EXTRA_RMS; the order of the addRecord calls fixes those ids.
     */
    public void saveMetadata() throws RecordStoreException {
        if (exists(storeName)) deleteStore(storeName);
        RecordStore rs = null;
        try {
            ByteBuffer buffer = new ByteBuffer();
            rs = RecordStore.openRecordStore(storeName, true);
            checkFreeSpace(rs);
            StringUtil.serializeStrings(attributes, buffer);
            addRecord(rs, buffer);
            StringUtil.serializeStrings(StringUtil.toFlatArray(intValues), buffer);
            addRecord(rs, buffer);
            StringUtil.serializeStrings(extra, buffer);
            addRecord(rs, buffer);
        } finally {
            closeStore(rs);
        }
    }
    /**
     * getRecordCount gives 0 for a missing data store, so this is false then too.
     */
    public  final boolean hasData() {   
        if (getRecordCount(getDataStoreName()) > 0) return true;
        return false;
    }
    /**
     * Removes both stores first. Outside a transaction the input is parsed as XML through the
     * hooks; inside one it is copied raw into data-store records, and a store found full deletes
     * everything and rethrows.
     */
    public int readFrom (InputStream in, RequestHandler handler) throws Exception {
        int size = 0;
        deleteAllData();
        if (!inTransaction) {
            size = readXml(in);
        } else {
            RecordOutputStream out = null;
            try {
                out = openOutputStream();
                size = StringUtil.copyStream(in, out);
                // Closed before full is checked, because close writes the last partial buffer and
                // that write may be the one that sets full.
                out.close();
                if (out.full) throw new RecordStoreFullException("No space in RMS");
            } catch (RecordStoreFullException e) {
                deleteAllData();
                throw e;
            } finally {
                closeStreams(null, out);
            }
        }
        return size;
    }
    /**
     * Copies the data-store records, in id order, to out and returns the count from
     * StringUtil.copyStream.
     */
    public int writeTo (OutputStream out, RequestHandler handler) throws Exception {
        InputStream in = null;
        int size = 0;
        try {
            size = StringUtil.copyStream(in = openInputStream(), out);
        } catch (RecordStoreFullException e) {
            deleteAllData();
            throw e;
        } finally {
            closeStreams(in, null);
        }
        return size;
    }
    /**
     * Minimum space left in a store; writes that would drop below it throw
     * RecordStoreFullException.
     */
    private static final int RMS_FREE_LIMIT = 10 * 1024; 
    private static final int RECORD_OVERHEAD = 16; // estimated bytes the RMS adds per record
    /**
     * Also records the available size in rmsFreeSize, which setRecord depends on.
     */
    public final void checkFreeSpace (RecordStore rs) throws RecordStoreFullException, RecordStoreNotOpenException {
        if ((rmsFreeSize = rs.getSizeAvailable()) < RMS_FREE_LIMIT) throw new RecordStoreFullException("No space in RMS");
        
    }
    /**
     * Writes only the first dataLen bytes of the buffer's array.
     */
    public final int addRecord (RecordStore rs, ByteBuffer buffer) throws RecordStoreException {
       return addRecord(rs, buffer.data, buffer.dataLen);
    }
    public final int addRecord (RecordStore rs, byte[] bytes) throws RecordStoreException {
        return addRecord(rs, bytes, bytes.length);
    }
    /**
     * Refuses a write that would leave less than RMS_FREE_LIMIT: with 12000 bytes available, a
     * 1984-byte record needs 2000, leaving 10000, below 10240, so it throws.
     */
    public static int addRecord (RecordStore rs, byte[] data, int dataLength) throws RecordStoreException {
        if (data == null) data = EMPTY_BYTES;
        checkSpace(rs, dataLength);
        return rs.addRecord(data, 0, dataLength);
    }
    /**
     * Uses the locally tracked rmsFreeSize, so checkFreeSpace must run on this object first. It
     * charges only the net change: from 20000 free, replacing a 100-byte record with 300 bytes
     * checks 20000-316 and then leaves 19800.
     */
    public final void setRecord (RecordStore rs, int recId, byte[] rec) throws RecordStoreException {
        Logger.check(rmsFreeSize != -1, "mRmsFreeSize not initialized");
        if (rec == null) rec = EMPTY_BYTES;
        int tot = rec.length + RECORD_OVERHEAD;
        if ((rmsFreeSize - tot) < RMS_FREE_LIMIT) throw new RecordStoreFullException("No space in RMS");
        int oldSize = rs.getRecordSize(recId) + RECORD_OVERHEAD;
        rs.setRecord(recId, rec, 0, rec.length);
        rmsFreeSize -= (tot - oldSize);
        
    }
    /**
     * The buffer is cleared first and grown to the record's size; a missing id leaves it empty
     * instead of throwing, so callers see an empty record.
     */
    public static ByteBuffer readRecord(int recId, RecordStore rs, ByteBuffer buffer) throws Exception {
        buffer.clear();
        try {    
            int size = rs.getRecordSize(recId);
            buffer.ensureCapacity(size);
            rs.getRecord(recId, buffer.data, 0);
            buffer.setLength(size);
        } catch (InvalidRecordIDException e) {}
        return buffer;
    }
    /**
     * Returns null when the store does not exist; other record store errors reach the caller.
     */
    public static byte[] readRecord(int recId, String storeName) throws RecordStoreException {
        RecordStore rs = null; byte[] ret = null;
        try {
            rs = RecordStore.openRecordStore(storeName, false);
            ret = rs.getRecord(recId);
        } catch (RecordStoreNotFoundException e) {
        } finally {
            closeStore(rs);
        }
        return ret;
    }
    /**
     * Pads with empty records until recId is the next id, then adds the data; an id that already
     * exists is overwritten with setRecord. With next id 2 and recId 4, empty records get ids 2
     * and 3 and the data gets id 4.
     */
    public final void writeRecord(int recId, byte[] data, String storeName) throws Exception {
        RecordStore rs = null; int nextRecId = 0;
        try {
                rs = RecordStore.openRecordStore(storeName, true);
                checkFreeSpace(rs);
                nextRecId = rs.getNextRecordID();
                while (nextRecId++ < recId) addRecord(rs, EMPTY_BYTES); 
                if (data == null) data = EMPTY_BYTES;
                if (rs.getNextRecordID() == recId) addRecord(rs, data); else setRecord(rs, recId, data);
        } finally {
            closeStore(rs);
        }
    }
    /**
     * Returns the id the store gave the new record.
     */
    public final int appendRecord (byte[] data, String storeName) throws Exception {
        if (data == null) data  = EMPTY_BYTES;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            checkFreeSpace(rs);
            return addRecord(rs, data);
        } finally {
            closeStore(rs);
        }
    }
    /**
     * Returns false for ids below 1 or ids not present; the data store is opened with create set
     * to true, so it exists afterwards.
     */
    public final boolean deleteDataRecord (int recId) throws Exception {
        boolean ret = false;
        if (recId < 1) return ret;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(getDataStoreName(), true);
            rs.deleteRecord(recId);
            ret = true;
        } catch(InvalidRecordIDException e) {
        } finally {
            closeStore(rs);
        }
        return ret;
    }
    /**
     * Deletes the lowest id still present and returns it, probing from 1 past gaps left by earlier
     * deletions; -1 when the store holds no records.
     */
    public final int deleteFirstRecord() throws Exception {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(getDataStoreName(), true);
            int nextId = rs.getNextRecordID();
            for (int recId = 1; recId < nextId; recId++) {
                try {
                    rs.deleteRecord(recId);
                    return recId;
                } catch(InvalidRecordIDException e) {
                }
            }
        } finally {
            closeStore(rs);
        }
        return -1;
    }
    public final int getRecordCount() {
        return getRecordCount(getDataStoreName());
    }
    /**
     * Gives 0 when the store cannot be opened, after logging the exception.
     */
    public static int getRecordCount(String storeName) {
        RecordStore rs = null; int ret = 0;
        try {
            rs = RecordStore.openRecordStore(storeName, false);
            ret = rs.getNumRecords();
        }  catch (Exception e) {
            Logger.logThrowable(e);
        } finally {
            closeStore(rs);
        }
        return ret;
    }
    /**
     * Sums the sizes of the records present, skipping deleted ids; a missing store or an error
     * gives the total so far, possibly 0.
     */
    public final int getContentSize() {
        RecordStore rs = null; int ret = 0;
        if (!exists(getDataStoreName())) return 0;
        try {
            rs = RecordStore.openRecordStore(getDataStoreName(), false);
            int nextId = rs.getNextRecordID();
            if (nextId <= 1) return 0;
            for (int recId = 1; recId < nextId; recId++) {
                try {
                    ret += rs.getRecordSize(recId);
                } catch (InvalidRecordIDException e) {}
            }
        } catch (Exception e) {
            Logger.logErrorWith("getRMSContentSize", e);
        } finally {
            closeStore(rs);
        }
        return ret;
    }
    /**
     * Needs an exact match against the names RecordStore.listRecordStores reports.
     */
    public static boolean exists(String storeName) {
        if (StringUtil.indexOfExact(RecordStore.listRecordStores(), storeName) != -1) return true;
        return false;
    }
    /**
     * Deletes every store this suite can list, transaction and temp stores included; errors are
     * swallowed.
     */
    public static void deleteAll() {
        try {
            String[] names = RecordStore.listRecordStores();
            for (int i = 0; names != null && i < names.length; i++) {
                deleteStore(names[i]);
            }
        } catch (Exception e) {}
    }
    /**
     * Uses the same "-data" suffix as getDataStoreName.
     */
    public static void deleteStoreWithData(String storeName) { 
        deleteStore(storeName);
        deleteStore(storeName + "-data");
    }
    /**
     * true only when a store was deleted; a missing store gives false quietly, and other errors
     * are logged.
     */
    public static boolean deleteStore(String storeName) {
        try {    
            RecordStore.deleteRecordStore(storeName);
            return true;
        } catch (RecordStoreNotFoundException e2) {
           
        } catch (Exception e0) {
            Logger.logErrorWith("deleteRecordStore", e0);
        }
        return false;
    }
    /**
     * Clears only the attribute values in memory; records, intValues and extra stay, while both
     * stores are deleted.
     */
    public final void reset() throws RecordStoreException {
        setAttributeValues(null);
        deleteAllData();
    }
    /**
     * The data store goes first; the return value reports only whether the metadata store was
     * deleted, and other record store errors reach the caller.
     */
    public final boolean deleteAllData() throws RecordStoreException {
        try {
            RecordStore.deleteRecordStore(getDataStoreName());
        } catch (RecordStoreNotFoundException e0) {}
        try {    
            RecordStore.deleteRecordStore(storeName);
            return true;
        } catch (RecordStoreNotFoundException e2) {}
        return false;
    }
    private static final String DEFAULT_TEMP_STORE = "temp";
    /**
     * Creates the "temp" store only to read the available size, then deletes it; any Throwable
     * gives 0, and a failed getAvailSize gives -1.
     */
    public static long getTempSize() {
        long ret = 0;
        try {
            ret = getAvailSize(DEFAULT_TEMP_STORE);
            deleteStore(DEFAULT_TEMP_STORE);
        } catch (Throwable e) {}
        return ret;
    }
    /**
     * Opening with create set to true makes the store if needed; failure is logged and returns -1.
     */
    public static int getAvailSize(String rmsName) {
        int ret = 0; RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(rmsName, true);
            ret = rs.getSizeAvailable();
        } catch (Exception e) {
            Logger.logErrorWith("availSize", e);
            return -1;
        } finally {
            closeStore(rs);
        }
        return ret;
    }
    /**
     * Adds up the size of every listed store; one that cannot be opened counts as 0.
     */
    public static long getTotalStoreSize() {
        long size = 0;
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) size += getStoreSize(names[i]);
        return size;
    }
    public static long getTotalRecordCount() {
        long total = 0;
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) total += getRecordCount(names[i]);
        return total;
    }
    /**
     * Builds an instance with only a store name, so getSize can open that store.
     */
    public static long getStoreSize(String rmsName) {
        return new PersistentStore(rmsName, null, null).getSize();
    }
    /**
     * Gives 0 for a missing store or any error.
     */
    public final long getSize() {
        long ret = 0; RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, false);
            ret = rs.getSize();
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
        return ret;
    }
    /**
     * Either stream may be null; close errors are logged and not thrown, so finally blocks can
     * call this freely.
     */
    public static void closeStreams(InputStream iStrm, OutputStream oStrm) {
        if (iStrm != null) {
            try { iStrm.close(); } catch (Exception e) {
                Logger.logErrorWith("error when closing input stream", e);
            }
        }
        if (oStrm != null) {
            try { oStrm.close(); } catch (Exception e) {
                Logger.logErrorWith("error when closing output stream", e);
            }
        }
    }
    /**
     * A null store is ignored; close errors are logged.
     */
    public static void closeStore (RecordStore rs) {
        if (rs == null) return;
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
            Logger.logErrorWith("Persistent.closeRecordStore", e);
        }  
    }
    /**
     * Gives text such as "2048 bytes in 3 recs", or null when the store is missing or unreadable.
     */
    public static String describeStore (String storeName) {
        RecordStore rs = null; String ret = null;
        if (exists(storeName)) {
            try {
                rs = RecordStore.openRecordStore(storeName, false);
                ret = rs.getSize() + " bytes in " + rs.getNumRecords() + " recs";
            } catch (Exception e) { 
            } finally {
                closeStore(rs);
            }
        }
        return ret;
    }
    private static final String TRANSACTION_RMS = "transaction";
    /**
     * Returns the bit set of currently open transaction flags.
     */
    public static int getTransactionState() throws RecordStoreException {
        int tState = 0; RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(TRANSACTION_RMS, false);
            // The transaction state is the first byte of record 1; a missing store means state 0.
            tState = rs.getRecord(1)[0];
        } catch (RecordStoreNotFoundException e) {
        } finally {
            closeStore(rs);
        }
        return tState;
    }
    /**
     * Same limit rule as setRecord, but it asks the store for its available size each time.
     */
    public static void checkSpace(RecordStore rs, int dataSize) throws RecordStoreException {
        int needed = dataSize + RECORD_OVERHEAD;
        if (rs.getSizeAvailable() - needed < RMS_FREE_LIMIT) throw new RecordStoreFullException("No space in RMS");
    }
    /**
     * Flags are bits OR-ed into that single byte, so several transactions can be open at once;
     * reopening a bit that is already set is reported through Logger.check.
     */
    public static void beginTransaction(int flags) throws RecordStoreException {
        RecordStore rs = null;
        byte[] rec = new byte[] {(byte) flags}; 
        try {
            rs = RecordStore.openRecordStore(TRANSACTION_RMS, false);
            checkSpace(rs, rec.length);
            byte[] old = rs.getRecord(1);
            if ((flags & old[0]) != 0) Logger.check(false, "duplicate transaction encountered: old=" + old[0] + " new=" + flags);
            // Merges with the bits already open, so old 0x01 and flags 0x04 store 0x05.
            rec[0] |= old[0];
            rs.setRecord(1, rec, 0, rec.length);
        } catch (RecordStoreNotFoundException e) {
            // With no transaction store yet, it is created and the flags become its record 1.
            rs = RecordStore.openRecordStore(TRANSACTION_RMS, true);
            checkSpace(rs, rec.length);
            rs.addRecord(rec, 0, rec.length);
        } finally {
            closeStore(rs);
        }
    }
    /**
     * The store must already exist, since opening with create set to false throws otherwise;
     * clearing 0x01 from 0x05 stores 0x04.
     */
    public static void endTransaction(int flags) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(TRANSACTION_RMS, false);
        try {
            byte[] rec = rs.getRecord(1);
            Logger.check((rec[0] & flags) != 0, "Unmatched transaction close encountered: old=" + rec[0] + " new=" + flags);
            rec[0] &= ~flags;
            rs.setRecord(1, rec, 0, rec.length);
        } finally {
            closeStore(rs);
        }
    }
     
    /**
     * Both the buffer size and the largest record a stream writes: each full buffer becomes one
     * 5120-byte record.
     */
    private static final int RMS_WRITE_BUFFER_INITIAL_SIZE = 5 * 1024;
    /**
     * Buffers written bytes and appends each full chunk to the data store as a record; close
     * writes the rest and rewrites the metadata. Once the store is full, full is set and later
     * data is dropped without error, so callers check full after close, as readFrom does.
     */
    public class RecordOutputStream extends OutputStream {

        /**
         * bufferPos is the fill level of buffer, totalWritten counts every byte accepted and
         * recordsWritten counts records added.
         */
        public int bufferPos = 0, totalWritten = 0, recordsWritten = 0;
        public String storeName;
        public RecordStore rms;
        public byte[] buffer;
        public boolean closed = false, full;
        
        /**
         * Deleting the old data store first makes this stream's records start at id 1.
         */
        protected RecordOutputStream() throws RecordStoreException { 
            storeName = getDataStoreName();
            deleteStore(storeName);
            rms = RecordStore.openRecordStore(storeName, true);
            buffer = new byte[RMS_WRITE_BUFFER_INITIAL_SIZE];
            full = false;
        }
        public final void checkFreeSpace() throws RecordStoreException {
            PersistentStore.this.checkFreeSpace(rms);
        }
        /**
         * A full buffer is flushed before the byte is stored, so the buffer never overflows.
         */
        public final synchronized void write(int bite) throws IOException {
            if (closed) {
                return;
            }
            if (bufferPos >= RMS_WRITE_BUFFER_INITIAL_SIZE) {
                flushBuffer();
            }
            buffer[bufferPos++] = (byte) bite;
            
            ++totalWritten;
        }
        
        public final synchronized void write(byte[] bites) throws IOException {
            write(bites, 0, bites.length);
        }
        
        /**
         * Copies in pieces no bigger than the space left: at bufferPos 5000, len 300 copies 120,
         * flushes, then copies 180.
         */
        public final synchronized void write(byte[] bites, int offset, int len) throws IOException {
            if (closed) {
                return;
            }
            while (len > 0) {
                int toCopy = RMS_WRITE_BUFFER_INITIAL_SIZE - bufferPos;
                toCopy = toCopy > len ? len : toCopy;
                System.arraycopy(bites, offset, buffer, bufferPos, toCopy);
                len -= toCopy;
                bufferPos += toCopy;
                totalWritten += toCopy;
                offset += toCopy;
                if (bufferPos >= RMS_WRITE_BUFFER_INITIAL_SIZE) {
                    flushBuffer();
                }
            }
            
        }
        
        /**
         * Once full or closed, buffered data is dropped by resetting bufferPos. A full store sets
         * full instead of throwing; other errors release the store and surface as IOException.
         */
        private void flushBuffer() throws IOException { 
            if (full) {
                bufferPos =0; return;
            }
            if (closed) {
                bufferPos = 0; return;
            }
            try {
                // An empty buffer adds no record.
                super.flush(); if (bufferPos == 0) return;
                PersistentStore.addRecord(rms, buffer, bufferPos);
                bufferPos = 0; recordsWritten++;
            } catch (RecordStoreFullException e) {
                bufferPos = 0;
                full = true;
                return;
            } catch (Exception e) {
                Logger.logErrorWith("RMSOStrm.flushInternal1", e);
                release(); 
                throw new IOException(e.toString());
            } catch (Throwable e) {
                Logger.logErrorWith("RMSOStrm.flushInternal2", e);
                release(); 
                throw new IOException(e.toString());
            }
        }
       /**
        * Writes any partial buffer as its own record, so flushing mid-stream gives records shorter
        * than 5120 bytes.
        */
       public final synchronized void flush() throws IOException {
            flushBuffer();
        }
        /**
         * Marks the stream closed so later writes and flushes are ignored.
         */
        private synchronized void release() {
            closeStore(rms);
            rms = null;
            buffer = null;
            closed = true;
        }
        public final synchronized void close() throws IOException {
            if (closed) {
                return;
            }
            super.close();
            try {
                // if nothing was written, just delete the store.
                if (totalWritten == 0) {
                    closeStore(rms);
                    rms = null;
                    deleteStore(storeName);
                }
                // otherwise store any last data
                else {
                    if (bufferPos > 0) {
                        flushBuffer();
                    }
                }
                // Metadata is rewritten on every close, even when no data was written.
                saveMetadata();
            } catch (Exception e) {
                Logger.logErrorWith("RMSOStrm.close", e);
                throw new IOException(e.toString());
            } finally {
                release();
            }
        }
    }
    
    public RecordInputStream openInputStream() throws Exception {
        return new RecordInputStream();
    }
    public final RecordOutputStream openOutputStream() throws Exception {
        return new RecordOutputStream();
    }
    /**
     * Reads data-store records in id order as one continuous byte stream, loading the first record
     * lazily on the first read.
     */
    public class RecordInputStream extends InputStream {
        public String storeName;
        public int bytesRead = 0, recordCount = 0, pos = 0, nextRecord = 0, recordLength = 0;
        public ByteBuffer buffer = null;
        public RecordStore store;
        public boolean closed = false;

        /**
         * recordCount is taken at open; if it is 0, read returns -1 at once. The store is opened
         * with create set to true.
         */
        protected RecordInputStream() throws Exception {
            storeName = getDataStoreName();
            recordCount = getRecordCount();
            store = RecordStore.openRecordStore(storeName, true);
        }

        /**
         * Loads the next non-empty record into buffer; past the last id recordLength stays 0,
         * which read treats as end of stream.
         */
        private final void fillBuffer() throws IOException {
            if (closed) return;
            pos = 0; recordLength = 0;
            try {
                do {
                    // Record ids start at 1 and nextRecord runs up to the store's last id; ids
                    // left free by deletions read as empty and are skipped.
                    if (nextRecord >= store.getNextRecordID()) return;
                    readRecord(nextRecord++, store, buffer);
                    recordLength = buffer.dataLen;
                } while (recordLength <= 0);
            } catch (Exception e) {
                releaseStore();
                throw new IOException(e.toString());
            } catch (Throwable e2) {
                releaseStore();
                throw new IOException(e2.toString());
            }
        }
        public final synchronized int read() throws IOException {
           // The first read sets up the buffer and starts at record id 1.
           if (buffer == null && recordCount >= 1) {
               nextRecord = 1;
               buffer = new ByteBuffer(RMS_WRITE_BUFFER_INITIAL_SIZE);
               fillBuffer();
           }
           int ret = -1;
           if (recordLength > 0) {
               // Masked to 0..255 so a byte value is never confused with -1 at end of stream.
               ret = buffer.byteAt(pos++) & 0xff;
                bytesRead++;
                if (pos >= recordLength) {
                   fillBuffer();
                }
            }
            return ret;
        }
        /**
         * Reads one byte at a time; returns -1 only when nothing was read and len is not 0, so len
         * 0 returns 0.
         */
        public final synchronized int read(byte[] bites, int offset, int len) throws IOException {
            int b, red; for (red = 0; red < len; red++) {
                if ((b = read()) == -1) break;
                bites[offset + red] = (byte) b;
            }
            if (red == 0 & len != 0) {red = -1;}
            return red;
        }
        /**
         * Counts only the bytes left in the current record, not in later records.
         */
        public final synchronized int available() throws IOException {
            if (closed || recordLength <= 0) return 0;
            return recordLength - pos;
        }
        
        public final synchronized void close() throws IOException {
            super.close();
            releaseStore();
        }
        
        /**
         * Leaves the stream closed, so fillBuffer returns at once and read returns -1 from then
         * on.
         */
        private synchronized void releaseStore() {
            closeStore(store);
            store = null;
            buffer = null;
            closed = true;
        }
    }
    public static void _touch() {}
}
