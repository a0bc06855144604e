/*
 * Drives the phone through PIN handling for one server user created with PIN 4321 and logged in
 * once before all tests. The tests run in name order on that one session, so each begins on the
 * screen the last one left and inherits its PIN: test a changes it to 5678, test b needs 5678 at
 * start, and test c replaces it with 2468 through the forgotten-PIN path.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import mailstub.User;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PinTest {
    static User user;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        user = Phone.serverUser("5550202", "4321");
        Phone.logIn(user.number, "4321");
    }

    @Test
    public void aChangePinNeedsTheCurrentPin() throws Exception {
        Phone.choose("Settings");
        Phone.waitScreen(700);
        Phone.choose("Change PIN");
        Phone.waitScreen(730);
        // A wrong current PIN comes first, so the form must show the mismatch on screen 951, then
        // return to 730 with RSK before the right PIN is accepted.
        Phone.type("Current PIN", "0000");
        Phone.type("New PIN", "5678");
        Phone.type("Confirm PIN", "5678");
        Phone.key(Phone.RSK);
        Phone.waitScreen(951);
        assertTrue(Phone.text().indexOf("Old PIN doesn't match") >= 0);
        Phone.key(Phone.RSK);
        Phone.waitScreen(730);
        Phone.type("Current PIN", "4321");
        Phone.type("New PIN", "5678");
        Phone.type("Confirm PIN", "5678");
        Phone.key(Phone.RSK);
        Phone.waitScreen(700);
        // The change counts only when the server user's PIN and the stored "pw" attribute both
        // hold the new value.
        assertEquals("5678", user.pin);
        assertEquals("5678", RequestHandler.getSettings().getAttribute("pw"));
    }

    @Test
    public void bPinAtStartRefusesAWrongPin() throws Exception {
        Phone.choose("PIN at Start");
        Phone.waitScreen(735);
        Phone.choose("Ask for PIN");
        Phone.waitScreen(700);
        // The PIN prompt appears only after a restart, which lands on screen 130.
        Phone.restart();
        Phone.waitScreen(130);
        // 4321 is refused here because test a made 5678 the PIN.
        Phone.type("PIN", "4321");
        Phone.key(Phone.RSK);
        Phone.waitScreen(950);
        assertTrue(Phone.text().indexOf("Invalid Password!") >= 0);
        Phone.key(Phone.RSK);
        Phone.waitScreen(130);
        Phone.type("PIN", "5678");
        Phone.key(Phone.RSK);
        Phone.waitScreen(200);
    }

    @Test
    public void cForgottenPinNeedsTheSecurityAnswer() throws Exception {
        // No PIN-at-start setting is made here; the restart reaches screen 130 only because test b
        // left that setting on.
        Phone.restart();
        Phone.waitScreen(130);
        Phone.command("Forgot PIN");
        Phone.waitScreen(160);
        assertTrue(Phone.text().indexOf("Mother's Maiden Name?") >= 0);
        Phone.type("Answer", "Max");
        Phone.key(Phone.RSK);
        Phone.waitScreen(950);
        assertTrue(Phone.text().indexOf("Incorrect Secret Answer") >= 0);
        Phone.key(Phone.RSK);
        Phone.waitScreen(160);
        Phone.type("Answer", "Rex");
        Phone.key(Phone.RSK);
        Phone.waitScreen(161);
        Phone.type("New PIN", "2468");
        Phone.key(Phone.RSK);
        Phone.waitScreen(200);
        assertEquals("2468", user.pin);
        assertEquals("2468", RequestHandler.getSettings().getAttribute("pw"));
        // Handler 1502 is checked on its own: with "$sa$" and "$sau$" both "Rex", the post must
        // succeed.
        PersistentStore.setGlobal("$sa$", "Rex");
        PersistentStore.setGlobal("$sau$", "Rex");
        CommandHandler check = new CommandHandler(1502);
        assertTrue(check.post() && check.success);
        PersistentStore.setGlobal("$sa$", "Max");
        // Because post() returns false, the || also reads success, so this reused handler must
        // also clear success once "$sa$" no longer matches.
        assertFalse(check.post() || check.success);
    }
}
