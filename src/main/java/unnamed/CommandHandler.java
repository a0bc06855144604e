/*
 * Runs local commands and condition checks for a screen-driven flow, each picked by a numeric id.
 * post() switches on the id given to the constructor, reads its inputs from string globals in
 * PersistentStore and from named objects such as 'Email', 'Contact', 'Attachment' and 'Account',
 * and writes its results back the same way. checkCondition() answers choice tests by id and may
 * also set globals, select objects or run other commands. Some commands hand the work to another
 * request handler and copy that handler's success flag, error fields and url into this one.
 */
package unnamed;

import com.bribevan.j2me.Vemail;

public final class CommandHandler extends RequestHandler {

    /**
     * The id is kept in handlerType and picks the branch post() runs; it is not checked here, so
     * an id with no case makes post() do nothing and return false.
     */
    public CommandHandler(int handlerId) {
        this.handlerType = handlerId;
    }

    /**
     * Deletes each store named in AppConstants.folderNames with its data, and both contact stores
     * when asked, then calls Settings.ensureSettings() after the wipe; any storage failure
     * propagates as an exception.
     */
    public static void clearCaches(boolean deleteContactCache) throws Exception {
        for (int i = 0; i < AppConstants.folderNames.length; i++) {
            PersistentStore.deleteStoreWithData(AppConstants.folderNames[i]);
        }
        if (deleteContactCache) {
            PersistentStore.deleteStoreWithData("contacts0");
            PersistentStore.deleteStoreWithData("contacts1");
        }
        Settings.ensureSettings();
    }

    /**
     * Stops the shared audio player instance; command 1512 calls this before recording and command
     * 1529 calls it on its own.
     */
    private static void stopAll() {
        AudioPlayer.getInstance().stop();
    }

    /**
     * The return value is the command's own result and can differ from the success field: success
     * only reports whether an error message or code was recorded, while result tells whether the
     * action ran or the test held. resetState() is called before the switch.
     */
    public final boolean post() throws Exception {
        resetState();
        boolean result = false;
        switch (handlerType) {
        // Stores are deleted before settings are reloaded from DefInfos.create(84), and cached
        // objects are cleared before fonts and screen metrics are rebuilt.
        case 1501:
            DefInfos.deleteAllStores();
            AppSession.loadSettings(DefInfos.create(84));
            clearObjects();
            Display.initFonts(false);
            Display.instance.updateMetrics();
            result = true;
            break;

        // Compares the entered secret answer ($sa$) with the server's ($sau$) using null-safe
        // equality; a mismatch sets error code 53, which also makes success false after the
        // switch.
        case 1502: {
            String answer = PersistentStore.getGlobal("$sa$");
            String serverAnswer = PersistentStore.getGlobal("$sau$");
            result = StringUtil.equalsNullSafe(answer, serverAnswer);
            if (!result) {
                errorMessage = "Incorrect Secret Answer";
                errorCode = 53;
            }
            break;
        }

        // After all messages are deleted, the stored 'lm' attribute is set from the count read
        // back from the inbox rather than to a fixed zero, and settings are saved before
        // clearObjects().
        case 1504: {
            InboxMessageBox inbox = getMessageBox();
            Settings settings = getSettings();

            inbox.deleteAllMessages();

            settings.setAttribute("lm", Integer.toString(inbox.getMessageCount()));
            settings.saveMetadata();
            clearObjects();
            result = true;
            break;
        }

        // Prepares the compose globals for a reply or forward of domain object 5, keyed by the
        // three-digit type in $replytyp$; when either the message or the type is missing nothing
        // is written and result is false.
        case 1505: {
            String replyType = PersistentStore.getGlobal("$replytyp$");
            PersistentStore msg = loadDomainObject(5);
            result = (msg != null) && (replyType != null);

            if (result) {
                boolean forward = false;
                String subject = StringUtil.trimToEmpty(msg.getAttribute("s"));
                // Types 220 and 120 are forwards and get 'Fwd: '; every other type is a reply and
                // gets 'Re: '. For example type 212 with subject 'Hi' gives 'Re: Hi', and a
                // missing subject gives just 'Re: '.
                if ("220".equals(replyType) || "120".equals(replyType)) {
                    subject = "Fwd: " + subject;
                    forward = true;
                }
                else {
                    subject = "Re: " + subject;
                }

                // Types 111, 112 and 120 put the subject into $subj2$; all other types put it into
                // $subj$.
                PersistentStore.setGlobal(
                  ("111".equals(replyType) ||
                    "112".equals(replyType) ||
                    "120".equals(replyType))
                      ? "$subj2$"
                      : "$subj$", subject);

                String cc = null;
                String to = msg.getAttribute("f");
                // reply-to-all types also address the original cc and to recipients
                if ("112".equals(replyType) || "212".equals(replyType)) {
                    cc = msg.getAttribute("cc");
                    String origTo = msg.getAttribute("to");
                    // The original to list is appended after a ';' only when both the sender and
                    // that list are present; for example sender 'a@x' and to 'b@x' give 'a@x;b@x'.
                    if (to != null && origTo != null) {
                        to += ";" + origTo;
                    }
                }
                // Forwards set $to$ to null; $from$ and $textcnt$ are cleared and $origid$ records
                // the id of the source message.
                PersistentStore.setGlobal("$to$", (forward) ? null : to);
                PersistentStore.setGlobal("$from$", null);
                PersistentStore.setGlobal("$cc$", cc);
                PersistentStore.setGlobal("$replytitle$", Message.getReplyText(replyType));
                PersistentStore.setGlobal("$fwd$", (forward) ? "1" : null);
                PersistentStore.setGlobal("$origid$", msg.getAttribute("id"));
                PersistentStore.setGlobal("$textcnt$", null);
            }
            break;
        }

        // Copies the stored credentials into $un$ and $pw$, runs login request 101 and returns its
        // outcome at once with its error fields and url, so the success calculation after the
        // switch is skipped.
        case 1506: {
            Settings acct = getSettings();
            PersistentStore.setGlobal("$un$", acct.getAttribute("un"));
            PersistentStore.setGlobal("$pw$", acct.getAttribute("pw"));
            LoginRequest run = new LoginRequest(101);
            success = run.doPost();
            errorMessage = run.errorMessage;
            errorCode = run.errorCode;
            url = run.url;
            return success;
        }

        // Deletes the message held as 'Email' through handler 402 with its id in $delids$, then
        // selects the message at the old position, clamped to the last one. For example at index
        // 4, if the count is then 4, the index is clamped to 3; with a count of 0 'Email' becomes
        // null.
        case 1507: {
            PersistentPaged inbox = getMessageBox();

            Message currentMsg;
            Logger.assertTrue((currentMsg = (Message)getObject("Email")) != null, "HANDLER_DELETE_MSG: message can't be null");

            int smartPosToUpdate = inbox.indexOfKey(currentMsg.getSortKey());
            Logger.assertTrue(smartPosToUpdate >= 0 && smartPosToUpdate <= inbox.count, "HANDLER_DELETE_MSG: wrong index");
            String msgId = currentMsg.getAttribute("id");
            // A message without an id is not deleted, 'Email' keeps its value and result stays
            // false.
            if (!StringUtil.isEmpty(msgId)) {
                PersistentStore.setGlobal("$delids$", msgId);
                RequestHandler delReq = RequestHandler.makeHandler(402, callback);
                result = delReq.post();

                Message nextMsg = null;
                int count = inbox.count;
                if (count > 0) {
                    if (smartPosToUpdate > (count - 1)) {
                        smartPosToUpdate = count - 1;
                    }
                    nextMsg = (Message)inbox.getChildSafely(smartPosToUpdate);
                }
                putObject("Email", nextMsg);
            }
            break;
        }

        // Deletes the audio, audiomsg, msgcache and image stores, then drops cached objects so
        // that none still refer to the removed data.
        case 1508:
            PersistentStore.deleteStore("audio");
            PersistentStore.deleteStore("audiomsg");
            PersistentStore.deleteStore("msgcache");
            PersistentStore.deleteStore("image");
            clearObjects();
            result = true;
            break;

        case 1512: {
            // Any running audio is stopped before recording starts, so only one player is active.
            stopAll();
            // Object type 6 is set on the shared player before capture; commands 1513 and 933 set
            // the same type on that player.
            AudioPlayer player = AudioPlayer.getInstance();
            player.setObjType(6);
            player.startCapture();
            result = true;
            break;
        }

        case 1513: {
            AudioPlayer player = AudioPlayer.getInstance();
            player.setObjType(6);
            // stopAndWait(true) ends, on the same shared player, the capture that command 1512
            // started.
            player.stopAndWait(true);
            result = true;
            break;
        }

        // Checks the entered $un$ and $pw$ against the stored account. The message depends on the
        // password alone: if it matches, the user number must differ and 'Invalid User# or PIN.'
        // is shown; otherwise 'Invalid Password!'. Both use error code 52.
        case 1514: {
            Settings acct = getSettings();
            String user = PersistentStore.getGlobal("$un$");
            String password = PersistentStore.getGlobal("$pw$");
            result = ((user != null) && (password != null) &&
                      user.equals(acct.getAttribute("un")) &&
                      password.equals(acct.getAttribute("pw")));

            if (!result) {
                errorMessage = StringUtil.equalsNullSafe(password, acct.getAttribute("pw")) ?
                    "Invalid User# or PIN." : "Invalid Password!";
                errorCode = 52;
            }
            else {
                // On a match every global is cleared, which also removes the entered credentials.
                PersistentStore.clearGlobals();
            }
            break;
        }

        // Applies new limits for messages ($maxmsg$) and cache entries ($maxcache$), each parsed
        // with a default of 0. A changed limit updates the static setting and the owning store's
        // 'maxmsg' attribute and saves that store.
        case 1515: {
            String reqMax = PersistentStore.getGlobal("$maxmsg$");
            String cacheMax = PersistentStore.getGlobal("$maxcache$");
            int newMax = StringUtil.parseIntOrDefault(reqMax, 0);
            int newCacheMax = StringUtil.parseIntOrDefault(cacheMax, 0);
            Settings settings = getSettings();
            InboxMessageBox inbox = getMessageBox();
            ContentCache cache = getMessageCache();
            boolean bForceReread = false;
            if (newMax != Settings.maxMessages) {
                settings.setAttribute("maxmsg", reqMax);
                Settings.maxMessages = newMax;
                inbox.setAttribute("maxmsg", reqMax);
                inbox.saveMetadata();
                bForceReread = true;
            }
            if (newCacheMax != Settings.maxCacheEntries) {
                settings.setAttribute("maxcache", cacheMax);
                Settings.maxCacheEntries = newCacheMax;
                cache.setAttribute("maxmsg", cacheMax);
                cache.store();
                bForceReread = true;
            }
            // When either limit changed, settings are saved and cached objects dropped, then the
            // inbox and settings are fetched again so the unread count and the 'lm' value come
            // from the reloaded inbox and not from the old instances.
            if (bForceReread) {
                settings.saveMetadata();
                clearObjects();
                inbox = getMessageBox();
                settings = getSettings();
                inbox.recountUnread();
                settings.setAttribute("lm", Integer.toString(inbox.getMessageCount()));
                settings.saveMetadata();
            }
            result = true;
            break;
        }

        // The requested size is compared with the stored 'cmax' attribute (default 0), not with
        // Settings.maxCacheSize; only a change saves settings and clears cached objects, and
        // result is true either way.
        case 1519: {
            String cacheMax = PersistentStore.getGlobal("$cmax$");
            int newCacheMax = StringUtil.parseIntOrDefault(cacheMax, 0);
            Settings settings = getSettings();
            if (newCacheMax != settings.getAttributeInt("cmax", 0)) {
                settings.setAttribute("cmax", cacheMax);
                Settings.maxCacheSize = newCacheMax;
                settings.saveMetadata();
                clearObjects();
            }
            result = true;
            break;
        }

        // Posts the log to the configured VG_Log_url and stores the value returned by the post in
        // $pval$.
        case 1520: {
            String url = getConfig("VG_Log_url");
            Logger.assertTrue((url != null), "url=null");
            PersistentStore.setGlobal("$pval$", Logger.postLog(url));
            result = true;
            break;
        }

        // Puts the first value of list 0 of the current contact into $to$; a current contact must
        // exist.
        case 1521:
            PersistentStore.setGlobal("$to$", getContact().getFirstValue(0));
            result = true;
            break;

        // Copies the selected message's 'fn' and 'f' attributes into $cfn$ and $ce1$.
        case 1522: {
            PersistentStore currentMsg = getSelectedMessage();
            PersistentStore.setGlobal("$cfn$", currentMsg.getAttribute("fn"));
            PersistentStore.setGlobal("$ce1$", currentMsg.getAttribute("f"));
            result = true;
            break;
        }

        // Same flow as command 1506, but with login request type 104.
        case 1523: {
            Settings acct = getSettings();
            PersistentStore.setGlobal("$un$", acct.getAttribute("un"));
            PersistentStore.setGlobal("$pw$", acct.getAttribute("pw"));
            LoginRequest run = new LoginRequest(104);
            success = run.doPost();
            errorMessage = run.errorMessage;
            errorCode = run.errorCode;
            url = run.url;
            return success;
        }

        // Stores the font size from $fntsz$; initFonts gets true when that value is non-zero, then
        // metrics are recomputed and the screen repainted before settings are saved.
        case 1524: {
            Settings settings = getSettings();
            settings.setAttribute("fntsz", PersistentStore.getGlobal("$fntsz$"));
            Display.initFonts(settings.getAttributeInt("fntsz") != 0);
            Display d = Display.getInstance();
            d.updateMetrics();
            d.repaintScreen();
            settings.saveMetadata();
            result = true;
            break;
        }

        // Sets the registration state 'rs' from $rs$, fills account defaults and runs registration
        // task 302, returning its outcome with its error fields and url.
        case 1525: {
            Settings acct = getSettings();
            acct.setAttribute("rs", PersistentStore.getGlobal("$rs$"));
            acct.fillDefaults();
            RegisterTask reg = new RegisterTask(302);
            success = reg.doPost();
            errorMessage = reg.errorMessage;
            errorCode = reg.errorCode;
            url = reg.url;
            return success;
        }

        // Two steps: the account is stored first, then audio request 501 runs, and only if it
        // succeeds does registration 302 run. A failure in the first step returns at once with
        // that step's error fields, so the second never starts.
        case 1526: {
            Settings acct = getSettings();
            acct.setAttribute("rs", PersistentStore.getGlobal("$rs$"));
            acct.fillDefaults();
            acct.store();
            RequestHandler audioReq = new AudioRequest(501);
            success = audioReq.doPost();
            errorMessage = audioReq.errorMessage;
            errorCode = audioReq.errorCode;
            url = audioReq.url;
            if (!success) {
                return success;
            }
            acct.fillDefaults();
            RequestHandler audioReg = new RegisterTask(302);
            success = audioReg.doPost();
            errorMessage = audioReg.errorMessage;
            errorCode = audioReg.errorCode;
            url = audioReg.url;
            return success;
        }

        // Applies the low-profile defaults; result is whether storing the account succeeded.
        case 1527: {
            Settings acct = getSettings();
            acct.applyLowProfileDefaults();
            result = acct.store();
            clearObjects();
            break;
        }

        case 1529:
            stopAll();
            result = true;
            break;

        // Commits the value bound in the callback as a domain object; result is whatever the
        // commit returns.
        case 1530:
            result = commitDomainObject(callback.getBindingValue());
            break;

        // Issues a platform request for a fixed address and then shuts the application down;
        // result stays false.
        case 1531:
            Vemail.instance.platformRequest("http://app.example/j");
            Vemail.shutdown();
            break;

        // 1532 moves to the next message and 1533 to the previous one by position in the message
        // box. Inside the range the new message becomes 'Email' and handler 701 loads it; outside
        // it $isnextmsg$ is set to 'f' and nothing moves. For example at position 0, 1533 gives
        // -1, so no move happens.
        case 1532:
        case 1533: {
            PersistentStore.setGlobal("$isnextmsg$", null);
            Message currentMsg = (Message)getObject("Email");
            PersistentPaged mbox = getMessageBox();
            boolean moveBackward = (handlerType == 1533);
            int smartPos = mbox.indexOfKey(currentMsg.getSortKey());
            int smartPosNew = smartPos + (moveBackward ? -1 : 1);
            if (smartPosNew >= 0 && smartPosNew < mbox.count) {
                putObject("Email", mbox.getChildSafely(smartPosNew));
                RequestHandler handler = makeHandler(701, callback);
                // result is set to false before the exception is rethrown so the finally block
                // also restores the previous 'Email' and copies the loader's error fields when
                // loading throws.
                try {
                    result = handler.post();
                }
                catch (Exception e) {
                    result = false;
                    throw e;
                }
                finally {
                    if (!result) {
                        putObject("Email", currentMsg);
                        success = false;
                        errorMessage = handler.errorMessage;
                        errorCode = handler.errorCode;
                    }
                }
            }
            else {
                PersistentStore.setGlobal("$isnextmsg$", "f");
            }
            break;
        }

        // Blocks the calling thread for 60000 ms, one minute.
        case 8013:
            Thread.sleep(60000);
            break;

        default:
            break;
        }

        // The success field here is false when an error was recorded.
        if ((errorMessage != null) || (errorCode != 0)) {
            success = false;
        }
        else {
            success = true;
        }

        return result;
    }

    /**
     * Handles if-tests (choice elements).
     */
    public final boolean checkCondition(int choiceId, Event event) throws Exception {
        // Tests that only act, setting globals or selecting objects, leave result true, so a
        // branch that just breaks counts as passed; an id with no case asserts.
        boolean result = true;

        switch (choiceId) {
        // Passes only for a registered account whose mapped '$rqln$' value is exactly '1'.
        case 910: {
            Settings acct = getSettings();
            String conf = acct.getAttributeMapped("$rqln$");
            return (acct.isRegistered()) && ("1".equals(conf));
        }

        case 911: {
            Settings acct = getSettings();
            return acct.isRegistered();
        }

        case 912:
            return (loadDomainObject(3) != null);

        // Passes when the account count is anything but 1, including 0.
        case 913:
            result = getSettings().getAccountCount() != 1;
            break;

        // Finds the attachment named by $selaid$ in the current message and stamps it with the
        // message id in 'm', which getCacheId() joins with its own id as 'mid-aid', then selects
        // it as 'Attachment'.
        case 915: {
            PersistentStore att;
            Message msg;
            Logger.assertTrue((msg = (Message)getObject("Email")) != null, "CHK_SEL_ATTACH: msg=null");
            String id;
            Logger.assertTrue((id = PersistentStore.getGlobal("$selaid$")) != null, "CHK_SEL_ATTACH: $selaid$=null");
            Logger.assertTrue((att = msg.findAttachment(id)) != null, "CHK_SEL_ATTACH: att=null");
            att.setAttribute("m", msg.getAttribute("id"));
            putObject("Attachment", att);
            return true;
        }

        // The selected message is read before all globals are cleared; the test passes only when
        // that message is not truncated.
        case 916: {
            Message selected = getSelectedMessage();
            PersistentStore.clearGlobals();
            return !selected.isTruncated();
        }

        // Selects the message whose id is in $selmid$ as 'Email'; both the id and the message are
        // asserted present.
        case 917: {
            PersistentStore msg;
            String id;
            PersistentPaged inbox = getMessageBox();
            Logger.assertTrue((id = PersistentStore.getGlobal("$selmid$")) != null,
              "CHK_SEL_MSG: $selmid$=null");
            Logger.assertTrue((msg = inbox.findChild(id)) != null,
              "CHK_SEL_MSG: msg=null");
            putObject("Email", msg);
            return true;
        }

        // Selects the account child matching $selact$; the test passes only when one is found, and
        // a missing one still sets 'Account' to null.
        case 918: {
            PersistentStore account = getSettings().findFirstChild(PersistentStore.getGlobal("$selact$"));
            putObject("Account", account);
            return account != null;
        }

        // $selcid$ holds a decimal index into the address book; a non-numeric value makes parseInt
        // throw NumberFormatException.
        case 919: {
            ContactInfo contact;
            String idx;
            Logger.assertTrue((idx = PersistentStore.getGlobal("$selcid$")) != null, "CHK_SEL_CONTACT: $selcid$ = null");
            int index = Integer.parseInt(idx);
            Logger.assertTrue((contact = getAddressBook().getContact(index)) != null, "getSelectedContact: Broken RMS1");
            putObject("Contact", contact);
            return true;
        }

        // Starts picking an address for to (920), cc (921) or bcc (922): the name of the target
        // global is kept in $whichaddr$ and the previous pick is cleared, and case 925 later reads
        // both back.
        case 920:
        case 921:
        case 922: {
            String whichAddr = choiceId == 921 ? "$cc$" : choiceId == 922 ? "$bcc$" : "$to$";
            AddressBookDisplay.resetPaging();
            PersistentStore.setGlobal("$whichaddr$", whichAddr);
            PersistentStore.setGlobal("$selcaddr$", null);
            break;
        }

        case 925: {
            // append the selected contact address to the address field being edited
            String whichAddr = PersistentStore.getGlobal("$whichaddr$");
            String current = StringUtil.trimToEmpty(PersistentStore.getGlobal(whichAddr));
            String selected = StringUtil.trimToEmpty(PersistentStore.getGlobal("$selcaddr$"));
            if (selected != null) {
                // A ';' is added only when the field is non-empty and does not already end with
                // one; for example 'a@x' plus 'b@x' gives 'a@x;b@x', and 'a@x;' plus 'b@x' gives
                // the same.
                int length = current.length();
                if (length > 0 && current.charAt(length - 1) != ';') {
                    current = current + ';';
                }
                PersistentStore.setGlobal(whichAddr, current + selected);
            }
            // All three picking globals are cleared whether or not an address was appended.
            PersistentStore.setGlobal("$selcaddr$", null);
            PersistentStore.setGlobal("$selcid$", null);
            PersistentStore.setGlobal("$whichaddr$", null);
            break;
        }

        // When the contact has exactly one address it is taken directly: it is appended through
        // case 925 and false is returned; otherwise result stays true.
        case 926: {
            ContactInfo contact = getContact();
            if (contact != null && contact.getValueCount(0) == 1) {
                PersistentStore.setGlobal("$selcaddr$", contact.getAttributeMapped("$caddr$"));
                runCommand(925);
                return false;
            }
            break;
        }

        // $testex$ is read and cleared at once, so it affects only this check; the test passes
        // when audio was captured and $testex$ was not set.
        case 931: {
            String testEx = PersistentStore.getGlobal("$testex$");
            PersistentStore.setGlobal("$testex$", null);
            boolean available = AudioPlayer.isCaptured();
            result = available && testEx == null;
            break;
        }

        // Runs the record command 1512 through a new handler and returns that handler's result.
        case 932:
            result = makeHandler(1512, callback).post();
            break;

        // Starts playback on the shared player with object type 6, the same type the recording
        // commands set; result stays true.
        case 933: {
            AudioPlayer player = AudioPlayer.getInstance();
            player.setObjType(6);
            player.startPlayback();
            break;
        }

        // Passes when the 'rs' attribute, which defaults to 'n', equals 'd'.
        case 935:
            return getSettings().getAttribute("rs", "n").equals("d");

        case 940:
            result = !getSettings().isTrialOrBetaActive();
            break;

        case 941:
            result = getSettings().isTrialOrBetaActive();
            break;

        case 945:
            result = getSettings().isBetaExpired();
            break;

        case 947:
            result = getSettings().isSubscribedNotCancelled();
            break;

        case 948:
            result = getSettings().isBrowserDriven();
            break;

        case 990:
            result = false;
            break;

        case 991:
            break;

        // Clears the session id; result stays true.
        case 995:
            sessionId = null;
            break;

        case 997:
            PersistentStore.clearGlobals();
            break;

        // Deletes the audio store and its data and clears globals; audio is fetched again only
        // when Settings.autoFetchAudio is set.
        case 998:
            PersistentStore.deleteStoreWithData("audio");
            PersistentStore.clearGlobals();
            if (Settings.autoFetchAudio) {
                getAudio();
            }
            break;

        case 1000:
            putObject("Email", null);
            break;

        case 1001:
            AddressBookDisplay.resetPaging();
            break;

        case 1002:
            result = !getAddressBook().isFull();
            break;

        // Stores navigator value 1 of the event as a decimal string in $scrid$.
        case 1003:
            PersistentStore.setGlobal("$scrid$", Integer.toString(event.getNavigatorAt(1)));
            break;

        // In MIDP, platformRequest returns true when the application must exit before the request
        // can be served, so this test passes only when no exit is needed.
        case 1004: {
            String tel = PersistentStore.getGlobal("$tel$");
            result = !Vemail.instance.platformRequest("tel:" + tel);
            break;
        }

        // Passes while the account count is below DefInfos value 143, with 20 as the default.
        case 1005:
            result = getSettings().getAccountCount() < DefInfos.getIntOrDefault(143, 20);
            break;

        case 1007:
            result = !AudioPlayer.isPlaybackSupported();
            break;

        // Cases 1008 to 1011 compare the index returned by getAttachType(): 0 text, 1 audio, 2
        // image and 3 unsupported.
        case 1008:
            result = getSelectedAttachment().getAttachType() == 0;
            break;

        case 1009:
            result = getSelectedAttachment().getAttachType() == 1;
            break;

        case 1010:
            result = getSelectedAttachment().getAttachType() == 2;
            break;

        case 1011:
            result = getSelectedAttachment().getAttachType() == 3;
            break;

        // American Express needs exactly 15 characters and any other card description 16; only the
        // length is checked, and a mismatch sets the error text and fails. Both $cardnum$ and
        // $carddesc$ must be present.
        case 1012: {
            int length = PersistentStore.getGlobal("$cardnum$").length();
            if (PersistentStore.getGlobal("$carddesc$").compareTo("American Express") == 0) {
                if (length != 15) {
                    result = false;
                    Display.setErrorText("\"Card Number\" must contain 15 digits");
                }
                break;
            }
            if (length != 16) {
                result = false;
                Display.setErrorText("\"Card Number\" must contain 16 digits");
            }
            break;
        }

        case 1014:
            loadAllClasses();
            flushStorage();
            // All classes are loaded and memory collected before the check so the measurement is
            // as accurate as possible. Case 1015 runs the same check with the pending form values,
            // falling back to the current settings.
            result = !Settings.hasMemoryFor(Settings.maxCacheSize, Settings.maxMessages,
                Settings.pageSize, Settings.reservedSize, Logger.maxBytes);
            break;

        // Each pending form value replaces the current setting only when its global is present;
        // for example with only $maxmsg$ set, the other four values come from Settings and Logger.
        case 1015: {
            loadAllClasses();
            flushStorage();
            int maxMsg = PersistentStore.getGlobalInt("$maxmsg$", Settings.maxMessages);
            result = Settings.hasMemoryFor(PersistentStore.getGlobalInt("$cmax$", Settings.maxCacheSize), maxMsg,
                PersistentStore.getGlobalInt("$pgsz$", Settings.pageSize),
                PersistentStore.getGlobalInt("$rsvdsz$", Settings.reservedSize),
                PersistentStore.getGlobalInt("$logsz$", Logger.maxBytes));
            break;
        }

        case 1016:
            result = !AudioPlayer.isCaptureSupported();
            break;

        // With messages present, the current 'Email', or position 0 when there is none, is
        // selected by putting its id in $selmid$ and seeking the box to that position's page; an
        // empty box fails the test.
        case 1030: {
            PersistentPaged inbox = getMessageBox();
            if (inbox.count != 0) {
                Message msg = (Message)getObject("Email");
                int pos = 0;
                if (msg != null) {
                    pos = inbox.indexOfKey(msg.getSortKey());
                }
                PersistentStore.setGlobal("$selmid$", inbox.getIdAt(pos));
                inbox.seekPage(pos);
                break;
            }
            result = false;
            break;
        }

        case 1031:
            result = getAddressBook().count != 0;
            break;

        // 1032 tests for any value in list 0 of the current contact, 1033 for any value in list 1.
        case 1032:
        case 1033:
            result = getContact().getValueCount(choiceId == 1032 ? 0 : 1) != 0;
            break;

        case 1034:
            result = getSettings().getChildCount(0) != 0;
            break;

        // Selects the contact from $selcid$ through case 919 first; with exactly one value in list
        // 1 it requests a call to that number and fails, otherwise it passes.
        case 1035: {
            runCommand(919);
            ContactInfo contact = getContact();
            result = contact.getValueCount(1) != 1;
            if (!result) {
                Vemail.instance.platformRequest("tel:" + contact.getFirstValue(1));
            }
            break;
        }

        // Passes when the device reports a PIM API version in the microedition.pim.version system
        // property.
        case 1036:
            result = System.getProperty("microedition.pim.version") != null;
            break;

        // The current password global, asserted present, is compared with the old PIN. When both
        // checks fail, 'New PINs don't match' is shown because it is assigned last.
        case 1039: {
            String password = PersistentStore.getGlobal("$pw$");
            String oldPin = PersistentStore.getGlobal("$opin$");
            String newPin = PersistentStore.getGlobal("$npin$");
            String newPin2 = PersistentStore.getGlobal("$npin2$");
            Logger.assertTrue(password != null, "$pw$ not found in form data");
            String error = null;
            if (!password.equals(oldPin)) {
                error = "Old PIN doesn't match";
            }
            if (!newPin.equals(newPin2)) {
                error = "New PINs don't match";
            }
            if (error != null) {
                Display.setErrorText(error);
                result = false;
            }
            break;
        }

        // Passes only for a registered account with exactly one child in list 0, and then copies
        // its 'da' attribute into $eract$.
        case 1040: {
            Settings acct = getSettings();
            if (acct.isRegistered() && acct.getChildCount(0) == 1) {
                PersistentStore.setGlobal("$eract$", acct.getAttribute("da"));
                break;
            }
            result = false;
            break;
        }

        // $copycnt$ must hold a decimal integer; the test passes when it is non-zero.
        case 1041:
            result = Integer.parseInt(PersistentStore.getGlobal("$copycnt$")) != 0;
            break;

        // Passes unless command 1532 or 1533 set $isnextmsg$ because there was no message to move
        // to.
        case 1042:
            result = PersistentStore.getGlobal("$isnextmsg$") == null;
            break;

        // Sets the backlight from navigator value 1 of the event; result stays true.
        case 1043:
            Display.setBacklight(event.getNavigatorAt(1));
            break;

        default:
            Logger.assertTrue(false, "wrong chkid");
            break;
        }
        return result;
    }

    /**
     * Touches every class so that all of them get loaded; an OutOfMemoryError is passed on.
     */
    private static void loadAllClasses() throws OutOfMemoryError {
        // Each call to an empty static _touch() makes its class load and initialize, so the memory
        // checks in 1014 and 1015 run with these classes already in memory.
        try {
            AddressBook._touch();
            AttachmentItem._touch();
            AudioAttachment._touch();
            ContactInfo._touch();
            ContentCache._touch();
            DefInfos._touch();
            RecordSettings._touch();
            ImageContent._touch();
            Message._touch();
            InboxMessageBox._touch();
            PersistentStore._touch();
            PersistentPaged._touch();
            Settings._touch();
            SysInfo._touch();
            AccountRequest._touch();
            ContactCommand._touch();
            DataAccess._touch();
            AppSession._touch();
            RequestHandler._touch();
            LoginRequest._touch();
            AudioRequest._touch();
            RetrieveAction._touch();
            _touch();
            RegisterTask._touch();
            EmailFetchTask._touch();
            SyncRequest._touch();
            AddressBookDisplay._touch();
            DisplayForm._touch();
            ImageItem._touch();
            DisplayInfo._touch();
            MenuCanvas._touch();
            AnimatedTextScreen._touch();
            SaveTextEntryForm._touch();
            MenuCommand._touch();
            StringsPack._touch();
            StringUtil._touch();
            DelimitedReader._touch();
        }
        catch (OutOfMemoryError e) {
            throw e;
        }
    }

    /**
     * Has no body; a call only causes this class to load.
     */
    public static void _touch() {
    }
}
