/*
 * Keeps the persisted "settings" record: profile, card and subscription attributes plus a child
 * list of AccountInfo entries, one of which is marked as the default. Static fields hold tuning
 * values. resetDefaults seeds them, the constructor copies them into new attributes, and
 * applySettings copies stored attributes back after a save or reload. getAttributeMapped turns
 * $...$ keys into derived display text, often by calling itself for other keys. On disk each
 * account is written as three records: the account and its two child settings.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public final class Settings extends PersistentStore {
     
     /**
      * Shared static values. resetDefaults assigns most of them, and applySettings overwrites
      * several from stored attributes.
      */
     public static int betaDays;
     public static int trialDays;
     public static int maxMessages;
     public static int maxCacheEntries;
     public static int maxListMessages;
     
     public static int maxCacheSize;
     public static int reservedSize;
     public static int pageSize;
     public static boolean enabled;
     public static boolean lowProfile;
     public static boolean dirty;
     public static boolean productionHost;
     public static int reserved;
     public static int maxRetrieveTime;
     public static boolean autoFetchAudio;
     /**
      * In-memory only. unreadCount is persisted through "numunr" by saveMetadata and loadMetadata,
      * and lastBoxInfo is appended to the $boxinf$ text.
      */
     public String lastBoxInfo;
     public int unreadCount;
     private static final String TAG_NAME = "u";
     public static final String STORE_NAME = "settings";
     public static int version;
     
     /**
      * When the store is missing, all stores are deleted and a fresh record is written. It takes
      * its values from the static fields as they stand at that moment.
      */
     public static void ensureSettings() throws Exception {
          if (!exists(STORE_NAME)) {
               deleteAll();
               Settings settings = new Settings();
               settings.store();
          }
     }
     
     /**
      * Leaves productionHost, autoFetchAudio, dirty and reserved unchanged; maxRetrieveTime
      * becomes 300.
      */
     public static void resetDefaults() {
          betaDays = 0;
          trialDays = 30;
          maxMessages = 300;
          maxCacheEntries = 20;
          maxListMessages = 20;
          pageSize = 20;
          lowProfile = false;
          maxCacheSize = 300;
          enabled = false;
          maxRetrieveTime = 5 * 60;
          Logger.maxBytes = 0;
          reservedSize = 10 * 1024;
          version = 8;
     }
     
     public static void resetGlobals() {
          resetDefaults();
     }
     
     private static int getBetaDays() { return betaDays; }
     public static final int getTrialDays() { return trialDays; }
     /**
      * A trialDays value of -1 counts as not set.
      */
     public static final boolean isTrialDaysSet() { return trialDays != -1; }
     private static String securityQuestionText(String value) { return StringUtil.lookupPair(AppConstants.securityQuestions, value, 0, 1); }
     /**
      * Columns 0 and 1 of the card table are read in opposite directions by decodeB and encodeB,
      * so one maps to the other and back.
      */
     private static String decodeB(String value) { return StringUtil.lookupPair(AppConstants.cardTypes, value, 0, 1); }
     public static String encodeB(String value) { return StringUtil.lookupPair(AppConstants.cardTypes, value, 1, 0); }
     
     /**
      * Keeps the last two characters of a four-character value; any other length, or null, gives
      * null.
      */
     private static String extractExpiryYear(String value) {
          String result = null;
          if (value == null) {
               result = null;
          } else if (value.length() == 4) {
               result = value.substring(2);
          }
          return result;
     }
     
     /**
      * The ts1 attribute records the creation time in milliseconds, and getBetaLeft counts beta
      * days from it. The remaining attributes copy the current static values.
      */
     public Settings() {
          super(STORE_NAME, AppConstants.profileFieldKeys, AppConstants.emailAccountKeys);
          this.tagName = TAG_NAME;
          this.attrMap = AppConstants.profileFieldMappings;
          this.kind = 1;
          setAttribute("ts1", Long.toString(System.currentTimeMillis()));
          setAttribute("bex", Integer.toString(getBetaDays()));
          setAttribute("tex", Integer.toString(getTrialDays()));
          setAttribute("maxmsg", Integer.toString(maxMessages));
          setAttribute("cmax", Integer.toString(maxCacheSize));
          setAttribute("maxcache", Integer.toString(maxCacheEntries));
          setAttribute("lm", "0");
          setAttribute("numunr", "0");
          setAttribute("maxrtime", Integer.toString(maxRetrieveTime));
          setAttribute("pgsz", Integer.toString(pageSize));
          setAttribute("logsz", Integer.toString(Logger.maxBytes));
          setAttribute("rsvdsz", Integer.toString(reservedSize));
          setAttribute("curab", "0");
          setAttribute("st", productionHost ? "t" : "f");
          this.lastBoxInfo = "";
          this.unreadCount = 0;
     }
     
     /**
      * The text before the first "<ea" holds this record's own fields, and each later "<ea" part
      * becomes one account. For "head<ea A<ea B" countParts is 3, giving two accounts, and the
      * first nextPart skips the head. Without any "<ea" the existing account list is kept.
      */
     public final void parseAttributes(String message) throws javax.microedition.rms.RecordStoreException {
          int subsPos = message.indexOf("<ea");
          String attrs = subsPos == -1 ? message : message.substring(0, subsPos);
          super.setAttributeValues(attrs, AppConstants.accountFieldKeys);
          DelimitedReader reader = new DelimitedReader(message, "<ea");
          int numAccounts = reader.countParts() - 1;
          if (numAccounts > 0) {
               reader.nextPart();
               this.children[0] = new AccountInfo[numAccounts];
               for (int i = 0; i < this.children[0].length; i++) {
                    String subsInfo = reader.nextPart();
                    this.children[0][i] = new AccountInfo(subsInfo);
               }
          }
          refreshAccounts();
     }
     
     /**
      * Applies only the values under cardFieldKeys.
      */
     public final void setAccountList(String list) {
          super.setAttributeValues(list, AppConstants.cardFieldKeys);
     }
     
     public final void clearAccountFields() {
          for (int i = 0; i < AppConstants.cardFieldKeys.length; i++) {
               setAttribute(AppConstants.cardFieldKeys[i], null);
          }
     }
     
     /**
      * Clears account fields, card fields and the child account list; clearAccounts also refreshes
      * "n" and "da".
      */
     public final void clearAllFields() {
          for (int i = 0; i < AppConstants.accountFieldKeys.length; i++) {
               setAttribute(AppConstants.accountFieldKeys[i], null);
          }
          clearAccountFields();
          clearAccounts();
     }
     
     /**
      * Card fields are wiped when the subscription is cancelled or not active. The stored "da"
      * stays the default only if some account's "s" matches it; otherwise the first account
      * becomes default. With no accounts "da" is set to null and "n" to "0". The fallback is
      * picked before sorting, so it follows the earlier list order.
      */
     private void refreshAccounts() {
          if (isCancelled() || !isSubscriptionActive()) {
               clearAccountFields();
          }
          AccountInfo[] accounts = getAccounts();
          int count = accounts == null ? 0 : accounts.length;
          setAttribute("n", "" + count);
          String defaultAccount = null;
          if (count != 0) {
               defaultAccount = getAttribute("da");
               if (defaultAccount != null) {
                    boolean found = false;
                    for (int i = 0; i < accounts.length; i++) {
                         String tsid = accounts[i].getAttribute("s");
                         if (defaultAccount.equals(tsid)) {
                              accounts[i].isDefault = true;
                              found = true;
                         } else {
                              accounts[i].isDefault = false;
                         }
                    }
                    if (!found) {
                         defaultAccount = accounts[0].getAttribute("s");
                         accounts[0].isDefault = true;
                    }
               } else {
                    defaultAccount = accounts[0].getAttribute("s");
                    accounts[0].isDefault = true;
               }
          }
          setAttribute("da", defaultAccount);
          StringUtil.sortByCompare(children[0], true);
     }
     
     /**
      * Returns the number of child accounts.
      */
     public final int getAccountCount() {
          return getChildCount(0);
     }
     
     /**
      * An empty list is reported as null, so callers test null only. The cast needs an
      * AccountInfo[] array, which every assignment of child list 0 in this class provides.
      */
     private AccountInfo[] getAccounts() {
          AccountInfo[] accounts = null;
          PersistentStore[] kids = getChildren(0);
          if (StringUtil.isEmpty(kids)) {
               accounts = null;
          } else {
               accounts = (AccountInfo[]) kids;
          }
          return accounts;
     }
     
     /**
      * Linear scan for the account whose "s" equals "da"; null when "da" is unset or nothing
      * matches.
      */
     public final AccountInfo getDefaultAccount() {
          AccountInfo result = null;
          String defTsid = getAttribute("da");
          if (defTsid == null) {
               result = null;
          } else {
               AccountInfo[] accounts = getAccounts();
               if (accounts != null) {
                    for (int i = 0; i < accounts.length; i++) {
                         if (defTsid.equals(accounts[i].getAttribute("s"))) {
                              result = accounts[i];
                              break;
                         }
                    }
               }
          }
          return result;
     }
     
     private void clearAccounts() {
          setChildren(0, null);
          refreshAccounts();
     }
     
     /**
      * Rebuilds the list without every entry whose "s" equals tsid, storing null when none remain.
      * Nothing changes, and no refresh runs, for a null tsid or an empty list.
      */
     public final boolean removeAccount(String tsid) {
          boolean removed = false;
          AccountInfo[] accounts = getAccounts();
          if (tsid != null && accounts != null) {
               Vector vector = new Vector();
               for (int i = 0; i < accounts.length; i++) {
                    if (tsid.equals(accounts[i].getAttribute("s"))) {
                         removed = true;
                    } else {
                         vector.addElement(accounts[i]);
                    }
               }
               AccountInfo[] remain = null;
               if (vector.size() > 0) {
                    remain = new AccountInfo[vector.size()];
                    vector.copyInto(remain);
               }
               setChildren(0, remain);
               refreshAccounts();
          }
          return removed;
     }
     
     /**
      * When findFirstChild returns a match for the new account's "s", that entry is removed first
      * so the value appears once. The new account is appended, then refreshAccounts re-picks the
      * default and sorts.
      */
     public final void addAccount(final PersistentStore s) throws Exception {
          Logger.assertTrue(s != null, "addAccount: AccountInfo is null");
          Logger.assertTrue(s instanceof AccountInfo, "not AccountInfo");
          final AccountInfo ai = (AccountInfo) s;
          AccountInfo[] accounts = getAccounts();
          if (null != findFirstChild(s.getAttribute("s"))) {
               removeAccount(s.getAttribute("s"));
               accounts = getAccounts();
          }
          AccountInfo[] as = null;
          if (accounts == null) {
               as = new AccountInfo[] { ai };
          } else {
               as = new AccountInfo[accounts.length + 1];
               for (int i = 0; i < accounts.length; i++) {
                    as[i] = accounts[i];
               }
               as[accounts.length] = ai;
          }
          setChildren(0, as);
          refreshAccounts();
     }
     
     /**
      * A missing beta count parses as the default 1, so no beta period is not expired; only 0 days
      * left, or a negative value, counts as expired.
      */
     public final boolean isBetaExpired() {
          final String remaining = getBetaLeft();
          final int value = StringUtil.parseIntOrDefault(remaining, 1);
          return (value <= 0);
     }
     
     public final boolean isRegistered() {
          return getAttribute("un") != null;
     }
     
     private boolean hasSubscription() {
          return getAttribute("ex") != null;
     }
     
     private boolean isSubscriptionActive() {
          return "t".equals(getAttribute("s"));
     }
     
     public final boolean isCancelled() {
          return "t".equals(getAttribute("cl"));
     }
     
     /**
      * Three cases: the isSprint path needs only registration, a registered user needs an "ex"
      * expiry, and an unregistered user needs a positive "tex".
      */
     public final boolean isTrialOrBetaActive() {
          if (RequestHandler.isSprint()) {
               return isRegistered();
          } else if (isRegistered()) {
               return hasSubscription();
          } else {
               return getAttributeInt("tex") > 0;
          }
     }
     
     public final boolean isSubscribedNotCancelled() {
          return isSubscriptionActive() && !isCancelled();
     }
     
     /**
      * No definition or stored attribute selects browser-driven subscription, so it is always
      * handled in the application.
      */
     public final boolean isBrowserDriven() {
          return false;
     }
     
     /**
      * An expiry date with "s" not equal to "t" counts as a trial.
      */
     private boolean isTrialActive() {
          return hasSubscription() && !isSubscriptionActive();
     }
     
     private String getServerLeft() {
          return StringUtil.yyyymmddToDays(getAttribute("ex"));
     }
     
     private String getBetaLeft() {
          return getRemainingString("bex", "ts1");
     }
     
     /**
      * The result is whole days left, clamped at 0, or -1 when the day count or start time is
      * missing or not positive. With 30 days and 12 elapsed it gives 18; with 40 elapsed it gives
      * 0.
      */
     private int getRemainingSeconds(String key1, String key2) {
          final int days = getAttributeInt(key1);
          long installTime = StringUtil.parseLongOrDefault(getAttribute(key2), 0L);
          if (days > 0 && installTime > 0) {
               final long now = System.currentTimeMillis();
               final int elapsed = StringUtil.daysBetween(now, installTime);
               final int actualLeft = Math.max(0, days - elapsed);
               return actualLeft;
          }
          return -1;
     }
     
     /**
      * Turns the -1 marker into null and any other count into its decimal text.
      */
     private String getRemainingString(String key1, String key2) {
          final int err = -1;
          final int daysLeft = getRemainingSeconds(key1, key2);
          String result = null;
          if (daysLeft == err) {
               result = null;
          } else {
               result = Integer.toString(daysLeft);
          }
          return result;
     }
     
     /**
      * Checks run in order: unregistered, beta test, no expiry type, active uncancelled
      * subscription, then the trial or cancelled case. In the beta branch a days-left of 0 gives
      * the expired text, and the plural "s" is added only above 1. The subscription branch shows
      * the last four characters of $cardnum$.
      */
     private String getAppStatusText() {
          String result = null;
          result = "No Subscription.";
          String expType = null;
          expType = getAttributeMapped("$exptyp$");
          String card = null;
          if (!isRegistered()) {
               result = "User not registered.";
          } else if ("Beta Test".equals(expType)) {
               String s;
               String expdays = getAttributeMapped("$expdays$");
               int nExpdays = getMappedInt("$daysleft$", 0);
               if (nExpdays == 0) {
                    s = "Expired after a $expdays$-day $exptyp$ period.";
                    s = StringUtil.replaceAll(s, "$expdays$", expdays);
                    result = StringUtil.replaceAll(s, "$exptyp$", expType);
               } else {
                    s = "Expires in $daysleft$ day$plural$ ($expdays$ day $exptyp$).";
                    String sDays = Integer.toString(nExpdays);
                    s = StringUtil.replaceAll(s, "$daysleft$", sDays);
                    s = StringUtil.replaceAll(s, "$expdays$", expdays);
                    s = StringUtil.replaceAll(s, "$exptyp$", expType);
                    String sPlural = nExpdays > 1 ? "s" : "";
                    result = StringUtil.replaceAll(s, "$plural$", sPlural);
               }
          } else if (expType == null) {
               result = "No Subscription.";
          } else if ("Subscription".equals(expType) && !isCancelled()) {
               String s = "Vemail Subscription: Active\nCost: $4.99/month\nNext Auto Renewal: $svrex$\nBilling Card: ...$endcardnum$";
               card = getAttributeMapped("$cardnum$");
               Logger.assertTrue(card != null, "Settings.getAppStatus: card number can't be null");
               int len = card.length();
               String endcard = card.substring(len - 4);
               s = StringUtil.replaceAll(s, "$endcardnum$", endcard);
               result = StringUtil.replaceAll(s, "$svrex$", getAttributeMapped("$svrex$"));
          } else {
               String s = "$exptyp$ $cancl$expiration $svrex$. A Vemail subscription is $4.99 per month.";
               s = StringUtil.replaceAll(s, "$exptyp$", expType);
               String cancl = isCancelled() ? "cancelled by user, " : "";
               s = StringUtil.replaceAll(s, "$cancl$", cancl);
               result = StringUtil.replaceAll(s, "$svrex$", getAttributeMapped("$svrex$"));
          }
          return result;
     }
     
     /**
      * Known keys are derived here, often by calling this method for other keys. Any other key is
      * passed to the superclass, whose result is returned directly.
      */
     public final String getAttributeMapped(String key) {
          String result = null;
          if ("$sqd$".equals(key)) {
               result = securityQuestionText(getAttributeMapped("$sq$"));
          } else if ("$carddesc$".equals(key)) {
               result = decodeB(getAttribute("ct"));
          } else if ("$defact$".equals(key)) {
               AccountInfo ai = getDefaultAccount();
               if (ai != null) {
                    result = ai.getAttribute("s");
               } else {
                    result = null;
               }
          } else if ("$subj2$".equals(key)) {
               // A global $subj2$ value takes precedence; only when it is empty is the subject
               // built from the alias.
               result = PersistentStore.getGlobal(key);
               if (StringUtil.isEmpty(result)) {
                    String s = "Vemail from $alias$";
                    s = StringUtil.replaceAll(s, "$alias$", getAttributeMapped("$alias$"));
                    result = s;
               }
          } else if ("$da2$".equals(key)) {
               String number = null;
               // The account published as "Account" takes precedence over the stored default "da".
               AccountInfo ai = (AccountInfo)RequestHandler.getObject("Account");
               if (ai == null) {
                    number = getAttribute("da");
               } else {
                    number = ai.getAttribute("s");
               }
               result = number;
          } else if ("$username$".equals(key) || "$yn$".equals(key)) {
               // Non-null first, middle and last names are joined with single spaces, and the
               // result goes through trimToNull.
               String f = super.getAttribute("fn");
               String m = super.getAttribute("mn");
               String l = super.getAttribute("ln");
               StringBuffer sb = new StringBuffer();
               sb.append(f == null ? "" : f + " ");
               sb.append(m == null ? "" : m + " ").append(l == null ? "" : l);
               String name = sb.toString();
               name = StringUtil.trimToNull(name);
               result = name;
          } else if ("$alias$".equals(key)) {
               // Without any name parts the alias falls back to the default account's "s" value.
               result = getAttributeMapped("$username$");
               if (result == null) {
                    result = getAttribute("da");
               }
          } else if ("$cardname$".equals(key)) {
               result = super.getAttributeMapped(key);
               if (StringUtil.isEmpty(result)) {
                    result = getAttributeMapped("$username$");
               }
          } else if ("$cardnum2$".equals(key)) {
               // Keeps the last four characters behind twelve asterisks, so "123456789012" becomes
               // "************9012". A value of four or fewer characters is kept whole after the
               // asterisks.
               result = getAttribute("cn");
               if (result != null) {
                    int len = result.length();
                    int count = 4;
                    String end = len <= count ? result : result.substring(len - count, len);
                    result = "************" + end;
               }
          } else if ("$expyr2$".equals(key)) {
               result = extractExpiryYear(getAttribute("ey"));
          } else if ("$svrex$".equals(key)) {
               String exp = getAttribute("ex");
               // An eight-character value in YYYYMMDD order is shown as MM-DD-YYYY; any other
               // length leaves the result null.
               if ((exp != null) && (exp.length() == "YYYYMMDD".length())) {
                    int month = 4;
                    String a = exp.substring(month, month + 2);
                    int day = 6;
                    String b = exp.substring(day, day + 2);
                    String year =  exp.substring(0, 4);
                    String disp = a + "-" + b + "-" + year;
                    result = disp;
               }
          } else if ("$exptyp$".equals(key)) {
               // Precedence: a positive beta count, then a trial, then an expiry date; only when
               // none applies is the superclass mapping used.
               if (getAttributeInt("bex") > 0) {
                    result = "Beta Test";
               } else if (isTrialActive()) {
                    result = "Trial";
               } else if (hasSubscription()) {
                    result = "Subscription";
               } else {
                    result = super.getAttributeMapped(key);
               }
          } else if ("$svrleft$".equals(key)) {
               result = getServerLeft();
          } else if ("$betaleft$".equals(key)) {
               result = getBetaLeft();
          } else if ("$trialeft$".equals(key)) {
               result = isTrialActive() ? getAttributeMapped("$svrleft$") : null;
          } else if ("$expdays$".equals(key)) {
               // Uses the beta day count, or the trial count when beta is 0; a count that is not
               // positive gives null.
               int expdays = getAttributeInt("bex");
               if (expdays == 0) {
                    expdays = getAttributeInt("tex");
               }
               if (expdays > 0) {
                    result = Integer.toString(expdays);
               } else {
                    result = null;
               }
          } else if ("$daysleft$".equals(key)) {
               // Beta days left come first, then trial days, then the days until the server
               // expiry.
               String a = getAttributeMapped("$betaleft$");
               if (a != null) {
                    result = a;
               } else {
                    a = getAttributeMapped("$trialeft$");
                    if (a != null) {
                         result = a;
                    } else {
                         result = getAttributeMapped("$svrleft$");
                    }
               }
          } else if ("$appstat$".equals(key)) {
               result = getAppStatusText();
          } else if ("$mxacc$".equals(key)) {
               result = Integer.toString(DefInfos.getIntOrDefault(143, 20));
          } else if ("$boxinf$".equals(key)) {
               // Gives the unread count, a slash and "lm", followed by lastBoxInfo: 3 unread, "lm"
               // of "12" and an empty lastBoxInfo give "3/12".
               result = Integer.toString(this.unreadCount) + '/' + getAttribute("lm") + this.lastBoxInfo;
          } else if ("$maxrtime2$".equals(key)) {
               String mx = getAttribute("maxrtime");
               // Integer.parseInt throws NumberFormatException when "maxrtime" is missing or not
               // numeric; the constructor and applyLowProfileDefaults both set it.
               int value = Integer.parseInt(mx);
               result = StringUtil.formatMinutes(value);
          } else {
               return super.getAttributeMapped(key);
          }
          return result;
     }
     
     public final void saveMetadata() throws RecordStoreException {
          // The in-memory unread count is written into "numunr" before the superclass saves, so
          // the saved metadata carries it.
          setAttribute("numunr", "" + this.unreadCount);
          super.saveMetadata();
     }
     
     public final boolean loadMetadata() throws Exception {
          boolean retcode = super.loadMetadata();
          // Reads "numunr" back into unreadCount, using 0 when it is absent.
          this.unreadCount = getAttributeInt("numunr", 0);
          return retcode;
     }
     
     public final boolean load() throws Exception {
          super.load();
          // Records come in triples of account, first child settings and second child settings, so
          // record 3*i starts account i. For six records two accounts are rebuilt.
          if (this.records != null) {
               // three records per account: the account and its two child settings
               Logger.assertTrue(this.records.length % 3 == 0, "Not div by 3: " + this.records.length);
               int arrayLen = records.length / 3;
               AccountInfo[] array = new AccountInfo[arrayLen];
               for (int i = 0; i < arrayLen; i++) {
                    final String[] accountValues = StringUtil.bytesToStrings(records[i*3 + 0]);
                    final String[] incomingValues = StringUtil.bytesToStrings(records[i*3 + 1]);
                    final String[] outgoingValues = StringUtil.bytesToStrings(records[i*3 + 2]);
                    final AccountInfo ai = new AccountInfo();
                    ai.setAttributeValues(accountValues);
                    RecordSettings[] rss = new RecordSettings[2];
                    rss[0] = new RecordSettings();
                    rss[1] = new RecordSettings();
                    rss[0].setAttributeValues(incomingValues);
                    rss[1].setAttributeValues(outgoingValues);
                    ai.setChildren(0, rss);
                    array[i] = ai;
               }
               this.setChildren(0, array);
          }
          // records is cleared even when nothing was loaded. refreshAccounts then recomputes the
          // isDefault flags, "n" and "da" from the loaded list.
          this.records = null;
          refreshAccounts();
          return true;
     }
     
     public final boolean store() throws Exception {
          // Refreshing first brings "n" and "da" up to date before they are written.
          this.refreshAccounts();
          AccountInfo[] emailAccounts = this.getAccounts();
          boolean retcode = false;
          this.records = null;
          if (emailAccounts != null) {
               this.records = new byte[emailAccounts.length * 3][];
               for (int i = 0; i < emailAccounts.length; i++) {
                    final PersistentStore[] interfaces = emailAccounts[i].getChildren(0);
                    Logger.assertTrue(interfaces != null, "#ei's null");
                    // Each account must hold exactly two child settings, and either one may be
                    // null, which is serialised as null.
                    Logger.assertTrue(interfaces.length == 2, "#ei's shd be 2 but is " + interfaces.length);
                    this.records[i*3 + 0] = StringUtil.serializeToBytes(emailAccounts[i].getAttributeValues());
                    this.records[i*3 + 1] = StringUtil.serializeToBytes(interfaces[0] == null ? null : interfaces[0].getAttributeValues());
                    this.records[i*3 + 2] = StringUtil.serializeToBytes(interfaces[1] == null ? null : interfaces[1].getAttributeValues());
               }
          }
          // The superclass store runs between beginTransaction and endTransaction, and records is
          // cleared afterwards.
          PersistentStore.beginTransaction(4);
          retcode = super.store();
          PersistentStore.endTransaction(4);
          this.records = null;
          return retcode;
     }
     
     public final boolean save() throws Exception {
          boolean retcode = super.save();
          // Static values are refreshed from the attributes only after a successful save.
          if (retcode) {
               applySettings();
          }
          return retcode;
     }
     
     public final boolean reloadAttributes() throws Exception {
          boolean retcode = super.reloadAttributes();
          // Static values are refreshed only when the reload succeeds.
          if (retcode) {
               applySettings();
          }
          return retcode;
     }
     
     private void applySettings() {
          // Each static field keeps its current value when its attribute is missing.
          maxCacheSize = getAttributeInt("cmax", maxCacheSize);
          maxMessages = getAttributeInt("maxmsg", maxMessages);
          pageSize = getAttributeInt("pgsz", pageSize);
          Logger.maxBytes = getAttributeInt("logsz", Logger.maxBytes);
          reservedSize = getAttributeInt("rsvdsz", reservedSize);
          lowProfile = getAttributeBool("lowprof", lowProfile);
          maxListMessages = getAttributeInt("mlmsg", maxListMessages);
          // The "st" attribute picks between the production and development host settings for
          // RequestHandler.serverHost.
          productionHost = "t".equals(getAttribute("st"));
          final String key = productionHost ? "VG_Host_Name_Prod" : "VG_Host_Name_Dev";
          RequestHandler.serverHost = RequestHandler.getConfig(key);
          if (lowProfile) Logger.clearEntries();
     }
     
     /**
      * Writes the low-profile attributes and applies them at once; they become persistent only
      * when the record is saved.
      */
     public final void applyLowProfileDefaults() {
          setAttribute("cmax", "500");
          setAttribute("maxmsg", "50");
          setAttribute("pgsz", "10");
          setAttribute("logsz", "0");
          setAttribute("lowprof", "t");
          setAttribute("mlmsg", "20");
          setAttribute("maxrtime", "60");
          applySettings();
     }
     
     public final String nextSsid() {
          // Increments the stored counter and returns its new text, so "41" becomes "42".
          int ssid = getAttributeInt("ssid");
          ssid += 1;
          String next = Integer.toString(ssid);
          setAttribute("ssid", next);
          return next;
     }
     
     public static boolean hasMemoryFor(int nMessages, int nEmailFuzz, int nAttachmentSizeTimes3, int headersBytes, int nFavorites) {
          // Runs a collection first so freeMemory includes space that can be reclaimed.
          System.gc();
          long avail = Runtime.getRuntime().freeMemory();
          // rough estimate of the bytes needed
          int totalNeeded = 65 * nMessages + nAttachmentSizeTimes3 * 516 + (46 * nEmailFuzz + nAttachmentSizeTimes3 * 260) + headersBytes + nFavorites;
          boolean hasEnough = totalNeeded < avail;
          if (hasEnough) {
               return hasEnough;
          }  
          
          // with this config flag set, report enough memory anyway
          if (!DefInfos.getBoolOrDefault(196, false)) {
               return hasEnough;
          }
          
          System.gc();
          avail = Runtime.getRuntime().freeMemory();
          hasEnough = true;
          return hasEnough;
     }
     
     public static void _touch() { }
     
}
