package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void newPhoneShowsTheWelcomeScreenWithItsCommands() throws Exception {
        Phone.waitScreen(120);
        assertEquals("Welcome", Display.instance.getTitle());
        assertEquals("Select", Display.instance.rightCommand.label);
        Phone.choose("New User");
        Phone.waitScreen(150);
        Phone.key(Phone.RSK);
        Phone.waitScreen(9003);
        assertTrue(PersistentStore.getGlobal("$errtxt$").indexOf("required") >= 0);
    }
}
