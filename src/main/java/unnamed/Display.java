package unnamed;

import com.bribevan.j2me.Vemail;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.pki.CertificateException;
import javax.microedition.rms.RecordStoreFullException;

public final class Display extends GameCanvas implements Runnable {
    private static final int STATE_SCREEN_BODY = 2;
    private static final int STATE_COMMANDS_MENU = 1;
    private static final int STATE_KEYPAD = 4;
    private static final int STATE_WAIT = 3;
    private static final int STATE_SPLASH = 8;
    private static final int STATE_MENU_OVERLAY = 7;
    private static final int STATE_TEXTBOX = 5;

    public static Display instance;
    private static boolean running;
    private boolean redrawNeeded;
    private boolean forceRepaint;
    private boolean screenChanged;

    public Vemail vemail;
    public AppSession screens;
    public ScreenDef currentScreen;
    public boolean dropFromHistory = false;
    private static ScreenDef pendingScreen;
    private static Event pendingEvent;
    private static int pendingEventType;
    private static Event pendingCommand;
    private static boolean pendingOption;
    private static int pendingArg;
    private static String errorText;
    private static RequestHandler pendingHandler;
    public int targetScreenId;
    public static short historyCount;
    public static final short[] historyScreenIds = new short[20];
    public static final short[] historySelections = new short[20];
    public static final String[] historyTitles = new String[20];
    public static Hashtable imageCache = new Hashtable();
    public boolean showingMenu = false;
    private boolean tickerVisible;
    private boolean tickerActive;
    private boolean tickerSelected;
    private String tickerText;
    private int tickerOffset;
    private int tickerLines;
    private int headerBottom;
    private int footerTop;
    private int tickerBottom;
    public int screenWidth;
    public int screenHeight;
    private int state = 0;
    private int savedState;
    private int waitPhase;
    private int waitTimedOut;
    public String inputText;
    private int menuTextWidth;
    public boolean commandsEnabled = true;
    public static int keyboardMode;
    private static final int COLOR_LINE_DARK = 12677632;
    private static final int MAX_COMMANDS = 20;
    private static final int[] keyCodes = {-6, -7, -5, -3, -4, -1, -2, -8, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35};
    private static final String[] keyLettersT9 = {null, null, "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
    private static final String[] keyLettersAlt1 = {"0+", ".,-?!'@:;/()1"};
    private static final String[] keyLettersAlt2 = {" 0", ".,-'@:!?/1"};
    private int cursorRow;
    private int cursorCol;
    private TextInputField inputListener;
    // one entry a key index, including 20 for a full keyboard's typed character
    private static final byte[] commandCodes = {0, 0, 0, 12, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 0, 0};
    public MenuCommand selectedCommand;
    public MenuCommand rightCommand;
    private MenuCommand[] commands = new MenuCommand[MAX_COMMANDS];
    private int commandCount;
    private byte[] visibleCommandIndexes = new byte[MAX_COMMANDS];
    private int visibleCommandCount;
    private Panel screenBody;
    private int selectedIndex;
    public static final MenuCommand selectCommand = new MenuCommand("Select", 1, -1, 0);
    public static final MenuCommand backCommand = new MenuCommand("Back", 2, 12, 0);
    private int visibleLines;
    private Image[] transmitImages;
    public int smallFontHeight;
    public int itemHeight;
    public int fontHeight;
    public int titleHeight;
    public static boolean deleteOnRightKey;
    private final Panel[] screenBodies = new Panel[9];
    private Image hourglassImage;
    private String messageText;
    private int messageFirstEnd;
    private int messageSecondEnd;
    private int waitCountdown;
    private int waitSeconds;
    private int waitDuration;
    private long lastTickTime;
    private Image splashImage;
    // key sequence in the command menu that opens screen 810
    private final byte[] unlockSequence = new byte[]{18, 19, 9};
    private int unlockIndex = 0;
    public static final Font[] fonts = new Font[2];
    private static int[] fontXOffsets = new int[2];
    private static int[] fontYOffsets = new int[2];
    public static final int EVENT_PAINT = 4;
    private static final int[] eventCodes = new int[10];
    private static final char[] eventChars = new char[10];
    private static int eventCount;
    private static char lastEventChar;
    static final int COLOR_ALT = 11711154;
    private int progressCurrent;
    private int progressTotal;
    private boolean progressVisible;
    private boolean overlayVisible;
    private int overlayPos;
    private int overlaySize;
    private int overlayTotal;
    private static final int COLOR_BG_MENU = 2648481;
    private boolean scrollVisible;
    private int scrollPos;
    private int scrollSize;
    private int scrollTotal;
    public static boolean useCharsWidth;
    private static int dataState = 0;
    private static final CommandHandler conditionHandler = new CommandHandler(9999);
    public static String dataErrorMessage;
    private static Panel pendingScreenBody;
    private static boolean dataResult;
    private static PersistentPaged pendingCallback;
    private static boolean paused = false;

    public static final int percentOf(int a, int b) {
        return (a * b + 50) / 100;
    }

    public final void setForceRepaint(boolean v) {
        redrawNeeded = true;
        forceRepaint = v;
    }

    public final void sizeChanged(int w, int h) {
        updateMetrics();
    }

    public static void startApp() {
        instance = new Display();
        instance.initResources();
        new Thread(instance).start();
    }

    public static void stopApp() {
        running = false;
        instance = null;
    }

    public Display() {
        super(false);
        canvasGraphics = getGraphics();
        screens = AppSession.getInstance();
        vemail = Vemail.instance;
        historyCount = 0;
    }

    public Graphics canvasGraphics;

    private int errorScreenId() {
        if (currentScreen != null) {
            int screenId;
            if ((screenId = currentScreen.findMessage("#")) > 0) {
                return screenId;
            }
        }
        return screens.getClientErrorSid();
    }

    private int screenIdFromError(Exception e) {
        return gotoErrorScreen(StringUtil.toStringOrNull(e));
    }

    private int gotoErrorScreen(String message) {
        return doAction(errorScreenId(), message);
    }

    public static Image loadImage(String file) {
        Image img = null;
        if (file != null) {
            if (!file.startsWith("/images/")) {
                file = new StringBuffer().append("/images/").append(file).toString();
            }
            try {
                img = Image.createImage(file);
            }
            catch (Exception e) {
                Logger.logErrorWith(new StringBuffer().append("createImage: ").append(file).toString(), e);
            }
        }
        return img;
    }

    public static Image getCachedImage(String file) {
        Image img = null;
        if (file != null) {
            if ((img = (Image)imageCache.get(file)) == null) {
                if ((img = loadImage(file)) != null) {
                    imageCache.put(file, img);
                } else {
                    Logger.assertTrue(false, new StringBuffer().append("can't load image: ").append(file).toString());
                }
            }
        }
        return img;
    }

    private void setState(int aState) {
        if (state == STATE_MENU_OVERLAY) {
            savedState = aState;
            return;
        }
        if (aState == STATE_KEYPAD) {
            paintScreenBody(canvasGraphics);
        }
        state = aState;
        redrawNeeded = true;
        screenChanged = true;
    }

    private void refreshScreen() {
        paintScreenBody(canvasGraphics);
        paintKeypad(canvasGraphics);
    }

    public final void showScreenBody() {
        setState(STATE_SCREEN_BODY);
    }

    public final void showKeypad(TextInputField listener) {
        inputListener = listener;
        setState(STATE_KEYPAD);
    }

    public final void enterMenu() {
        showingMenu = true;
        paintByState(canvasGraphics);
        savedState = state;
        state = STATE_MENU_OVERLAY;
        lastTickTime = System.currentTimeMillis();
        redrawNeeded = true;
    }

    private void exitMenu() {
        if (!tickerSelected) {
            showingMenu = false;
        }
        state = savedState;
        if (state == STATE_KEYPAD) {
            refreshScreen();
        }
        redrawNeeded = true;
        screenChanged = true;
    }

    private void checkMenuTimeout(long now) {
        if (lastTickTime + 500L < now) {
            exitMenu();
        }
    }

    private void showLoadedScreen() {
        commandsEnabled = true;
        currentScreen = pendingScreen;
        screenBody = pendingScreenBody;
        screenBody.setSelectedIndex(historySelections[historyCount - 1]);
        boolean hasBackCommand = false;
        try {
            for (int i = 0; i < commandCount; ++i) {
                MenuCommand cmd = commands[i];
                if (cmd.opcode == 2 || cmd.defaultHotKey == 12) {
                    hasBackCommand = true;
                    if (cmd.label.compareTo("-") == 0) {
                        System.arraycopy(commands, i + 1, commands, i, commandCount - (i + 1));
                        --commandCount;
                    }
                    break;
                }
            }
            if (!hasBackCommand) {
                addCommand(backCommand);
            }
        }
        catch (Exception e) {
            Logger.logErrorWith("setScreen:", e);
        }
        Event info = currentScreen.splitInfo;
        if (info != null) {
            if(!StringUtil.isEmpty(info.label))errorText = info.label;
            if (!StringUtil.isEmpty(errorText)) {
                setTicker(RequestHandler.processKeys(errorText, currentScreen.getBindingValue()));
                if (tickerActive) {
                    tickerSelected = true;
                    showingMenu = true;
                    tickerOffset = 0;
                }
            } else {
                clearTicker();
            }
        }
        showScreenBody();
    }

    private void loadScreen(ScreenDef screen, String text) {
        if (screenBody != null) {
            screenBody.release();
            resetMenu();
        }
        pendingScreenBody = screenBodies[screen.type];
        pendingScreen = screen;
        errorText = text;
        PersistentStore.setGlobal("$errtxt$", text);
        state = STATE_WAIT;
        startWait(null, 0x3a98);
        dataState = 4;
        DataAccess.wakeWorker();
    }

    private boolean doAudio(int eventType, Event event) {
        Logger.assertTrue(currentScreen != null, "mCurrentSDef is null");
        boolean success = true;
        int newState = 0;
        AudioPlayer player = AudioPlayer.getInstance();
        try {
            player.setObjType(currentScreen.getBindingValue() == 5 ? 7 : 6);
            switch (eventType) {
            case 12:
                newState = 1;
                player.startCapture();
                break;
            case 14:
                newState = 1;
                player.startPlayback();
                break;
            case 17:
                newState = 1;
                player.resume();
                break;
            case 13:
            case 15:
                player.stopAndWait(true);
                break;
            case 18:
                player.stop();
                break;
            case 16:
                success = player.pause();
                break;
            default:
                Logger.assertTrue(false, new StringBuffer().append("Unrecognized audio event: ").append(eventType).toString());
            }
        }
        catch (SecurityException e) {
            Logger.logErrorWith(new StringBuffer().append("doAudio ").append(eventType).toString(), e);
            doAction(9006, null);
            return false;
        }
        catch (Exception e) {
            Logger.logErrorWith(new StringBuffer().append("doAudio ").append(eventType).toString(), e);
            screenIdFromError(e);
            return false;
        }
        if (newState != 0) {
            pendingScreen = currentScreen;
            pendingEvent = event;
        } else {
            pendingScreen = null;
            pendingEvent = null;
            eventType = 0;
        }
        pendingEventType = eventType;
        return success;
    }

    public final void doEvent(Event cmd, Event option) {
        ScreenDef def;
        Logger.assertTrue((def = currentScreen) != null, "anSDef is null");
        Logger.assertTrue(cmd != null, "aCmd is null");
        Logger.assertTrue(cmd.type == 3 || cmd.type == 2, new StringBuffer().append("doEvent: COMMAND or SCRN_INF ").append(cmd).toString());
        Logger.assertTrue(option == null || option.type == 4, new StringBuffer().append("doEvent: not EVT_TYPE_OPTION ").append(option).toString());
        boolean hasSelection = option != null && cmd.code == 4;
        Event evt = hasSelection ? option : cmd;
        int sid;
        if ((sid = evt.getNavigatorAt(0)) > 0 && cmd.type != 2) {
            pendingScreen = def;
            pendingEvent = evt;
            pendingEventType = evt.getNavigatorAt(3);
            pendingCommand = cmd;
            pendingOption = hasSelection;
            pendingArg = sid;
            state = STATE_WAIT;
            startWait(null, 0x3a98);
            dataState = 2;
            DataAccess.wakeWorker();
            return;
        }
        handleEvent(true, def, evt, hasSelection, cmd, null);
    }

    public final int doAction(int navValue, String message) {
        boolean success = true;
        switch (navValue) {
        case 3: 
        case 11: 
            navValue = screens.getMainSid();
            break;
        case 5: 
            navValue = screens.getHelpSid();
            break;
        case 7: 
            Vemail.shutdown();
            return Integer.MIN_VALUE;
        case 2: 
            // Back from the only screen in the history shows that screen again
            navValue = historyScreenIds[historyCount > 1 ? historyCount - 2 : 0];
            break;
        case 26: 
            try {
                navValue = Integer.parseInt(PersistentStore.getGlobal("$scrid$"));
            }
            catch (NumberFormatException e) {
                Logger.logErrorWith("illegal data for CMD_GOTO_SCREEN", e);
            }
            break;
        case 21: 
        case 24: 
        case 25: {
            Logger.assertTrue(false, new StringBuffer().append("doAction Invalid action ").append(navValue).toString());
        }
        }
        if (navValue == 0) {
            showScreenBody();
            return Integer.MIN_VALUE;
        }
        if (navValue == 11) {
            navValue = screens.getMainSid();
        }
        Logger.assertTrue(navValue >= 100, new StringBuffer().append("Invalid screenId ").append(navValue).toString());
        ScreenDef screen = screens.findServiceDef(navValue);
        if (screen == null) {
            showScreenBody();
            return Integer.MIN_VALUE;
        }
        int eventType = screen.lookupNav(3);
        int handlerId = screen.lookupNav(0);
        if (handlerId > 0) {
            pendingScreen = screen;
            pendingEvent = screen.navigation;
            if (handlerId != 932 && handlerId != 933) {
                pendingEventType = eventType;
                errorText = message;
                pendingScreen = screen;
                pendingArg = screen.lookupNav(0);
                targetScreenId = navValue;
                state = STATE_WAIT;
                startWait(null, 0x3a98);
                dataState = 3;
                DataAccess.wakeWorker();
                return navValue;
            }
            pendingEventType = 12;
            try {
                success = RequestHandler.runCommand(screen.lookupNav(0), screen, null);
            }
            catch (SecurityException e) {
                return doAction(9006, null);
            }
            catch (Exception e) {
                Logger.logErrorWith("action validate", e);
                return screenIdFromError(e);
            }
        }
        return doActionWithScreen(navValue, success, screen, eventType, message);
    }

    private int doActionWithScreen(int screenId, boolean success, ScreenDef screen, int eventType, String errorText) {
        int nextSid = screen.lookupNav(1);
        if (eventType == 23) {
            if (success) {
                nextSid = screen.getNavEventId();
            }
        } else if (success) {
            nextSid = 0;
        }
        if (nextSid > 0) {
            return doAction(nextSid, errorText);
        }
        pushHistory(screen, errorText);
        return screenId;
    }

    private void handleEvent(boolean success, ScreenDef screen, Event evt, boolean hasSelection, Event command, String errorText) {
        int navValue = evt.getNavigatorAt(1);
        if (!success && navValue > 0) {
            doAction(navValue, errorText);
            return;
        }
        int eventType = evt.getNavigatorAt(3);
        if (eventType == 0 && hasSelection) {
            eventType = screen.lookupNav(3);
        }
        switch (eventType) {
        case 21: {
            startSubmit(screen, evt);
            return;
        }
        case 24:
        case 25: {
            Logger.assertTrue(false, new StringBuffer().append("doEvent Invalid event ").append(eventType).toString());
            return;
        }
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18: {
            if (!doAudio(eventType, evt)) {
                return;
            }
        }
        }
        int info = evt.info;
        int commandCode = command.code;
        if (info == 0 && StringUtil.indexOfValue(AppConstants.standardCommandCodes, commandCode) != -1) {
            info = evt.code;
        }
        doAction(info, errorText);
        PersistentStore.collectGarbage();
    }

    private void pushHistory(ScreenDef screenDef, String errorText) {
        boolean shouldPush = true;
        for (int i = 0; i < historyCount; ++i) {
            if (shouldPush) {
                if (historyScreenIds[i] != screenDef.screenId) continue;
                historyCount = (short)(i + 1);
                shouldPush = false;
                dropFromHistory = false;
                errorText = historyTitles[i];
                continue;
            }
            historyTitles[i] = null;
        }
        if (shouldPush) {
            if (screenDef.screenId == screens.getMainSid()) {
                historyCount = 0;
            } else if (dropFromHistory) {
                --historyCount;
            }
            Logger.assertTrue(historyCount < 20, "NavigationManager.pushHistore: History is full");
            historyScreenIds[historyCount] = (short)screenDef.screenId;
            historySelections[historyCount] = -1;
            historyTitles[historyCount] = errorText;
            ++historyCount;
            dropFromHistory = screenDef.lookupNavWithDefault(7, 0) != 0;
        }
        loadScreen(screenDef, errorText);
    }

    public static void removeHistoryAfter(int sid) {
        int i = 0;
        int historyTop = historyCount;
        for (; i < historyCount; ++i) {
            if (historyScreenIds[i] != sid) continue;
            historyTop = i + 1;
            break;
        }
        if (historyTop == historyCount) {
            Logger.assertTrue(false, "NavigationManager.removeScreensFromHistory: screenId not found in history");
        }
        for (i = historyTop; i < historyCount; ++i) {
            historyTitles[i] = null;
        }
        historyCount = (short)historyTop;
    }

    private void startSubmit(ScreenDef screenDef, Event event) {
        pendingScreen = screenDef;
        pendingEvent = event;
        pendingEventType = 21;
        int handlerId = event.getNavigatorAt(4);
        if (handlerId == 0 && event.type == 4) {
            handlerId = screenDef.lookupNav(4);
        }
        Logger.assertTrue(handlerId > 0, new StringBuffer().append("startSubmit: invalid handler id ").append(handlerId).toString());
        pendingHandler = RequestHandler.makeHandler(handlerId, screenDef);
        state = STATE_WAIT;
        startDelay(screenDef, event);
        dataState = 1;
        DataAccess.wakeWorker();
    }

    private void startDelay(ScreenDef screenDef, Event event) {
        String tag = null;
        if (event != null && event.tag != null) {
            tag = event.tag;
        } else if (screenDef.navigation != null && screenDef.navigation.tag != null) {
            tag = screenDef.navigation.tag;
        }
        int delayValue = 0;
        if (event != null) {
            delayValue = event.getNavigator(6, 0);
        }
        if (delayValue == 0) {
            delayValue = screenDef.lookupNavWithDefault(6, 0x5a);
        }
        startWait(tag, 0x3e8 * delayValue);
    }

    private void processSystemEvent(int eventCode) {
        ScreenDef screen = pendingScreen;
        Event event = pendingEvent;
        int eventType = pendingEventType;
        // audio notifications are only of interest while a playback or capture is pending
        if ((eventCode == 131073 || eventCode == 131074 || eventCode == 131075) && eventType != 12 && eventType != 17 && eventType != 14) {
            return;
        }
        if (eventCode == 131075) {
            if (screen != null && event != null) {
                state = STATE_WAIT;
                startDelay(screen, event);
            }
            return;
        }
        if (waitTimedOut == 1 && waitPhase == 0 && (eventCode & 0xFF0000) == 196608) {
            gotoErrorScreen("Operation timed out. Please try again later.");
            return;
        }
        if (screen == null) {
            return;
        }
        switch (eventCode) {
        case 262148: {
            doAction(2, null);
            return;
        }
        case 196611: {
            doAction(9004, null);
            return;
        }
        case 196612: {
            doAction(9006, null);
            return;
        }
        case 196613: {
            doAction(9007, null);
            return;
        }
        case 196614: {
            doAction(9011, null);
            return;
        }
        case 131074: {
            gotoErrorScreen(AudioPlayer.getLastError());
            return;
        }
        case EVENT_WAIT_TIMEOUT: {
            if (!DataAccess.isBusy()) {
                gotoErrorScreen("Operation timed out. Please try again later.");
                return;
            }
            if (dataState == 5) {
                doAction(9012, null);
                return;
            }
            pendingHandler.closeConnection();
            waitTimedOut = 1;
            dataState = 5;
            setMessage("Canceling...");
            waitDuration = 15000;
            waitCountdown = 15000;
            return;
        }
        case 196610: {
            gotoErrorScreen(dataErrorMessage);
            return;
        }
        case 196609: {
            switch (dataState) {
            case 1: {
                processEvent(screen, event, eventType, pendingHandler);
                return;
            }
            case 2: {
                handleEvent(dataResult, screen, event, pendingOption, pendingCommand, errorText);
                return;
            }
            case 3: {
                doActionWithScreen(targetScreenId, dataResult, screen, eventType, errorText);
                return;
            }
            case 5: {
                showScreenBody();
                return;
            }
            case 4:
            case 6:
            case 7: {
                showLoadedScreen();
                return;
            }
            }
            Logger.assertTrue(false, new StringBuffer().append("processNotKeypadEvents: wrong mDAstate: ").append(dataState).toString());
            return;
        }
        case 131073: {
            processEvent(screen, event, eventType, null);
            return;
        }
        case EVENT_PAINT: {
            screenChanged = true;
            return;
        }
        }
    }

    private void processEvent(ScreenDef screenDef, Event event, int eventType, RequestHandler requestHandler) {
        Logger.assertTrue(event != null, "anEvt is null");
        int returnStatus = 0;
        if (eventType == 21) {
            if ((returnStatus = event.info) == 0 && event.code == 3 && StringUtil.indexOfValue(AppConstants.standardCommandCodes, event.code) != -1) {
                returnStatus = event.code;
            }
        } else if ((eventType == 12 || eventType == 17 || eventType == 14) && (returnStatus = event.getNavigatorAt(2)) == 0) {
            returnStatus = screenDef.lookupNav(2);
        }
        String errorMessage = null;
        int screenId = 0;
        int requestId = 0;
        if (requestHandler != null) {
            errorMessage = requestHandler.errorMessage;
            screenId = requestHandler.errorCode;
            requestId = requestHandler.handlerType;
        }
        if (screenId < 0 && (requestId == 101 || requestId == 102 || requestId == 104)) {
            returnStatus = screens.checkSession();
            errorMessage = new StringBuffer().append("Server Message: ").append(errorMessage).toString();
        } else if (errorMessage != null) {
            if ((returnStatus = screenDef.findMessageCode(errorMessage, screenId)) == -1) {
                returnStatus = screens.getServerErrorSid();
            }
        } else {
            errorMessage = RequestHandler.processKeys(screenDef.getDefaultMessage());
        }
        doAction(returnStatus, errorMessage);
    }

    public final void run() {
        try {
            state = STATE_SPLASH;
            javax.microedition.lcdui.Display.getDisplay(vemail).setCurrent(this);
            lastTickTime = System.currentTimeMillis();
            running = true;
            boolean appStarted = false;
            int startNav = 0;
            int event;
            while (true) {
                redrawNeeded = true;
                while (true) {
                    if (running) {
                        if (redrawNeeded && isShown()) {
                            paintByState(canvasGraphics);
                            flush();
                            redrawNeeded = false;
                        }
                        if ((event = pollEvent()) == 1) {
                            appStarted = true;
                            startNav = screens.getStartSid();
                            continue;
                        }
                        if (event == 2) {
                            appStarted = true;
                            startNav = 9002;
                            continue;
                        }
                        if (event == 3) {
                            appStarted = true;
                            startNav = 9001;
                            continue;
                        }
                        if (event == EVENT_PAINT) break;
                        // the splash screen stays for at least three seconds
                        if (!appStarted || System.currentTimeMillis() - lastTickTime <= 3000L) {
                            try {
                                Thread.sleep(500L);
                                continue;
                            }
                            catch (InterruptedException e) {
                                running = false;
                                continue;
                            }
                        }
                    }
                    if (!running) {
                        return;
                    }
                    loadKeyCodes();
                    state = 0;
                    splashImage = null;
                    doAction(startNav, errorText);
                    while (running) {
                        if (redrawNeeded && isShown()) {
                            boolean repaintAll = true;
                            if (!screenChanged) {
                                if (state == STATE_SCREEN_BODY) {
                                    repaintAll = screenBody != screenBodies[2] || tickerActive;
                                } else if (state == STATE_COMMANDS_MENU) {
                                    repaintAll = false;
                                }
                            }
                            try {
                                if (repaintAll) {
                                    paintByState(canvasGraphics);
                                }
                                else if (forceRepaint) {
                                    paintSoftKeys(canvasGraphics);
                                }
                                flush();
                            }
                            catch (Throwable e) {
                                Logger.logErrorWith("NavigationManager.run() render", e);
                                e.printStackTrace();
                            }
                            redrawNeeded = false;
                            forceRepaint = false;
                            screenChanged = false;
                        }
                        event = pollEvent();
                        try {
                            if (event == 0) {
                                long now = System.currentTimeMillis();
                                if (state == STATE_WAIT) {
                                    tickWait(now);
                                }
                                else if (state == STATE_SCREEN_BODY) {
                                    screenBody.onTick(now);
                                }
                                else if (state == STATE_MENU_OVERLAY) {
                                    checkMenuTimeout(now);
                                }
                                try {
                                    Thread.sleep(100L);
                                }
                                catch (InterruptedException e) {
                                    running = false;
                                }
                            }
                            else {
                                if (state == STATE_MENU_OVERLAY) {
                                    exitMenu();
                                }
                                if ((event & 0xFF0000) == 65536) {
                                    int keyCode = event & 0xFFFF;
                                    handleKey(keyCode);
                                }
                                else {
                                    processSystemEvent(event);
                                }
                            }
                        }
                        catch (Throwable e) {
                            Logger.logError(new StringBuffer().append("NavigationManager.run: free mem=").append(Runtime.getRuntime().freeMemory()).toString());
                            Logger.logErrorWith("NavigationManager.run:", e);
                            setTicker(e.getMessage() != null ? e.getMessage() : e.toString());
                            redrawNeeded = true;
                        }
                    }
                    return;
                }
            }
        }
        catch (Throwable e) {
            Logger.logErrorWith("NavigationManager.run: ", e);
            e.printStackTrace();
            return;
        }
    }

    private void executeCommand(MenuCommand command) {
        if (command == backCommand) {
            doAction(2, null);
        } else {
            screenBody.executeCommand(command);
        }
    }

    private static final char keyCharAt(int row, int col) {
        return ";:,.!?_/\\@'\"+*-=<>&#$%()^`~|[]    {}".charAt(row * 6 + col);
    }

    public static char getT9Char(int key, int cycle) {
        String set;
        if ((set = keyLettersT9[key]) == null) {
            set = (keyboardMode == 2 ? keyLettersAlt1 : keyLettersAlt2)[key];
        }
        return set.charAt(cycle % set.length());
    }

    private static int indexOfKeyCode(int keyCode) {
        for (int i = 0; i < keyCodes.length; ++i) {
            if (keyCodes[i] == keyCode) {
                return i;
            }
        }
        return -1;
    }

    private void initResources() {
        fonts[0] = fonts[1] = Font.getDefaultFont();
        setFullScreenMode(true);
        // MicroEmulator allocates a new off-screen buffer for the full-screen size
        canvasGraphics = getGraphics();
        updateMetrics();
        screenBodies[1] = new MenuCanvas(this);
        screenBodies[2] = new DisplayForm(this);
        screenBodies[4] = new DisplayInfo(this);
        screenBodies[5] = new SaveTextEntryForm(this);
        screenBodies[6] = new AnimatedTextScreen(this);
        screenBodies[7] = new AddressBookDisplay(this);
        screenBodies[8] = new ImageItem(this);
        splashImage = loadImage("splash.png");
        Logger.assertTrue(splashImage != null, "can't load splash image");
        transmitImages = new Image[2];
        transmitImages[0] = loadImage("transmit-A31-on.png");
        transmitImages[1] = loadImage("transmit-A31-off.png");
        getCachedImage("attach-audio.png");
        getCachedImage("attach-text.png");
        getCachedImage("attach-image.png");
        getCachedImage("attach-unsupported.png");
        getCachedImage("hourglass.png");
        getCachedImage("readaud.png");
        getCachedImage("readtxt.png");
        getCachedImage("unreadaud.png");
        getCachedImage("unreadtxt.png");
        getCachedImage("playing-A31-off.png");
        getCachedImage("playing-A31-on.png");
        getCachedImage("recording-A31-off.png");
        getCachedImage("recording-A31-on.png");
    }

    public final void updateMetrics() {
        screenHeight = getHeight();
        screenWidth = getWidth();
        fontHeight = fonts[1].getHeight();
        titleHeight = fontHeight + 2;
        smallFontHeight = fonts[0].getHeight();
        itemHeight = smallFontHeight + 2;
        headerBottom = titleHeight + 4;
        footerTop = screenHeight - headerBottom;
    }

    public final void clipAll(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void resetMenu() {
        for (int i = 0; i < commandCount; ++i) {
            commands[i] = null;
        }
        commandCount = 0;
        inputText = "";
        clearTicker();
        overlayVisible = false;
        scrollVisible = false;
        progressVisible = false;
    }

    public final void assignSoftKeys() {
        int right = -1;
        int okIndex = -1;
        int backIndex = -1;
        int optionsIndex = -1;
        for (int i = 0; i < commandCount; ++i) {
            MenuCommand cmd;
            byte slot;
            if ((slot = (cmd = commands[i]).opcode) == 4) {
                optionsIndex = i;
                break;
            }
            if (slot == 2) {
                backIndex = i;
                continue;
            }
            if (slot != 3) continue;
            okIndex = i;
        }
        right = optionsIndex;
        if (optionsIndex == -1) {
            right = backIndex;
        }
        if (right == -1) {
            right = okIndex;
        }
        Logger.assertTrue(right != -1, "assignRSK: no RSK");
        selectedCommand = rightCommand = commands[right];
        if (right != backIndex) {
            --commandCount;
            System.arraycopy(commands, right + 1, commands, right, commandCount - right);
        }
    }

    public final void addCommand(MenuCommand command) {
        Logger.assertTrue(commandCount < MAX_COMMANDS, "addCommand: too many commands");
        commands[commandCount++] = command;
    }

    public final void removeDuplicateCommands() {
        for (int i = 0; i < commandCount; ++i) {
            while (i < commandCount && (commands[i].opcode == 8 || commands[i] == rightCommand)) {
                int j;
                --commandCount;
                j = i;
                while (j <= commandCount) {
                    commands[j] = commands[j + 1];
                    ++j;
                }
            }
        }
        if (selectedCommand != rightCommand) {
            selectedCommand = rightCommand;
            setForceRepaint(true);
        }
    }

    private boolean isCommandVisible(int index) {
        if (index == commandCount) {
            return true;
        }
        MenuCommand cmd;
        if ((cmd = commands[index]).opcode == 2) {
            if (cmd.label.compareTo("#") != 0) {
                return true;
            }
            return false;
        }
        if (cmd.opcode == 8 && !commandsEnabled) {
            return false;
        }
        return true;
    }

    private void buildMenu() {
        state = STATE_COMMANDS_MENU;
        sortCommands(commands);
        visibleCommandCount = 0;
        int autoHotKeys = 0;
        for (int i = 0; i < commandCount; ++i) {
            MenuCommand cmd = commands[i];
            if (!isCommandVisible(i)) continue;
            visibleCommandIndexes[visibleCommandCount] = (byte)i;
            ++visibleCommandCount;
            if (cmd.defaultHotKey != 0) continue;
            cmd.setHotKey(2 + autoHotKeys++);
        }
        menuTextWidth = fonts[1].stringWidth("Close");
        for (int i = 0; i < visibleCommandCount; ++i) {
            String label = commands[visibleCommandIndexes[i]].describe();
            int width;
            if ((width = fonts[1].stringWidth(label)) <= menuTextWidth) continue;
            menuTextWidth = width;
        }
        selectedIndex = visibleCommandCount;
        drawMenu(canvasGraphics, selectedIndex);
        redrawNeeded = true;
    }

    public final void repaintScreen() {
        paintByState(canvasGraphics);
        redrawNeeded = true;
    }

    private void paintByState(Graphics g) {
        int s;
        if ((s  =state) == STATE_COMMANDS_MENU) {
            return;
        }
        if (s == STATE_WAIT) {
            if (waitPhase == 0) {
                paintWait(g);
                return;
            }
            if (waitPhase == 2) {
                paintHourglass(g);
                return;
            }
        } else {
            if (s == STATE_SCREEN_BODY) {
                paintScreenBody(g);
                return;
            }
            if (s == STATE_KEYPAD) {
                paintKeypad(g);
            } else if (s == STATE_MENU_OVERLAY) {
                return;
            }
            else if (s == STATE_SPLASH) {
                paintSplash(g);
            }
        }
    }

    public final void paint(Graphics g) {
        // MicroEmulator's flushGraphics paints through here: draw the off-screen buffer, and ask
        // the run loop for a full repaint only when the host repaints on its own
        super.paint(g);
        if (!flushing) {
            pushEvent(EVENT_PAINT);
        }
    }

    private volatile boolean flushing;

    private void flush() {
        flushing = true;
        flushGraphics();
        flushing = false;
    }

    private void paintScreenBody(Graphics g) {
        Logger.assertTrue(screenBody != null, "mScreenBody=null");
        g.setColor(16777215);
        g.fillRect(0, headerBottom, screenWidth, footerTop - headerBottom);
        if (tickerVisible) {
            drawTicker(g, tickerSelected);
            if (scrollVisible) {
                drawProgressBar(g, screenWidth - 2 - 4, headerBottom + 2, 4, getTickerHeight() - 2 - 2, scrollPos, scrollSize, scrollTotal);
            }
        }
        if (overlayVisible) {
            drawProgressBar(g, screenWidth - 2 - 4, getBodyY(), 4, getBodyHeight(), overlayPos, overlaySize, overlayTotal);
        }
        screenBody.paint(g);
        screenBody.paintContent(g);
        paintSoftKeys(g);
    }

    private void paintSoftKeys(Graphics g) {
        String rsk = "";
        if (selectedCommand != null) {
            rsk = selectedCommand.label;
        }
        drawSoftKeyBar(g, "Menu", rsk);
    }

    private void paintHourglass(Graphics g) {
        g.drawImage(hourglassImage, screenWidth / 2, (screenHeight + headerBottom) / 2, 3);
    }

    private static void drawFrame(Graphics g, int x, int y, int w, int h) {
        int x1 = x + w - 1;
        int y1 = y + h - 1;
        g.setColor(16768429);
        g.drawLine(x, y, x1, y);
        g.drawLine(x, y, x, y1);
        g.setColor(8999168);
        g.drawLine(x1, y + 1, x1, y1);
        g.drawLine(x + 1, y1, x1, y1);
        ++x;
        ++y;
        --x1;
        --y1;
        g.setColor(16627796);
        g.drawLine(x, y, x1, y);
        g.drawLine(x, y, x, y1);
        g.setColor(COLOR_LINE_DARK);
        g.drawLine(x1, y + 1, x1, y1);
        g.drawLine(x + 1, y1, x1, y1);
    }

    public static void drawButtonFrame(Graphics g, int x, int y, int w, int h, boolean isActive) {
        int x1 = x + w - 1;
        int y1 = y + h - 1;
        g.setColor(isActive ? 0xBFBFBF : 0xB2B2B2);
        g.drawLine(x, y, x1, y);
        g.drawLine(x, y, x, y1);
        g.setColor(0);
        g.drawLine(x1, y, x1, y1);
        g.drawLine(x, y1, x1, y1);
        ++x;
        ++y;
        --x1;
        --y1;
        g.setColor(isActive ? 0xBFBFBF : 0xB2B2B2);
        g.drawLine(x, y, x1, y);
        g.drawLine(x, y, x, y1);
        g.setColor(8553090);
        g.drawLine(x1, y, x1, y1);
        g.drawLine(x, y1, x1, y1);
    }

    public final void drawTitle(Graphics g, String text) {
        g.setColor(16750080);
        g.fillRect(0, 0, screenWidth, headerBottom);
        drawFrame(g, 0, 0, screenWidth, headerBottom);
        g.setColor(4007035);
        drawText(g, 1, text, screenWidth / 2, 2, 17);
    }

    private void drawSoftKeyBar(Graphics g, String lsk, String rsk) {
        clipAll(g);
        g.setColor(16750080);
        g.fillRect(0, footerTop, screenWidth, screenHeight - footerTop);
        drawFrame(g, 0, footerTop + 1, fonts[1].stringWidth(lsk) + 4 + 1 + 0, screenHeight - footerTop - 1);
        int rskWidth = fonts[1].stringWidth(rsk);
        drawFrame(g, screenWidth - (rskWidth + 4 + 1 + 0), footerTop + 1, rskWidth + 4 + 1 + 0, screenHeight - footerTop - 1);
        g.setColor(4007035);
        drawText(g, 1, lsk, 3, footerTop + 2 + 1, 20);
        drawText(g, 1, rsk, screenWidth - 2, footerTop + 2 + 1, 24);
        if (progressVisible && progressTotal != 0) {
            String progress = new StringBuffer().append(progressCurrent + 1).append("/").append(progressTotal).toString();
            int y = (screenHeight + footerTop - fontHeight(0)) / 2;
            drawText(g, 0, progress, screenWidth / 2, y + 2, 17);
        }
    }

    private void drawTicker(Graphics g, boolean selected) {
        int tickerX;
        int flags = 0;
        int color = 4007035;
        Event info;
        if ((info = currentScreen.splitInfo) != null) {
            color = info.getSplitColor();
            flags = info.getSplitRegion();
        }
        int clipX = tickerX = getBodyX();
        int clipY = headerBottom;
        int clipWidth = getBodyWidth();
        int clipHeight = getTickerHeight();
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.setColor(color);
        int labelY = 2;
        short startPos = tickerOffset == 0 ? 0 : Panel.lineEnds[tickerOffset - 1];
        int anchor;
        if (flags == 0) {
            anchor = 20;
        } else {
            tickerX = screenWidth / 2;
            anchor = 17;
        }
        for (int i = tickerOffset; i < tickerLines; ++i) {
            drawSubstringFont(g, 0, tickerText, startPos, Panel.lineEnds[i] - startPos, tickerX, clipY + labelY, anchor);
            startPos = Panel.lineEnds[i];
            if ((labelY += itemHeight) < clipHeight) continue;
            break;
        }
        clipAll(g);
        g.setColor(16627796);
        g.drawLine(0, tickerBottom - 2, screenWidth - 1, tickerBottom - 2);
        g.setColor(COLOR_LINE_DARK);
        g.drawLine(0, tickerBottom - 2 + 1, screenWidth - 1, tickerBottom - 2 + 1);
        if (selected) {
            g.setColor(4007035);
            g.drawRect(0, clipY, screenWidth - 1, clipHeight - 1);
        }
    }

    public final void setMessage(String message) {
        messageText = message;
        int width = screenWidth - 2 - 2;
        messageFirstEnd = measureTextLines(fonts[0], messageText, 0, width, true, 40, true);
        messageSecondEnd = measureTextLines(fonts[0], messageText, messageFirstEnd, width, true, 40, true);
    }

    private void startWait(String message, int timeoutMs) {
        if (message != null) {
            waitPhase = 0;
            waitTimedOut = 0;
            setMessage(message);
            waitDuration = timeoutMs;
            waitCountdown = timeoutMs;
            waitSeconds = 0;
        } else {
            waitPhase = 1;
            hourglassImage = getCachedImage("hourglass.png");
            showingMenu = false;
        }
        lastTickTime = System.currentTimeMillis();
    }

    private void resetWaitTimer() {
        waitCountdown = waitDuration;
    }

    private void tickWait(long now) {
        if (waitPhase == 0) {
            if (waitCountdown <= 0) {
                pushEvent(EVENT_WAIT_TIMEOUT);
                return;
            }
            if (lastTickTime + 1000L < now) {
                if (!paused) {
                    waitCountdown -= 1000;
                }
                waitSeconds = (waitSeconds + 1) % 60;
                redrawNeeded = true;
                lastTickTime = now;
            }
        } else if (waitPhase == 1) {
            if (paused) {
                lastTickTime = now;
                return;
            }
            if (now - lastTickTime > 1000L) {
                waitPhase = 2;
                redrawNeeded = true;
                PersistentStore.collectGarbageNow();
            }
        }
    }

    private void paintWait(Graphics g) {
        int barHeight = titleHeight;
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(4007035);
        int textY = screenHeight - itemHeight - barHeight - 2;
        int barY = screenHeight - barHeight - 2;
        if (messageSecondEnd > 0) {
            drawSubstringFont(g, 0, messageText, messageFirstEnd, messageSecondEnd - messageFirstEnd, screenWidth / 2, textY, 17);
            textY -= itemHeight;
        }
        drawSubstringFont(g, 0, messageText, 0, messageFirstEnd, screenWidth / 2, textY, 17);
        int barWidth = screenWidth - 8;
        int progressWidth = barWidth * waitSeconds / 60;
        g.setColor(4007035);
        g.fillRect(4, barY, progressWidth, barHeight);
        g.setColor(16750080);
        g.fillRect(4 + progressWidth, barY, barWidth - progressWidth, barHeight);
        drawFrame(g, 2, barY, screenWidth - 2 - 2, barHeight);
        g.drawImage(transmitImages[waitSeconds % 2], screenWidth / 2, textY / 2, 3);
    }

    private void paintSplash(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(4007035);
        int currentY;
        currentY = screenHeight - 2;
        Font font = Font.getDefaultFont();
        g.setFont(font);
        String version = RequestHandler.getConfig("VG_App_Version_Full");
        int lineBreak = (short) measureTextLines(font, version, 0, getBodyWidth(), true, 40, true);
        int remainingLength;
        if ((remainingLength = version.length() - lineBreak) > 0) {
            currentY -= font.getHeight();
            g.drawSubstring(version, lineBreak, remainingLength, screenWidth / 2, currentY, 17);
        }
        currentY -= font.getHeight();
        g.drawSubstring(version, 0, lineBreak, screenWidth / 2, currentY, 17);
        g.drawImage(this.splashImage, screenWidth / 2, currentY / 2, 3);
    }

    private void paintKeypad(Graphics g) {
        int boardSize = 6 * itemHeight;
        int startX = (screenWidth - boardSize) / 2 + 2;
        int startY = (screenHeight - boardSize) / 2 + 2;
        drawFrame(g, startX - 2, startY - 2, boardSize + 2 + 2, boardSize + 2 + 2);
        g.setColor(16750080);
        g.fillRect(startX, startY, boardSize, boardSize);
        g.setColor(4007035);
        int halfSize = itemHeight / 2;
        for (int row = 0; row < 6; ++row) {
            for (int col = 0; col < 6; ++col) {
                int x = startX + col * itemHeight;
                int y = startY + row * itemHeight;
                char key = keyCharAt(row, col);
                if (row != cursorRow || col != cursorCol) {
                    drawCharFont(g, 0, key, x + halfSize, y, 17);
                    continue;
                }
                g.setColor(4007035);
                g.fillRect(x, y, itemHeight, itemHeight);
                g.setColor(16777215);
                drawCharFont(g, 0, key, x + halfSize, y, 17);
                g.setColor(4007035);
            }
        }
    }

    private void drawMenuItem(Graphics g, int idx, int y, boolean isActive) {
        if (isActive) {
            g.setColor(showingMenu ? COLOR_ALT : 4007035);
        } else {
            g.setColor(16750080);
        }
        g.fillRect(2, y, menuTextWidth + 2 + 2, titleHeight);
        if (isActive) {
            g.setColor(showingMenu ? 6316128 : 16750080);
        } else {
            g.setColor(4007035);
        }
        String label = idx == visibleCommandCount ? "Close" : commands[visibleCommandIndexes[idx]].describe();
        drawText(g, 1, label, 2 + 2, y, 20);
    }

    private void drawMenu(Graphics g, int activeIdx) {
        int y = screenHeight - titleHeight - 2;
        for (int i = visibleCommandCount; i >= 0; --i) {
            drawMenuItem(g, i, y, i == activeIdx);
            y -= titleHeight;
        }
        int boxTop = y + titleHeight;
        drawFrame(g, 0, boxTop - 2, menuTextWidth + 2 + 2 + 2 + 2, screenHeight - boxTop + 2);
    }

    private void drawMenuScrolled(Graphics g, int activeIdx, int prevIdx) {
        int baseY = screenHeight - titleHeight - 2;
        int prevY = baseY - (visibleCommandCount - prevIdx) * titleHeight;
        drawMenuItem(g, prevIdx, prevY, false);
        int activeY = baseY - (visibleCommandCount - activeIdx) * titleHeight;
        drawMenuItem(g, activeIdx, activeY, true);
    }

    private void sortCommands(MenuCommand[] commands) {
        int step;
        for (int gap = this.commandCount; (step = gap / 2) > 0; gap = step) {
            for (int i = 0; i < this.commandCount - step; ++i) {
                for (int j = i; j >= 0 && commands[j].rank < commands[j + step].rank; --j) {
                    MenuCommand temp = commands[j];
                    commands[j] = commands[j + step];
                    commands[j + step] = temp;
                }
            }
        }
    }

    public final void restoreDisplay() {
        showScreenBody();
        javax.microedition.lcdui.Display.getDisplay(vemail).setCurrent(this);
        redrawNeeded = true;
    }

    private int findCommandIndex(int keyIndex) {
        byte commandCode;
        if ((commandCode = commandCodes[keyIndex]) == 0) {
            return -1;
        }
        for (int i = 0; i < visibleCommandCount; ++i) {
            MenuCommand cmd;
            if ((cmd = commands[visibleCommandIndexes[i]]).hotKey != commandCode) continue;
            return i;
        }
        return -1;
    }

    public final void keyPressed(int keyCode) {
        int keyIndex = indexOfKeyCode(keyCode);
        char keyChar = '\u0000';
        if (keyIndex == -1 && keyboardMode == 3) {
            keyChar = (char)keyCode;
            keyIndex = 20;
        }
        if (keyIndex != -1) {
            pushKeyEvent(keyIndex, keyChar);
        }
    }

    public final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    private void handleKey(int keyIndex) {
        if (state == STATE_SCREEN_BODY) {
            if (keyIndex == 1) {
                enterMenu();
                executeCommand(selectedCommand);
                return;
            } else if (keyIndex == 0) {
                buildMenu();
                return;
            }
            if (tickerSelected) {
                int step = (getTickerHeight() - 4) / itemHeight;
                int moveBy = keyIndex != 6 && keyIndex != 5 ? step : 1;
                Logger.assertTrue(tickerVisible, "mIsTickerSelected=true when mHasTicker=false");
                if (keyIndex == 5 || keyIndex == 18) {
                    if (tickerOffset > 0) {
                        tickerOffset -= moveBy;
                        if (tickerOffset < 0) {
                            tickerOffset = 0;
                        }
                        scrollTicker();
                        redrawNeeded = true;
                    }
                    return;
                }
                if (keyIndex == 6 || keyIndex == 19) {
                    if (tickerOffset + step < tickerLines) {
                        tickerOffset += moveBy;
                        if (tickerOffset + step > tickerLines) {
                            tickerOffset = tickerLines - step;
                        }
                        scrollTicker();
                    } else {
                        tickerSelected = false;
                        showingMenu = false;
                    }
                    redrawNeeded = true;
                    return;
                }
            }
            switch (screenBody.handleKey(keyIndex)) {
            case 3: {
                Logger.assertTrue(rightCommand != null, "NavigationManager.processKeyCode: mCS is null");
                executeCommand(rightCommand);
                break;
            }
            case 2: {
                MenuCommand cmd = null;
                for (int i = 0; i < commandCount; ++i) {
                    if (commands[i].opcode == 2) {
                        cmd = commands[i];
                        break;
                    }
                    if (commands[i].opcode != 7) continue;
                    cmd = commands[i];
                }
                if (rightCommand.opcode == 2) {
                    cmd = rightCommand;
                }
                if (cmd == null) break;
                executeCommand(cmd);
                break;
            }
            case 1: {
                if (!tickerActive) break;
                tickerSelected = true;
                showingMenu = true;
            }
            }
            redrawNeeded = true;
            return;
        }
        if (state == STATE_KEYPAD) {
            if (keyIndex == 2) {
                inputListener.typeChar(keyCharAt(cursorRow, cursorCol));
                showScreenBody();
                return;
            } else if (keyIndex == 7) {
                showScreenBody();
                return;
            }
            int dRow = 0;
            int dCol = 0;
            if (keyIndex == 5) {
                dRow = -1;
            } else if (keyIndex == 6) {
                dRow = 1;
            } else if (keyIndex == 3) {
                dCol = -1;
            } else if (keyIndex == 4) {
                dCol = 1;
            }
            // skip the empty cells of the symbol table
            do {
                cursorRow = (cursorRow + 6 + dRow) % 6;
                cursorCol = (cursorCol + 6 + dCol) % 6;
            } while (keyCharAt(cursorRow, cursorCol) == ' ');
            redrawNeeded = true;
            return;
        }
        if (state == STATE_COMMANDS_MENU) {
            if (keyIndex == 0 || keyIndex == 2) {
                enterMenu();
                drawMenuScrolled(canvasGraphics, selectedIndex, selectedIndex);
                if (selectedIndex != visibleCommandCount) {
                    executeCommand(commands[visibleCommandIndexes[selectedIndex]]);
                    return;
                }
                showScreenBody();
                return;
            } else if (keyIndex != 6 && keyIndex != 5) {
                if (keyIndex == unlockSequence[unlockIndex]) {
                    ++unlockIndex;
                    if (unlockIndex == unlockSequence.length) {
                        unlockIndex = 0;
                        doAction(810, null);
                        return;
                    }
                } else {
                    unlockIndex = 0;
                }
                int match;
                if ((match = findCommandIndex(keyIndex)) != -1) {
                    int prevSelection = selectedIndex;
                    selectedIndex = match;
                    enterMenu();
                    drawMenuScrolled(canvasGraphics, selectedIndex, prevSelection);
                    executeCommand(commands[visibleCommandIndexes[match]]);
                }
                return;
            } else {
                int prevIndex = selectedIndex;
                selectedIndex += keyIndex == 6 ? 1 : -1;
                selectedIndex = (selectedIndex + visibleCommandCount + 1) % (visibleCommandCount + 1);
                drawMenuScrolled(canvasGraphics, selectedIndex, prevIndex);
                redrawNeeded = true;
                return;
            }
        }
        if (state == STATE_WAIT) {
            if (keyIndex == 7) {
                showScreenBody();
            }
        }
    }

    private void scrollTicker() {
        setScroll(tickerOffset, visibleLines, tickerLines);
    }

    public static final Display getInstance() {
        if (instance == null) {
            instance = new Display();
        }
        return instance;
    }

    public final int getBodyHeight() {
        int rowTop = tickerVisible ? tickerBottom : headerBottom;
        int rowBottom = footerTop;
        return rowBottom - rowTop - 2 - 2;
    }

    public final int getBodyWidth() {
        int w = screenWidth - 2 - 2;
        w -= 6;
        return w;
    }

    public static int getBodyX() {
        return 2;
    }

    public final int getBodyY() {
        return (tickerVisible ? tickerBottom : headerBottom) + 2;
    }

    private int getTickerHeight() {
        return tickerBottom - 2 - headerBottom;
    }

    private void setTicker(String text) {
        int visibleHeight;
        Logger.assertTrue(screenBody != null, "setTicker: mScreenBody=null");
        int maxWidth = getBodyWidth();
        StringBuffer wrapped = new StringBuffer(text);
        tickerLines = wrapText(wrapped, Panel.lineEnds, 0, maxWidth, 40);
        String newText = wrapped.toString();
        tickerVisible = true;
        tickerText = newText;
        int contentHeight = screenBody.getContentHeight() + 2 + 2;
        int tickerHeight = itemHeight * tickerLines + 2 + 2;
        int fullBodyHeight = footerTop - headerBottom;
        tickerOffset = 0;
        // the ticker becomes scrollable when it does not fit next to the body
        if (tickerLines > 2 && contentHeight + tickerHeight + 2 > fullBodyHeight) {
            visibleHeight = fullBodyHeight - contentHeight;
            visibleLines = (visibleHeight - 4) / itemHeight;
            if (visibleLines >= 2) {
                tickerBottom = headerBottom + visibleHeight;
            } else {
                visibleLines = 2;
                tickerBottom = headerBottom + 2 + itemHeight * visibleLines + 2;
            }
            tickerActive = true;
            setScroll(tickerOffset, visibleLines, tickerLines);
        } else {
            tickerBottom = headerBottom + tickerHeight;
            tickerActive = false;
        }
        screenBody.onResize();
    }

    public static int wrapText(StringBuffer text, short[] lineEnds, int fontIndex, int maxWidth, int margin) {
        int i = 0;
        int pos = 0;
        for (i = 0; i < lineEnds.length; ++i) {
            int next;
            if ((next = measureTextLines(fonts[fontIndex], text.toString(), pos, maxWidth, true, margin, true)) <= 0) {
                break;
            }
            if (next > pos && text.charAt(next - 1) == '\n') {
                --next;
                text.deleteCharAt(next);
            }
            if (next > pos && text.charAt(next - 1) == '\r') {
                --next;
                text.deleteCharAt(next);
            }
            lineEnds[i] = (short)next;
            pos = next;
        }
        return i;
    }

    private void clearTicker() {
        tickerVisible = false;
        tickerSelected = false;
        showingMenu = false;
        tickerActive = false;
    }

    public final void showTextBox(TextBox tb) {
        state = STATE_TEXTBOX;
        javax.microedition.lcdui.Display.getDisplay(vemail).setCurrent(tb);
    }

    private static final Font createFont(int face, int style, int size) {
        Font def = Font.getDefaultFont();
        Font font;
        try {
            if (face == -1) {
                face = def.getFace();
            }
            if (style == -1) {
                style = def.getStyle();
            }
            if (size == -1) {
                size = def.getSize();
            }
            font = Font.getFont(face, style, size);
        }
        catch (IllegalArgumentException e) {
            Logger.logError(new StringBuffer().append("NavigationManager.initFonts: error when initializing fonts: ").append(e.getMessage()).toString());
            font = def;
        }
        return font;
    }

    public static final Font getFont(int fontIndex) {
        return fonts[fontIndex];
    }

    public static void initFonts(boolean chineseFont) {
        int fontDefIndex = chineseFont ? 170 : 153;
        fonts[0] = createFont(DefInfos.getIntOrDefault(0 + fontDefIndex, -1), DefInfos.getIntOrDefault(1 + fontDefIndex, -1), DefInfos.getIntOrDefault(2 + fontDefIndex, -1));
        int defaultStyle;
        if ((defaultStyle = DefInfos.getIntOrDefault(6 + fontDefIndex, -1)) == -1) {
            defaultStyle = 1;
        }
        fonts[1] = createFont(DefInfos.getIntOrDefault(5 + fontDefIndex, -1), defaultStyle, DefInfos.getIntOrDefault(7 + fontDefIndex, -1));
        fontXOffsets[0] = DefInfos.getIntOrDefault(3 + fontDefIndex, 0);
        fontXOffsets[1] = DefInfos.getIntOrDefault(8 + fontDefIndex, 0);
        fontYOffsets[0] = DefInfos.getIntOrDefault(4 + fontDefIndex, 0);
        fontYOffsets[1] = DefInfos.getIntOrDefault(9 + fontDefIndex, 0);
    }

    public static final int stringWidth(String s, int fontIndex) {
        return fonts[fontIndex].stringWidth(s);
    }

    public static final int substringWidth(String s, int fontIndex, int offset, int len) {
        return fonts[fontIndex].substringWidth(s, offset, len);
    }

    public static final int charWidth(char ch, int fontIndex) {
        return fonts[fontIndex].charWidth(ch);
    }

    public static final int fontHeight(int fontIndex) {
        return fonts[fontIndex].getHeight();
    }

    public static final void drawText(Graphics g, int fontIndex, String s, int x, int y, int anchor) {
        drawSubstringFont(g, fontIndex, s, 0, s.length(), x, y, anchor);
    }

    public static final void drawSubstringFont(Graphics g, int fontIndex, String s, int offset, int len, int x, int y, int anchor) {
        Logger.assertTrue(fontIndex == 0 || fontIndex == 1, "drawSubstring: wrong font type");
        Font font = fonts[fontIndex];
        Logger.assertTrue(font != null, "drawSubstring: font=null");
        g.setFont(font);
        int xOffset = fontXOffsets[fontIndex];
        int yOffset = fontYOffsets[fontIndex];
        g.drawSubstring(s, offset, len, x + xOffset, y + yOffset, anchor);
    }

    public static final void drawCharFont(Graphics g, int fontIndex, char ch, int x, int y, int anchor) {
        g.setFont(fonts[fontIndex]);
        x += fontXOffsets[fontIndex];
        y += fontYOffsets[fontIndex];
        g.drawChar(ch, x, y, anchor);
    }

    private static void pushKeyEvent(int keyIndex, char charCode) {
        enqueueEvent(0x10000 | keyIndex, charCode);
    }

    public static void pushDataEvent(String data) {
        errorText = data;
        pushEvent(3);
    }

    private static final synchronized void enqueueEvent(int eventCode, char charCode) {
        Logger.assertTrue(eventCount < 10, "NavigationManager.pushEvent: event buffer overflow");
        if (eventCount < 10) {
            eventCodes[eventCount] = eventCode;
            eventChars[eventCount] = charCode;
            ++eventCount;
        }
    }

    public static final void pushEvent(int eventCode) {
        enqueueEvent(eventCode, '\u0000');
    }

    public static char getLastEventChar() {
        return lastEventChar;
    }

    private static final synchronized int pollEvent() {
        int code = 0;
        if (eventCount > 0) {
            code = eventCodes[0];
            lastEventChar = eventChars[0];
            for (int i = 1; i < eventCount; ++i) {
                eventCodes[i - 1] = eventCodes[i];
                eventChars[i - 1] = eventChars[i];
            }
            --eventCount;
        }
        return code;
    }

    public final void setOverlay(int pos, int visible, int total) {
        overlayPos = pos;
        overlaySize = visible;
        overlayTotal = total;
        overlayVisible = true;
    }

    private void setScroll(int pos, int visible, int total) {
        scrollPos = pos;
        scrollSize = visible;
        scrollTotal = total;
        scrollVisible = true;
    }

    public final void hideOverlay() {
        overlayVisible = false;
    }

    private static void drawProgressBar(Graphics g, int x, int y, int w, int h, int pos, int visible, int total) {
        int workingHeight = h - 1 - 1;
        int barStart = pos * workingHeight / total;
        int barHeight = visible * workingHeight / total;
        if (barHeight < 3) {
            barHeight = 3;
            if (barStart + 3 > workingHeight) {
                barStart = workingHeight - 3;
            }
        }
        if (pos + visible >= total) {
            barHeight = workingHeight - barStart;
        }
        g.setColor(0);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(12249077);
        g.fillRect(x + 1, y + 1, w - 1 - 1, h - 1 - 1);
        g.setColor(COLOR_BG_MENU);
        g.fillRect(x + 1, y + 1 + barStart, w - 1 - 1, barHeight);
    }

    public final void setProgress(int current, int total) {
        progressCurrent = current;
        progressTotal = total;
        progressVisible = true;
    }

    private static void loadKeyCodes() {
        // settings 200..207 override the first eight key codes
        for (int def = 200; def <= 207; ++def) {
            int keyCode;
            if ((keyCode = DefInfos.getIntOrDefault(def, 0)) != 0) {
                keyCodes[0 + (def - 200)] = keyCode;
            }
        }
    }

    public static int measureTextLines(Font font, String p_text, int startIndex, int maxWidth, boolean wrapLines, int margin, boolean recordBreaks) {
        int n;
        if ((n = p_text.length() - startIndex) <= 0) {
            return 0;
        }
        char[] text = new char[n];
        p_text.getChars(startIndex, p_text.length(), text, 0);
        int currentWidth = 0;
        int breakPos = 0;
        int i = 0;
        while (i < n) {
            char ch;
            if ((ch = text[i]) != '\r') {
                if (ch == '\n') {
                    return i + startIndex + 1;
                }
                if (ch == ' ' && currentWidth >= maxWidth - margin * maxWidth / 100) {
                    breakPos = i;
                }
                currentWidth = useCharsWidth ? font.charsWidth(text, 0, i + 1) : currentWidth + font.charWidth(ch);

                if (currentWidth > maxWidth && (!recordBreaks || ch != ' ')) {
                    break;
                }
            }
            ++i;
        }
        if (wrapLines && breakPos != 0) {
            i = breakPos + 1;
        }
        return i + startIndex;
    }

    public final void loadPrevPage(PersistentPaged obj) {
        pendingCallback = obj;
        state = STATE_WAIT;
        startWait(null, 0x3a98);
        dataState = 6;
        DataAccess.wakeWorker();
    }

    public final void loadNextPage(PersistentPaged obj) {
        pendingCallback = obj;
        state = STATE_WAIT;
        startWait(null, 0x3a98);
        dataState = 7;
        DataAccess.wakeWorker();
    }

    public static int executeFromDataAccess() {
        int eventCode = 196610;
        dataErrorMessage = null;
        switch (dataState) {
        case 0: {
            Logger.assertTrue(false, "NavigationManager.executeFromDataAccess: wrong call");
            return eventCode;
        }
        case 1: {
            for (int attempt = 0; attempt < 2; ++attempt) {
                try {
                    pendingHandler.post();
                    eventCode = 196609;
                    break;
                }
                catch (RecordStoreFullException e) {
                    eventCode = 196611;
                    Logger.logErrorWith("executeFromDataAccess RecordStoreFullException", e);
                    break;
                }
                catch (SecurityException e) {
                    eventCode = 196612;
                    Logger.logErrorWith("executeFromDataAccess SecurityException", e);
                    break;
                }
                catch (CertificateException e) {
                    eventCode = 196614;
                    Logger.logErrorWith("executeFromDataAccess CertificateException", e);
                    break;
                }
                catch (IOException e) {
                    eventCode = 196613;
                    Logger.logErrorWith("executeFromDataAccess IOException", e);
                    continue;
                }
                catch (RuntimeException e) {
                    dataErrorMessage = e.getMessage();
                    Logger.logErrorWith("executeFromDataAccess RuntimeException 1", e);
                    break;
                }
                catch (Exception e) {
                    Logger.logErrorWith("executeFromDataAccess Exception 1", e);
                    dataErrorMessage = e.getMessage();
                    continue;
                }
                catch (Throwable t) {
                    RequestHandler.clearObjects();
                    RequestHandler.flushStorage();
                    dataErrorMessage = t.getMessage();
                    Logger.logErrorWith("executeFromDataAccess Throwable 1", t);
                    break;
                }
            }
            return eventCode;
        }
        case 6:
        case 7: {
            if (dataState == 6) {
                pendingCallback.prevPage();
            } else {
                pendingCallback.nextPage();
            }
        }
        case 4: {
            pendingScreenBody.setModel(pendingScreen);
            return 196609;
        }
        case 2:
        case 3: {
            try {
                dataResult = conditionHandler.checkCondition(pendingArg, pendingEvent);
                eventCode = 196609;
            }
            catch (RecordStoreFullException e) {
                eventCode = 196611;
            }
            catch (SecurityException e) {
                eventCode = 196612;
            }
            catch (Exception e) {
                Logger.logErrorWith("executeFromDataAccess Exception 2", e);
                dataErrorMessage = e.getMessage();
            }
            catch (Throwable t) {
                RequestHandler.clearObjects();
                RequestHandler.flushStorage();
                dataErrorMessage = t.getMessage();
                Logger.logErrorWith("executeFromDataAccess Throwable 2", t);
            }
            return eventCode;
        }
        }
        Logger.logError(new StringBuffer().append("NavigationManager.executeFromDataAccess: unexpected state:").append(dataState).toString());
        return eventCode;
    }

    public static void resetInProgressTimer() throws RuntimeException {
        if (dataState == 5) {
            throw new RuntimeException("NavigationManager.resetInProgTimer: canceling DA");
        }
        instance.resetWaitTimer();
    }

    public static void setErrorText(String text) {
        errorText = text;
    }

    public static void setBacklight(int duration) {
        javax.microedition.lcdui.Display.getDisplay(instance.vemail).flashBacklight(duration);
    }

    public final void showNotify() {
        paused = false;
    }

    public final void hideNotify() {
        paused = true;
    }
    public static final int EVENT_WAIT_TIMEOUT = 0x40001;
}
