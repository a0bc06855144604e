// Stand-in for the MIDlet's back-end mail service (not the real service): one message in a user's
// inbox or sent list, with its attachments.
package mailstub;

import java.util.ArrayList;
import java.util.List;

public final class Mail {
    public String id = "", from = "", fromName = "", subject = "", text = "";
    /** Unix seconds; the client's newest-first sort key. */
    public long date;
    public final List<String> to = new ArrayList<>(), cc = new ArrayList<>(), bcc = new ArrayList<>();
    public final List<Part> attachments = new ArrayList<>();
    /** Owned address the copy was delivered to; "" for a sender's copy. */
    public String deliveredTo = "";
    /** Id of the message this one replies to (ar) or forwards (a), "" if neither. */
    public String replyTo = "", forwardOf = "";
    /** The mb attribute of the mc request ("deliver,sent"). */
    public String mb = "";
    /** Handed to the device in an ml answer (reset by a profile log-in, which wipes the device). */
    public boolean listed;
    /** Opened with me. */
    public boolean read;

    public int count(String type) {
        int n = 0;
        for (Part p : attachments) if (p.type.equals(type)) n++;
        return n;
    }

    public Part part(String id) {
        for (Part p : attachments) if (p.id.equals(id)) return p;
        return null;
    }

    public Part attach(String type, String name, byte[] data) {
        Part p = new Part();
        p.id = Integer.toString(attachments.size() + 1);
        p.type = type;
        p.name = name;
        p.data = data;
        attachments.add(p);
        return p;
    }

    /** A recipient's copy: same content, no bcc list, not yet listed or read. */
    public Mail copy() {
        Mail m = new Mail();
        m.from = from;
        m.fromName = fromName;
        m.subject = subject;
        m.text = text;
        m.date = date;
        m.to.addAll(to);
        m.cc.addAll(cc);
        m.replyTo = replyTo;
        m.forwardOf = forwardOf;
        m.mb = mb;
        for (Part p : attachments) m.attach(p.type, p.name, p.data);
        return m;
    }

    /** An attachment: type t (text), a (audio), i (image) or x (other); data is the raw file. */
    public static final class Part {
        public String id, type, name;
        public byte[] data;
    }
}
