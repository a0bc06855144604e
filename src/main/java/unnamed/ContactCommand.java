/*
 * Runs the contact operation chosen by handlerType on the current address book. 801 adds a contact
 * built from the attribute map, 802 applies the map to the selected contact, 803 deletes the
 * contact whose index is in the "$selcid$" global, 804 synchronizes with the server, and 806
 * imports from the device's PIM. After an add or update, the contact's new index goes into
 * "$selcid$". post returns whether the operation completed, and success is set when no error was
 * recorded.
 */
package unnamed;

public final class ContactCommand extends RequestHandler {
   public ContactCommand(int type) {
      super();
      // Only the synchronization handler gets the base URL.
      if (type == 804) {
           this.url = RequestHandler.getBaseUrl();
      }

      this.handlerType = type;
   }

   public final boolean post() throws Exception {
      this.resetState();
      boolean done = false;
      AddressBook book = getAddressBook();
      int index = 0;
      switch (this.handlerType) {
         case 801:
            ContactInfo created = new ContactInfo();
            created.applyAttrMap();
            created.updateName();
            book.addContact(created);
            PersistentStore.clearGlobals();
            // The index is looked up by sort key after adding, so it reflects where the contact
            // landed in the book.
            index = book.indexOfKey(created.getSortKey());
            PersistentStore.setGlobal("$selcid$", "" + index);
            putObject("Contact", created);
            done = true;
            break;
         case 802:
            ContactInfo contact;
            if ((contact = getContact()) == null) {
               this.errorMessage = "No Selected Contact";
               this.errorCode = 59;
            } else {
               contact.applyAttrMap();
               contact.updateName();
               book.addContact(contact);
               done = true;
            }

            // Objects are cleared even when no contact was selected; the updated contact is then
            // published again as "Contact".
            clearObjects();
            if (contact != null) {
               index = book.indexOfKey(contact.getSortKey());
               PersistentStore.setGlobal("$selcid$", "" + index);
               putObject("Contact", contact);
            }
            break;
         case 803:
            String selected = PersistentStore.getGlobal("$selcid$");
            Logger.assertTrue(selected != null, "$selcid$ = null");
            // The global holds a decimal index, as written by the add and update cases.
            book.deleteContact(Integer.parseInt(selected));
            clearObjects();
            done = true;
            break;
         case 804:
            resetCaches();
            String oldStore = book.storeName;
            refreshSettings();
            AddressBook spare = createAddressBook();
            // The current book uploads its changed contacts and the spare takes the server's book;
            // it replaces the old only when the download succeeds; the old store is deleted after
            // settings are saved.
            if (done = postObjects(book, spare)) {
               switchAddressBook(spare);
               getSettings().store();
               PersistentStore.deleteStoreWithData(oldStore);
            }
            break;
         default:
            break;
         case 806:
            resetCaches();
            PersistentStore.beginTransaction(2);
            // The number of imported contacts is stored as "$copycnt$" inside transaction 2.
            PersistentStore.setGlobal("$copycnt$", Integer.toString(book.importFromPIM(this)));
            PersistentStore.endTransaction(2);
            done = true;
      }

      // success is set when no error was recorded.
      this.success = this.errorMessage == null && this.errorCode == 0;
      return done;
   }

   public static void _touch() {
   }
}
