package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;

import mailstub.User;

public class AccountTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void registerANewUser() throws Exception {
        Phone.waitScreen(120);
        Phone.choose("New User");
        Phone.waitScreen(150);
        Phone.type("First Name", "Ann");
        Phone.type("Last Name", "Lee");
        Phone.type("Answer", "Rex");
        Phone.type("PIN", "1234");
        Phone.key(Phone.RSK);
        Phone.waitScreen(151);
        String number = PersistentStore.getGlobal("$un$");
        Phone.key(Phone.RSK);
        Phone.waitScreen(200);
        User user = Phone.server.users.get(number);
        assertNotNull(user);
        assertEquals("Ann", user.fn);
        assertEquals("1234", user.pin);
        assertEquals(number, RequestHandler.getSettings().getAttribute("un"));
    }
}
