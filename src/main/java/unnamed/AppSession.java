/*
 * Holds one lazily created session that, on initialization, loads numbered configuration
 * definitions and copies them into the static settings of Logger, RequestHandler, Settings,
 * Display and AudioPlayer. It keeps one set of definitions for looking up screen ids by name.
 * initSession must run before the sid getters, since getSid asserts that serviceDefs is set. reset
 * drops both the definitions and the instance, so the next getInstance builds a fresh object that
 * needs initializing again.
 */
package unnamed;

public final class AppSession extends RequestHandler {

    public static AppSession instance;
    public DefInfos serviceDefs;

    public static AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
        }
        return instance;
    }

    public static void initSession() throws Exception {
        getInstance().initialize();
    }

    public static void reset() {
        if (instance != null) {
            instance.serviceDefs = null;
            instance = null;
        }
    }

    /**
     * Returns the int stored under the given name in serviceDefs; each public getter below passes
     * one fixed key.
     */
    private int getSid(String servicename) {
        Logger.assertTrue(serviceDefs != null, "getSID: mSDefs=null");
        return serviceDefs.getAttributeInt(servicename);
    }

    public final int getStartSid() {
        return getSid("startsid");
    }

    public final int getMainSid() {
        return getSid("mainsid");
    }

    public final int getHelpSid() {
        return getSid("helpsid");
    }

    public final int getServerErrorSid() {
        return getSid("svrerrsid");
    }

    public final int getClientErrorSid() {
        return getSid("clierrsid");
    }

    public final int checkSession() {
        return getSid("expsid");
    }

    /**
     * Any exception from the lookup, including a null serviceDefs before initialization, is logged
     * and turned into a null result.
     */
    public final ScreenDef findServiceDef(int sid) {
        ScreenDef sdef = null;
        try {
            sdef = serviceDefs.getSDef(sid);
        } catch (Exception ex) {
            Logger.logErrorWith("findSdef " + sid + ":", ex);
        }
        return sdef;
    }

    public static void loadSettings(DefInfos defs) throws Exception {
        // The given definitions become the shared instance even when null; a null argument skips
        // every numbered setting and only configures audio with wav defaults.
        DefInfos.instance = defs;
        if (defs != null) {
            // Reset all setting to default
            Settings.resetDefaults();
            Logger.level = DefInfos.getIntOrDefault(100, Logger.level);

            Logger.maxValueLength = DefInfos.getIntOrDefault(101, Logger.maxValueLength);
            Logger.logEnabled = DefInfos.getBoolOrDefault(102, Logger.logEnabled);
            Logger.verbose = DefInfos.getBoolOrDefault(103, Logger.verbose);
            Logger.debugMode = DefInfos.getBoolOrDefault(104, Logger.debugMode);
            Logger.quietMode = DefInfos.getBoolOrDefault(105, Logger.quietMode);
            Logger.maxBytes = DefInfos.getIntOrDefault(197, Logger.maxBytes);
            Logger.storeEnabled = DefInfos.getBoolOrDefault(198, Logger.storeEnabled);
            // These fall back to fixed literals, so each load without the entry sets them back to
            // those literals.
            RequestHandler.singleByteRead = DefInfos.getBoolOrDefault(111, false);
            RequestHandler.userAgentDisabled = DefInfos.getBoolOrDefault(112, false);
            RequestHandler.payer = DefInfos.getStringOrDefault(132, "self");
            Settings.betaDays = DefInfos.getIntOrDefault(130, Settings.betaDays);
            Settings.trialDays = DefInfos.getIntOrDefault(131, Settings.trialDays);
            Settings.maxMessages = DefInfos.getIntOrDefault(141, Settings.maxMessages);
            Settings.maxCacheEntries = DefInfos.getIntOrDefault(142, Settings.maxCacheEntries);
            Settings.maxListMessages = DefInfos.getIntOrDefault(151, Settings.maxListMessages);
            Settings.pageSize = DefInfos.getIntOrDefault(152, Settings.pageSize);
            Settings.maxCacheSize = DefInfos.getIntOrDefault(140, Settings.maxCacheSize);
            Settings.enabled = DefInfos.getBoolOrDefault(180, Settings.enabled);
            Settings.maxRetrieveTime = DefInfos.getIntOrDefault(128, Settings.maxRetrieveTime);
            Settings.reservedSize = DefInfos.getIntOrDefault(195, Settings.reservedSize);
            Settings.version = DefInfos.getIntOrDefault(190, Settings.version);
            Settings.dirty = DefInfos.getBoolOrDefault(191, Settings.dirty);
            Settings.productionHost = DefInfos.getBoolOrDefault(214, false);
            // Uses productionHost read on the line above, so these two steps must stay in this
            // order.
            RequestHandler.serverHost = RequestHandler.getConfig(Settings.productionHost
                    ? "VG_Host_Name_Prod" : "VG_Host_Name_Dev");
            Settings.reserved = DefInfos.getIntOrDefault(215, 0);
            Display.keyboardMode = DefInfos.getIntOrDefault(212, 0);

            Display.deleteOnRightKey = DefInfos.getBoolOrDefault(213, false);
            Display.useCharsWidth = DefInfos.getBoolOrDefault(181, false);
        }
        String format, recordType, fallback, mediaType, encoding;
        if (defs == null) {
            format = "wav";
            fallback = "wav";
            mediaType = "audio/x-wav";
            encoding = "none";
            recordType = null;
        } else {
            // Absent entries come through as null and are passed to AudioPlayer.configure as null.
            format = DefInfos.getStringOrDefault(124, null);
            fallback = DefInfos.getStringOrDefault(125, null);
            mediaType = DefInfos.getStringOrDefault(126, null);
            encoding = DefInfos.getStringOrDefault(123, null);
            recordType = DefInfos.getStringOrDefault(129, null);
        }
        AudioPlayer.configure(format, fallback, mediaType, encoding, recordType);
    }

    private boolean initialize() throws Exception {
        Logger.info("Initializing Vemail");

        resetState();

        // Definitions 84 carry the configuration and are applied first; the results for 82 and 83
        // are not kept here.
        loadSettings(DefInfos.create(84));
        DefInfos.create(82);
        DefInfos.create(83);
        serviceDefs = DefInfos.create(81);

        Display.initFonts(RequestHandler.getSettings().getAttributeInt("fntsz") != 0);

        Display.getInstance().updateMetrics();
        // The return value is always true, and initSession ignores it.
        success = true;
        return true;
    }

    public static void _touch() {}
}
