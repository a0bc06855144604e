/*
 * Keeps inbox messages as paged persistent records and keeps the settings' unread count in step as
 * messages are added, replaced or removed. Incoming XML is split on "<m" into Message objects.
 * Each one is tagged with its account and with a sync id shared by the whole batch, then passed
 * through storeMessage, which adds or replaces the record and adjusts the unread count and the
 * optional content cache. Methods that walk or change records one at a time open the store first
 * and close it in a finally block. Each record is serialized as its Message's list of attribute
 * values.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public final class InboxMessageBox extends PersistentPaged
{
  public final void deleteAllMessages()
  {
    // Emptying the box leaves no unread messages, so the counter is set to zero directly instead
    // of being recounted.
    resetStore();
    RequestHandler.getSettings().unreadCount = 0;
    PersistentStore.deleteStore("Trash");
    PersistentStore.deleteStore("audio");
    PersistentStore.deleteStore("audiomsg");
    PersistentStore.deleteStore("msgcache");
  }

  public InboxMessageBox(int maxMessages)
  {
    // Passes the shared box and message key tables, the configured page size and maxMessages on to
    // the base class.
    super("Inbox", AppConstants.boxKeys, AppConstants.messageKeys, Settings.pageSize, maxMessages, 21, 21, false, 0);

    attrMap = AppConstants.boxFieldMappings;
    kind = 4;

    // Only a positive limit is recorded, as text (50 becomes "50"); zero or a negative value
    // leaves maxmsg unset.
    if (maxMessages > 0)
    {
      setAttribute("maxmsg", maxMessages + "");
    }
  }

  public InboxMessageBox()
  {
    this(Settings.maxMessages);
  }

  public final String getEmptyLabel(int n)
  {
    return ">> No Messages <<";
  }

  public final void parseAttributes(String xml)
  {
    // Treats the XML as a message list with no account name and no content cache.
    addMessages(xml, null);
  }

  private void addMessages(String xml, String acctName)
  {
    try
    {
      addAccountMessages(xml, null, acctName);
    }
    catch (Exception e)
    {
      // Checked exceptions, RecordStoreException included, are rethrown unchecked with only their
      // text, so the cause's stack trace is not kept.
      throw new RuntimeException(e.toString());
    }
  }

  /**
   * Returns how many messages got a non-null result from storeMessage while the old record had no
   * ssid or an ssid different from this call's.
   */
  public final int addAccountMessages(String xml, ContentCache contentCache, String acctName)
    throws RecordStoreException
  {
    int newCount = 0;
    int mIndex = xml.indexOf("<m");
    if (mIndex != -1)
    {
      // Taken once per call, so every message in this batch carries the same ssid.
      String ssid = RequestHandler.getSettings().nextSsid();
      // Drops everything before the first "<m" plus its "<", e.g. "x<m a/>" becomes "m a/>", so
      // the reader does not meet a delimiter at position 0.
      xml = xml.substring(mIndex + 1);
      DelimitedReader inboxReader = new DelimitedReader(xml, "<m");
      int newMessages = inboxReader.countParts();
      String inboxXml;
      if (newMessages > 0)
      {
        try
        {
          // One open covers the whole batch, and the finally block closes the store even if a
          // message fails to parse or store.
          openStore(true);
          while (inboxReader.hasMoreParts())
          {
            inboxXml = inboxReader.nextPart();
            Message newMsg = new Message(inboxXml);
            newMsg.setAttribute("ea", acctName);
            PersistentStore oldMsg = storeMessage(newMsg, contentCache);
            newMsg.setAttribute("ssid", ssid);
            if ((oldMsg != null) && ((oldMsg.getAttribute("ssid") == null) || (oldMsg.getAttribute("ssid").compareTo(ssid) != 0)))
            {
              ++newCount;
            }
          }
        }
        finally
        {
          closeStore();
        }
      }
    }
    return newCount;
  }

  public final int getMessageCount()
  {
    return count;
  }

  /**
   * Walks every record and deletes those whose "ea" attribute matches acctName; content-cache
   * failures are logged and do not stop the walk.
   */
  public final void deleteAcctMessages(String acctName, ContentCache contentCache)
    throws RecordStoreException
  {
    try
    {
      openStore(true);
      while (hasNextElement())
      {
        Message currentMsg = (Message)nextElement();
        String msgEadr = currentMsg.getAttribute("ea");
        if (StringUtil.equalsOptionalCase(msgEadr, acctName, true))
        {
          // Deletion goes through the iterator, so the walk carries on with the next record.
          deleteCurrentElement();
          if (currentMsg.isUnread())
          {
            RequestHandler.getSettings().unreadCount--;
          }
          try
          {
            if (contentCache != null)
            {
              contentCache.uncacheMessage(currentMsg);
            }
          }
          catch (Exception e)
          {
            Logger.traceWith("MessageBox.deleteAcctMessages: error deleting in content cache: ", e);
          }
        }
      }
    }
    finally
    {
      closeStore();
    }
  }

  public final void addMessage(Message msg, ContentCache contentCache)
    throws RecordStoreException
  {
    try
    {
      openStore(true);
      storeMessage(msg, contentCache);
      contentCache.cacheMessage(msg);
    }
    finally
    {
      closeStore();
    }
  }

  /**
   * For an unread new message the count goes up by one when addChild returns anything non-null,
   * and down by one when a real old record that was unread is replaced. For example, unread
   * replacing unread gives +1 then -1, so no net change, while a null result changes nothing.
   */
  private PersistentStore storeMessage(Message newMsg, ContentCache contentCache)
    throws RecordStoreException
  {
    Logger.assertTrue(newMsg != null, "addMessage: msg can't be null");
    PersistentStore oldMsg = addChild(newMsg, true);
    Settings mdSettings = RequestHandler.getSettings();
    if ((oldMsg != null) && newMsg.isUnread())
    {
      mdSettings.unreadCount++;
    }
    if ((oldMsg != PersistentPaged.emptyChild) && (oldMsg != null))
    {
      Message msg = (Message)oldMsg;
      if (msg.isUnread())
      {
        mdSettings.unreadCount--;
      }
      if (contentCache != null)
      {
        contentCache.uncacheMessage(msg);
      }
    }
    return oldMsg;
  }

  /**
   * msgId is either a comma-separated list of ids or "*" for the whole box; an empty id does
   * nothing, and ids not found in idPack are skipped.
   */
  public final void deleteMessages(String msgId, ContentCache contentCache)
    throws Exception
  {
    if (StringUtil.isEmpty(msgId))
    {
      return;
    }
    Settings mdSettings = RequestHandler.getSettings();
    if ("*".equals(msgId))
    {
      resetStore();
      mdSettings.unreadCount = 0;
      if (contentCache != null)
      {
        contentCache.clearCache();
      }
      return;
    }
    try
    {
      openStore(true);
      DelimitedReader msgIdList = new DelimitedReader(msgId, ",");
      while (msgIdList.hasMoreParts())
      {
        String curId = msgIdList.nextPart();
        int idx = idPack.indexOf(curId);
        if (idx == -1)
        {
          continue;
        }
        Message msg = (Message)getChild(idx);
        if (msg.isUnread())
        {
          mdSettings.unreadCount--;
          Logger.assertTrue(mdSettings.unreadCount >= 0, "mUnreadMessages < 0");
        }
        removeChildAt(idx);
        if (contentCache != null)
        {
          contentCache.uncacheMessage(msg);
        }
      }
    }
    finally
    {
      closeStore();
    }
  }

  public final String getAttributeMapped(String attr)
  {
    // The message count is computed live instead of read from a stored attribute.
    if ("$nummsg$".equals(attr))
    {
      return Integer.toString(getMessageCount());
    }
    if ("$boxinf$".equals(attr))
    {
      return RequestHandler.getSettings().getAttributeMapped("$boxinf$");
    }
    return super.getAttributeMapped(attr);
  }

  /**
   * The inverse of serialize: the bytes are turned back into the attribute value list of a new
   * Message.
   */
  public final PersistentStore deserialize(byte[] buf)
  {
    Message msg = new Message();
    msg.setAttributeValues(StringUtil.bytesToStrings(buf));
    return msg;
  }

  public final byte[] serialize(PersistentStore store)
  {
    return StringUtil.serializeToBytes(store.getAttributeValues());
  }

  /**
   * The counter is assigned only after the walk ends normally, so a store failure leaves the
   * previous value in place.
   */
  public final void recountUnread()
    throws RecordStoreException
  {
    int unreadMessages = 0;
    try
    {
      openStore(true);
      while (hasNextElement())
      { //update count of unread messages
        Message msg = (Message)nextElement();
        if (msg.isUnread())
        {
          ++unreadMessages;
        }
      }
    }
    finally
    {
      closeStore();
    }
    RequestHandler.getSettings().unreadCount = unreadMessages;
  }

  public static void _touch()
  {
  }
}
