// Stand-in for the MIDlet's back-end mail service (not the real service): a lenient reader for the
// XML the client posts and the escaping the client's own attribute parser undoes.
package mailstub;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One element of a request: name, attributes, children and text (CDATA included). */
public final class Xml {
    private static final Pattern NAME = Pattern.compile("^\\s*([\\w:.-]+)");
    private static final Pattern ATTR = Pattern.compile("([\\w:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    public final String name;
    public final Map<String, String> at = new LinkedHashMap<>();
    public final List<Xml> kids = new ArrayList<>();
    public final StringBuilder text = new StringBuilder();

    private Xml(String name) {
        this.name = name;
    }

    /** The attribute's value, "" when it is missing. */
    public String a(String key) {
        String v = at.get(key);
        return v == null ? "" : v;
    }

    public Xml kid(String n) {
        for (Xml k : kids) if (k.name.equals(n)) return k;
        return null;
    }

    public List<Xml> kids(String n) {
        List<Xml> r = new ArrayList<>();
        for (Xml k : kids) if (k.name.equals(n)) r.add(k);
        return r;
    }

    /** Parses the first root element; unbalanced end tags are tolerated. Null when there is none. */
    public static Xml parse(String s) {
        Deque<Xml> open = new ArrayDeque<>();
        Xml root = null;
        int i = 0;
        while (i < s.length()) {
            int lt = s.indexOf('<', i);
            int stop = lt < 0 ? s.length() : lt;
            if (stop > i && !open.isEmpty()) open.peek().text.append(unescape(s.substring(i, stop)));
            if (lt < 0) break;
            if (s.startsWith("<![CDATA[", lt)) {
                int e = s.indexOf("]]>", lt);
                if (e < 0) e = s.length();
                if (!open.isEmpty()) open.peek().text.append(s, lt + 9, e);
                i = e + 3;
                continue;
            }
            if (s.startsWith("<!--", lt)) {
                int e = s.indexOf("-->", lt);
                i = e < 0 ? s.length() : e + 3;
                continue;
            }
            int gt = tagEnd(s, lt);
            String tag = s.substring(lt + 1, gt);
            i = gt + 1;
            if (tag.startsWith("?") || tag.startsWith("!")) continue;
            if (tag.startsWith("/")) {
                String n = tag.substring(1).trim();
                for (Xml x : open) {
                    if (x.name.equals(n)) {
                        while (open.pop() != x) { }
                        break;
                    }
                }
                continue;
            }
            boolean empty = tag.endsWith("/");
            if (empty) tag = tag.substring(0, tag.length() - 1);
            Matcher nm = NAME.matcher(tag);
            if (!nm.find()) continue;
            Xml el = new Xml(nm.group(1));
            Matcher am = ATTR.matcher(tag.substring(nm.end()));
            while (am.find()) el.at.put(am.group(1), unescape(am.group(2) != null ? am.group(2) : am.group(3)));
            if (!open.isEmpty()) open.peek().kids.add(el);
            else if (root == null) root = el;
            else continue;
            if (!empty) open.push(el);
        }
        return root;
    }

    private static int tagEnd(String s, int from) {
        char quote = 0;
        for (int i = from + 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quote != 0) {
                if (c == quote) quote = 0;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return i;
            }
        }
        return s.length() - 1;
    }

    public static String unescape(String s) {
        if (s.indexOf('&') < 0) return s;
        StringBuilder b = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi > i && semi - i <= 10) {
                String e = s.substring(i + 1, semi);
                String r = e.equals("amp") ? "&" : e.equals("lt") ? "<" : e.equals("gt") ? ">"
                        : e.equals("quot") ? "\"" : e.equals("apos") ? "'" : null;
                try {
                    if (r == null && e.startsWith("#x")) r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
                    else if (r == null && e.startsWith("#")) r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
                } catch (IllegalArgumentException ignored) {
                    r = null;
                }
                if (r != null) {
                    b.append(r);
                    i = semi + 1;
                    continue;
                }
            }
            b.append(c);
            i++;
        }
        return b.toString();
    }

    /**
     * Escapes the five entities the client's parser knows; a newline becomes the client's "\n"
     * sequence, since an attribute value ends at the next double quote on its side.
     */
    public static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                case '\r': break;
                case '\n': b.append("\\n"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /** ` k="v"` for each pair whose value is not null, in the given order. */
    public static String attrs(Object... kv) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) b.append(' ').append(kv[i]).append("=\"").append(escape(String.valueOf(kv[i + 1]))).append('"');
        }
        return b.toString();
    }

    /** Text for a CDATA section; the client's reader stops at the first "]]>", so none may occur. */
    public static String cdata(String s) {
        return "<![CDATA[" + s.replace("]]>", "]] >") + "]]>";
    }
}
