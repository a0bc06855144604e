/*
 * Walks the subscription screens for a server user with PIN 4321, in name order on one session.
 * Test a reads the trial status on screen 740 and has the billing form on 741 refuse a bad card,
 * and test b cancels. Test c checks that a refresh keeps the contacts and the user, and that an
 * expiry set to today then shows the ended trial on 952. The server user's fields are read, and
 * set, to steer what the phone is told.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import mailstub.User;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SubscriptionTest {
    static User user;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        user = Phone.serverUser("5550203", "4321");
        Phone.logIn(user.number, "4321");
    }

    @Test
    public void aStatusCountsDaysAndTheCardIsRefused() throws Exception {
        Phone.choose("Settings");
        Phone.waitScreen(700);
        Phone.choose("Subscription");
        Phone.waitScreen(740);
        assertTrue(Phone.text(), Phone.text().startsWith("Trial expiration "));
        assertTrue(Phone.text(), Phone.text().indexOf("Days Left: 10") >= 0);
        Phone.key(Phone.RSK);
        Phone.waitScreen(741);
        assertTrue(Phone.text().indexOf("Name on Card:Bo Ray") >= 0);
        // With American Express, a 16-digit number fails the form check on 951; 15 digits and a
        // four-digit code pass it, and the payment is then refused on 950.
        Phone.pick("Card Type", "American Express");
        Phone.type("Card Number", "4111111111111111");
        Phone.type("Exp. Month", "12");
        Phone.type("Exp. Year", "2031");
        Phone.type("Security Code", "123");
        Phone.type("Billing Zip", "12345");
        Phone.key(Phone.RSK);
        Phone.waitScreen(951);
        assertTrue(Phone.text().indexOf("\"Card Number\" must contain 15 digits") >= 0);
        Phone.key(Phone.RSK);
        Phone.waitScreen(741);
        Phone.type("Card Number", "371111111111111");
        Phone.type("Security Code", "1234");
        Phone.key(Phone.RSK);
        Phone.waitScreen(950);
        assertTrue(Phone.text().indexOf("Payment Not Accepted") >= 0);
        Phone.key(Phone.RSK);
        Phone.waitScreen(741);
        Phone.command("Back");
        Phone.waitScreen(740);
    }

    @Test
    public void bCancelSubscription() throws Exception {
        Phone.command("Cancel Subscription");
        Phone.waitScreen(740);
        // Cancelling is recorded on the server user and in the local settings, and it changes the
        // status text.
        assertTrue(user.cancelled);
        assertTrue(RequestHandler.getSettings().isCancelled());
        assertTrue(Phone.text(), Phone.text().startsWith("Trial cancelled by user, expiration "));
    }

    @Test
    public void cRefreshKeepsTheAddressBookAndTheUserAndShowsAnEndedTrial() throws Exception {
        // Two Backs reach screen 200, where contacts are imported before returning to the
        // subscription screen.
        Phone.command("Back");
        Phone.waitScreen(700);
        Phone.command("Back");
        Phone.waitScreen(200);
        Phone.importContacts();
        int contacts = RequestHandler.getAddressBook().count;
        assertTrue(contacts > 0);
        Phone.choose("Settings");
        Phone.waitScreen(700);
        Phone.choose("Subscription");
        Phone.waitScreen(740);
        Phone.command("Refresh");
        Phone.waitScreen(740);
        assertEquals(contacts, RequestHandler.getAddressBook().count);
        // The refresh after this expiry change must end on 952 yet keep the number in "un" and the
        // same contact count.
        user.ex = ExpiryTest.TODAY;
        Phone.command("Refresh");
        Phone.waitScreen(952);
        assertTrue(Phone.text(), Phone.text().indexOf("Your free trial ended on") >= 0);
        assertEquals(user.number, RequestHandler.getSettings().getAttribute("un"));
        assertEquals(contacts, RequestHandler.getAddressBook().count);
    }
}
