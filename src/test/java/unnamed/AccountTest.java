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
        String number = Phone.register("Ann", "Lee", "1234");
        User user = Phone.server.users.get(number);
        assertNotNull(user);
        assertEquals("Ann", user.fn);
        assertEquals("1234", user.pin);
        assertEquals(number, RequestHandler.getSettings().getAttribute("un"));
    }
}
