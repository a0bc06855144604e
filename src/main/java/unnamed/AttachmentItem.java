package unnamed;

import javax.microedition.rms.RecordStoreException;

/**
 * An attachment of a message.
 */
public final class AttachmentItem extends PersistentStore {
    /**
     * -1 means the type has not been resolved yet; it is computed from attribute "t" on first use.
     */
    private int attachType;
    private static final String[] ATTACH_TYPE_NAMES = new String[] { "text", "audio", "image", "unsupported" };

    public AttachmentItem() {
        super(null, AppConstants.attachmentKeys, null);
        this.attachType = -1;
        tagName = "ac";
        attrMap = AppConstants.attachmentFieldMappings;
        kind = 14;
    }

    /**
     * Creates an attachment from its serialized attribute string.
     */
    public AttachmentItem(String s) {
        this();
        try {
            parseAttributes(s);
        }
        catch (RecordStoreException e) {
            // nevermind about it
        }
    }

    /**
     * Tell what attachment type item has.
     * To make this code simpler, also validate atttype.
     * @return index into ATTACH_TYPE_NAMES string array for item's type
     */
    public int getAttachType() {
        // Codes a, t, i and x map to 1, 0, 2 and 3, the indexes into ATTACH_TYPE_NAMES. Any other
        // code leaves the type at -1, fails the assertion and is parsed again on the next call.
        // Attribute "t" must not be null.
        if (attachType == -1) {
            int retType = -1;
            String s = getAttribute("t");
            if (s.equals("a")) {
                retType = 1;
            }
            else if (s.equals("t")) {
                retType = 0;
            }
            else if (s.equals("i")) {
                retType = 2;
            }
            else if (s.equals("x")) {
                retType = 3;
            }
            attachType = retType;
        }
        Logger.assertTrue(attachType != -1, "Attachment.getAttachType: unknown type");
        return attachType;
    }

    public String getDisplayName() {
        // For example, type 1 gives "attach-audio.png".
        return "attach-" + ATTACH_TYPE_NAMES[getAttachType()] + ".png";
    }

    /**
     * Cached text content has a composite ID.
     * @return mid + '-' + aid
     */
    public String getCacheId() {
        String mid = getAttribute("m");
        String aid = getAttribute("id");
        Logger.assertTrue((mid != null) && (aid != null), "Attachment.getCacheId: mid=null or id=null");
        // For example, message "12" with attachment "3" gives "12-3".
        return mid + '-' + aid;
    }

    public static void _touch() {}
}
