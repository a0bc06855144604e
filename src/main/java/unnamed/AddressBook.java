/*
 * Keeps contacts as ContactInfo records in a paged persistent store. Contacts arrive from three
 * routes: the device's PIM contact list, an attribute string holding an <ab> block, or a sync
 * response stream parsed through readXml into onSubElement. writeTo emits the changed contacts
 * inside a <sync><ab> wrapper. Each method that opens the store closes it in a finally block. New
 * ids come from nextId, which uses the persisted "nxtid" attribute.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.rms.RecordStoreException;

public final class AddressBook extends PersistentPaged
{
  /**
   * Shared by all instances. resetGlobals clears both, so the next openPIM call opens the list
   * again.
   */
  public static PIM pim = null;
  public static ContactList contacts = null;

  /**
   * Set by writeAll to the number of changed contacts written, and reported as $upcnt$.
   */
  private int            uploaded;
  /**
   * Set by readFrom and writeTo; writeAll asserts it is non-null.
   */
  private RequestHandler handler;



  public static void resetGlobals()
  {
    pim = null;
    contacts = null;
  }




  private static void openPIM( boolean force)
    throws SecurityException, PIMException
  {
    // Opens the list read-only and only once, unless force is set.
    if( force || pim == null)
    {
      pim = PIM.getInstance();
      contacts = (ContactList)pim.openPIMList( PIM.CONTACT_LIST,
                                               PIM.READ_ONLY);

      int fields[] = contacts.getSupportedFields();
      for( int i=0; i< fields.length; i++)
        contacts.getSupportedAttributes( fields[i]);
    }
  }



  /**
   * Each contact in the PIM list is stamped with one ssid shared by the whole run. It keeps the id
   * of a stored contact with the same sort key, or gets a new id. Returns the number of contacts
   * counted as processed.
   */
  public final int importFromPIM( RequestHandler rHandler)
    throws SecurityException, PIMException,
    RecordStoreException
  {
    openPIM(false);
    Logger.assertTrue( contacts != null, "importFromPIM: mPIM_CONTACTS=null");

    Enumeration contactsEnum = contacts.items();

    String ssid = RequestHandler.getSettings().nextSsid();
    int processed = 0;

    try
    {

      openStore( true);

      while( contactsEnum.hasMoreElements())
      {
        ContactInfo contact;
        String id;

        Contact native_contact = (Contact)contactsEnum.nextElement();

        contact = new ContactInfo( contacts, native_contact);
        contact.setAttribute( "ssid", ssid);

        // reuse the id of a contact stored under the same sort key
        id = getIdForKey( contact.getSortKey() );

        if( id == null)
        {
          id = Integer.toString( nextId());
        }

        contact.setAttribute( "id", id);
        contact.setChanged( true);

        // Below maxSize, every contact is added and counted. Once full, addChild(…, true) returns
        // the displaced contact, and the new one counts only if the displaced entry carries a
        // different, non-null ssid. So re-importing a contact already stamped in this run leaves
        // processed unchanged.
        if( count < maxSize)
        {
          addChild( contact, false);
          processed ++;
        }
        else
        {
          PersistentStore replaced_contact = null;
          replaced_contact = (ContactInfo) addChild( contact, true);
          if( replaced_contact != null)
          {
            String contact_ssid = replaced_contact.getAttribute( "ssid");
            if( contact_ssid != null && contact_ssid.compareTo( ssid) != 0)
            {
              // it is a different ssid so we want to count it again
              processed ++;
            }
          }
        }

        RequestHandler.showMessage( "Processing contact #"+processed);
        Display.resetInProgressTimer();
      } // While( contactsEnum...)
    }
    finally
    {
      closeStore();
    }

    return processed;
  } // importFromPIM()






  // Creates the address book kept in the given record store
  public AddressBook( String storeName)
  {
    // The numeric and boolean arguments are passed through to PersistentPaged as they stand.
    super( storeName, AppConstants.nextIdKeys,
           AppConstants.contactIdKeys,
           Settings.pageSize, Settings.maxCacheSize, 21,
                                  40, true, 0);

    attrMap = AppConstants.nextIdMappings;

    kind = 11;

    setAttribute( "id", "Address Book");
  }



  public final String getEmptyLabel( int param)
  {
    return ">> No Contacts <<";
  }



  public final void parseAttributes( String attribs)
    throws RecordStoreException
  {
    String content;

    if( StringUtil.isEmpty( attribs) )
      return;

    // Text before the first "<sr" is skipped only when there are two or more parts. A single part
    // is itself searched for t="n".
    DelimitedReader reader = new DelimitedReader( attribs, "<sr");

    if( reader.countParts() > 1)
    {
      // skip the first entry
      reader.nextPart();
    }

    // look for the block with t="n"; without one the whole input is used
    content = attribs;

    while( reader.hasMoreParts())
    {
      String curSrBlock = reader.nextPart();

      if( curSrBlock.indexOf( "t=\"n\"") != -1)
      {
        content = curSrBlock;
        break;
      }
    }

    int abPos = content.indexOf("<ab");
    if( abPos == -1)
    {
      return;
    }

    // Drops everything before "<ab" and its '<'. The first "<ci" part is therefore the ab header,
    // which is skipped below.
    content = content.substring( abPos + 1);

    reader = new DelimitedReader( content, "<ci");
    // skip <ab
    reader.nextPart();

    try
    {
      openStore( true);

      while( reader.hasMoreParts())
      {
        ContactInfo curContInfo = new ContactInfo( reader.nextPart() );

        Logger.assertTrue( curContInfo.getAttribute("id") != null,
                           "AddrBook.fromXML: id is null for "+ curContInfo);

        addChild( curContInfo, false);
      }
    }
    finally
    {
      closeStore();
    }
  }




  //
  //  == 'private' methods ==
  //



  private boolean hasId( String id)
  {
    // A plain substring search of idPack: any occurrence of the digits counts as taken.
    return idPack.indexOf( id) != -1;
  }


  /**
   * Example: nxtid holds 5 and idPack contains "5". The method returns 6 and stores "7", because
   * id+1 is added as ints before "" is appended. An unset nxtid (0) starts at 1.
   */
  private int nextId()
  {
    int id = getAttributeInt("nxtid");
    if( id == 0) id = 1;

    while( hasId( id+"") )
      id++;

    setAttribute( "nxtid", id+1+"");
    return id;
  }



   //  == public methods ==


  public final int getCount() { return count; }


  public final String getAttributeMapped( String attrName)
  {
    // Synthetic names answered here. $numc$ and $dwncnt$ both report count, and all other names
    // fall through to the superclass.
    if( "$numc$".equals(attrName))
    {
      return Integer.toString( getCount() );
    }

    if( "$cmax$".equals(attrName))
    {
      return Integer.toString( Settings.maxCacheSize);
    }

    if( "$upcnt$".equals( attrName) )
      return Integer.toString( uploaded);

    if( "$dwncnt$".equals( attrName) )
      return Integer.toString( count);

    return super.getAttributeMapped( attrName);
  }



  public final ContactInfo getContact( int index)
    throws RecordStoreException
  {
    try
    {
      openStore( true);
      return (ContactInfo) readElement( index);
    }
    finally
    {
      closeStore();
    }
  }



  /**
   * Unlike getContact, this does not open the store itself; storing is left to addChildSafely.
   */
  public final void addContact( ContactInfo contact)
    throws RecordStoreException
  {
    Logger.assertTrue( contact != null, "addContact: ci=null");

    if( contact.getAttribute( "id") == null)
      contact.setAttribute( "id", Integer.toString( nextId()) );

    contact.setChanged( true);

    addChildSafely( contact, false);
  }




  public final void deleteContacts( String ids)
    throws RecordStoreException
  {
    if( StringUtil.isEmpty(ids) )
      return;

    // "*" resets the whole store. Otherwise the comma-separated ids are removed one by one.
    if( "*".equals( ids))
    {
      resetStore();
      return;
    }

    try
    {
      openStore( true);
      DelimitedReader reader = new DelimitedReader( ids, ",");

      while( reader.hasMoreParts())
      {
        removeChild( reader.nextPart());
      }
    }
    finally
    {
      closeStore();
    }
  } // deleteContacts()



  public final void deleteContact( int index)
    throws RecordStoreException
  {
    try
    {
      openStore( true);
      removeChildAt( index);
    }
    finally
    {
      closeStore();
    }
  }



  // Builds a contact from its stored record
  public final PersistentStore deserialize( byte[] objData)
  {
    // Only attribute values are stored. serialize writes them with StringUtil.serializeToBytes,
    // and this reads them back with bytesToStrings.
    ContactInfo curContInfo = new ContactInfo();
    curContInfo.setAttributeValues( StringUtil.bytesToStrings( objData));
    return curContInfo;
  }



  public final byte[] serialize( PersistentStore contact)
  {
    return StringUtil.serializeToBytes( contact.getAttributeValues());
  }



  // Writes the changed contacts wrapped in the sync XML

  private int writeAll( OutputStream out)
    throws IOException, RecordStoreException
  {
    int     len=0, curContIndex=0;

    Logger.assertTrue( handler != null, "handler=null");

    // prepare the wrapper XML
    if( out == null)
    {
      RequestHandler.putSystemAttributes();
      PersistentStore.setGlobal("$ts$", Long.toString( System.currentTimeMillis() / 1000L) );
    }

    // Set before expandKeys so the header's $cmax$ placeholder resolves from the "cmax" setting.
    PersistentStore.setGlobal( "$cmax$", RequestHandler.getSettings().getAttribute( "cmax"));

    len = StringUtil.writeUtf8( out,
       StringUtil.addXmlDeclaration(
                    RequestHandler.expandKeys(
       "<sync t=\"2\" mem=\"$mem$\" pstore=\"$ps$\" s=\"$device$\" ta=\"VUUM\"><ab max=\"$cmax$\">"
       , AppConstants.syncPlaceholders ) ) );

    try
    {
      uploaded = 0;

      openStore( true);

      while( hasNextElement())
      {
        ContactInfo curContact;

        curContact = (ContactInfo) nextElement();

        if( curContact.hasChanged())
        {
          // this contact will be uploaded to the server
          curContact.setChanged( false);
          // The changed flag is cleared only while toXml runs and is set again afterwards. Every
          // uploaded contact therefore stays marked changed, and a second call writes it again.
          len += StringUtil.writeUtf8( out, curContact.toXml());
          curContact.setChanged( true);

          uploaded ++;
        }

        curContIndex++;

        if( out != null)
          RequestHandler.showMessage( "Uploading contact #"+curContIndex);

        Display.resetInProgressTimer();
      }
    }
    finally
    {
      closeStore();
    }

    // The returned length is the sum of writeUtf8 results for the header, the contacts and both
    // closing tags.
    len += StringUtil.writeUtf8( out, "</ab>");
    len += StringUtil.writeUtf8( out, "</sync>");

    return len;
  } // writeAll()



  // Loads all contacts from the server, parses and stores them
  // in this store

  public final int readFrom( InputStream in, RequestHandler rHandler)
    throws Exception
  {
    int totalLen, ch;
    StringBuffer line;

    Logger.assertTrue( rHandler != null, "handler=null");
    handler = rHandler;

    int headerMax = 200, remainingClosers = 3;

    totalLen = 0;
    line = new StringBuffer();

    // Reads one byte at a time, each cast straight to char, and stops at the third '>'. Those
    // bytes become the handler's response text.
    while( (ch = in.read()) != -1)
    {
      totalLen ++;
      line.append( (char)ch);
      if( headerMax-- <= 0)
      {
        Logger.assertTrue( true, "AddressBook.readContentFromStream: too long header");
      }

      if( ch == '>' && --remainingClosers == 0)
        break;
    }

    rHandler.setResponseText( line.toString() );

    // The contact XML is parsed only when all three '>' were found. If the stream ends early, only
    // the header bytes are counted.
    if( remainingClosers == 0)
    try
    {
      openStore( true);
      totalLen += readXml( in);
      RequestHandler.showMessage( "Storing contacts");
    }
    finally
    {
      closeStore();
    }

    return totalLen;
  }



  // Writes the changed contacts to the given stream
  public final int writeTo( OutputStream out, RequestHandler rHandler)
      throws Exception
  {
    // Must be set before writeAll, which asserts the handler is present.
    handler = rHandler;
    int res = writeAll(out);
    RequestHandler.showMessage( "Waiting for contacts");
    return res;
  }



  public final void onSubElement( StringBuffer xml, int pos)
    throws Exception
  {
    // Each sub-element becomes a stored contact. pos is used only in the progress message.
    ContactInfo curContInfo = new ContactInfo( xml.toString());

    Logger.assertTrue( curContInfo.getAttribute("id") != null,
                         "AddrBook.fromXML: id is null for "+ curContInfo);

    addChild( curContInfo, false);
    Display.resetInProgressTimer();

    RequestHandler.showMessage( "Downloading contact #"+pos);
  }


  public final void onRootTag( String xml)
    throws Exception
  {
    // Any root element that does not start with "<ab" aborts the parse.
    if( !xml.startsWith( "<ab"))
      throw new Exception( "expected <ab> header but received: "+xml);
  }

}
