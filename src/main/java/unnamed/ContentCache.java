/*
 * Caches message bodies and text attachments as records in one data store, with a map from each
 * message id or attachment cache id to its record id. A message is written as a text-present flag
 * with the text part's attribute values, then a short attachment count and each attachment's
 * attribute values; getCachedMessage reads that layout back onto a given Message. Audio and file
 * attachments are not copied here: their shared stores get an "aid" reference instead. Each new
 * record triggers trimming to the "maxmsg" limit, which counts message and text attachment records
 * together.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordStoreException;

/**
 * Cache of message contents and attachment data.
 */
public final class ContentCache extends PersistentStore {

    public ContentCache() {
        this(20);
    }

    /**
     * The no-argument constructor uses a limit of 20; a limit of zero or less leaves "maxmsg"
     * unset.
     */
    public ContentCache(int maxMsgs) {
        super("msgcache", AppConstants.boxKeys, null);
        attrMap = AppConstants.boxFieldMappings;
        kind = 10;

        setAttribute("box", "MsgCache");
        if (maxMsgs > 0) {
            // Only store the non default value
            setAttribute("maxmsg", maxMsgs + "");
        }
    }

    public final String getAttributeMapped(String key) {
        // The count is the size of the id-to-record map, so cached text attachments are counted
        // along with messages.
        if ("$nummsg$".equals(key)) {
            return countMessages() + "";
        } else {
            return super.getAttributeMapped(key);
        }
    }

    public final void clearCache() throws RecordStoreException {
        // The id map is emptied along with the records, or its ids would point at deleted records.
        deleteAllData();
        intValues = new Hashtable();
    }

    private int countMessages() {
        // find out the number of cached messages
        return getIntCount();
    }

    /**
     * Retrieves a message by copying the cached content into the target message object. <br/>
     * Returns null if not cached, else the supplied message modified with cached content.
     * @param msg Entity to put cached content into.
     * @return The supplied message with cached content, or null if not in cache.
     * @throws RecordStoreException On record store access problem.
     * @throws IOException  On deserialization problem.
     */
    public final Message getCachedMessage(Message msg) throws RecordStoreException, IOException {
        Logger.assertTrue(msg != null, "ContentCache.getCachedMessage: msg=null");
        // A record id above zero means the message is cached; otherwise the method returns null
        // and leaves msg unchanged.
        int msgRid = getInt(msg.getAttribute("id"));
        if (msgRid > 0) {
            DataInputStream msgStream = new DataInputStream(
                    new ByteArrayInputStream(PersistentStore.readRecord(msgRid, getDataStoreName())));

            // Reserve space for text part and attachments
            PersistentStore txt,
                    attachs[] = PersistentStore.EMPTY_CHILDREN;
            // The text part is rebuilt only when the flag is true; when false, child list 0 of msg
            // is left as it was.
            if (msgStream.readBoolean()) {
                txt = Message.parseElement(null, null);
                String[] vals = StringUtil.readStrings(msgStream);
                txt.setAttributeValues(vals);
                msg.setChildren(0, new PersistentStore[]{txt});
            }
            // Read attachment count
            short attachCnt = msgStream.readShort();
            // Child list 1 is always replaced, with an empty array when the stored count is zero.
            // For example, a message stored with text and two attachments reads true, the text
            // strings, the count 2 and then two string arrays.
            if (attachCnt > 0) {
                attachs = new PersistentStore[attachCnt];
                for (int y = 0; y < attachCnt; y++) {
                    // Read attachment meta-data
                    attachs[y] = new AttachmentItem();
                    String[] vals = StringUtil.readStrings(msgStream);
                    attachs[y].setAttributeValues(vals);
                }
            }
            msg.setChildren(1, attachs);
            msgStream.close();
            return msg;
        } else {
            return null;
        }
    }

    public final AttachmentItem getCachedAttachment(AttachmentItem att) throws RecordStoreException, IOException {
        Logger.assertTrue(att != null, "getCachedAttach: att=null");
        int attType = att.getAttachType();
        // Type 0 is read from this cache's own record; types 1 and 2 count as cached only when the
        // shared audio or file store refers to this attachment; type 3 needs nothing; any other
        // type returns null.
        switch (attType) {
            case 0: {
                // Read cached attachment data and convert to string
                int rsid = getInt(att.getCacheId());
                if (rsid > 0) {
                    DataInputStream contentStream = new DataInputStream(
                            new ByteArrayInputStream(PersistentStore.readRecord(rsid, getDataStoreName())));
                    att.setAttribute("txt", contentStream.readUTF());
                    contentStream.close();
                    return att;

                }
                break;
            }
            case 1:
                // True only if cacheAttachment stored this cache id as the audio store's "aid" and
                // clearAttachmentRef has not cleared it since.
                if (RequestHandler.getMsgAudio().matchesId(att.getCacheId())) {
                    return att;
                }
                break;
            case 2:
                if (RequestHandler.getFileStore().matches(att)) {
                    return att;
                }
                break;
            case 3:
                // Needs no cached data
                return att;
            default:
                break;
        }
        return null;
    }

    private static byte[] serializeMessage(Message msg) throws IOException {
        Logger.assertTrue(msg != null, "serializeMsgContent: msg=null");
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        // Serialize message text part and attachment meta-data
        PersistentStore text = msg.getTextPart();

        if (text != null) {
            out.writeBoolean(true);
            StringUtil.writeStrings(out, text.getAttributeValues());
        } else {
            out.writeBoolean(false);
        }
        PersistentStore[] attachmentParts = msg.getChildren(1);
        // Number of attachments
        Logger.assertTrue(attachmentParts != null, "serializeMsgContent: attachments=null");
        // The count is written as a short to match readShort in getCachedMessage, and must follow
        // the text part in the same order.
        out.writeShort(attachmentParts.length);

        for (int z = 0; z < attachmentParts.length; z++) {
            StringUtil.writeStrings(out, attachmentParts[z].getAttributeValues());
        }
        out.close();
        return bout.toByteArray();
    }

    public final void cacheMessage(Message msg) {
        if (msg != null) {
            String key = msg.getAttribute("id");
            Logger.assertTrue(key != null, "cacheMsgContent: no ID for " + msg);

            try {
                int msgRid = getInt(key);
                byte msgData[] = serializeMessage(msg);

                // An existing record is overwritten in place; the id map is unchanged, so this
                // path does not save metadata.
                if (msgRid > 0) {
                    // Replace in RMS store
                    writeRecord(msgRid, msgData, getDataStoreName());
                } else {
                    // Save message content data into ContentCache cache store
                    msgRid = appendRecord(msgData, getDataStoreName());
                    setInt(key, msgRid);
                    // Trimming runs after the new mapping is added and before metadata is saved.
                    // Any error is logged, and the message may be left uncached or partly cached.
                    trimToLimit();
                    saveMetadata();
                }
            } catch (Exception ex) {
                Logger.logErrorWith("cacheMsgContent", ex);
            }
        }
    }

    private boolean trimToLimit() throws Exception {
        // Removes the oldest entries until the limit is met
        int maxMsgs = getAttributeInt("maxmsg");
        if (maxMsgs > 0) {
            boolean trimmed = false;
            // Example: with maxmsg 20 and 21 records, the first record is deleted and its key is
            // removed from the map. If no key maps to the deleted record id, the loop still moves
            // on, because the record count has dropped.
            while (getRecordCount() > maxMsgs) {
                String oldKey = findIntKey(deleteFirstRecord());
                if (oldKey != null) {
                    removeInt(oldKey);
                    trimmed = true;
                }
            }
            return trimmed;
        } else {
            return false;
        }
    }

    public final void cacheAttachment(AttachmentItem att) throws Exception {
        Logger.assertTrue(att != null, "cacheAttach: att=null");
        String key = att.getCacheId();
        PersistentStore ds = null;
        switch (att.getAttachType()) {
            case 0: {
                // Serialize the attachment text
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(o);
                out.writeUTF(att.getAttribute("txt"));
                out.close();
                byte msgData[] = o.toByteArray();
                // Text attachments share the message store and its limit, keyed by the
                // attachment's cache id.
                int msgRid = getInt(att.getCacheId());
                if (msgRid > 0) {
                    // Replace in RMS store
                    writeRecord(msgRid, msgData, getDataStoreName());
                } else {
                    // Save attachment data into ContentCache cache store
                    msgRid = appendRecord(msgData, getDataStoreName());
                    setInt(key, msgRid);
                    trimToLimit();
                    saveMetadata();
                }
                break;
            }
            case 1:
                ds = RequestHandler.getMsgAudio();
                // The audio store is tagged with the current mime type before its reference is
                // saved.
                ds.setAttribute("ct", AudioAttachment.mimeType);
                break;
            case 2:
                ds = RequestHandler.getFileStore();
                break;
            default:
                break;
        }
        // Types 1 and 2 only record which attachment the shared store now holds; the audio or file
        // data itself is not written here.
        if (ds != null) {
            ds.setAttribute("aid", att.getCacheId());
            ds.saveMetadata();
        }
    }

    /**
     * Removes data store references to the attachment.
     */
    public static void clearAttachmentRef(AttachmentItem att) throws Exception {
        PersistentStore ds = null;
        switch (att.getAttachType()) {
            case 1:
                ds = RequestHandler.getMsgAudio();
                break;
            case 2:
                ds = RequestHandler.getFileStore();
                break;
            default:
                break;
        }
        if (ds != null) {
            // For audio, clearing "aid" makes later getCachedAttachment lookups of that attachment
            // return null.
            ds.setAttribute("aid", null);
            ds.saveMetadata();
        }
    }

    /**
     * Remove a message from cache
     * @param msg Message to remove from cache.
     * @return RID of the removed message, or -1 if it was not cached.
     */
    public final int uncacheMessage(Message msg) {

        if (msg != null) {
            String id = msg.getAttribute("id");
            Logger.assertTrue(id != null, "uncacheMsgContent: no ID for " + msg);

            int rid = getInt(id);
            if (rid > 0) {
                try {
                    deleteDataRecord(rid);
                    // When the last record goes, the whole data store is deleted.
                    if (getRecordCount() == 0) {
                        deleteStore(getDataStoreName());
                    }
                    removeInt(id);
                    saveMetadata();
                } catch (Exception ex) {
                    Logger.logErrorWith("uncacheMsgContent", ex);
                }
                // The record id is returned even if a step above failed and was logged.
                return rid;
            }
        }
        return -1;
    }

    /**
     * Loading and storing cover the metadata only; records are read and written on demand by the
     * methods above.
     */
    public final boolean load() throws Exception {
        loadMetadata();
        return true;
    }

    public final boolean store() throws Exception {
        // Save attributes to store
        saveMetadata();
        return true;
    }

    public static void _touch() {}
}
