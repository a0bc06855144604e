/*
 * Two ordered tests set a user's trial to end today and check that the server refuses them. The
 * first refusal comes at log-in, and the second comes when the phone renews a session it has lost.
 * Test a leaves the app on a message screen. Test b restarts the app before it logs in, so it does
 * not depend on that screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import mailstub.Mail;
import mailstub.User;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExpiryTest {
    /**
     * This is eight digits, year month day with no separators. It is the same form that serverUser
     * writes into ex.
     */
    static final String TODAY = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void aExpiredTrialCannotLogIn() throws Exception {
        // With ex set to today, the server treats the trial as already ended.
        Phone.serverUser("5550204", "4321").ex = TODAY;
        Phone.waitScreen(120);
        Phone.choose("Log In");
        Phone.waitScreen(140);
        Phone.type("User", "5550204");
        Phone.type("PIN", "4321");
        Phone.key(Phone.RSK);
        Phone.waitScreen(952);
        assertTrue(Phone.text().indexOf("Server Message: Your free trial ended on") >= 0);
        Phone.key(Phone.RSK);
        // Dismissing the message leads to screen 741, and Back from there returns to message
        // screen 952.
        Phone.waitScreen(741);
        Phone.command("Back");
        Phone.waitScreen(952);
    }

    @Test
    public void bLostSessionIsRenewedUntilTheTrialEnds() throws Exception {
        User user = Phone.serverUser("5550205", "4321");
        User.Account a = new User.Account();
        a.address = "bo@mail.test";
        user.accounts.add(a);
        user.da = a.address;
        Mail m = new Mail();
        m.id = "7";
        m.subject = "Hello";
        m.deliveredTo = a.address;
        m.date = System.currentTimeMillis() / 1000;
        user.inbox.add(m);
        Phone.restart();
        // restart brings the app back to welcome screen 120, which is where logIn expects to
        // start.
        Phone.logIn(user.number, "4321");
        // Emptying the server's sessions makes the phone's session unknown, so Get Mail has to
        // obtain a new one.
        Phone.server.sessions.clear();
        Phone.choose("Get Mail");
        // This polls for up to 100 times 100 ms until the server has listed the message and a
        // screen other than the main menu is shown and waiting.
        for (int n = 0; n < 100 && !(m.listed && Phone.shown() && Phone.screen() != 200); n++) {
            Thread.sleep(100);
        }
        assertTrue(m.listed);
        // Only the renewed session exists on the server.
        assertEquals(1, Phone.server.sessions.size());
        user.ex = TODAY;
        Phone.restart();
        // The stores survive a restart, so the app returns to the main menu without a new log-in.
        Phone.waitScreen(200);
        Phone.choose("Get Mail");
        Phone.waitScreen(952);
        assertTrue(Phone.text().indexOf("Server Message: Your free trial ended on") >= 0);
    }
}
