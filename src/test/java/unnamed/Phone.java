package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import mailstub.MailServer;
import mailstub.User;

/**
 * Test helper: the phone. Starts the stand-in mail service on a free loopback port and the MIDlet
 * in MicroEmulator (headless, --rms memory) in this JVM, and drives it with the phone's keys.
 */
public final class Phone {
    public static final int LSK = -6, RSK = -7, FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2;

    public static MailServer server;
    public static File dir;

    public static void start() throws Exception {
        dir = Files.createTempDirectory("phone").toFile();
        server = MailServer.start(0, new File(dir, "spool"));
        String jad = new String(Files.readAllBytes(Paths.get("src/main/jad/Vemail.jad")), "UTF-8");
        File jadFile = new File(dir, "Vemail.jad");
        Files.write(jadFile.toPath(), jad.replace(":18080", ":" + server.port).getBytes("UTF-8"));
        System.setProperty("microedition.platform", "MicroEmulator");
        System.setProperty("microedition.configuration", "CLDC-1.1");
        System.setProperty("supports.audio.capture", "true");
        System.setProperty("audio.encodings", "encoding=pcm");
        System.setProperty("microedition.media.version", "1.1");
        System.setProperty("device.microphone", new File("stubs/device/microphone.wav").getAbsolutePath());
        System.setProperty("device.speaker", new File(dir, "speaker.wav").getAbsolutePath());
        System.setProperty("device.contacts", new File("stubs/device/contacts.txt").getAbsolutePath());
        System.setProperty("microedition.pim.version", "1.0");
        System.setProperty("user.home", dir.getAbsolutePath());
        final String[] args = { "--rms", "memory", "--logCallLocation", "false", "--appclassloader", "system",
                                "com.bribevan.j2me.Vemail", "--propertiesjad", jadFile.getPath() };
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        });
        host.setDaemon(true);
        host.start();
        waitStarted();
    }

    /** The user leaves the app and starts it again: the MIDlet is destroyed and started anew; its stores stay. */
    public static void restart() throws Exception {
        com.bribevan.j2me.Vemail midlet = com.bribevan.j2me.Vemail.instance;
        midlet.destroyApp(true);
        Thread.sleep(1000);
        midlet.started = false;
        midlet.startApp();
        waitStarted();
    }

    private static void waitStarted() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (screenOrZero() == 0 || !shown()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not reach a screen");
            }
            Thread.sleep(100);
        }
    }

    /** Registers a new user from the welcome screen (120) and returns the user number; ends on 200. */
    public static String register(String first, String last) throws Exception {
        waitScreen(120);
        choose("New User");
        waitScreen(150);
        type("First Name", first);
        type("Last Name", last);
        type("Answer", "Rex");
        type("PIN", "1234");
        key(RSK);
        waitScreen(151);
        String number = PersistentStore.getGlobal("$un$");
        key(RSK);
        waitScreen(200);
        return number;
    }

    /** Imports the phone's contacts into the address book from the main menu; ends on 200. */
    public static void importContacts() throws Exception {
        choose("Contacts");
        waitScreen(500);
        command("Import");
        waitScreen(504);
        key(RSK);
        waitScreen(500);
        command("Back");
        waitScreen(200);
    }

    /** A user the stand-in service knows: Bo Ray, question 2 answered "Rex", trial ending in 10 days. */
    public static User serverUser(String number, String pin) {
        User u = new User(number);
        u.pin = pin;
        u.fn = "Bo";
        u.ln = "Ray";
        u.sq = "2";
        u.sa = "Rex";
        u.ex = LocalDate.now().plusDays(10).format(DateTimeFormatter.BASIC_ISO_DATE);
        server.users.put(number, u);
        return u;
    }

    /** Logs in from the welcome screen and waits for the main menu. */
    public static void logIn(String number, String pin) throws Exception {
        waitScreen(120);
        choose("Log In");
        waitScreen(140);
        type("User", number);
        type("PIN", pin);
        key(RSK);
        waitScreen(200);
    }

    /** The text an information screen shows, or a form's labels and values. */
    public static String text() throws Exception {
        Object body = field("screenBody");
        if (body instanceof DisplayForm) {
            DisplayForm form = (DisplayForm) body;
            StringBuffer b = new StringBuffer();
            for (int k = 0; k < form.itemCount; k++) {
                b.append(form.items[k].label).append(form.items[k].value).append('\n');
            }
            return b.toString();
        }
        Field f = DisplayInfo.class.getDeclaredField("text");
        f.setAccessible(true);
        return (String) f.get(body);
    }

    private static Object field(String name) {
        return field(Display.instance, name);
    }

    /** A field of this object, private or not (declared in its class or the class above). */
    public static Object field(Object o, String name) {
        try {
            Field f;
            try {
                f = o.getClass().getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                f = o.getClass().getSuperclass().getDeclaredField(name);
            }
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static int screenOrZero() {
        Display d = Display.instance;
        return d == null || d.currentScreen == null ? 0 : d.currentScreen.screenId;
    }

    /** The screen body is shown and waits for keys. */
    public static boolean shown() {
        return Display.instance != null && ((Integer) field("state")).intValue() == 2;
    }

    /** The body of the screen shown (MenuCanvas, DisplayForm, DisplayInfo...). */
    public static Panel body() {
        return (Panel) field("screenBody");
    }

    public static int screen() {
        return screenOrZero();
    }

    /** Waits until the screen with this id is shown; fails with the text the phone shows. */
    public static void waitScreen(int id) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!(screen() == id && shown())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected screen " + id + " but it is " + screen() + " ("
                                         + PersistentStore.getGlobal("$errtxt$") + ")");
            }
            Thread.sleep(50);
        }
        Thread.sleep(150);
    }

    public static void key(int keyCode) throws Exception {
        Display.instance.keyPressed(keyCode);
        Thread.sleep(250);
    }

    /** Selects the row with this label (or the one row ending with it) on a menu screen. */
    public static void choose(String label) throws Exception {
        MenuCanvas menu = (MenuCanvas) field("screenBody");
        Method selected = MenuCanvas.class.getDeclaredMethod("getSelectedIndex");
        selected.setAccessible(true);
        int target = -1;
        String rows = "";
        for (int i = 0; i < menu.visibleItems.length; i++) {
            rows += " [" + menu.visibleItems[i].label + "]";
            if (label.equals(menu.visibleItems[i].label) || target < 0 && menu.visibleItems[i].label.endsWith(label)) {
                target = i;
            }
        }
        if (target < 0) {
            throw new AssertionError("no row " + label + " on screen " + screen() + ":" + rows);
        }
        for (int n = 0; n < 60 && ((Integer) selected.invoke(menu)).intValue() != target; n++) {
            key(((Integer) selected.invoke(menu)).intValue() < target ? DOWN : UP);
        }
        key(FIRE);
    }

    /** Runs the command with this label: the right soft key, or from the Menu. */
    public static void command(String label) throws Exception {
        Display d = Display.instance;
        if (d.rightCommand != null && label.equals(d.rightCommand.label)) {
            key(RSK);
            return;
        }
        key(LSK);
        MenuCommand[] commands = (MenuCommand[]) field("commands");
        byte[] visible = (byte[]) field("visibleCommandIndexes");
        int count = ((Integer) field("visibleCommandCount")).intValue();
        for (int i = 0; i < count; i++) {
            key(DOWN);
            if (label.equals(commands[visible[i]].label)) {
                key(FIRE);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on screen " + screen());
    }

    /** Types into the form's field with this label: moves there and enters the text. */
    public static void type(String label, String text) throws Exception {
        DisplayForm form = (DisplayForm) field("screenBody");
        int target = -1;
        for (int k = 0; k < form.itemCount; k++) {
            if (form.items[k].label != null && form.items[k].label.startsWith(label)) {
                target = k;
            }
        }
        if (target < 0) {
            throw new AssertionError("no field " + label + " on screen " + screen());
        }
        for (int n = 0; n < 40 && form.selectedIndex != target; n++) {
            key(form.selectedIndex < target ? DOWN : UP);
        }
        enter(DisplayForm.getInputField(form), text);
    }

    /** Enters the text into the input field, in place of what it held. */
    private static void enter(TextInputField input, String text) throws Exception {
        input.reset();
        for (int i = 0; i < text.length(); i++) {
            input.typeChar(text.charAt(i));
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }

    /** Puts a message from outside into the spool folder: headers, blank line, text. */
    public static void spool(String name, String to, String subject, String text, String... attach) throws Exception {
        String head = "From: friend@example.org\nTo: " + to + "\nSubject: " + subject + "\n";
        for (String a : attach) {
            head += "Attach: " + a + "\n";
        }
        Files.write(new File(server.spool, name).toPath(), (head + "\n" + text + "\n").getBytes("UTF-8"));
    }

    /** Types the text on a text screen (type 5), in place of what it held. */
    public static void write(String text) throws Exception {
        Field f = SaveTextEntryForm.class.getDeclaredField("composer");
        f.setAccessible(true);
        enter((TextInputField) f.get(field("screenBody")), text);
    }

    /** Picks the choice with this label in the form's choice field with this label. */
    public static void pick(String label, String choice) throws Exception {
        DisplayForm form = (DisplayForm) field("screenBody");
        for (int k = 0; k < form.itemCount; k++) {
            if (form.items[k].label != null && form.items[k].label.startsWith(label)) {
                for (int n = 0; n < 40 && form.selectedIndex != k; n++) {
                    key(form.selectedIndex < k ? DOWN : UP);
                }
                for (int n = 0; n < 10 && !choice.equals(DisplayForm.getInputField(form).getText()); n++) {
                    key(RIGHT);
                }
                return;
            }
        }
        throw new AssertionError("no field " + label + " on screen " + screen());
    }
}
