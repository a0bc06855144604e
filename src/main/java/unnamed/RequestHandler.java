/*
 * Builds and sends HTTP requests to a gateway server and reads the replies; it also holds the
 * configuration, the session state and the cached persistent domain objects that all handlers
 * share. makeHandler maps a command id to a handler subclass. post or one of the postX methods
 * then makes sure a session exists and sends either a prepared XML string or the serialized
 * content of a PersistentStore. The reply header is parsed into the success, error and session
 * fields. When the error code or message shows a lost session, the handler logs in again once and
 * resends once. Domain objects are created by type number, loaded from storage and cached under a
 * string key, and the static sessionId, serverHost, config and object cache are shared by every
 * instance.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.rms.RecordStoreException;

public class RequestHandler implements AppConstants
{

    public static final Object domainNames[] = {
        "Settings", "Account"
    };
    /**
     * Command id of this handler; makeHandler sets it after construction, and checkSession
     * compares it against the ranges that may run without a session.
     */
    public int handlerType = 0;
    /**
     * XML request template; buildPostData substitutes the global values named in keys into it.
     */
    public String  template;
    public String  keys[];
    /**
     * Prepared request body; when it is non-null, doPost sends it in preference to sourceObject.
     */
    public String  postData;
    public String  responseHeader;
    public String  responseBody;
    /**
     * Object whose content is streamed as the request body in postObjects; doPost falls back to it
     * when postData is null.
     */
    private PersistentStore sourceObject;
    /**
     * Object that reads the HTTP 200 response stream directly, in which case responseBody stays
     * null.
     */
    private PersistentStore targetObject;
    public int     errorCode;
    public String  errorMessage;
    public boolean success = false;
    /**
     * Cleared by the first session retry, so a handler re-logs in and resends at most once.
     */
    public boolean retryAllowed = true;
    public int     responseCode;
    /**
     * Request URL, rebuilt when the reply header names a new host and replaced by the Location
     * header on a 302 or 305 reply.
     */
    public String  url;
    /**
     * Shared cache of domain objects keyed by the strings from objectKey; Hashtable cannot hold
     * null values, so putObject removes a key instead of storing null.
     */
    public static Hashtable objectCache = new Hashtable();
    /**
     * Session id returned by the last successful reply; while it is set, every POST URL gets it
     * appended as a sid query parameter.
     */
    public static String  sessionId;
    public static Hashtable config = new Hashtable();
    public static String  serverHost = null;
    public static String  gateway = null;
    public static String  appEnv = null;
    public static String  deviceName = null;
    public static String  userAgent = null;
    /**
     * Chooses byte-by-byte reading of the response in place of 512-byte block reads.
     */
    public static boolean singleByteRead;
    public static boolean userAgentDisabled;
    /**
     * Screen passed to the most recent makeHandler call; checkSession and retryIfNeeded reuse it
     * for the login handlers they create.
     */
    public static ScreenDef callback;
    private InputStream inputStream;
    private OutputStream outputStream;
    private HttpConnection connection;
    private ByteArrayOutputStream buffer;
    public static String payer;

    /**
     * Keeps the given map as the live config, so reset's config.clear() empties this same map. The
     * user agent template gets its PLATFORM and CONFIG placeholders replaced by the device's
     * system properties; when a property is null, the placeholder is replaced by itself and so
     * stays in the text.
     */
    public static void loadConfig(Hashtable map)
    {
        config = map;
        gateway = (String) map.get("VG_Gateway");
        appEnv = (String) map.get("VG_App_Env");
        String platform = System.getProperty("microedition.platform");
        String conf = System.getProperty("microedition.configuration");
        userAgent = StringUtil.replaceAll((String) config.get("VG_User_Agent"), "PLATFORM", platform == null ? "PLATFORM" : platform);
        userAgent = StringUtil.replaceAll(userAgent, "CONFIG", conf == null ? "CONFIG" : conf);
        // The device name is "J2ME " followed by the platform property, or just "J2ME " when that
        // property is missing.
        deviceName = "J2ME ";
        if (platform != null)
            deviceName += platform;
    }

    /**
     * Drops the session, all cached domain objects and global values, and the configuration, so
     * the next request has to log in again.
     */
    public static void reset()
    {
        sessionId = null;
        clearObjects();
        config.clear();
    }

    /**
     * Always uses plain http, unlike the constructor, which can pick https.
     */
    public static String getBaseUrl()
    {
        return "http://" + serverHost + gateway;
    }

    public String toString()
    {
        return "[" + StringUtil.getSimpleClassName(this) + " " + handlerType + ", " + (postData) + "]";
    }

    /**
     * Targets the current shared host and gateway as a non-secure request.
     */
    public RequestHandler()
    {
        this(serverHost, gateway, false);
    }

    public RequestHandler(String host, String path, boolean secure)
    {
        // Mode 0 always uses https, mode 2 only for secure requests
        url = ((Settings.reserved != 0 && (Settings.reserved != 2 || !secure)) ? "http://" : "https://") + host + path;
    }

    /**
     * The URL is fixed here from serverHost and gateway as they are at construction; a host change
     * in a later reply updates only the url of the handler that received it.
     */
    public RequestHandler(int nType, String doc, String keys[])
    {
        this();
        handlerType = nType;
        template = doc;
        this.keys = keys;
    }

    public RequestHandler(int nType, String doc, String keys[], boolean secure)
    {
        this(serverHost, gateway, secure);
        handlerType = nType;
        template = doc;
        this.keys = keys;
    }

    /**
     * Publishes device and build facts as $-delimited globals, which processKeys and expandKeys
     * can then substitute into text and templates.
     */
    public static void putSystemAttributes()
    {
        PersistentStore.setGlobal("$mem$", Long.toString(Runtime.getRuntime().totalMemory()));
        PersistentStore.setGlobal("$ps$", Long.toString(PersistentStore.getTempSize()));
        PersistentStore.setGlobal("$device$", deviceName);
        PersistentStore.setGlobal("$payer$", payer);
        PersistentStore.setGlobal("$ver$", getConfig("VG_App_Version"));
        PersistentStore.setGlobal("$bname$", getConfig("VG_Build_Name"));
    }

    /**
     * Substitutes each global named in keys into template, then adds an XML declaration; doPost
     * sends the result.
     */
    public void buildPostData()
    {
        postData = StringUtil.addXmlDeclaration(expandKeys(template, keys));
    }

    /**
     * Each args entry names an attribute in the template, and replaceAttribute fills it with the
     * global of the same name. With a null template or null args, the template is returned
     * unchanged.
     */
    public static String expandKeys(String template, String args[])
    {
        if (template == null || args == null)
            return template;
        String s = template;
        for (int i = 0; i < args.length; i++)
            s = StringUtil.replaceAttribute(s, args[i], PersistentStore.getGlobal(args[i]));
        return s;
    }

    /**
     * The static callback is replaced before any handler is built, so it affects all later session
     * checks and retries. Command ids are grouped by hundreds: 1xx login, 2xx account, 3xx
     * register, 4xx sync, 5xx audio, 6xx email fetch, 7xx retrieve, 8xx contact. Any other id
     * listed in AppConstants.handlerTypes gets a generic CommandHandler.
     */
    public static RequestHandler makeHandler(int nCommandId, ScreenDef call)
    {
        callback = call;
        try
        {
            RequestHandler obj = null;
            switch (nCommandId)
            {
                case 101:
                case 102:
                case 103:
                case 104:
                    obj = new LoginRequest(nCommandId);
                    break;

                case 401:
                case 402:
                case 403:
                case 404:
                    obj = new SyncRequest(nCommandId);
                    break;

                case 301:
                case 302:
                case 303:
                case 304:
                case 305:
                case 306:
                    obj = new RegisterTask(nCommandId);
                    break;

                case 601:
                    obj = new EmailFetchTask(nCommandId);
                    break;

                case 701:
                case 702:
                    obj = new RetrieveAction(nCommandId);
                    break;

                case 801:
                case 802:
                case 803:
                case 804:
                case 806:
                    obj = new ContactCommand(nCommandId);
                    break;

                case 501:
                    obj = new AudioRequest(nCommandId);
                    break;

                case 201:
                case 202:
                case 203:
                case 204:
                case 205:
                case 206:
                    obj = new AccountRequest(nCommandId);
                    break;

                default:
                    if (StringUtil.indexOfValue(AppConstants.handlerTypes, nCommandId) != -1)
                        obj = new CommandHandler(nCommandId);
                    else
                        Logger.assertTrue(false, "Unknown handler type: " + nCommandId);
                    break;
            }
            // The subclass constructors receive the id too, but it is assigned again here so every
            // handler reports the requested id.
            obj.handlerType = nCommandId;
            return obj;
        }
        catch (RuntimeException ex)
        {
            Logger.logErrorWith("makeHandler " + nCommandId, ex);
            throw ex;
        }
    }

    public static void flushStorage()
    {
        PersistentStore.collectGarbage();
    }

    public static boolean isPhone()
    {
        if (appEnv != null && appEnv.indexOf("Phone") >= 0)
            return true;
        else
            return false;
    }

    /**
     * Treated as Nokia if either the platform property contains "Nokia" or the VG_Device config
     * value is exactly "Nokia".
     */
    public static boolean isNokia()
    {
        String s;
        if (((s = System.getProperty("microedition.platform")) != null && s.indexOf("Nokia") != -1) || "Nokia".equals(getConfig("VG_Device")))
            return true;
        else
            return false;
    }

    public static boolean isSprint()
    {
        if (getConfig("VG_Device").indexOf("-Sprint") >= 0)
            return true;
        else
            return false;
    }

    public static String getConfig(String key)
    {
        if (key == null)
            return null;
        else
            return (String) config.get(key);
    }

    public static Object getObject(Object key)
    {
        if (key == null)
            return null;
        else
            return objectCache.get(key);
    }

    /**
     * A null key is ignored and a null value removes the entry.
     */
    public static void putObject(Object key, Object value)
    {
        if (key == null)
            return;
        if (value == null)
            objectCache.remove(key);
        else
            objectCache.put(key, value);
    }

    /**
     * Swaps in a new table instead of clearing the old one, so code still holding the old table
     * keeps its contents.
     */
    public static void clearObjectCache()
    {
        objectCache = new Hashtable();
    }

    /**
     * Keeps only the Settings object, which is read before the clear so it survives, and drops
     * every other cached domain object.
     */
    public static void refreshSettings()
    {
        PersistentStore settings = getCachedObject(1);
        objectCache.clear();
        if (settings != null)
            putObject(objectKey(1), settings);
    }

    public static void clearObjects()
    {
        clearObjectCache();
        PersistentStore.clearGlobals();
    }

    /**
     * Returns the cached object if there is one. Otherwise it creates the object by type and loads
     * its stored attributes, and caches it only when reloadAttributes succeeds. Creation or load
     * failures are logged and return null, so callers see null in place of an exception.
     */
    public static PersistentStore getDomainObject(int domain)
    {
        PersistentStore obj;
        if ((obj = getCachedObject(domain)) != null)
            return obj;
        try
        {
            if ((obj = createObject(domain)) == null || !obj.reloadAttributes())
            {
                return null;
            }
            else
            {
                putObject(objectKey(domain), obj);
                return obj;
            }
        }
        catch (Exception ex)
        {
            Logger.logErrorWith("getDomainObjectInternal", ex);
            return null;
        }
    }

    /**
     * Types 1 and 3 share the "Settings" key, so both resolve to the same cached Settings object.
     * Types with no case here, such as 9, 15 or 80 to 999, get a key like "OBJTYPE-9" that is
     * still unique per type.
     */
    public static Object objectKey(int nObjectType)
    {
        switch (nObjectType)
        {
            case 1:
            case 3:
                return "Settings";
            case 2:
                return "Account";
            case 4:
                return "Inbox";
            case 5:
                return "Email";
            case 6:
                return "Audio";
            case 7:
                return "MsgAudio";
            case 10:
                return "MsgCache";
            case 11:
                return "AddrBook";
            case 12:
                return "Contact";
            case 14:
                return "Attachment";
        }
        return "OBJTYPE-" + nObjectType;
    }

    public static PersistentStore getCachedObject(int domain)
    {
        return (PersistentStore) getObject(objectKey(domain));
    }

    /**
     * Returns an unloaded instance; getDomainObject loads it afterwards. Types 11 and 10 first
     * read the Settings object, for the current address book index and the cache size. Types 80
     * through 999 all map to DefInfos with the type number, and any other unknown type yields
     * null.
     */
    public static PersistentStore createObject(int domain)
    {
        switch (domain)
        {
            case 1:
            case 3:
                return new Settings();

            case 2:
                return new AccountInfo();

            case 12:
                return new ContactInfo();

            case 11:
                return new AddressBook("contacts" + getSettings().getAttribute("curab"));

            case 4:
                return new InboxMessageBox(Settings.maxMessages);

            case 5:
                return new Message();

            // Type 7 is the message-audio store: an AudioAttachment over the "audiomsg" store with
            // kind set to 7, while type 6 uses the default AudioAttachment.
            case 7:
                final AudioAttachment audio;
                (audio = new AudioAttachment("audiomsg")).kind = 7;
                return audio;

            case 6:
                return new AudioAttachment();

            case 10:
                return new ContentCache(getSettings().getAttributeInt("maxcache"));

            case 15:
                return new ImageContent();

            case 9:
                return SysInfo.getInstance();
        }
        if (domain >= 80 && domain < 1000)
            return new DefInfos(domain);
        else
            return null;
    }

    /**
     * Reads a mapped attribute from a freshly constructed, unloaded instance; resolveKey uses this
     * when the domain object could not be loaded. Types 10, 13, 14 and all unlisted types,
     * including 3, return null.
     */
    public static String fetchAttribute(String key, int domain)
    {
        switch (domain)
        {
            case 1:
                return new Settings().getAttributeMapped(key);

            case 2:
                return new AccountInfo().getAttributeMapped(key);

            case 12:
                return new ContactInfo().getAttributeMapped(key);

            case 11:
                return new AddressBook("contacts" + getSettings().getAttribute("curab")).getAttributeMapped(key);

            case 4:
                return new InboxMessageBox().getAttributeMapped(key);

            case 5:
                return new Message().getAttributeMapped(key);

            case 7:
            case 6:
                return new AudioAttachment().getAttributeMapped(key);

            case 10:
            case 13:
            case 14:
            default:
                return null;

            case 9:
                return SysInfo.getInstance().getAttributeMapped(key);
        }
    }

    /**
     * Goes through loadDomainObject(1), so the result is the cached Settings or one newly loaded
     * from storage; Logger.assertTrue reports it when the result is null.
     */
    public static final Settings getSettings()
    {
        Settings settings;
        Logger.assertTrue((settings = (Settings) loadDomainObject(1)) != null, "Settings is null");
        return settings;
    }

    public static final AddressBook getAddressBook()
    {
        AddressBook book;
        Logger.assertTrue((book = (AddressBook) loadDomainObject(11)) != null, "AddressBook is null");
        return book;
    }

    /**
     * Builds the address book at the index not currently in use: with curab 0 it opens
     * "contacts1", with curab 1 it opens "contacts0". The book is not loaded or cached here.
     */
    public static final AddressBook createAddressBook()
    {
        final AddressBook book = new AddressBook("contacts" + (1 - getSettings().getAttributeInt("curab")));
        Logger.assertTrue(true, "AddressBook is null");
        return book;
    }

    /**
     * Flips curab between 0 and 1 in the cached Settings and installs the given book under the
     * "AddrBook" key that objectKey(11) uses. The Settings change stays in memory until that
     * object is saved, for example through commitDomainObject.
     */
    public static final void switchAddressBook(AddressBook book)
    {
        final Settings settings;
        (settings = getSettings()).setAttribute("curab", Integer.toString((1 - settings.getAttributeInt("curab"))));
        putObject("AddrBook", book);
    }

    public static final ContactInfo getContact()
    {
        ContactInfo contact;
        Logger.assertTrue((contact = (ContactInfo) loadDomainObject(12)) != null, "Contact is null");
        return contact;
    }

    public static final InboxMessageBox getMessageBox()
    {
        InboxMessageBox box;
        Logger.assertTrue((box = (InboxMessageBox) loadDomainObject(4)) != null, "MessageBox is null");
        return box;
    }

    public static final ContentCache getMessageCache()
    {
        return (ContentCache) loadDomainObject(10);
    }

    public static final ImageContent getFileStore()
    {
        return (ImageContent) loadDomainObject(15);
    }

    public static final AudioAttachment getAudio()
    {
        return (AudioAttachment) loadDomainObject(6);
    }

    public static final AudioAttachment getMsgAudio()
    {
        return (AudioAttachment) loadDomainObject(7);
    }

    public static void showMessage(String text)
    {
        Display.instance.setMessage(text);
    }

    /**
     * Checks the given fields; returns an error text or null when all are valid.
     * Fields sharing a group number are reported together.
     */
    public static String validateFields(Vector fields)
    {
        String error = null;
        Hashtable groups = null;
        if (fields != null)
        {
            for (int i = 0; i < fields.size(); i++)
            {
                Event field;
                int altGroup = (field = (Event) fields.elementAt(i)).getNavigatorAt(9);
                int group;
                if ((group = field.getNavigatorAt(8)) != 0)
                    groups = StringUtil.addToMultiMap(groups, new Integer(group), field);
                else if (altGroup != 0)
                    groups = StringUtil.addToMultiMap(groups, new Integer(altGroup), field);
                else if ((error = ScreenDef.validateField(field, field.label, field.subject)) != null)
                    return error;
            }
            // A group reports an error only when every member fails. For members labelled "Phone:"
            // and "Email:" that are both invalid, the text is "Phone and/or Email must be
            // supplied." If several groups fail, the one enumerated last wins, and Hashtable
            // enumeration order is not fixed.
            if (groups != null)
            {
                Enumeration enumeration = groups.keys();
                while (enumeration.hasMoreElements())
                {
                    Vector members = (Vector) groups.get(enumeration.nextElement());
                    StringBuffer text = new StringBuffer();
                    int failed = 0;
                    for (int i = 0; i < members.size(); i++)
                    {
                        Event field;
                        if (ScreenDef.validateField(field = (Event) members.elementAt(i), field.label, field.subject) != null)
                        {
                            // Colons are removed from the label so it reads naturally inside the
                            // joined sentence.
                            String label = StringUtil.trimToEmpty(StringUtil.replaceAll(field.label, ":", ""));
                            if (text.length() > 0)
                                text.append(" and/or ");
                            text.append(label);
                            failed++;
                        }
                    }
                    String groupError;
                    if (failed < members.size())
                    {
                        groupError = null;
                    }
                    else
                    {
                        text.append(" must be supplied.");
                        groupError = StringUtil.trimToNull(text.toString());
                    }
                    if (groupError != null)
                        error = groupError;
                }
            }
        }
        return error;
    }

    /**
     * Non-positive types are rejected without touching storage. After the save, the whole object
     * cache is dropped, so the next access reloads every domain object from storage.
     */
    public static boolean commitDomainObject(int domain)
        throws Exception
    {
        if (domain <= 0)
            return false;
        PersistentStore obj;
        boolean committed = (obj = loadDomainObject(domain)) == null ? false : obj.save();
        clearObjectCache();
        return committed;
    }

    /**
     * An empty child array is turned into null, so callers need only a null check for "no
     * children".
     */
    public static PersistentStore[] getChildren(int domain, int kind)
    {
        PersistentStore[] items = null;
        PersistentStore obj;
        if ((obj = loadDomainObject(domain)) != null && (items = obj.getChildren(kind)) != null && items.length == 0)
            items = null;
        return items;
    }

    /**
     * Type 3 loads the Settings object, which is cached under the same key as type 1, and then
     * returns its default account instead of the Settings itself.
     */
    public static PersistentStore loadDomainObject(int domain)
    {
        PersistentStore obj;
        if ((obj = getDomainObject(domain)) != null && domain == 3)
            obj = ((Settings) obj).getDefaultAccount();
        return obj;
    }

    /**
     * Command 0 counts as satisfied without creating a handler; other commands are checked by a
     * throwaway CommandHandler with id 9999.
     */
    public static boolean runCommand(int command)
        throws Exception
    {
        if (command == 0)
            return true;
        return new CommandHandler(9999).checkCondition(command, null);
    }

    /**
     * The screen argument is not used; only the field reaches the condition check.
     */
    public static boolean runCommand(int command, ScreenDef screen, Event field)
        throws Exception
    {
        return new CommandHandler(9999).checkCondition(command, field);
    }

    /**
     * Looks up the key in this order: the loaded domain object when domain is positive, then a
     * fresh unloaded instance of that type, then the globals. Domain 0 goes straight to the
     * globals.
     */
    public static String resolveKey(String key, int domain)
    {
        if (key == null)
            return null;
        String value = null;
        if (domain > 0)
        {
            PersistentStore obj;
            value = (obj = loadDomainObject(domain)) != null ? obj.getAttributeMapped(key) : fetchAttribute(key, domain);
        }
        if (value == null)
            value = PersistentStore.getGlobal(key);
        return value;
    }

    public static String processKeys(String text)
    {
        try
        {
            // Domain 0 resolves every token from the globals only; any exception is logged and
            // turns the result into null.
            return processKeys(text, 0);
        }
        catch (Exception ex)
        {
            Logger.logErrorWith(StringUtil.concatNonNull("processKeys '", text, "':"), ex);
            return null;
        }
    }

    // Replaces each $key$ token in the text with its resolved value
    public static String processKeys(String text, int domain)
    {
        // Tokens keep their dollar signs when passed to resolveKey, which matches the global names
        // set in putSystemAttributes such as "$ver$". Tracing "v$ver$!": open is 1 and close is 5,
        // so the output is "v" plus the resolved value, start moves to 6, no further '$' is found,
        // and "!" is appended as the tail.
        if (StringUtil.isEmpty(text))
            return "";
        StringBuffer result = new StringBuffer(text.length());
        int length = text.length();
        int next = 0;
        int start = 0;
        while (next != -1)
        {
            int open;
            // A '$' that is the last character, or one with no closing '$' after it, ends the
            // scan, and the rest of the text from start is copied unchanged by the tail append.
            if ((open = text.indexOf('$', start)) != -1 && open + 1 < length)
            {
                int close;
                if ((close = text.indexOf('$', open + 1)) != -1)
                {
                    String value = StringUtil.trimToEmpty(resolveKey(text.substring(open, close + 1), domain));
                    result.append(text.substring(start, open));
                    result.append(value);
                    next = start = close + 1;
                    continue;
                }
                next = -1;
                continue;
            }
            next = -1;
        }
        // Copies any text after the last replaced token.
        if (start < length)
            result.append(text.substring(start, length));
        return result.toString();
    }

    /**
     * Clears the previous outcome so doPost, and a resend started by retryIfNeeded, begin from a
     * neutral state.
     */
    public boolean post()
        throws Exception
    {
        resetState();
        return doPost();
    }

    /**
     * Prepared postData takes priority over sourceObject.
     */
    public boolean doPost()
        throws Exception
    {
        if (postData != null)
        {
            return postRaw(postData);
        }
        if (sourceObject != null)
            return postObjects(sourceObject, targetObject);
        Logger.assertTrue(true, "Handler.post: nothing to post");
        return false;
    }

    public final void resetState()
    {
        success = false;
        errorMessage = null;
        errorCode = 0;
        responseHeader = null;
        responseBody = null;
    }

    /**
     * A text body is parsed as a reply header. When the target read the stream itself, no body
     * exists, and success comes from HTTP 200 while the target is in a transaction.
     */
    public void parseResponse()
        throws Exception
    {
        if (responseBody != null)
        {
            parseResponseAttributes(responseBody);
            return;
        }
        else {
            if (targetObject != null && targetObject.inTransaction && responseCode == 200)
            {
                success = true;
                return;
            }
        }
    }

    /**
     * 401 and 404 replies carry the raw body as the error message, with errorCode 2 for 401 and 3
     * for 404.
     */
    public final void parseResponseAttributes(String xml)
        throws Exception
    {
        Logger.assertTrue(xml != null, "No response content in parseResponseAttributes");
        if (responseCode == 401 || responseCode == 404)
        {
            success = false;
            errorMessage = xml;
            errorCode = (responseCode == 401)? 2: 3;
            return;
        }
        // The header is the text up to the first '>'. For a body starting with <r t="f" em="Bad"
        // ec="5">, the header is <r t="f" em="Bad" ec="5", success is false, errorMessage is "Bad"
        // and errorCode is 5.
        responseHeader = "";
        int i = 0;
        if ((i = xml.indexOf('>')) != -1)
        {
            responseHeader = xml.substring(0, i);
        }
        String host;
        // When the header names a host that the current URL does not contain, or no host has been
        // learned yet, the shared serverHost is switched and this URL is rebuilt with the same
        // scheme plus the gateway path.
        if (!StringUtil.isEmpty(host = StringUtil.getAttributeValue(responseHeader, "h")) && (serverHost == null || url.indexOf(host) == -1))
        {
            serverHost = host;
            url = (url.startsWith("https://") ? "https://" : "http://") + serverHost + gateway;
        }
        // Success is assumed unless t is exactly "f", so a header without t counts as success.
        success = !("f".equals(StringUtil.getAttributeValue(responseHeader, "t")));
        errorMessage = StringUtil.getAttributeValue(responseHeader, "em");
        errorCode = StringUtil.getIntAttribute(responseHeader, "ec");
        // The session id is only taken from successful replies, so a failed reply leaves the old
        // sessionId in place.
        if (success)
            sessionId = StringUtil.getAttributeValue(responseHeader, "sid");
    }

    /**
     * Runs session check, send, parse and a possible session retry in that order. postData is
     * cleared so that a resend through post() takes the object path.
     */
    public final boolean postObjects(PersistentStore source, PersistentStore target)
        throws Exception
    {
        if (!checkSession())
            return false;
        resetState();
        postData = null;
        this.sourceObject = source;
        targetObject = target;
        executeRequest(HttpConnection.POST, source, target);
        parseResponse();
        retryIfNeeded();
        return success;
    }

    public final boolean postObject(PersistentStore target)
        throws Exception
    {
        if (!checkSession())
            return false;
        resetState();
        sourceObject = null;
        targetObject = target;
        executeRequest(HttpConnection.POST, null, target);
        parseResponse();
        retryIfNeeded();
        return success;
    }

    /**
     * Ends with finishRequest rather than calling retryIfNeeded directly, so a subclass can change
     * what follows a raw post.
     */
    public final boolean postRaw(String data)
        throws Exception
    {
        if (!checkSession())
            return false;
        resetState();
        postData = data;
        targetObject = null;
        sourceObject = null;
        sendRequest(HttpConnection.POST);
        parseResponse();
        finishRequest();
        return success;
    }

    // Obtains a session first, except for handlers that run without one
    private boolean checkSession()
        throws Exception
    {
        // Handler 1506, which obtains the session, and the 101 to 104 and 301 to 306 ranges are
        // sent without a session; every other handler first posts a 1506 handler. On failure, its
        // error is copied and handlerType becomes 101.
        if (sessionId == null && handlerType != 1506
                && !(handlerType >= 101 && handlerType <= 104)
                && !(handlerType >= 301 && handlerType <= 306))
        {
            RequestHandler handler;
            if (!(handler = makeHandler(1506, callback)).post())
            {
                success = false;
                errorMessage = handler.errorMessage;
                errorCode = handler.errorCode;
                handlerType = 101;
                return false;
            }
        }
        return true;
    }

    public void finishRequest()
        throws Exception
    {
        retryIfNeeded();
    }

    public final void retryIfNeeded()
        throws Exception
    {
        // Runs only after a failure whose code or message shows a session problem, and only once
        // per handler. It posts a fresh 1506 handler, takes over that handler's possibly updated
        // URL, and resends through post().
        if (!success && retryAllowed && (shouldRetry(errorMessage, errorCode)))
        {
            retryAllowed = false;
            // obtain a new session, then repeat the request
            RequestHandler handler;
            if (!(handler = makeHandler(1506, callback)).post())
            {
                success = false;
                errorMessage = handler.errorMessage;
                errorCode = handler.errorCode;
                handlerType = 101;
                return;
            }
            url = handler.url;
            post();
        }
    }

    /**
     * A reply counts as a lost session if its code is in sessionErrorCodes or its message contains
     * any of the sessionErrorMessages strings.
     */
    public static boolean shouldRetry(String msg, int ec)
    {
        if (StringUtil.indexOfValue(AppConstants.sessionErrorCodes, ec) != -1)
            return true;
        else if (!StringUtil.isEmpty(msg))
        {
            for (int i = 0; i < AppConstants.sessionErrorMessages.length; i++)
            {
                if (msg.indexOf(AppConstants.sessionErrorMessages[i]) != -1)
                    return true;
            }
        }
        return false;
    }

    public final boolean sendRequest(String method)
        throws Exception
    {
        return executeRequest(method, null, null);
    }

    /**
     * Returns true whenever no exception is thrown; HTTP errors surface as a SyncException from
     * executeAndGetByteResponse.
     */
    public final boolean executeRequest(String method, PersistentStore source, PersistentStore target)
        throws Exception
    {
        responseBody = null;
        setResponseBody(executeAndGetByteResponse(method, source, target), method);
        return true;
    }

    /**
     * A null array, which occurs when the target consumed the stream, leaves responseBody null.
     * Otherwise the bytes are decoded as UTF-8, and the prolog is stripped for POST replies only.
     */
    public final void setResponseBody(byte responsebody[], String method)
        throws Exception
    {
        if (responsebody != null)
        {
            responseBody = new String(responsebody, "UTF-8");
            if (method == HttpConnection.POST)
                responseBody = StringUtil.stripProlog(responseBody);
        }
    }

    public final byte[] getPostBytes()
        throws Exception
    {
        if (postData != null)
            return postData.getBytes("UTF-8");
        else
            return null;
    }

    /**
     * Stream and connection fields are cleared first, so closeResources in the finally block
     * closes only what this call opened.
     */
    public final byte[] executeAndGetByteResponse(String method, PersistentStore source, PersistentStore target)
        throws Exception
    {
        inputStream = null;
        outputStream = null;
        connection = null;
        buffer = null;
        try
        {
            String finalurl = url;
            // GET requests never carry the session id.
            if (sessionId != null && method.equals(HttpConnection.POST))
                finalurl = finalurl + "?sid=" + sessionId;
            connection = (HttpConnection) Connector.open(finalurl);
            Display.resetInProgressTimer();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Cache-Control", "no cache");
            if (!userAgentDisabled)
                connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            // Writes the XML data
            if (method.equals(HttpConnection.POST))
            {
                // A source object streams its own content after declaring its size as
                // Content-Length; otherwise postData bytes are sent, and their byte length, not
                // the character count, becomes Content-Length.
                if (source != null)
                {
                    int contentSize = source.getContentSize();
                    connection.setRequestProperty("Content-Length", Integer.toString(contentSize));
                    outputStream = ((OutputConnection) connection).openOutputStream();
                    source.writeTo(outputStream, this);
                }
                else
                {
                    final byte[] requestBytes;
                    Logger.assertTrue((requestBytes = getPostBytes()) != null, "request data is null for post");
                    connection.setRequestProperty("Content-Length", Integer.toString(requestBytes.length));
                    outputStream = ((OutputConnection) connection).openOutputStream();
                    outputStream.write(requestBytes);
                }
                // The in-progress timer is reset after each network step so a slow but active
                // transfer is not treated as stalled.
                Display.resetInProgressTimer();
                // The request body is closed before getResponseCode, and the field is cleared so
                // closeResources does not close it twice.
                outputStream.close();
                outputStream = null;
            }
            responseCode = connection.getResponseCode();
            Display.resetInProgressTimer();
            // 401 and 404 bodies are read like 200 bodies because parseResponseAttributes turns
            // them into error messages.
            if (responseCode == HttpConnection.HTTP_OK || responseCode == HttpConnection.HTTP_NOT_FOUND || responseCode == HttpConnection.HTTP_UNAUTHORIZED)
                inputStream = ((InputConnection) connection).openInputStream();
            else
            {
                Logger.logError("HTTP Error, response code: " + responseCode);
                String location;
                // A 302 or 305 with a Location header redirects later requests by replacing url,
                // but this request still fails with the exception below.
                if ((responseCode == HttpConnection.HTTP_MOVED_TEMP || responseCode == HttpConnection.HTTP_USE_PROXY) && (location = StringUtil.trimToNull(connection.getHeaderField("Location"))) != null)
                {
                    url = location;
                }
                Logger.logError("Handler.executeAndGetByteResponse: HTTP ERROR " + responseCode);
                inputStream = ((InputConnection) connection).openInputStream();
                final byte buf[] = new byte[512];
                int pos = 0;
                // The error body is logged in 512-byte chunks before the exception is thrown.
                while ((pos = inputStream.read(buf)) != -1)
                {
                    String msg = new String(buf, 0, pos);
                    Logger.logError(msg);
                }
                throw new SyncException("HTTP Error, response code: " + responseCode);
            }
            int i = 0;
            byte[] responseBytes = null;
            // An HTTP 200 reply with a target is read by the target directly and the method
            // returns null; every other reply is buffered into bytes for setResponseBody.
            if (target != null && responseCode == HttpConnection.HTTP_OK)
            {
                target.readFrom(inputStream, this);
            }
            else
            {
                buffer = new ByteArrayOutputStream(512);
                if (singleByteRead)
                {
                    int read = inputStream.read();
                    while (read != -1)
                    {
                        i++;
                        buffer.write(read);
                        read = inputStream.read();
                        // In byte-by-byte mode, the timer is reset once per 64 bytes read.
                        if ((i % 64) == 0)
                        {
                            Display.resetInProgressTimer();
                        }
                    }
                    buffer.close();
                    responseBytes = buffer.toByteArray();
                    buffer = null;
                }
                else
                {
                    final byte buffer[] = new byte[512];
                    while ((i = inputStream.read(buffer)) != -1)
                    {
                        this.buffer.write(buffer, 0, i);
                        Display.resetInProgressTimer();
                    }
                    this.buffer.close();
                    responseBytes = this.buffer.toByteArray();
                    this.buffer = null;
                }
            }
            Display.resetInProgressTimer();
            return responseBytes;
        }
        finally
        {
            closeResources();
        }
    }

    /**
     * Each resource is closed in its own try block, so a failing close is logged without skipping
     * the rest. Every field is set to null afterwards, so repeated calls do nothing.
     */
    private synchronized void closeResources()
    {
        if (buffer != null)
        {
            try
            {
                buffer.close();
            }
            catch (IOException ex)
            {
                Logger.logErrorWith("error when closing mByteArrayOutputStream", ex);
            }
            buffer = null;
        }

        if (inputStream != null)
        {
            try
            {
                inputStream.close();
            }
            catch (Exception ex)
            {
                Logger.logErrorWith("error when closing mInputStream", ex);
            }
            inputStream = null;
        }

        if (outputStream != null)
        {
            try
            {
                outputStream.close();
            }
            catch (Exception ex)
            {
                Logger.logErrorWith("error when closing mOutputStream", ex);
            }
            outputStream = null;
        }

        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (Exception ex)
            {
                Logger.logErrorWith("error when closing mConnection", ex);
            }
            connection = null;
        }

    }

    /**
     * Lets a caller supply the reply text directly, with the same prolog stripping as a POST
     * reply.
     */
    public final void setResponseText(String text)
    {
        responseBody = StringUtil.stripProlog(text);
    }

    public final void closeConnection()
    {
        closeResources();
    }

    public static void _touch()
    {
    }

    /**
     * Reads the entry under "Attachment", the key objectKey(14) yields; Logger.assertTrue reports
     * a missing entry.
     */
    public static AttachmentItem getSelectedAttachment()
    {
        Object selected;
        Logger.assertTrue((selected = getObject("Attachment")) != null, "getSelectedAttach: objectCache=null");
        return (AttachmentItem) selected;
    }

    /**
     * Reads the entry under "Email", the key used for type 5.
     */
    public static Message getSelectedMessage()
    {
        Object selected;
        Logger.assertTrue((selected = getObject("Email")) != null, "getSelectedMessage: objectCache=null");
        return (Message) selected;
    }

    /**
     * Empties the message cache, the file store, both audio stores and the address book store at
     * the currently unused index.
     */
    public static void resetCaches()
        throws RecordStoreException
    {
        getMessageCache().clearCache();
        getFileStore().reset();
        getAudio().reset();
        getMsgAudio().reset();
        createAddressBook().resetStore();
    }

}
