/*
 * Fetches either the full selected message (type 701) or the content of the selected attachment
 * (any other type). It sends an XML request built from a template whose $...$ placeholders are
 * filled from globals set just before the post. Both paths check the ContentCache first and, on a
 * hit, publish the item without any request. After a successful post a message is parsed, added to
 * the inbox and the settings metadata saved, while an attachment may get its text stored and is
 * then cached.
 */
package unnamed;

public final class RetrieveAction extends RequestHandler {
     
     public RetrieveAction(int type) {
          // Type 701 picks the message template; every other type gets the attachment template,
          // which also carries the type, format, colour depth and image size placeholders. Only
          // type 702 sets url to the base URL.
          super(type, type == 701 ? "<me id=\"$selmid$\" mem=\"$mem$\" pstore=\"$ps$\" />"
                    : "<ac m=\"$selmid$\" id=\"$selaid$\" t=\"$atype$\" f=\"$afmt$\" icd=\"$icd$\" ih=\"$ih$\" iw=\"$iw$\" mem=\"$mem$\" pstore=\"$ps$\" />",
                    AppConstants.mediaPlaceholders);
          if (type == 702) {
               this.url = RequestHandler.getBaseUrl();
          }
          putSystemAttributes();
     }
     
     public final boolean doPost() throws Exception {
          final boolean inline = handlerType == 701;
          final ContentCache cache = getMessageCache();
          boolean succeeded = false;
          if (inline) {
               Message em = getSelectedMessage();
               final String id = em.getAttribute("id");
               final Message cached = cache.getCachedMessage(em);
               if (cached != null) {
                    putObject("Email", cached);
                    this.success = true;
                    return this.success;
               }
               // The message id goes into $selmid$ before buildPostData, so the template
               // placeholder resolves to this message.
               PersistentStore.setGlobal("$selmid$", id);
               buildPostData();
               // Read before the post; when false the raw result is returned at once and the
               // response is neither parsed, stored nor published.
               final boolean retry = retryAllowed;
               succeeded = super.doPost();
               if (!retry) {
                    return succeeded;
               }
               if (succeeded) {
                    Message email = new Message(this.responseBody);
                    email.countAttachmentTypes();
                    InboxMessageBox inbox = getMessageBox();
                    // The "unr" attribute is cleared before the message is added to the inbox, and
                    // the settings metadata is saved afterwards.
                    email.setAttribute("unr", null);
                    inbox.addMessage(email, getMessageCache());
                    getSettings().saveMetadata();
                    putObject("Email", email);
               }
          } else {
               AttachmentItem att = getSelectedAttachment();
               PersistentStore dataSource = null;
               final Object cachedAtt = cache.getCachedAttachment(att);
               if (cachedAtt != null) {
                    // A cache hit publishes the selected attachment item itself, not the cached
                    // object, under "Attachment".
                    putObject("Attachment", att);
                    this.success = true;
                    return this.success;
               }
               // The item's reference in the cache is cleared before a new retrieval starts.
               ContentCache.clearAttachmentRef(att);
               PersistentStore.setGlobal("$selmid$", att.getAttribute("m"));
               final int atype = att.getAttachType();
               // Type 0 sends no data source, while types 1 and 2 pass a store to postObject and
               // show a progress message. Type 2 also sends the colour depth and the screen size:
               // a 240 by 320 screen sets $iw$ to "240" and $ih$ to "320".
               switch (atype) {
                    case 0:
                         PersistentStore.setGlobal("$atype$", "t");
                         PersistentStore.setGlobal("$afmt$", "p");
                         break;
                    case 1:
                         dataSource = getMsgAudio();
                         showMessage("Retrieving Audio");
                         PersistentStore.setGlobal("$atype$", "a");
                         PersistentStore.setGlobal("$afmt$", AudioAttachment.getReceiveFormat());
                         break;
                    case 2:
                         dataSource = getFileStore();
                         showMessage("Retrieving Image");
                         PersistentStore.setGlobal("$atype$", "i");
                         PersistentStore.setGlobal("$afmt$", ImageContent.imageFormat());
                         PersistentStore.setGlobal("$icd$", ImageContent.imageColorDepth());
                         final int width = Display.instance.getWidth();
                         final int height = Display.instance.getHeight();
                         PersistentStore.setGlobal("$iw$", Integer.toString(width));
                         PersistentStore.setGlobal("$ih$", Integer.toString(height));
                         break;
                    default:
                         // Any other type ends the call with false and sends no request.
                         Logger.assertTrue(false, "attempt to retrieve attach of unsupported type");
                         return false;
               }
               buildPostData();
               final boolean retry = retryAllowed;
               succeeded = super.postObject(dataSource);
               if (!retry) {
                    return succeeded;
               }
               if (succeeded) {
                    // Only type 0 keeps the response body, as the item's "txt" attribute; for the
                    // other types nothing from responseBody is stored here.
                    if (att.getAttachType() == 0) {
                         att.setAttribute("txt", this.responseBody);
                    }
                    cache.cacheAttachment(att);
               }
          }
          return succeeded;
     }
     
     public static void _touch() { }
     
}
