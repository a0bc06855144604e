package unnamed;

/**
 * Request to login/sync/register, defined by the constructor's request code.
 * The session is reset before posting, and the settings store is updated from
 * the response.
 */
public final class LoginRequest extends RequestHandler {

  // Save the user name and password sent in the <ln> tag
  private void saveCredentials() {
    // The value comes from postData, so it is the tag as sent with its placeholders already
    // replaced; it runs only when postData is set.
    String lnTag = findLnTag();
    if (lnTag != null) {
      PersistentStore.setGlobal("$un$", StringUtil.getAttributeValue(lnTag, "un"));
      PersistentStore.setGlobal("$pw$", StringUtil.getAttributeValue(lnTag, "pw"));
    }
  }

  /**
   * Constructor for login/sync/register
   */
  public LoginRequest() {
    // The no-argument form uses request code 101, which takes the default template with neither
    // <u/> nor <cc/>.
    this(101);
  }

  /**
   * Constructor for login/sync/register
   */
  public LoginRequest(int requestCode) {
    // Codes 102 and 104 add <u/> to the sync tag, 103 adds <cc/>, and every other code uses the
    // bare template. The last argument is true only for 103.
    super(
        requestCode,
        (requestCode == 102 ||
            requestCode == 104) ?
          "<ln un=\"$un$\" pw=\"$pw$\" vg=\"t\" $regdays$><sync s=\"$device$\" t=\"0\" ta=\"VUUM\"><u/><ss t=\"d\"><s name=\"id\" value=\"$device$\" /><s name=\"payer\" value=\"$payer$\" /><s name=\"app\" value=\"Vemail 2.0\" /><s name=\"mem\" value=\"$mem$\" /><s name=\"pstore\" value=\"$ps$\" /><s name=\"version\" value=\"$ver$\" /><s name=\"build\" value=\"$bname$\" /></ss></sync></ln>" :

        requestCode == 103 ?
          "<ln un=\"$un$\" pw=\"$pw$\" vg=\"t\" $regdays$><sync s=\"$device$\" t=\"0\" ta=\"VUUM\"><cc/><ss t=\"d\"><s name=\"id\" value=\"$device$\" /><s name=\"payer\" value=\"$payer$\" /><s name=\"app\" value=\"Vemail 2.0\" /><s name=\"mem\" value=\"$mem$\" /><s name=\"pstore\" value=\"$ps$\" /><s name=\"version\" value=\"$ver$\" /><s name=\"build\" value=\"$bname$\" /></ss></sync></ln>" :

          "<ln un=\"$un$\" pw=\"$pw$\" vg=\"t\" $regdays$><sync s=\"$device$\" t=\"0\" ta=\"VUUM\"><ss t=\"d\"><s name=\"id\" value=\"$device$\" /><s name=\"payer\" value=\"$payer$\" /><s name=\"app\" value=\"Vemail 2.0\" /><s name=\"mem\" value=\"$mem$\" /><s name=\"pstore\" value=\"$ps$\" /><s name=\"version\" value=\"$ver$\" /><s name=\"build\" value=\"$bname$\" /></ss></sync></ln>",

        AppConstants.loginPlaceholders,
        requestCode == 103
          );
    // The system attributes must be in place before buildPostData substitutes them, and $regdays$
    // is replaced afterwards, so the trial-days attribute is filled in last.
    putSystemAttributes();
    buildPostData();
    postData = StringUtil.replaceAll(postData, "$regdays$", createDeviceTag());
  }

  /**
   * Create the tag with the trial days
   * 
   * @return
   */
  public static String createDeviceTag() {
    // With 30 trial days this yields `dm="30" `; the trailing space keeps it apart from the tag's
    // closing bracket.
    return StringUtil.replaceAll("dm=\"$texp$\" ",
        "$texp$",
        Integer.toString(Settings.getTrialDays()));
  }


  /**
   * The session is reset on every post, so each login, sync or register starts without a prior
   * session ID.
   */
  public final boolean doPost() throws Exception {

    // Reset session first
    sessionId = null;

    // Login and sync clear the caches
    if (handlerType == 102 || handlerType == 104) {
      // The flag is true only for 102, so 104 clears the caches in a different way.
      CommandHandler.clearCaches(handlerType == 102);
      clearObjectCache();
    }

    boolean ok = super.doPost();

    // With trial days set and the account not cancelled, follow up with request 103
    if (ok && (handlerType == 102 || handlerType == 104) &&
        Settings.isTrialDaysSet() && !getSettings().isCancelled()) {

      // The follow-up runs only after a successful 102 or 104. If it fails, its error replaces
      // this handler's error and success is set to false.
      RequestHandler r = RequestHandler.makeHandler(103, RequestHandler.callback);
      if (!(ok = r.post())) {
        errorMessage = r.errorMessage;
        errorCode = r.errorCode;
        success = false;
      }
      // The globals are cleared whether or not the follow-up succeeded.
      PersistentStore.clearGlobals();
    }
    return ok;
  }


  // Parse the response into the settings store
  public final void parseResponse() throws Exception {
    // If success is set but the code is not 101 to 104, settings stays null and null is stored
    // under "Settings".
    Settings settings = null;
    super.parseResponse();
    if (success) {
      switch (handlerType) {
        case 101:
          settings = createSettingsStore();
          break;

         // Expected text is <ln tag + content
        case 102:
        case 104: {
          // Retrieve extended line tag + content
          String lnTag = findLnTag();
          if (Logger.debugMode) {
            // The sent <ln> tag is prefixed to the response body below so that the request's own
            // attributes are parsed as well.
            Logger.assertTrue(lnTag != null, "<ln tag not found in: " + postData);
          }

          // Capture response attributes
          {
            settings = getSettings();
            // All fields are cleared first, so no value from an earlier account survives a new
            // login.
            settings.clearAllFields();
            String xml = lnTag + responseBody;
            settings.parseAttributes(xml);
            settings.store();
          }
        }
          break;

        case 103: {
          // This call's result is unused; createSettingsStore fetches the settings again.
          getSettings();
          settings = createSettingsStore();
          settings.setAccountList(responseBody);
          settings.store();
        }
        break;
      }

      // Put the Settings store to indicate login occurred
      putObject("Settings", settings);
    }
  }


  /**
   * Find extended <ln> tag
   */
  private String findLnTag() {
    String lnTag = null;
    if (postData != null) {
      int lnTagStart = postData.indexOf("<ln");
      // This assumes postData contains "<ln"; if not, indexOf returns -1 and substring throws.
      lnTag = postData.substring(lnTagStart, postData.indexOf(">", lnTagStart + 1));
    }
    return lnTag;
  }


  public final void finishRequest() throws Exception {
    // The settings and credentials are updated only when an error message is set; without one this
    // method does nothing.
    if (errorMessage == null) return;
    createSettingsStore();
    // Update authentication settings if indicated
    if (handlerType == 102) {
      // Store updated authentication
      saveCredentials();
    }
  }


  /**
   * Copy the "ex", "cl" and "s" response header attributes into the settings
   * 
   * @throws Exception
   */
  private Settings createSettingsStore() throws Exception {
    String val;
    Settings settings = getSettings();
    // The "cl" and "s" values are copied, and the store written, only when "ex" is present and not
    // empty.
    if (!StringUtil.isEmpty(val = StringUtil.getAttributeValue(responseHeader, "ex"))) {
      settings.setAttribute("ex", val);
      settings.setAttribute("cl", StringUtil.getAttributeValue(responseHeader, "cl"));
      settings.setAttribute("s", StringUtil.getAttributeValue(responseHeader, "s"));
      settings.store();
    }
    return settings;
  }
}
