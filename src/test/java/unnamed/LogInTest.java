/*
 * These tests log in on a phone that holds no user, after a first wrong PIN, and check that the
 * server's profile and default account are copied into the phone settings. They then save a
 * profile edit and check that the security question keeps its value. Test b starts from the main
 * menu where test a stops.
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
public class LogInTest {
    static User user;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        // serverUser supplies the name Bo, security question "2", and a trial that is still
        // running.
        user = Phone.serverUser("5550201", "4321");
        User.Account a = new User.Account();
        a.address = "bo@mail.test";
        a.in.put("t", "p");
        a.out.put("t", "s");
        user.accounts.add(a);
        // The single account is made the default, which the phone must later report as "da".
        user.da = a.address;
    }

    @Test
    public void aLogInOnANewPhoneAfterAWrongPin() throws Exception {
        Phone.waitScreen(120);
        Phone.choose("Log In");
        Phone.waitScreen(140);
        Phone.type("User", user.number);
        Phone.type("PIN", "1111");
        Phone.key(Phone.RSK);
        Phone.waitScreen(950);
        assertTrue(Phone.text().indexOf("Invalid User Number or PIN") >= 0);
        // Dismissing the error returns to the form with the user number still filled in, so only
        // the PIN is retyped.
        Phone.key(Phone.RSK);
        Phone.waitScreen(140);
        Phone.type("PIN", "4321");
        Phone.key(Phone.RSK);
        Phone.waitScreen(200);
        Settings settings = RequestHandler.getSettings();
        assertEquals("5550201", settings.getAttribute("un"));
        assertEquals("Bo", settings.getAttribute("fn"));
        assertEquals("1", settings.getAttribute("n"));
        assertEquals("bo@mail.test", settings.getAttribute("da"));
    }

    @Test
    public void bProfileShowsAndKeepsTheSecurityQuestion() throws Exception {
        Phone.choose("Settings");
        Phone.waitScreen(700);
        Phone.choose("Profile");
        Phone.waitScreen(750);
        // the choice shown is the user's question, "Mother's Maiden Name?"
        assertEquals(1, TextInputField.getListSelectedItem());
        Phone.type("First Name", "Al");
        Phone.key(Phone.RSK);
        Phone.waitScreen(700);
        assertEquals("Al", user.fn);
        // The list index 1 that is shown maps back to question "2", so saving the form leaves the
        // question unchanged on both the server and the phone.
        assertEquals("2", user.sq);
        assertEquals("2", RequestHandler.getSettings().getAttribute("sq"));
    }
}
