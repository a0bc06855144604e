package unnamed;

import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.rms.RecordStoreException;

/**
 * Contact info replicates the attributes of a native contact that are needed for an AC.
 * These include name, phone(s) and email(s).
 */
public final class ContactInfo extends PersistentStore {

  // Contact list identifiers
  private static final String[][] fieldKeys = {
      // email fields
      new String [] {"e1", "e2", "e3"},
      // phone fields
      new String [] {"mp", "sms", "mms", "wp", "hp"}};

  // Field labels
  private static final String[][] fieldLabels = {
      // email fields
      new String [] {"", "", ""},
      // phone fields
      new String [] {"Mobile", "SMS", "MMS", "Work", "Home"}};

  /**
   * This is the index of "n" in the contact field keys, computed once; getSortKey reads the
   * attribute at this position.
   */
  private static final int nameKey = StringUtil.indexOfExact(AppConstants.contactFieldKeys, "n");


  public final boolean hasChanged() {
    return getAttribute("changed") != null;
  }


  public final void setChanged(boolean flag) {
    // A null value marks the contact as unchanged, since hasChanged tests only whether the
    // attribute exists.
    setAttribute("changed", flag ? "1" : null);
  }


  /**
   * Create empty contact
   */
  public ContactInfo() {
    super(null, AppConstants.contactFieldKeys, null);
    attrMap = AppConstants.contactFieldMappings;
    tagName = "ci";
    kind = 12;
  }

  
  /**
   * @param atts AC attributes string in the store's text format
   */
  public ContactInfo(String atts) {
    this();
    try {
      // Parse failures are ignored, so the contact may stay partly or fully empty.
      parseAttributes(atts);
    } catch (RecordStoreException ignored) {
    }
  }
  

  /**
   * Copy a field of the contact into the given attribute
   */
  private void copyField(ContactList clist, String key, Contact c, int fieldId, int arrayIx, int elementIx) {
    String val = null;
    try {
      // Any exception, such as an array index out of range, leaves val null, and the field is then
      // not set.
      if (clist.getFieldDataType(fieldId) == Contact.STRING)
        val = c.getString(fieldId, arrayIx);
      else if (clist.getFieldDataType(fieldId) == Contact.STRING_ARRAY)
        val = c.getStringArray(fieldId, arrayIx)[elementIx];
    } catch (Exception ignored) {
    }
    if (val != null)
      setAttribute(key, val);
  }

  
  /**
   * Create ac with fields copied from contact data.
   */
  public ContactInfo(ContactList clist, Contact contact) {
    this();

    // Get name
    if (clist.isSupportedField(Contact.NAME)) {
      copyField(clist, "fn", contact, Contact.NAME, 0, Contact.NAME_GIVEN);
      copyField(clist, "ln", contact, Contact.NAME, 0, Contact.NAME_FAMILY);
    } else if (clist.isSupportedField(Contact.FORMATTED_NAME)) {
      // Without separate given and family names, the formatted name is stored both as last name
      // and as the display name.
      copyField(clist, "ln", contact, Contact.FORMATTED_NAME, 0, 0);
      copyField(clist, "n", contact, Contact.FORMATTED_NAME, 0, 0);
    } else if (clist.isSupportedField(Contact.NICKNAME)) {
      copyField(clist, "ln", contact, Contact.NICKNAME, 0, 0);
    }

    // Get phones
    copyField(clist, "mp", contact, Contact.TEL, 0, 0);
    // Telephones are taken by position, so the first three numbers become mobile, home and work no
    // matter what their type is.
    copyField(clist, "hp", contact, Contact.TEL, 1, 0);
    copyField(clist, "wp", contact, Contact.TEL, 2, 0);

    // Get email address
    copyField(clist, "e1", contact, Contact.EMAIL, 0, 0);
    copyField(clist, "e2", contact, Contact.EMAIL, 1, 0);
    copyField(clist, "e3", contact, Contact.EMAIL, 2, 0);

    // Notes
    copyField(clist, "notes", contact, Contact.NOTE, 0, 0);

    // Compose the name if it is empty
    if (getAttribute("n") == null) {
      // The name is composed only when no display name was copied, as in the NAME and NICKNAME
      // cases.
      updateName();
    }
  }


  /**
   * Return array of childrens
   */
  public final PersistentStore[] getChildren(int ix) {
    if (Logger.debugMode) {
      // ix 0 selects the email keys and ix 1 the phone keys. Any other value indexes past the
      // table.
      Logger.assertTrue(ix < 2 && ix >= 0, "ContactInfo.getChildren: wrong ix");
    }

    // Collect all children
    String[] keys = fieldKeys[ix];
    String[] labels = fieldLabels[ix];
    Vector childrenVector = new Vector();
    for (int i = 0; i < keys.length; i++) {
      // Missing values give no child, so the array has only the fields that exist, in key order.
      PersistentStore pstore = makeChild(getAttribute(keys[i]), labels[i]);
      if (pstore != null) {
        childrenVector.addElement(pstore);
      }
    }

    // Copy to an indexable array
    PersistentStore[] childrenArray = new PersistentStore[childrenVector.size()];
    childrenVector.copyInto(childrenArray);
    return childrenArray;
  }


  /**
   * Make child store for given value and label
   * 
   * @param value
   * @param label
   * @return
   */
  private PersistentStore makeChild(String value, String label) {
    if (value == null) return null;
    PersistentStore pstore = new PersistentStore(null, AppConstants.entryKeys, null);
    pstore.attrMap = AppConstants.entryFieldMappings;
    pstore.setAttribute("id", value);
    pstore.setAttribute("n", composeName());
    // Email labels are empty, so an email child reads " #: " followed by the address.
    pstore.setAttribute("tp", label + " #: " + value);
    return pstore;
  }


  /**
   * Compose firstname, lastname or first valid of email or phone
   */
  private String composeName() {
    String fname = getAttribute("fn");
    String mname = getAttribute("m");
    String lname = getAttribute("ln");

    // Make name
    StringBuffer nameBuffer = new StringBuffer();
    if (fname != null)
      nameBuffer.append(fname).append(' ');
    // The "m" part is added only when both first and last names exist. For example, "Ann", "B" and
    // "Lee" give "Ann B Lee".
    if (mname != null && fname != null && lname != null)
      nameBuffer.append(mname).append(' ');
    if (lname != null)
      nameBuffer.append(lname);

    // Return first available as name
    String name = StringUtil.trimToNull(nameBuffer.toString());
    // Fallback order is first email, then mobile, home and work phone, and last the raw "id"
    // attribute, which may be null.
    if (name == null) name = StringUtil.trimToNull(getAttribute("e1"));
    if (name == null) name = StringUtil.trimToNull(getAttribute("mp"));
    if (name == null) name = StringUtil.trimToNull(getAttribute("hp"));
    if (name == null) name = StringUtil.trimToNull(getAttribute("wp"));
    if (name == null) name = getAttribute("id");
    return name;
  }


  /**
   * Return prominent value for given ix
   */
  public final String getFirstValue(int ix) {
    if (Logger.debugMode) {
      Logger.assertTrue(ix < 2 && ix >= 0, "ContactInfo.getChildren: wrong ix");
    }
    String[] keys = fieldKeys[ix];
    for (int i = 0; i < keys.length; i++) {
      String value = getAttribute(keys[i]);
      if (value != null) return value;
    }
    return null;
  }


  /**
   * Return sort key for the record store.
   */
  public final String getSortKey() {
    return getAttributeAt(nameKey);
  }


  /**
   * Return count of prominent items (phone and email addresses) based on ix
   */
  public final int getValueCount(int ix) {
    if (Logger.debugMode) {
      Logger.assertTrue(ix < 2 && ix >= 0, "ContactInfo.getChildren: wrong ix");
    }
    String[] keys = fieldKeys[ix];
    int count = 0;
    // Count the present values
    for (int i = 0; i < keys.length; i++) {
      if (getAttribute(keys[i]) != null) {
        count++;
      }
    }
    return count;
  }


  /**
   * Return label for empty index ix: 0 for address, 1 for phone
   */
  public final String getEmptyLabel(int ix) {
    if (ix == 0) return ">> No Addresses <<";
    return ">> No Numbers <<";
  }


  /**
   * @param atts
   * @throws RecordStoreException
   */
  public final void parseAttributes(String atts) throws RecordStoreException {
    super.parseAttributes(atts);
    // The name is recomposed after every parse, so a stored "n" is always replaced.
    updateName();
  }


  /**
   * Set the composed name
   */
  public final void updateName() {
    setAttribute("n", composeName());
  }


  /**
   * Return attribute value with substitution for reserved names.
   */
  public final String getAttributeMapped(String key) {
    // key must not be null.
    if (key.equals("$caddr$")) return getFirstValue(0);
    if (key.equals("$cphone$")) return getFirstValue(1);
    if (key.equals("$cal$")) return composeName();
    return super.getAttributeMapped(key);
  }

}
