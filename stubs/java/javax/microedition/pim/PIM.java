// Stand-in for JSR-75 PIM (the phone's contact store), which no registry serves.
// The phone's contacts are read from the plain file named by the system property
// "device.contacts", one contact a line: given;family;tel,tel,...;email,email,...;note
// With no such file the phone has no contacts.
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public abstract class PIM
{
  public static final int CONTACT_LIST = 1;
  public static final int READ_ONLY = 1;

  private static final int[] FIELDS = { Contact.NAME, Contact.TEL, Contact.EMAIL, Contact.NOTE };

  public static PIM getInstance()
  {
    return new PIM() {};
  }

  public PIMList openPIMList(int listType, int mode) throws PIMException
  {
    if( listType != CONTACT_LIST)
      throw new PIMException("list type not supported: " + listType);
    return new FileContactList();
  }

  static class FileContactList implements ContactList
  {
    public int[] getSupportedFields()
    {
      return FIELDS;
    }

    public int[] getSupportedAttributes(int field)
    {
      return new int[0];
    }

    public boolean isSupportedField(int field)
    {
      for( int i=0; i<FIELDS.length; i++)
        if( FIELDS[i] == field)
          return true;
      return false;
    }

    public int getFieldDataType(int field)
    {
      return field == Contact.NAME ? PIMItem.STRING_ARRAY : PIMItem.STRING;
    }

    public Enumeration items() throws PIMException
    {
      Vector items = new Vector();
      String name = System.getProperty("device.contacts");
      if( name != null && new File(name).isFile())
      {
        try
        {
          BufferedReader in = new BufferedReader(new FileReader(name));
          try
          {
            String line;
            while( (line = in.readLine()) != null)
              if( line.trim().length() > 0)
                items.addElement(new LineContact(line));
          }
          finally
          {
            in.close();
          }
        }
        catch( IOException e)
        {
          throw new PIMException(e.toString());
        }
      }
      return items.elements();
    }
  }

  // One contact of the file; fields: 0 given, 1 family, 2 phones, 3 e-mails, 4 note
  static class LineContact implements Contact
  {
    private final String[] parts = new String[5];

    LineContact(String line)
    {
      String[] split = line.split(";", -1);
      for( int i=0; i<parts.length; i++)
        parts[i] = i < split.length ? split[i].trim() : "";
    }

    private String[] values(int field)
    {
      String v = field == Contact.TEL ? parts[2] : field == Contact.EMAIL ? parts[3]
                 : field == Contact.NOTE ? parts[4] : "";
      return v.length() == 0 ? new String[0] : v.split(",");
    }

    public String getString(int field, int index)
    {
      return values(field)[index].trim();
    }

    public String[] getStringArray(int field, int index)
    {
      if( field != Contact.NAME || index != 0)
        throw new IndexOutOfBoundsException();
      String[] name = new String[2];
      name[Contact.NAME_FAMILY] = parts[1].length() > 0 ? parts[1] : null;
      name[Contact.NAME_GIVEN] = parts[0].length() > 0 ? parts[0] : null;
      return name;
    }
  }
}
