package unnamed;

/**
 * Info about locally stored audio data.
 */
public final class AudioAttachment extends PersistentStore {
    public static String mimeType = "audio/x-wav";

    public static String sendFormat = "wav";
    public static String receiveFormat = "wav";

    public static void resetGlobals() {
        sendFormat = "wav";
        receiveFormat = "wav";
        mimeType = "audio/x-wav";
    }

    /**
     * These shared globals hold the audio send and receive formats; resetGlobals restores wav.
     */
    public static final String getSendFormat() {
        return sendFormat;
    }
    public static final String getReceiveFormat() {
        return receiveFormat;
    }
    /**
     * A null argument takes the other's value, so one given format fills both. If both are null,
     * both stay null.
     */
    public static final void setFormats(String newSend, String newReceive) {
        sendFormat = (newSend != null)?newSend:newReceive;
        receiveFormat = (newReceive != null)?newReceive:newSend;
    }

    public AudioAttachment() {
        this("audio");
    }
    public AudioAttachment(String name) {
        super(((name == null)?"audio":name), AppConstants.contentKeys, null);
        // inTransaction is set at construction.
        inTransaction = true;
        kind = 6;
    }

    /**
     * Audio counts as present only when both a content type and stored data exist.
     */
    public final boolean hasAudio() {
        return (getAttribute("ct") != null)
                && hasData();
    }

    public final String getContentType() {
        return getAttribute("ct");
    }

    public final RecordInputStream openInputStream() throws Exception {
        if (!hasAudio()) {
            throw new SyncException("No Audio data found");
        } else {
            return super.openInputStream();
        }
    }

    /**
     * With no stored "aid" this always returns false, even when the argument is null.
     */
    public final boolean matchesId(String aid) {
        String curid = getAttribute("aid");
        if (curid != null) {
            return curid.equals(aid);
        } else {
            return false;
        }
    }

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
