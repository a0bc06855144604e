package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.bribevan.j2me.Vemail;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void newPhoneShowsTheWelcomeScreenThenPausesResumesAndRestarts() throws Exception {
        Phone.waitScreen(120);
        assertEquals("Welcome", Display.instance.getTitle());
        assertEquals("Select", Display.instance.rightCommand.label);
        Phone.choose("New User");
        Phone.waitScreen(150);

        // an empty required field is refused
        Phone.key(Phone.RSK);
        Phone.waitScreen(9003);
        assertTrue(PersistentStore.getGlobal("$errtxt$").indexOf("required") >= 0);
        Phone.key(Phone.RSK);
        Phone.waitScreen(150);

        // the keypad types into the form
        Phone.type("PIN", "");
        for (int key = '1'; key <= '4'; key++) {
            Display.instance.keyPressed(key);
        }
        Thread.sleep(500);
        assertEquals("1234", DisplayForm.getInputField((DisplayForm) Phone.body()).getText());

        // a full keyboard's letter in the open command menu is no command and no fault
        Object ticker = Phone.field(Display.instance, "tickerText");
        Phone.key(Phone.LSK);
        int mode = Display.keyboardMode;
        Display.keyboardMode = 3;
        Phone.key('a');
        Display.keyboardMode = mode;
        assertEquals(ticker, Phone.field(Display.instance, "tickerText"));
        Phone.key(Phone.LSK);

        // pause and resume keep the screen
        Display shown = Display.instance;
        Vemail.instance.pauseApp();
        Vemail.instance.startApp();
        Phone.waitScreen(150);
        assertTrue(shown == Display.instance);

        // a store left in a transaction leads to 9002 at the next start; reset clears it
        PersistentStore.beginTransaction(1);
        Vemail midlet = Vemail.instance;
        midlet.destroyApp(true);
        Thread.sleep(500); // the old display thread ends
        midlet.startApp();
        Phone.waitScreen(9002);
        Phone.command("Reset");
        Phone.waitScreen(120);
        assertEquals(0, PersistentStore.getTransactionState());
    }
}
