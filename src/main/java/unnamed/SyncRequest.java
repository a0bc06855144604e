/*
 * Sends a sync request that deletes either an account (401), contact ids (404) or message ids (any
 * other type). After a successful response the same deletion is applied on the device. Type 403
 * instead posts a 1504 follow-up request.
 */
package unnamed;

final public class SyncRequest extends RequestHandler
{
  public SyncRequest(int newHandlerType)
  {
    // The handler type picks the delete element and the placeholder holding the ids: $selact$,
    // $delcids$ or $delids$.
    super(newHandlerType,
      newHandlerType == 401
        ? "<sync t=\"1\" mem=\"$mem$\" pstore=\"$ps$\" s=\"$device$\" ta=\"VUUM\"><d sid=\"$selact$\" t=\"ea\" /></sync>"
        : newHandlerType == 404
        ? "<sync t=\"1\" mem=\"$mem$\" pstore=\"$ps$\" s=\"$device$\" ta=\"VUUM\"><d id=\"$delcids$\" t=\"ci\" /></sync>"
        : "<sync t=\"1\" mem=\"$mem$\" pstore=\"$ps$\" s=\"$device$\" ta=\"VUUM\"><d id=\"$delids$\" t=\"m\" l=\"t\" /></sync>",
      AppConstants.selectionPlaceholders);
    buildPostData();
  }

  public final void buildPostData()
  {
    // For 402 and 403 with no ids set, "*" is used, which InboxMessageBox.deleteMessages treats as
    // deleting every message.
    if (((handlerType == 402) || (handlerType == 403)) &&
      (PersistentStore.getGlobal("$delids$") == null))
    {
      PersistentStore.setGlobal("$delids$", "*");
    }
    // System attributes are set before the template is expanded against the sync placeholders.
    putSystemAttributes();
    template = expandKeys(template, AppConstants.syncPlaceholders);
    super.buildPostData();
  }

  public final void parseResponse()
    throws Exception
  {
    super.parseResponse();
    if (success)
    {
      InboxMessageBox mb;
      switch (handlerType)
      {
        case 404:
          {
            AddressBook contactStore = RequestHandler.getAddressBook();
            contactStore.deleteContacts(PersistentStore.getGlobal("$delcids$"));
            contactStore.save();
          }
          break;
        // Removes the account and its messages, then records the remaining message count as "lm"
        // and stores the settings.
        case 401:
          {
            String emailAddr = PersistentStore.getGlobal("$selact$");
            Settings mdSettings = RequestHandler.getSettings();
            mdSettings.removeAccount(emailAddr);
            mb = RequestHandler.getMessageBox();
            mb.deleteAcctMessages(emailAddr, RequestHandler.getMessageCache());
            mdSettings.setAttribute("lm", Integer.toString(mb.getMessageCount()));
            mdSettings.store();
          }
          break;
        // Returns early, so clearObjects is not called after a message delete; the new count is
        // kept with saveMetadata.
        case 402:
          {
            mb = RequestHandler.getMessageBox();
            mb.deleteMessages(PersistentStore.getGlobal("$delids$"), RequestHandler.getMessageCache());
            mb.skipEmptyPage();
            Settings settings = RequestHandler.getSettings();
            settings.setAttribute("lm", Integer.toString(mb.getMessageCount()));
            RequestHandler.getSettings().saveMetadata();
            return;
          }
        case 403:
          {
            //sync request finished - send the follow-up request immediately
            RequestHandler handler = RequestHandler.makeHandler(1504, RequestHandler.callback);
            handler.post();
            return;
          }
        default:
          return;
      }
      // Reached only by types 404 and 401, since every other case returns.
      RequestHandler.clearObjects();
    }
  }

  public static void _touch()
  {
  }
}
