/*
 * Gathers the application's shared constant tables in one interface, so any class can read them by
 * name or by implementing it. Name lists cover environment, MIDlet and system property attributes,
 * handler type codes, folder names and sets of $...$ placeholder keys. Field tables come in pairs:
 * a key array and a mapping table whose rows hold four cells, field key, placeholder, mandatory
 * flag "y" and default value, and key arrays such as profileFieldKeys list the keys of their
 * table's leading rows in the same order. Rows with a null key only name a placeholder, so adding
 * or reordering a key means changing both arrays of a pair together.
 */
package unnamed;

public interface AppConstants {

    // VG environment attribute names
    public static final String[] vgEnvNames = {
        "VG_Host_Name_Dev",       "VG_Host_Name_Prod",    "VG_Gateway",     "VG_User_Agent",          "VG_App_Env",     "VG_Device",
        "VG_Deploy_Env",          "VG_App_Version",       "VG_App_Version_Full", "VG_Build_Num",      "VG_Build_Time",  "VG_Build_Name",
        "VG_Log_url"
    };

    // midlet attribute names with values in MIDlet Suite JAD/Manifest
    public static final String[] midletAttributeNames = {
        "MIDlet-Name",          "MIDlet-Vendor",          "MIDlet-Version",         "MIDlet-Data-Size",           "MIDlet-Jar-Size",
        "MIDlet-Jar-URL",       "MIDlet-Permissions",     "MIDlet-Permissions-Opt", "MicroEdition-Profile",       "MicroEdition-Configuration"
    };

    // system property names
    public static final String[] systemPropertyNames = {
        "microedition.platform",                "microedition.configuration",               "microedition.hostname",        "microedition.encoding",
        "microedition.locale",                  "microedition.profiles",                    "microedition.pim.version",     "microedition.io.file.FileConnection.version",
        "microedition.media.version",           "supports.audio.capture",                   "audio.encodings" 
    };

    /**
     * Has the same length as sessionErrorCodes, index for index; as written both messages pair
     * with code 2.
     */
    public static final String[] sessionErrorMessages = {
        "Session Has Expired",
        "User Is Not Authorized"
    };

    public static final int[] sessionErrorCodes = { 2, 2 };
    public static final String[] sectionNames = {
        "sdefs", "helpinf", "miscinf", "configinf"
    };
    // request handler types
    public static final int[] handlerTypes = {
        101, 102, 103, 104, 201, 202, 203, 204, 205, 206,
        301, 302, 303, 304, 305, 401, 404, 402, 403,
        801, 802, 803, 804, 806, 501, 601, 701, 702,
        1525, 1526, 1527, 1501, 1502, 1503, 1504, 1505, 1506, 1507,
        1523, 1508, 1512, 1513, 1514, 1515, 1519, 1520, 1521, 1522, 1524,
        9999, 1529, 1530, 1531, 1532, 1533,
        8002, 8003, 8004, 8005, 8006, 8008, 8009, 8010, 8011, 8012, 8013
    };

    public static final String[] folderNames = {
        "Inbox", 
        "Trash",
        "image",
        "audio",
        "audiomsg", 
        "msgcache"
    };
    /**
     * emptyValue is null, so every table cell written as emptyValue is a null reference, the same
     * as a literal null elsewhere here; readers have to test such cells for null, not for an empty
     * string.
     */
    public static final String emptyValue = null;
    public static final String[] audioFormats = { "amr", "qcp", "wav" };
    /**
     * The full capture query used off the phone, where recordings are always wav.
     */
    public static final String nonPhoneAudioEncoding = "encoding=pcm";
    /**
     * Four command codes, in the order shown.
     */
    public static final int[] standardCommandCodes = { 2, 5, 7, 3 };
    /**
     * The last three keys, obj, ch and def, also appear in fieldAttributeNames, and the first two
     * of them make up objChannelKeys.
     */
    public static final String[] formKeys = {
        "chkid", "chkevt", "audevt", "trans", "hnd", "nowrap", "tmout", "nohist",
        "obj", "ch", "def"
    };

    public static final String objChannelKeys[] = { "obj", "ch" };

    public static final String fieldAttributeNames[] = {
        "maxsz", "intyp", "nodef", "req", "opt", "reqtyp", "min", "max",
        "lreq", "reqid", "obj", "ch", "lout", "def"
    };
    /**
     * Every login placeholder also appears in placeholderSetB, which adds name, security, PIN and
     * card placeholders and ends with the same six trailing entries from $mem$ to $bname$.
     */
    public static final String loginPlaceholders[] = {
        "$un$", "$pw$", "$mem$", "$ps$", "$device$", "$payer$", "$ver$", "$bname$"
    };
    public static final String placeholderSetB[] = {
        "$fn$", "$mn$", "$ln$", "$un$", "$pw$", "$sq$", "$sa$", "$npin$", "$rs$",
        "$cardnum$", "$cardtyp$", "$expmon$", "$expyr$", "$cardname$", "$cardsec$",
        "$cczip$", "$mem$", "$ps$", "$device$", "$payer$", "$ver$", "$bname$"
    };
    /**
     * The $is...$ and $os...$ entries are the placeholders named in proxyFieldMappings and
     * outgoingProxyMappings, and $lnka$ and $yn$ are the ones named in linkStatusMappings.
     */
    public static final String emailAccountPlaceholders[] = {
        "$yn$", "$lnka$", "$epw$", "$pc$", "$ish$", "$isun$", "$ispw$", "$ise$", "$ispt$",
        "$osh$", "$osun$", "$ospw$", "$ose$", "$ospt$"
    };
    /**
     * $cmax$ is the placeholder profileFieldMappings gives the cmax key, with default 300;
     * nextIdMappings names it too.
     */
    public static final String syncPlaceholders[] = {
        "$mem$", "$ps$", "$device$", "$cmax$"
    };

    public static final String selectionPlaceholders[] = { 
        "$selact$", "$delids$", "$delcids$"
    };

    /**
     * $ertyp$ and $ertim$ are null-key rows of profileFieldMappings with defaults a and 45000;
     * $eract$ also starts messageListPlaceholders.
     */
    public static final String fetchPlaceholders[] = { 
        "$eract$", "$ertyp$", "$ertim$", "$mem$", "$ps$"
    };

    public static final String messageListPlaceholders[] = { 
        "$eract$", "$mids$", "$nm$", "$ts$", "$mem$"
    };

    /**
     * Both entries are null-key rows of profileFieldMappings, and $from$ is also the placeholder
     * for the f key in messageFieldMappings.
     */
    public static final String fromPlaceholders[] = {
        "$from$", "$da2$"
    };

    /**
     * Ends with $mem$ and $ps$, the same pair found in loginPlaceholders, syncPlaceholders and
     * fetchPlaceholders.
     */
    public static final String mediaPlaceholders[] = {
        "$selmid$", "$selaid$", "$atype$", "$afmt$", "$icd$", "$ih$", "$iw$", "$mem$", "$ps$"
    };

    /**
     * Each row pairs a code string with its label; the sq row in profileFieldMappings defaults to
     * code 1, the first question.
     */
    public static final String securityQuestions[][] = {
        { "1", "Pet's Name?" }, { "2", "Mother's Maiden Name?" }, { "3", "Place Of Birth?" }
    };

    /**
     * Rows pair a card type code with its label, in the same layout as securityQuestions.
     */
    public static final String cardTypes[][] = {
        { "1", "VISA" }, { "2", "MasterCard" }, { "3", "American Express" }, { "4", "Discover" }
    };

    /**
     * Reading a code by the digit rule: 212 is type, reply, all, giving Type Reply All, while the
     * forward rows end in 0, none.
     */
    public static final String replyActionTypes[][] = {
        // digit 1: 1=speak, 2=type;  digit 2: 1=reply, 2=forward;  digit 3: 1=sender, 2=all, 0=none
        { "111", "Speak Reply" }, { "112", "Speak Reply All" }, { "211", "Type Reply" },
        { "212", "Type Reply All" }, { "120", "Speak Forward" }, { "220", "Type Forward" }
    };

    public static final String incomingServerTypes[] = {
        "p",
        "i"
    };
    public static final String outgoingServerTypes[] = {
        "s"
    };
    /**
     * A subset of profileFieldKeys in the same relative order, ending with ex, s and cl.
     */
    public static final String accountFieldKeys[] = {
        // account and user data, field keys
        "un", "pw", "fn", "mn", "ln", "sq", "sqd", "sa", "da", "n", "ex", "s",
        "cl"
    };

    /**
     * The eight card keys, which also sit at indexes 30 to 37 of profileFieldKeys in the same
     * order.
     */
    public static final String cardFieldKeys[] = {
        // credit card data, field keys
        "nc", "ct", "cn", "em", "ey", "vc", "bz", "bp"
    };

    /**
     * Index-aligned with the first 49 rows of profileFieldMappings: each key here equals cell 0 of
     * the row at the same index.
     */
    public static final String profileFieldKeys[] = {
        // profile fields, field keys
        "un", "pw", "fn", "mn", "ln", "sq", "sqd", "sa", "da", "n",
        "rqln", "fntsz", "maxmsg", "cmax", "maxcache", "maxratio", "mcthresh",
        "rs", "bex", "tex", "ts1", "ts2", "ex", "s", "cl", "tmp1", "tmp2",
        "tmp3", "tmp4", "tmp5", "nc", "ct", "cn", "em", "ey", "vc", "bz",
        "bp", "lm", "numunr", "maxrtime", "pgsz", "logsz", "rsvdsz", "curab",
        "lowprof", "mlmsg", "ssid", "st"
    };
    /**
     * Rows 0 to 48 carry the keys of profileFieldKeys; the 20 rows after them have no key and only
     * name a placeholder, two with defaults ($ertyp$ a, $ertim$ 45000). Placeholders do not always
     * echo the key, for example n maps to $numea$ and ex to $svrex$, so lookups must go through
     * this table. rs is mandatory with default n, and numunr has no placeholder.
     */
    public static final String[][] profileFieldMappings = {
        // id mapping, mandatory, default
        { "un", "$un$", null, null }, { "pw", "$pw$", null, null }, { "fn", "$fn$", "y", null },
        { "mn", "$mn$", "y", null }, { "ln", "$ln$", "y", null }, { "sq", "$sq$", "y", "1" }, { "sqd", "$sqd$", "y", null },
        { "sa", "$sa$", "y", null }, { "da", "$da$", "y", null }, { "n", "$numea$", "y", null },
        { "rqln", "$rqln$", null, "2" }, { "fntsz", "$fntsz$", null, "0" }, { "maxmsg", "$maxmsg$", null, "300" },
        { "cmax", "$cmax$", null, "300" }, { "maxcache", "$maxcache$", null, "20" },
        { "maxratio", "$maxratio$", null, "50" }, { "mcthresh", "$mcthresh$", null, "100" }, { "rs", "$rs$", "y", "n" },
        { "bex", "$bexp$", null, null }, { "tex", "$texp$", null, null }, { "ts1", "$ts1$", null, null },
        { "ts2", "$ts2$", null, null }, { "ex", "$svrex$", null, null }, { "s", "$svrsub$", null, null },
        { "cl", "$cancel$", null, null }, { "tmp1", "$tmp1$", null, null }, { "tmp2", "$tmp2$", null, null },
        { "tmp3", "$tmp3$", null, null }, { "tmp4", "$tmp4$", null, null }, { "tmp5", "$tmp5$", null, null },
        { "nc", "$cardname$", null, null }, { "ct", "$cardtyp$", null, null }, { "cn", "$cardnum$", null, null },
        { "em", "$expmon$", null, null }, { "ey", "$expyr$", null, null }, { "vc", "$cardsec$", null, null },
        { "bz", "$cczip$", null, null }, { "bp", "$ccpostal$", null, null }, { "lm", "$nummsg$", null, null },
        { "numunr", null, null, null }, { "maxrtime", "$maxrtime$", null, null }, { "pgsz", "$pgsz$", null, null },
        { "logsz", "$logsz$", null, null }, { "rsvdsz", "$rsvdsz$", null, null }, { "curab", "$curab$", null, null },
        { "lowprof", "$lowprof$", null, null }, { "mlmsg", "$mlmsg$", null, null }, { "ssid", "$ssid$", null, null },
        { "st", "$st$", null, null }, { null, "$expyr2$", null, null }, { null, "$cardnum2$", null, null },
        { null, "$payer$", null, null }, { null, "$carddesc$", null, null }, { null, "$betaleft$", null, null },
        { null, "$svrleft$", null, null }, { null, "$trialeft$", null, null }, { null, "$expdays$", null, null },
        { null, "$exptyp$", null, null }, { null, "$daysleft$", null, null }, { null, "$appstat$", null, null },
        { null, "$ertyp$", null, "a" }, { null, "$ertim$", null, "45000" }, { null, "$from$", null, null },
        { null, "$username$", null, null }, { null, "$alias$", null, null }, { null, "$defact$", null, null },
        { null, "$subj2$", null, null }, { null, "$da2$", null, null }, { null, "$maxrtime2$", null, null }
    };
    /**
     * The single key ea, which messageFieldMappings maps to $acct$.
     */
    public static final String[] emailAccountKeys = {
        // email account profile fields, field keys
        "ea"
    };
    /**
     * Index-aligned with the first four rows of linkStatusMappings.
     */
    public static final String[] statusKeys = {
        // account status fields, field keys
        "s", "a", "rs", "c"
    };
    /**
     * Only s and a name placeholders; rs and c have a key but no placeholder, and no row has a
     * mandatory flag or default.
     */
    public static final String linkStatusMappings[][] = {
        // id mapping, default value mapping
        { "s", "$lnka$", emptyValue, emptyValue },
        { "a", "$yn$", emptyValue, emptyValue },
        { "rs", emptyValue, emptyValue, emptyValue },
        { "c", emptyValue, emptyValue, emptyValue },
        { emptyValue, "$defact$", emptyValue, emptyValue },
        { emptyValue, "$lnka1$", emptyValue, emptyValue }
    };
    public static final String[] extraIdKeys = {
        // extra message id fields, field keys
        "ei"
    };
    /**
     * Index-aligned with both proxyFieldMappings and outgoingProxyMappings, which share these ten
     * keys in this order.
     */
    public static final String proxyFieldKeys[] = {
        // proxy profile data, field keys
        "a", "t", "p", "uri", "un", "pw", "pt", "e", "rs", "v"
    };
    /**
     * Every row is mandatory and none has a default; t, p, rs and v have no placeholder.
     * outgoingProxyMappings matches it row for row except that its placeholders use the $os...$
     * names in place of $is...$.
     */
    public static final String proxyFieldMappings[][] = {
        // id mapping, mandatory, default
        { "a", "$lnka$", "y", null },
        { "t", null, "y", null },
        { "p", null, "y", null },
        { "uri", "$ish$", "y", null },
        { "un", "$isun$", "y", null },
        { "pw", "$ispw$", "y", null },
        { "pt", "$ispt$", "y", null },
        { "e", "$ise$", "y", null },
        { "rs", null, "y", null },
        { "v", null, "y", null }
    };
    public static final String outgoingProxyMappings[][] = {
        // id mapping, mandatory, default
        { "a", "$lnka$", "y", null },
        { "t", null, "y", null },
        { "p", null, "y", null },
        { "uri", "$osh$", "y", null },
        { "un", "$osun$", "y", null },
        { "pw", "$ospw$", "y", null },
        { "pt", "$ospt$", "y", null },
        { "e", "$ose$", "y", null },
        { "rs", null, "y", null },
        { "v", null, "y", null }
    };

    /**
     * Alphabetical, as its comment requires, and index-aligned with the first two rows of
     * boxFieldMappings, so a new key goes at its sorted place in both arrays.
     */
    public static final String[] boxKeys = {
        // box keys for tags and mapping arrays, sorted alphabetic!
        "box", "maxmsg"
    };

    /**
     * maxmsg defaults to 300, the same default as the maxmsg row of profileFieldMappings; the last
     * two rows only name placeholders.
     */
    public static final String[][] boxFieldMappings = {
        // id mapping, mandatory, default
        { "box", "$boxnam$", emptyValue, emptyValue },
        { "maxmsg", "$maxmsg$", emptyValue, "300" },
        { emptyValue, "$boxinf$", emptyValue, emptyValue },
        { emptyValue, "$nummsg$", emptyValue, emptyValue }
    };

    public static final String[] messageKeys = {
        // message key for tag
        "m"
    };
    /**
     * Index-aligned with the first 16 rows of messageFieldMappings.
     */
    public static final String[] messageFieldKeys = {
        // message base fields
        "id", "ea", "d", "s", "f", "a", "t", "i", "x", "to", "cc", "bcc",
        "unr", "fn", "ssid", "podcast"
    };
    /**
     * Mandatory rows include a, t, i and x, which have no placeholder; the six trailing null-key
     * rows only name placeholders. $fn$ is shared with the fn row of profileFieldMappings, and
     * $to$, $cc$ and $bcc$ repeat in recipientFieldMappings.
     */
    public static final String[][] messageFieldMappings = {
        // id mapping, mandatory, default
        { "id", "$id$", "y", emptyValue },
        { "ea", "$acct$", emptyValue, emptyValue },
        { "d", "$date$", "y", emptyValue },
        { "s", "$subj$", "y", emptyValue },
        { "f", "$from$", "y", emptyValue },
        { "a", emptyValue, "y", emptyValue },
        { "t", emptyValue, "y", emptyValue },
        { "i", emptyValue, "y", emptyValue },
        { "x", emptyValue, "y", emptyValue },
        { "to", "$to$", "y", emptyValue },
        { "cc", "$cc$", "y", emptyValue },
        { "bcc", "$bcc$", "y", emptyValue },
        { "unr", "$unr$", emptyValue, emptyValue },
        { "fn", "$fn$", emptyValue, emptyValue },
        { "ssid", "$ssid$", emptyValue, emptyValue },
        { "podcast", "$podcast$", emptyValue, emptyValue },
        { emptyValue, "$textcnt$", emptyValue, emptyValue },
        { emptyValue, "$origtxt$", emptyValue, emptyValue },
        { emptyValue, "$hdrdesc$", emptyValue, emptyValue },
        { emptyValue, "$datfmt1$", emptyValue, emptyValue },
        { emptyValue, "$datfmt2$", emptyValue, emptyValue },
        { emptyValue, "$replytyp$", emptyValue, emptyValue }
    };

    public static final String[] contactKeys = {
        // contact message keys for tag and mapping arrays
        "c", "ac"
    };

    public static final String[] phoneKeys = {
        // phone number keys for tag and mapping
        "t", "id", "f", "ph", "p", "cdata"
    };

    /**
     * Index-aligned with attachmentFieldMappings, row for row.
     */
    public static final String[] attachmentKeys = {
        // attachment keys for tag, search and mapping
        "t", "m", "id", "n", "s", "oe", "ce", "txt"
    };

    public static final String[][] attachmentFieldMappings = {
        // id mapping, mandatory, default
        { "t", "$type$", emptyValue, emptyValue },
        { "m", "$m$", emptyValue, emptyValue },
        { "id", "$id$", emptyValue, emptyValue },
        { "n", "$name$", emptyValue, emptyValue },
        { "s", "$size$", emptyValue, emptyValue },
        { "oe", "$oe$", emptyValue, emptyValue },
        { "ce", "$ce$", emptyValue, emptyValue },
        { "txt", "$text$", emptyValue, emptyValue }
    };

    /**
     * The same three rows as the to, cc and bcc rows of messageFieldMappings, all mandatory.
     */
    public static final String[][] recipientFieldMappings = {
        // id mapping, mandatory, default
        { "to", "$to$", "y", emptyValue },
        { "cc", "$cc$", "y", emptyValue },
        { "bcc", "$bcc$", "y", emptyValue }
    };

    public static final String[] contentKeys = {
        "ct", "aid"
    };

    public static final String[] aidKeys = {
        "aid"
    };

    /**
     * Index-aligned with the first two rows of nextIdMappings.
     */
    public static final String[] nextIdKeys = {
        // contact message keys for tag and mapping
        "id", "nxtid"
    };
       
    /**
     * id has no placeholder and nxtid maps to $nxtcid$; the other five rows only name
     * placeholders, $cmax$ among them.
     */
    public static final String[][] nextIdMappings = {
        // id mapping, mandatory, default
        { "id", emptyValue, emptyValue, emptyValue },
        { "nxtid", "$nxtcid$", emptyValue, emptyValue },
        { emptyValue, "$numc$", emptyValue, emptyValue },
        { emptyValue, "$cmax$", emptyValue, emptyValue },
        { emptyValue, "$selcid$", emptyValue, emptyValue },
        { emptyValue, "$upcnt$", emptyValue, emptyValue },
        { emptyValue, "$dwncnt$", emptyValue, emptyValue }
    };

    public static final String[] contactIdKeys = {
        // fields for tags and mapping
        "ci"
    };

    /**
     * Index-aligned with the first 17 rows of contactFieldMappings; id stays first, as its comment
     * says.
     */
    public static final String[] contactFieldKeys = {
        // contact fields for mapping, id first
        "id", "n", "fn", "m", "ln", "e1", "e2", "e3", "mp",
        "hp", "wp", "sms", "mms", "im", "notes", "changed", "ssid"
    };

    /**
     * Rows from id to notes are mandatory, changed and ssid are optional, and the two trailing
     * null-key rows only name placeholders; $ssid$ is shared with the profile and message tables.
     */
    public static final String[][] contactFieldMappings = {
        // id mapping, mandatory, default
        { "id", "$cid$", "y", emptyValue },
        { "n", "$cal$", "y", emptyValue },
        { "fn", "$cfn$", "y", emptyValue },
        { "m", "$cmi$", "y", emptyValue },
        { "ln", "$cln$", "y", emptyValue },
        { "e1", "$ce1$", "y", emptyValue },
        { "e2", "$ce2$", "y", emptyValue },
        { "e3", "$ce3$", "y", emptyValue },
        { "mp", "$cpm$", "y", emptyValue },
        { "hp", "$cph$", "y", emptyValue },
        { "wp", "$cpw$", "y", emptyValue },
        { "sms", "$csm$", "y", emptyValue },
        { "mms", "$cmm$", "y", emptyValue },
        { "im", "$cim$", "y", emptyValue },
        { "notes", "$cnote$", "y", emptyValue },
        { "changed", "$chngd$", emptyValue, emptyValue },
        { "ssid", "$ssid$", emptyValue, emptyValue },
        { emptyValue, "$caddr$", emptyValue, emptyValue },
        { emptyValue, "$selcaddr$", emptyValue, emptyValue }
    };

    /**
     * Alphabetical and index-aligned with entryFieldMappings, whose n row has no placeholder.
     */
    public static final String[] entryKeys = {
        // fields for mapping, sorted alphabetic!
        "id", "n", "tp"
    };

    public static final String[][] entryFieldMappings = {
        // id mapping, mandatory, default
        { "id", "$ceid$", emptyValue, emptyValue },
        { "n", emptyValue, emptyValue, emptyValue },
        { "tp", "$tp$", emptyValue, emptyValue }
    };

    /**
     * The same five keys, in the same order, start sectionIdKeys, which then adds seven keys
     * ending in sid.
     */
    public static final String[] headerKeys = {
        // header keys, UNORDERED
        "objtyp", "cntver", "fmtver", "name", "uri"
    };

    public static final String[] infoKeys = {
        // info keys
        "inf"
    };

    public static final String[] nodeAttributeKeys = {
        "id", "t", "cdata", "n", "v"
    };

    public static final String[] sectionIdKeys = {
        // general section info keys
        "objtyp", "cntver", "fmtver", "name", "uri",
        "helpsid", "svrerrsid", "clierrsid", "startsid", "mainsid", "expsid", "chkupdsid"
    };

    public static final String[] sdefKeys = {
        // sdef key
        "sdef"
    };
    /**
     * A zero-length array, so a loop over it runs no iterations.
     */
    public static final String[] emptyStrings = { };
    /**
     * Every row has a null key, mandatory flag and default, so the table only lists fourteen
     * placeholders with no field to map from; $appstat$ is also a null-key row of
     * profileFieldMappings.
     */
    public static final String[][] statusFieldMappings = {
        { emptyValue, "$prodname$", emptyValue, emptyValue },
        { emptyValue, "$appver$", emptyValue, emptyValue },
        { emptyValue, "$appver2$", emptyValue, emptyValue },
        { emptyValue, "$appstat$", emptyValue, emptyValue },
        { emptyValue, "$maxmem$", emptyValue, emptyValue },
        { emptyValue, "$freemem$", emptyValue, emptyValue },
        { emptyValue, "$maxstor$", emptyValue, emptyValue },
        { emptyValue, "$rmsused$", emptyValue, emptyValue },
        { emptyValue, "$rmsrecs$", emptyValue, emptyValue },
        { emptyValue, "$rmsstors$", emptyValue, emptyValue },
        { emptyValue, "$audfmtsend$", emptyValue, emptyValue },
        { emptyValue, "$audfmtrecv$", emptyValue, emptyValue },
        { emptyValue, "$audenc$", emptyValue, emptyValue },
        { emptyValue, "$audctyp$", emptyValue, emptyValue }

    };

    /**
     * Index-aligned with propertyFieldMappings, row for row.
     */
    public static final String[] propertyKeys = {
        // property keys for mapping
        "n", "v", "p"
    };

    public static final String[][] propertyFieldMappings = {
        // id mapping, mandatory, default
        { "n", "$pname$", emptyValue, emptyValue },
        { "v", "$pval$", emptyValue, emptyValue },
        { "p", "$prop$", emptyValue, emptyValue }
    };
    /**
     * A compile-time constant, so its value is inlined into each class that reads it.
     */
    public static final boolean ready = true;
}
