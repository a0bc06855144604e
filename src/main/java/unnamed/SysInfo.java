/*
 * A read-only PersistentStore that exposes system and environment data, shared through a lazily
 * built singleton. getAttributeMapped answers fixed $...$ keys from runtime memory, record stores,
 * audio settings and configuration, and passes other keys to the base class. getChildren turns a
 * kind number into an array of key/value nodes built by createNode. load and store do nothing and
 * report success.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Faux PersistentStore for containing system info/environment attributes.
 */
public final class SysInfo extends PersistentStore {
	/**
	 * Dropping the instance makes the next getInstance call build a fresh one.
	 */
	public static void resetGlobals() {
		instance = null;
	}

	/**
	 * Lazily created with no synchronization.
	 */
	public static SysInfo getInstance() {
		if (instance == null) {
			instance = new SysInfo();
		}
		return instance;
	}

	public SysInfo() {
		super(null, AppConstants.emptyStrings, null);
		attrMap = AppConstants.statusFieldMappings;
		kind = 9;
	}

	/**
	 * The user-agent key is answered from RequestHandler whatever the kind. For kind 4, keys are
	 * record-store names and are described by describeStore; every other kind goes through
	 * lookupValue.
	 */
	private String resolveValue(String key, int kind) {
		if ("VG_User_Agent".equals(key)) {
			return RequestHandler.userAgent;
		}
		switch (kind) {
			case 4:
				return PersistentStore.describeStore(key);
			default:
				return lookupValue(key);
		}
	}

	/**
	 * Tries configuration, then system properties, then this object's own attributes, and returns
	 * the first non-null value. Example: a key set in both configuration and system properties
	 * returns the configuration value.
	 */
	private String lookupValue(final String key) {
		String value;
		value = RequestHandler.getConfig(key);
		if (value == null) {
			value = System.getProperty(key);
		}
		if (value == null) {
			value = getAttribute(key);
		}
		return value;
	}

	/**
	 * Numeric results are turned into strings with "" + value. $rmsstors$ reports 0 when
	 * listRecordStores returns null. The platform-check key returns "1" or null, never a false
	 * string.
	 */
	public final String getAttributeMapped(String key) {
			// $...$ status mapped fields:
			if ("$prodname$".equals(key)) {
				return "Northwind Postbox";
			} else if ("$appver$".equals(key)) {
				return RequestHandler.getConfig("VG_App_Version_Full");
			} else if ("$appver2$".equals(key)) {
				return RequestHandler.getConfig("VG_App_Version_Full") + ' '
						+ RequestHandler.getConfig("VG_Build_Num") + ' '
						+ RequestHandler.getConfig("VG_Build_Time");
			} else if ("$appstat$".equals(key)) {
				return RequestHandler.getSettings().getAttributeMapped("$appstat$");
			} else if ("$maxmem$".equals(key)) {
				return "" + Runtime.getRuntime().totalMemory();
			} else if ("$freemem$".equals(key)) {
				return "" + Runtime.getRuntime().freeMemory();
			} else if ("$maxstor$".equals(key)) { // get max. Temp RMS size
				return "" + PersistentStore.getTempSize();
			} else if ("$rmsused$".equals(key)) {
				return "" + PersistentStore.getTotalStoreSize();
			} else if ("$rmsrecs$".equals(key)) {
				return "" + PersistentStore.getTotalRecordCount();
			} else if ("$rmsstors$".equals(key)) {
				String[] rss = RecordStore.listRecordStores();
				return Integer.toString( (rss == null ? 0 : rss.length));
			} else if ("$audenc$".equals(key)) { // audio capture encoding
				return AudioPlayer.captureUri;
			} else if ("$audfmtsend$".equals(key)) { // audio send format
				return AudioAttachment.getSendFormat();
			} else if ("$audfmtrecv$".equals(key)) { // audio receive format
				return AudioAttachment.getReceiveFormat();
			} else if ("$audctyp$".equals(key)) { // audio attachment content type
				return AudioAttachment.mimeType;
			} else if ("$nokia$".equals(key)) { // applicable to Nokia platform?
				if (RequestHandler.isNokia()) {
					return "1";
				} else {
					return null;
				}
			} else {
				return super.getAttributeMapped(key);
			}

	}

	/**
	 * Kinds 5, 7 and 8 build their nodes in the first switch and return at once. All other kinds
	 * pick a key array in the second switch, where any unlisted kind uses vgEnvNames, and each key
	 * is resolved through resolveValue. Any exception is logged and null is returned, so callers
	 * must handle a null array.
	 */
	public final PersistentStore[] getChildren(int kind) {
		String[] keys;
		PersistentStore[] ps = null;
		try {
			switch (kind) {
				case 5:
					// Log nodes have no key, so their display text is the entry alone, newest
					// first.
					Vector logEntries = Logger.getEntries();
					ps = new PersistentStore[logEntries.size()];
					for (int i = 0; i < logEntries.size(); i++) {
						ps[i] = createNode(null, (String) logEntries.elementAt(i));
					}
					return ps;
				case 7: //handle special kinds inline and return:
					PersistentStore s = RequestHandler.getSettings();
					String[] entNames =  PersistentStore.getMappedNames(AppConstants.profileFieldMappings);
					ps = new PersistentStore[entNames.length];
					for (int i = 0; i < entNames.length; i++) {
						ps[i] = createNode(entNames[i], s.getAttributeMapped(entNames[i]));
					}
					return ps;
				case 8:
					// defined fields:
					DefInfos di = DefInfos.getInstance();
					Enumeration defNums = di.keys();
					//parse def field numbers to add names where applicable:
					Vector nodes = new  Vector();
					while (defNums.hasMoreElements()) {
						String num = (String) defNums.nextElement();
						// Keys that are not numbers parse to 0. A node takes the raw key as its
						// name when cfgKey has none.
						int defNum = StringUtil.parseIntOrDefault(num, 0);
						String name = DefInfos.cfgKey(defNum);
						nodes.addElement(createNode( name == null ? num : name, DefInfos.getStringOrDefault(defNum, null)));
					}
					ps = new PersistentStore[nodes.size()];
					for (int i = 0; i < nodes.size(); i++) {
						ps[i] = (PersistentStore) nodes.elementAt(i);
					}
					return ps;
				default: // do nothing

			}
			// other kinds:
			switch (kind) {
				case 1:
					keys = AppConstants.systemPropertyNames;
					break;
				case 2:
					keys = AppConstants.midletAttributeNames;
					break;
				case 3:
					keys = attrNames;
					break;
				case 4:
					// listRecordStores() returns null when there are no stores yet.
					keys = RecordStore.listRecordStores();
					if (keys == null) keys = new String[0];
					break;
				case 6:
					keys = AppConstants.sectionNames;
					break;
				default:
					keys = AppConstants.vgEnvNames;
					break;
			}
			// gather key-values:
			ps = new PersistentStore[keys.length];
			for (int i = 0; i < keys.length; i++) {
				ps[i] = createNode(keys[i], resolveValue(keys[i], kind));
			}
			return ps;
		} catch (Exception e) {
			Logger.logErrorWith("SysInfo.getChildren:", e);
			return null;
		}
	}

	/**
	 * No-op returning true, so nothing about this store is ever loaded or persisted.
	 */
	public final boolean load() throws Exception {
		return true;
	}

	public final boolean store() throws Exception {
		return true;
	}

	/**
	 * Sets "n" to the key, "v" to the value and "p" to the display text. Example: key "a", value
	 * "b" gives "a: b", and a null key gives just "b". A null value with key "a" gives "a: null"
	 * through string concatenation.
	 */
	private static PersistentStore createNode(String key, String p) {
		PersistentStore ps = new PersistentStore(null,
																						 AppConstants.propertyKeys, null);
		ps.attrMap = AppConstants.propertyFieldMappings;
		ps.setAttribute("n", key);
		ps.setAttribute("v", p);
		ps.setAttribute("p", (key == null ? p : key + ": " + p));
		return ps;
	}

	public static SysInfo instance = null;

}
