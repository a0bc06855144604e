package unnamed;

import javax.microedition.rms.RecordStoreException;

/**
 * Entity that stores the incoming and outgoing external interface settings of an account.
 */
public final class AccountInfo extends PersistentStore {

    public boolean isDefault = false;

    public AccountInfo() {
        super(null, AppConstants.statusKeys, AppConstants.extraIdKeys);
        tagName = "ea";

        // Two slots: index 0 is incoming and index 1 is outgoing, as read by getIncoming and
        // getOutgoing.
        children[0] = new RecordSettings[2];
        attrMap = AppConstants.linkStatusMappings;
        kind = 2;
    }

    public AccountInfo(String serializedData) {
        this();
        try {
            parseAttributes(serializedData);
        } catch (RecordStoreException rsEx) {
            // Parse failures leave the default settings in place
        }
    }

    public final void parseAttributes(String serializedData) throws RecordStoreException {
        // Only the text before the first '>' goes to the account's own attributes. The input must
        // contain '>', or indexOf returns -1 and substring throws.
        super.parseAttributes(serializedData.substring(0, serializedData.indexOf('>')));

        // Parse all child external interface elements
        DelimitedReader r = new DelimitedReader(serializedData, "<ei");
        // The first part is the account header, which was already parsed above, so it is
        // discarded.
        r.nextPart(); //skip the header part
        while (r.hasMoreParts()) {
            String cred_data = r.nextPart();
            RecordSettings ei;
            ei = new RecordSettings(cred_data);
            // The first entry of an incoming type becomes incoming, and the first of an outgoing
            // type becomes outgoing. Later matches and entries that fit neither are dropped.
            if (ei.isIncoming() && getIncoming() == null) {
                // If the external interface is of an incoming type, use it as incoming ei
                setIncoming(ei);
            } else if (ei.isOutgoing() && getOutgoing() == null) {
                setOutgoing(ei);
            }
        }
        // Defaults are filled in so callers never see a null interface, even on empty or failed
        // input.
        if (getIncoming() == null) {
            // Ensure that incoming and outgoing interfaces exist
            setIncoming(new RecordSettings());
        }

        if (getOutgoing() == null) {
            setOutgoing(new RecordSettings());
        }
    }

    /**
     * A default account sorts before any other item. Two defaults compare as -1 both ways, so the
     * order between them is not symmetric.
     */
    public final int compareItems(Object compItem, int attrIx, boolean insensitive) {
        if (isDefault) {
            // This object takes precedence.
            return -1;
        } else if (compItem instanceof AccountInfo && ((AccountInfo) compItem).isDefault) {
            // The other item is the default and wins.
            return 1;
        } else {
            // childIndex is passed on in place of the attrIx argument.
            return super.compareItems(compItem, childIndex, insensitive);
        }
    }

    public final void applyAttrMap() throws Exception {
        RecordSettings creds = getIncoming();
        if (creds != null) {
            creds.applyAttrMap();
        }
        creds = getOutgoing();
        if (creds != null) {
            creds.applyAttrMap();
        }
    }

    /**
     * Lookup order is the pseudo-keys first, then own attributes, then incoming, then outgoing.
     * The first non-null value wins.
     */
    public final String getAttributeMapped(String key) {
        String name;
        if ("$defact$".equals(key)) {
            // This is null for a non-default account, so the value only appears for the default
            // one.
            name = isDefault ? getAttribute("s") : null;

        } else if ("$lnka1$".equals(key)) {
            name = getAttribute("s");
            if (isDefault) {
                // Format as: "name (default)";
                name += " (default)";
            }
        } else if ((name = super.getAttributeMapped(key)) != null) {
            // Found in own attributes
        } else {
            // Search incoming setting, if not found search outgoing settings
            RecordSettings ei = getIncoming();
            if (ei != null && (name = ei.getAttributeMapped(key)) != null) {
                // Found in incoming settings
            } else if ((ei = getOutgoing()) != null && (name = ei.getAttributeMapped(key)) != null) {
                // Found in outgoing settings
            } else {
                // did not find the value
                name = null;
            }
        }
        return name;
    }

    public final RecordSettings getIncoming() {
        // This assumes the constructor has set up children[0]. Both getters depend on that.
        Logger.assertTrue(children[0] != null, "AccountInfo: no ei children");
        return (RecordSettings) children[0][0];
    }

    public final RecordSettings getOutgoing() {
        Logger.assertTrue(children[0] != null, "AccountInfo: no ei children");
        return (RecordSettings) children[0][1];
    }

    private void setIncoming(PersistentStore credentials) {
        Logger.assertTrue(credentials instanceof RecordSettings, "Not an ExternalInterface: " + credentials);
        children[0][0] = credentials;
    }
    private void setOutgoing(PersistentStore credentials) {
        Logger.assertTrue(credentials instanceof RecordSettings, "Not an ExternalInterface: " + credentials);
        children[0][1] = credentials;
    }

    public static void _touch() {}
}
