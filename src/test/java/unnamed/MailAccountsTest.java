package unnamed;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;

import org.junit.BeforeClass;
import org.junit.Test;

import mailstub.User;

/** Get Mail with several e-mail accounts: the account is chosen first (check 1040, screen 605). */
public class MailAccountsTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        User u = new User("5559000");
        u.pin = "1234";
        // The expiry is 30 days ahead, written as eight digits by removing the dashes from the ISO
        // date, so the trial is active.
        u.ex = LocalDate.now().plusDays(30).toString().replace("-", "");
        for (String a : new String[] {"ann@example.org", "lee@example.org"}) {
            User.Account account = new User.Account();
            account.address = a;
            u.accounts.add(account);
        }
        u.da = "ann@example.org";
        Phone.server.users.put(u.number, u);
    }

    @Test
    public void getMailFetchesTheChosenAccountOnly() throws Exception {
        // Each message's To header names one of the two accounts.
        Phone.spool("1.txt", "ann@example.org", "For Ann", "A");
        Phone.spool("2.txt", "lee@example.org", "For Lee", "L");
        Phone.waitScreen(120);
        Phone.choose("Log In");
        Phone.waitScreen(140);
        Phone.type("User #", "5559000");
        Phone.type("PIN", "1234");
        Phone.key(Phone.RSK);
        Phone.waitScreen(200);
        Phone.choose("Get Mail");
        Phone.waitScreen(605);
        Phone.choose("lee@example.org");
        Phone.waitScreen(300);
        // Only one of the two spooled messages is retrieved.
        assertEquals("One New Message Retrieved", PersistentStore.getGlobal("$errtxt$"));
        assertEquals(1, RequestHandler.getMessageBox().getMessageCount());
        assertEquals("For Lee", RequestHandler.getChildren(4, 0)[0].getAttribute("s"));
    }
}
