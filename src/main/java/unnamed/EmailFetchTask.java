/*
 * Sends a request built from a template whose placeholders come from PersistentStore globals,
 * then, if that post succeeds while retries are still allowed, follows with an inbox list request
 * that downloads new messages. The constructor seeds globals before building the post data. doPost
 * runs the superclass post, reads the "nm" count from the response and hands it to
 * fetchNewMessages. fetchNewMessages loops over buildFetchRequest and postRaw and reports through
 * the "$newmsginfo$" global and settings.lastBoxInfo.
 */
package unnamed;

/**
 * Background task to fetch new messages from external channels.
 */
public final class EmailFetchTask extends RequestHandler {
    /**
     * Body of the inbox list request; buildFetchRequest sets it again before every attempt.
     */
    public String fetchRequest;

    /**
     * Constructor.
     */
    public EmailFetchTask(final int type) {
        super(type, "<er m=\"$ertim$\" mem=\"$mem$\" n=\"$eract$\" pstore=\"$ps$\" t=\"$ertyp$\" />", AppConstants.fetchPlaceholders);
        putSystemAttributes();
        // "$ertim$" is overwritten on every construction, while "$ertyp$" is filled with "a" only
        // when nothing is stored yet.
        PersistentStore.setGlobal("$ertim$", "45000");
        if (null == PersistentStore.getGlobal("$ertyp$")) {
            PersistentStore.setGlobal("$ertyp$", "a");
        }
        // Runs after the globals above are set.
        buildPostData();
    }

    /**
     * Execute the request; on success, fetch the new messages it reports.
     */
     public final boolean doPost() throws Exception {
        // Read before the superclass post, so the branches below follow the flag's value at entry.
        final boolean retry = retryAllowed;
        boolean postSucceeded = super.doPost();

        if (!retry) {
            return postSucceeded;
        } else if (errorMessage != null && success) {
            errorMessage = "There was a problem retrieving email from external sources: " + errorMessage;
            success = false;
            return false;

        } else if (postSucceeded) {
            // A missing or non-numeric "nm" attribute yields 0.
            final int messageCount = StringUtil.parseIntOrDefault(StringUtil.getAttributeValue(responseBody, "nm"), 0);
            // Cleared before fetching, so a later doPost on this task returns the plain post
            // result and does not fetch again.
            retryAllowed = false;
            postSucceeded = fetchNewMessages(messageCount);
        }
        return postSucceeded;
    }

    /**
     * Fetch new messages from the server.
     */
    private boolean fetchNewMessages(final int messageCount) throws Exception {
        int tries = 0;
    	int newMessageCount =  0;
        resetCaches();
        InboxMessageBox inbox = getMessageBox();

        // The ids already in the inbox go into "$mids$", which becomes the body of the fetch
        // request.
        PersistentStore.setGlobal("$mids$", inbox.getIdList());

        Settings settings = getSettings();

        boolean hasMore = false;
        // At most five attempts. The loop stops at the first response reporting messages, or at
        // once when the caller expected none. Example: expected 3, first reply nm=0 (retry),
        // second nm=2 (messages added, hasMore true since 3 > 2).
        for (tries = 0; tries < 5; tries++) {
            buildFetchRequest();
            // A failed post returns false at once and leaves "$newmsginfo$" untouched.
            if (!postRaw(fetchRequest)) {
                return false;
            }
            final int reportedNewMessages = StringUtil.parseIntOrDefault(StringUtil.getAttributeValue(responseBody, "nm"), 0);
            hasMore = messageCount > reportedNewMessages;

            if (reportedNewMessages > 0) {
                // Adding the messages and the metadata save run inside one transaction, so the stored count
                // stays in step with the box.
                PersistentStore.beginTransaction(1);
                newMessageCount = inbox.addAccountMessages(
                                      responseBody, getMessageCache(), PersistentStore.getGlobal("$eract$"));

                settings.setAttribute("lm",
                                  Integer.toString(inbox.getMessageCount()));
                settings.saveMetadata();
                PersistentStore.endTransaction(1);
                break;
            } else if (messageCount == 0) {
                break;
            }
        }

        String newMessageMsg;
        // Counts what addAccountMessages reports as added, not the server's nm value.
        if (newMessageCount == 1) {
            newMessageMsg = "One New Message Retrieved";
        } else if (newMessageCount > 0) {
            newMessageMsg = StringUtil.replaceAll("$numnew$ New Messages Retrieved", "$numnew$",
                    new StringBuffer().append("").append(newMessageCount).toString());
        } else {
            newMessageMsg = "No New Messages Retrieved";
        }

        settings.lastBoxInfo = "";
        // Also true when every attempt reported 0 while messages were expected.
        if (hasMore) {
            settings.lastBoxInfo = "+";
            newMessageMsg += ". Try again later for more";
        }
        PersistentStore.setGlobal("$newmsginfo$", newMessageMsg);
        return true;
    }

    /**
     * Build the inbox fetch request.
     */
    private void buildFetchRequest() {
        putSystemAttributes();
        // "$nm$" falls back to Settings.maxListMessages only if it has not been set.
        if (null == PersistentStore.getGlobal("$nm$")) {
            PersistentStore.setGlobal("$nm$", Integer.toString(Settings.maxListMessages));
        }
        // Timestamp in whole seconds, refreshed on each attempt.
        PersistentStore.setGlobal("$ts$", Long.toString(System.currentTimeMillis() / 1000));
        fetchRequest = StringUtil.addXmlDeclaration(expandKeys("<ml e=\"$eract$\" t=\"inbox\" nm=\"$nm$\" cn=\"1\" mem=\"$mem$\" ts=\"$ts$\" >$mids$</ml>", AppConstants.messageListPlaceholders));
    }

    public static void _touch() {}
}
