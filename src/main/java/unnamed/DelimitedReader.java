package unnamed;

/**
 * A class for handling strings that are delimited with some marker.
 * Provides a simple way to handle delimited strings where
 * (1) delimiter can be multiple chars long; (2) optionally
 * terminated by final delimiter.
 * Instances are not thread-safe.
 */
public final class DelimitedReader  {

    public String text;
    public int position = 0;

    public String delimiter;
    public boolean endsWithDelimiter;


    /**
     * Constructor.
     */
    public DelimitedReader(String s, String delim) {
        if (StringUtil.isEmpty(s)) {
            throw new IllegalArgumentException("str null/empty");
        }
        if (StringUtil.isEmpty(delim)) {
            throw new IllegalArgumentException("delim null/empty");
        }
        this.text = s;
        this.delimiter = delim;
        this.endsWithDelimiter = this.text.endsWith(this.delimiter);
    }


    /**
     * Count number of delimited parts in this string.
     */
    public int countParts() {
        // For example, "a;b;" with delimiter ";" gives 2 parts, and "a;b" also gives 2. A final
        // delimiter does not add an empty part.
        int count = 0;
        int start = 0;
        int pos = this.text.indexOf(this.delimiter, start);
        while (pos != -1) {
            int next = pos + this.delimiter.length();
            if (next < this.text.length()) {
                ++count;
                start = next;
                pos = this.text.indexOf(this.delimiter, start);
            }
            else {
                // if ends with delimiter, there is
                // no empty string remaining
                break;
            }
        }
        ++count;
        return count;
    }


    /** @return true if there are more delimited parts */
    public boolean hasMoreParts() {
        // The reader is exhausted once position reaches the end of the text. Position is moved to
        // the end when the closing delimiter is skipped.
        if (this.position < this.text.length()) {
            return true;
        }
        return false;
    }


    /**
     * @return next part (minus the delimiter)
     */
    public String nextPart() {
        if (!hasMoreParts()) {
            return null;
        }
        String part = null;
        // An empty part between two adjacent delimiters is returned as "".
        int next = this.text.indexOf(this.delimiter, this.position);
        if (next == -1) {
            // if not found, case is delimited string ends WITHOUT closing delimiter
            part = this.text.substring(this.position);
            this.position = this.text.length();
        }
        else {
            part = this.text.substring(this.position, next);
            this.position = next + this.delimiter.length();
            // For example, with "a;b;", the shortcut fires after reading "b", whose delimiter is the
            // terminal one; with "a;;", "a" is read first and then the empty last part.
            if (this.endsWithDelimiter) {
                int expectedPosition = this.text.length() - this.delimiter.length();
                if (next == expectedPosition) {
                    // case where current part is very last; ignore the terminal delimiter
                    this.position = this.text.length();
                }
            }
        }
        return part;
    }


    public static void _touch() { }
}
