/*
 * Settings record stored under tag "ei" with the proxy field keys. Its "t" attribute is classed as
 * an incoming or outgoing server type, which selects the attribute mapping table.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public final class RecordSettings extends PersistentStore {

  public RecordSettings () {
    super (null, AppConstants.proxyFieldKeys, null);
    tagName = "ei";
  }

  public RecordSettings (final String param) {
    this ();
    try {
      parseAttributes (param);
    } catch (RecordStoreException e) {
      // keep the defaults
    }
  }

  public final boolean isIncoming () {
    final String entry = getAttribute ("t");

    // A type in neither list makes both checks false; the mapping methods then use the outgoing
    // table.
    return StringUtil.indexOfExact (AppConstants.incomingServerTypes, entry) >= 0;
  }

  public final boolean isOutgoing () {
    final String entry = getAttribute ("t");

     return StringUtil.indexOfExact (AppConstants.outgoingServerTypes, entry) >= 0;

  }

  /**
   * Uses proxyFieldMappings when "t" is one of incomingServerTypes; otherwise it uses
   * outgoingProxyMappings.
   */
  public final String getAttributeMapped (final String key) {
    return isIncoming () ? mapAttribute (key, AppConstants.proxyFieldMappings,
                                           null)
           : mapAttribute (key, AppConstants.outgoingProxyMappings, null);
  }

  public final void applyAttrMap () {
    // Same incoming or outgoing choice as getAttributeMapped.
    applyAttrMap (isIncoming () ? AppConstants.proxyFieldMappings
                  : AppConstants.outgoingProxyMappings);
  }

  static public void _touch () {
  }
}
