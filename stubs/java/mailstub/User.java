// Stand-in for the MIDlet's back-end mail service (not the real service): one registered user with
// profile, trial, e-mail accounts, mailbox and address book, all kept in memory.
package mailstub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class User {
    public final String number;
    public String pin;
    public String fn = "", mn = "", ln = "", sq = "", sa = "", rs = "n";
    /** End of the trial, YYYYMMDD; log-in is refused from that day on. */
    public String ex;
    /** Cancelled with rg en="f" (the trial still runs to its end). */
    public boolean cancelled;
    /** Address of the default e-mail account, null without accounts. */
    public String da;
    public final List<Account> accounts = new ArrayList<>();
    public final List<Mail> inbox = new ArrayList<>();
    public final List<Mail> sent = new ArrayList<>();
    /** Address book: contact id to its fields (n fn m ln e1 e2 e3 mp hp wp sms mms im notes). */
    public final Map<String, Map<String, String>> contacts = new LinkedHashMap<>();

    public User(String number) {
        this.number = number;
    }

    /** The address every user has: number@example.test. */
    public String address() {
        return number + "@" + MailServer.DOMAIN;
    }

    public String displayName() {
        String n = (fn + " " + mn + " " + ln).trim().replaceAll("\\s+", " ");
        return n.isEmpty() ? address() : n;
    }

    public Account account(String addr) {
        for (Account a : accounts) if (a.address.equalsIgnoreCase(addr)) return a;
        return null;
    }

    public boolean owns(String addr) {
        return address().equalsIgnoreCase(addr) || account(addr) != null;
    }

    public Mail mail(String id) {
        for (Mail m : inbox) if (m.id.equals(id)) return m;
        return null;
    }

    /** An e-mail account added with um; in and out hold the ei attributes (a t p uri un pw pt e rs v). */
    public static final class Account {
        public String address, name = "", type = "", rs = "", c = "";
        public final Map<String, String> in = new LinkedHashMap<>();
        public final Map<String, String> out = new LinkedHashMap<>();
    }
}
