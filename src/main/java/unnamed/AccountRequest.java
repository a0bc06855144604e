/*
 * Builds the XML request body for email-account operations selected by the numeric handler type,
 * then processes the server reply. The constructor calls buildPostData, which fills $...$
 * placeholders from PersistentStore globals and current settings and prepends an XML declaration.
 * On success, parseResponse stores the returned account in settings, caches it under "Account",
 * records the default-account attribute and clears all globals. On failure, finishRequest copies
 * the incoming and outgoing server settings from the reply back into the placeholder globals.
 */
package unnamed;

public final class AccountRequest
    extends RequestHandler {
    /**
     * Holds the single key "Account", the same key that parseResponse uses with putObject and that
     * case 206 reads with getObject.
     */
    public static final Object[] ACCOUNT_ARGS;

    public AccountRequest() {
        this(201);
    }

    /**
     * handlerType must be assigned before buildPostData runs, because the switch there selects the
     * template from it.
     */
    public AccountRequest(int n) {
        this.handlerType = n;
        this.buildPostData();
    }

    public final void buildPostData() {
        // This default template is used only by code 203; codes 204 and 205 replace it before
        // falling through.
        String xmlTemplate =
                "<um da=\"$da$\" ><ea a=\"$yn$\" s=\"$lnka$\" pw=\"$epw$\" qw=\"t\" t=\"q\" /></um>";
        switch (this.handlerType) {
            case 201: {
                // The entered password $epw$ is copied into the incoming-server password slot
                // $ispw$ before the keys are expanded.
                PersistentStore.setGlobal("$ispw$",
                                          PersistentStore.getGlobal("$epw$"));
                this.postData =
                        RequestHandler.expandKeys("<um da=\"$lnka$\" ><ea a=\"$yn$\" s=\"$lnka$\" pw=\"$epw$\" qw=\"t\" t=\"q\" pc=\"$pc$\" /></um>",
                        AppConstants.emailAccountPlaceholders);
                break;
            }
            case 202: {
                PersistentStore accountInfo;
                // The default account's "s" attribute becomes $da$; with no default account,
                // $lnka$ is used instead.
                if ((accountInfo = RequestHandler.getSettings().
                     getDefaultAccount()) != null) {
                    PersistentStore.setGlobal("$da$",
                                              accountInfo.getAttribute("s"));
                } else {
                    PersistentStore.setGlobal("$da$", PersistentStore.getGlobal("$lnka$"));
                }
                this.postData =
                        RequestHandler.expandKeys("<um da=\"$da$\" ><ea a=\"$yn$\" s=\"$lnka$\" t=\"g\" c=\"2\" pc=\"$pc$\" ><ei t=\"p\" uri=\"$ish$\" un=\"$isun$\" pw=\"$ispw$\" a=\"$lnka$\" p=\"t\" e=\"$ise$\" pt=\"$ispt$\" /><ei t=\"s\" uri=\"$osh$\" un=\"$osun$\" pw=\"$ospw$\" a=\"$lnka$\" p=\"t\" e=\"$ose$\" pt=\"$ospt$\" /></ea></um>",
                        AppConstants.emailAccountPlaceholders);
                break;
            }
            // 204 and 205 swap in a template with full server entries and no pc attribute, then
            // fall through into the 203 code.
            case 204:
            case 205: {
                xmlTemplate =
                        "<um da=\"$da$\" ><ea a=\"$yn$\" s=\"$lnka$\" t=\"g\" c=\"2\" ><ei t=\"p\" uri=\"$ish$\" un=\"$isun$\" pw=\"$ispw$\" a=\"$lnka$\" p=\"t\" e=\"$ise$\" pt=\"$ispt$\" /><ei t=\"s\" uri=\"$osh$\" un=\"$osun$\" pw=\"$ospw$\" a=\"$lnka$\" p=\"t\" e=\"$ose$\" pt=\"$ospt$\" /></ea></um>";
            }
            case 203: {
                // Only 203 copies the password, since 204 and 205 also reach this block.
                if (this.handlerType == 203) {
                    PersistentStore.setGlobal("$ispw$",
                                              PersistentStore.getGlobal("$epw$"));
                }
                // The settings attribute "da" replaces $da$ before expandKeys fills the remaining
                // placeholders.
                String xml =
                        RequestHandler.getSettings().getAttribute("da");
                xml =
                        StringUtil.replaceAttribute(xmlTemplate, "$da$", xml);
                this.postData =
                        RequestHandler.expandKeys(xml, AppConstants.emailAccountPlaceholders);
                break;
            }
            case 206: {
                // Code 206 needs an account already cached under "Account"; its "s" attribute
                // becomes the requested default.
                AccountInfo accountInfo = (AccountInfo)
                    RequestHandler.getObject("Account");
                Logger.
                    assertTrue(accountInfo != null,
                               "Account in object cache can't be null");
                this.postData =
                        StringUtil.replaceAttribute("<um da=\"$defact$\" />",
                                                    "$defact$",
                                                    accountInfo.
                                                    getAttribute("s"));
                break;
            }
            default:
                Logger.assertTrue(false,
                                  new StringBuffer().append("Unrecognized request code: ").
                                  append(this.handlerType).toString());
        }
        this.postData = StringUtil.addXmlDeclaration(this.postData);
    }

    public final void parseResponse() throws Exception {
        super.parseResponse();
        if (this.success) {
            Settings settings = RequestHandler.getSettings();
            // The account XML is the reply from the first "<ea" onward.
            String accountXml =
                    StringUtil.substringFrom(this.responseBody, "<ea");
            switch (this.handlerType) {
                // Code 206 only changes the default, so no account is added or cached.
                case 206: {
                    break;
                }
                default: {
                    AccountInfo accountInfo = new AccountInfo(accountXml);
                    settings.addAccount(accountInfo);
                    RequestHandler.putObject("Account", accountInfo);
                }
            }
            // Set after the account is replaced: replacing the default account picks a new default.
            settings.setAttribute("da",
                                  StringUtil.
                                  getAttributeValue(this.responseBody,
                                                    "da"));
            settings.store();
            RequestHandler.putObject("Settings", settings);
            // Globals are cleared only after a successful store, so the placeholders filled for
            // this exchange do not leak into the next request.
            PersistentStore.clearGlobals();
        }
    }

    public final void finishRequest() throws Exception {
        super.finishRequest();
        if (!this.success) {
            String accountXml;
            // A failed reply without an "<ea" element leaves the globals untouched.
            if ((accountXml =
                 StringUtil.substringFrom(this.responseBody, "<ea")) == null) {
                return;
            }
            AccountInfo accountInfo;
            RecordSettings incoming =
                    (accountInfo =
                     new AccountInfo(accountXml)).getIncoming();
            for (int i = 0; i < AppConstants.emailAccountPlaceholders.length; ++i) {
                String value;
                if ((value =
                     incoming.getAttributeMapped(AppConstants.emailAccountPlaceholders[i]))
                    != null) {
                    PersistentStore.setGlobal(AppConstants.emailAccountPlaceholders[i],
                                              value);
                }
            }
            RecordSettings outgoing = accountInfo.getOutgoing();
            // This runs after the incoming loop, so when both sides map the same placeholder, the
            // outgoing value is the one kept.
            for (int i = 0; i < AppConstants.emailAccountPlaceholders.length; ++i) {
                String value;
                if ((value =
                     outgoing.getAttributeMapped(AppConstants.emailAccountPlaceholders[i]))
                    != null) {
                    PersistentStore.setGlobal(AppConstants.emailAccountPlaceholders[i],
                                              value);
                }
            }
        }
    }

    public static void _touch() {
    }

    static {
        ACCOUNT_ARGS = new Object[] {
            "Account"};
    }

}
