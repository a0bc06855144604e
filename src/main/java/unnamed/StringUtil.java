/*
 * Collects static helpers for null-tolerant string and array lookups, a small text-based XML
 * reader and writer, compact string and integer serialization, and local-time formatting. The XML
 * helpers work on raw text. Attribute values are found by the pattern ` name="`, unescaped through
 * unescapeXml and written back through escapeXml, so reading and writing agree on the five
 * predefined entities. writeStrings/readStrings and serializeStrings/bytesToStrings are two
 * encode/decode pairs. Both turn null into an empty string on the way out and back into null on
 * the way in. indexOfFrom and substringSync take the buffer's monitor before reading it; the
 * private StringBuffer helpers they call do not, and the only shared mutable state is the static
 * timeBuffer used by formatMinutes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * All members are static, so the class holds no per-instance state.
 */
public final class StringUtil {
  /**
   * readStrings returns this for a zero count, so every such call yields this same
   * zero-length instance.
   */
  private static final String[] emptyStrings = new String[0];

  // XML literals to escape in encoding.
  private static final char[] xmlChars = {
    '&',  '<',    '>',    '"',     '\''
  };
  /**
   * Each entity encodes the character at the same index in xmlChars, so the two arrays must keep
   * the same length and order.
   */
  private static final String[] xmlEntities = { 
    "&amp;", "&lt;", "&gt;", "&quot;", "&apos;"
  };
  
  
  /**
   * Null and "" are treated alike here, and this rule underlies equalsNullSafe, getStringAt and
   * most of the null checks below.
   */
  public static boolean isEmpty(String str) {
    return str==null || str.length()==0;
  }  
  private static boolean isEmpty(byte[] arr) {
    return arr==null || arr.length==0;
  }
  private static boolean isEmpty(int[] arr) {
    return arr==null || arr.length==0;
  }
  private static boolean isEmpty(String[] arr) {
    // A String[] is an Object[], so the cast only selects the overload.
    return isEmpty((Object[])arr);
  }
  public static boolean isEmpty(Object[] arr) {
    return arr==null || arr.length==0;
  }

  // This function indicates if this array has all zeros
  // and if so, returns null.
  //
  public static int[] nullIfAllZero(int[] arr) {
    int i;
    
    // A null or empty array skips the loop and also yields null. The first non-zero element
    // returns the original array itself: {0,0,3} returns the array, while {0,0} returns null.
    if (!isEmpty(arr))
      for (i=0; i<arr.length; i++) 
        if (arr[i]!=0) {
          return arr;
        }
    return null;
  }   

  // This function indicates if this array has all entries
  // null and if so, returns null.
  //
  public static Object[] nullIfAllNull(Object[] arr) {
    int i;
    
    // The same rule for references: {null, "x"} returns the array unchanged, while {null, null}
    // and {} return null.
    if (!isEmpty(arr))
      for (i=0; i<arr.length; i++) 
        if (arr[i]!=null) {
          return arr;
        }
    return null;
  }   

  /**
   * @return true if ix can index a non-empty object array
   */
  private static boolean isValidIndex(Object[] arr, int ix) {
    if (arr == null || arr.length == 0) { return false; };
    // Both bounds are needed because ix may be negative or equal to the length; an array of length
    // 3 accepts only 0, 1 and 2.
    if (ix < 0 || ix >= arr.length) { return false; };
    return true;
  }
  
  /**
   * @return the string at ix or null if none 
   */
  public static String getStringAt(String[] arr, int ix) {
     if (!isValidIndex(arr, ix)) { return null; };
     // An empty string element is also reported as null, so callers see no difference between ""
     // and a missing entry.
     if (isEmpty(arr[ix])) { return null; };
     return arr[ix];
  }
  
  public static int indexOfExact(String[] arr, String val) {
    // Exact mode still compares through equalsNullSafe, so a null val matches the first null or ""
    // element.
    return indexOfMatch(arr, val, true);
  }

  public static int indexOfMatch(String[] searchList, String val, 
                                 boolean exact) {
    int i;
    
    if (searchList==null)
      return -1;
    // Elements are tried in order, each first for equality and then, in non-exact mode, for
    // containing val; the first element to pass either test wins. For example, {"abc","b"}
    // searched non-exactly for "b" returns 0, because "abc" contains "b" before the exact match at
    // 1 is reached.
    for (i=0; i<searchList.length; i++) {
      if (equalsNullSafe(searchList[i], val)) {
        return i;
      } else if (!exact) {
        // Empty values are kept out of the containment test, since every string contains "" and
        // would otherwise match at once.
        if (!isEmpty(val) && !isEmpty(searchList[i]) &&
            searchList[i].indexOf(val) != -1) {
          return i;
        }
      }
    }
    return -1;
  }

  // indexOfStringOrFail: also called getIx1()
  //
  public static final int indexOfOrFail(String[] arry, String val) {
    // Unlike indexOfMatch, this compares with compareTo, so a null val or a null element throws
    // NullPointerException instead of being skipped.
    for(int i=0; i<arry.length; i++) {
      if (val.compareTo(arry[i]) == 0) {
        return i;
      }
    }
    // Reached only when no element matched; if the assertion call returns, the result is 0, which
    // looks the same as a match at index 0.
    Logger.assertTrue(false, "getIx1: missed val");
    return 0;
  }
  
  /**
   * @return the value at atIx, or defIx if the array is null
   * or atIx is out of range.
   */
  public static int getOrDefault(int[] idxArr, int atIx, int defIx) {
    // For example, {5,6} with atIx 1 gives 6, while atIx 2, atIx -1 or a null array gives defIx.
    if (idxArr == null || atIx < 0 || atIx >= idxArr.length) { return defIx; };
    return idxArr[atIx];
  }
  
  public static int indexOfValue(int[] arr, int val) {
    int i;
    
    if (arr==null) {
      return -1;
    }
    // Linear scan; when values repeat, the lowest index is returned.
    for (i=0; i<arr.length; i++) {
      if (arr[i]==val) {
        return i;
      }
    }
    return -1;
  }

  
  public static Object getAt(Object[] array, int ix) {
    if (!isValidIndex(array, ix)) { return null; };
    return array[ix];
  }

  // This function expects a two dimensional array,
  // searches for searchString in each row,
  // then returns result as item in the chosen column.
  // If nothing found it returns null.
  //
  public static String lookupPair(String[][] searchList, String searchStr, 
                                  int oldCol, int newCol) {
    int i;
    String[] item;

    // quick return for absurd condition
    if (searchList == null || isEmpty(searchStr)) { return null; }; 
    if (oldCol < 0 || newCol < 0) { return null; };
    
    for (i=0; i<searchList.length; i++) {
      item = searchList[i];
      if (item == null) { continue; };
      // Rows too short for either column are skipped rather than failing, so ragged tables are
      // allowed.
      if (oldCol >= item.length || 
        newCol >= item.length) { continue; };
      // The first matching row wins. For example, {{"a","1"},{"b","2"}} with searchStr "b", oldCol
      // 0 and newCol 1 returns "2"; swapping the columns maps "2" back to "b".
      if (searchStr.equals(item[oldCol])) {
        return item[newCol];
      }
    }
    return null;
  }
  
  
  /** 
   * @return input but empty rather than null, w/o leading or
   * trailing whitespace
   */
  public static String trimToEmpty(String s) {
    if (s == null) {
       return "";
    } else {
        s = s.trim();
        if (s.length() == 0) {
            return "";
        } else {
            return s;
        }
    }
  }
  
  
  /** 
   * @return String trimmed so as not to equal zero length, empty
   * strings return as null.
   */
  public static String trimToNull(String input) {
      String s = StringUtil.trimToEmpty(input);
      // trimToEmpty already maps null and whitespace-only input to "", so this single test covers
      // all three cases.
      if ("".equals(s)) { 
          return null; 
      } else { 
          return s; 
      }
  }
  
  
  /**
   * @return the substring of input starting at the first occurrence
   * of anchor, or input itself if either is empty or anchor is not found.
   */
  public static String substringFrom(String input, String anchor) {
    // The result keeps the anchor: substringFrom("key=val", "=") returns "=val".
    return substringFromIndex(input, anchor, 0);
  }
  
  private static String substringFromIndex(String input, 
                                           String anchor, 
                                           int ix) {
    if (StringUtil.isEmpty(input)) {
       return input;
    } else if (StringUtil.isEmpty(anchor)) {
       return input;
    } else if (ix >= input.length()) {
       return input;
    }
    // A negative start is clamped to 0 before searching.
    ix = input.indexOf(anchor, (ix >= 0 ? ix : 0));
    if (ix == -1) {
      return input;
    } else {
      return input.substring(ix);
    }
  }
  
  
  /**
   * @return substring upto maxLen chars from the left edge,
   * or null if input is empty or maxLen is less than 1.
   */
  public static String leftSubstring(String input, int maxLen) {
    if (StringUtil.isEmpty(input) || maxLen < 1) {
       return null;
    } else if (maxLen > input.length()) {
       return input;
    } else {
      return input.substring(0, maxLen);
    }
  }
  
  
  // This function replaces all occurances of searchStr
  // with replaceStr in origStr and returns a new string.
  public static String replaceAll(String origStr, String searchStr, String replaceStr) {
    StringBuffer newStr;
    int targetIx;

    // An empty search string returns the input unchanged; without this check, indexOf("") would
    // match at 0 on every pass.
    if (StringUtil.isEmpty(origStr) || StringUtil.isEmpty(searchStr)) { return origStr; };
    
    // If replacement string was passed as null, convert to empty.   
    if (replaceStr==null) {
      replaceStr = "";
    }
    
    // Each pass rebuilds the whole string around the next occurrence and then searches on after
    // the inserted text, which is not searched again. For example, "a-b-c" with "-" and "+"
    // becomes "a+b-c", then "a+b+c", after which the search fails.
    for(targetIx = 0; (targetIx=origStr.indexOf(searchStr, targetIx)) != -1; ) {
      newStr = new StringBuffer(origStr.substring(0,targetIx));
      newStr.append(replaceStr);
      newStr.append(origStr.substring(targetIx+searchStr.length(),origStr.length()));
      origStr = newStr.toString();
      targetIx += replaceStr.length();
    }
    return origStr;
  }

  
  /**
   * Compare two strings, treating null and empty strings as equal
   */
  public static boolean equalsNullSafe(String a, String b) {
    return equalsOptionalCase(a, b, false);
  }

  /**
   * Compare two strings, ignoring case if ignoreCase is true
   */
  public static boolean equalsOptionalCase(String a, String b, boolean ignoreCase) {
    boolean isDeemedEqual = false;
    // Null and "" count as equal to each other, but neither equals a non-empty string.
    if (!StringUtil.isEmpty(a) && !StringUtil.isEmpty(b)) {
      // When the flag is true, both strings are upper-cased before comparing, so "abc" and "ABC"
      // are equal only in that mode.
      if (ignoreCase) {
        a = a.toUpperCase();
        b = b.toUpperCase();
      }
      isDeemedEqual = a.equals(b);
    } else {
      isDeemedEqual = StringUtil.isEmpty(a) && StringUtil.isEmpty(b);
    }    
    return isDeemedEqual;
  }
  
  
  /**
   * Parse a whole number from input into integer value, tolerating
   * any failure reasonably (e.g. nulls/whitespace) and falling 
   * back to defaultValue.
   */

  public static int parseIntOrDefault(String input, int defaultValue) {
    try {
      // trimToEmpty turns null into "", which Integer.parseInt rejects with NumberFormatException,
      // so null, blank, non-numeric and out-of-range input all yield defaultValue. Input such as "
      // 42 " parses to 42.
      return Integer.parseInt(StringUtil.trimToEmpty(input));
    } catch (NumberFormatException ne) {
      return defaultValue;
    }
  }

  
  /**
   * Parse a whole number from input into long integer value, tolerating
   * any failure reasonably (e.g. nulls/whitespace) and falling 
   * back to defaultValue.
   */
  public static long parseLongOrDefault(String input, long defaultValue) {
    try {
      // Same handling as parseIntOrDefault, with the wider long range.
      return Long.parseLong(StringUtil.trimToEmpty(input));
    } catch (NumberFormatException ne) {
      return defaultValue;
    }
  }

  
  /**
   * Put a key / value pair into a map, or remove the key if there is no 
   * value for it.
   * @param map a map to add the key / value to.
   * @param key if this part is null we silently do the right thing and ignore it.
   * @param value if this is preserved if it is non-null, otherwise entry is removed.
   * @return the map
   */
  public static Hashtable putOrRemove(Hashtable map, Object key, Object value) {
    // A null map or key changes nothing, and the same reference, possibly null, is returned.
    if (map != null && key != null) {
      if (value == null) {
        map.remove(key);
      } else {
        map.put(key, value);
      }
    }
    return map;
  }


  /**
   * Add the value to a Vector for a key, creating a new Vector as needed
   */
  public static Hashtable addToMultiMap(Hashtable map, Object key, Object value) {
    if (map == null) {
      // Callers must keep the returned map, because a null map argument is replaced here by a new
      // one.
      map = new Hashtable();
    }
    // Any existing value for key must be a Vector, or this cast throws ClassCastException.
    Vector vec = (Vector)map.get(key);
    if (vec == null) {
      vec = new Vector();
    }
    vec.addElement(value);
    // The put runs for an existing Vector too; it only changes the map when the Vector was just
    // created.
    map.put(key, vec);
    return map;
  }
  
  
  /**
   * @return the number as text wrapped in $ signs.
   */
  public static String encodeInt(int num) {
    // For example, 42 becomes "$42$", which unwrapDollars turns back into "42".
    return wrapInDollars(Integer.toString(num));
  }
  
  
  private static String wrapInDollars(String text) {
    if (text == null) {
      return null;
    }
    return new StringBuffer()
      .append("$")
      .append(text)
      .append("$")
      .toString();
  }
  
  
  /**
   * @return a string without leading/trailing $s as raw text
   * or null if input is empty or doesn't start with $ and end with $.
   */
  public static String unwrapDollars(String text) {
    text = trimToNull(text);
    // Input of length 2 or less is rejected, so "$$" and "$" give null rather than an empty
    // payload.
    if (text == null || text.length() <= 2) {
      return null;
    }
    if (!(text.startsWith("$") && text.endsWith("$"))) {
      return null;
    }
    
    // Exactly one character is dropped at each end, so "$$5$$" yields "$5$".
    return text.substring(1, text.length() - 1);
  }
  
  
  /**
   * Flatten a hashtable into a single array of its keys and values.
   *
   * @return array of string pairs, e.g.
   * { key1, value1, key2, value2, ... }
   */
  public static String[] toFlatArray(Hashtable hash) {
    if (hash == null) {
      return null;
    }
    // Two slots per entry: keys and values alternate in the order the Hashtable enumerates them,
    // which is not insertion order.
    String[] flatArray = new String[hash.size() * 2];
    int i = 0;
    for(Enumeration attrKeys = hash.keys(); attrKeys.hasMoreElements(); ) {
      Object attrName = attrKeys.nextElement();
      Object attrValue = hash.get(attrName);
      // sometimes these are numbers and we want all values to be Strings
      flatArray[i++] = attrName.toString();
      flatArray[i++] = attrValue.toString();
    }
    return flatArray;
  }
  
  
  /**
   * Return a trimmed string consisting of all non-null input
   * parameters.
   */
  public static String concatNonNull(String strA, String strB, String strC) {
    // Nulls become "" before joining, and the joined text is trimmed, so all-null or all-blank
    // input returns null. For example, ("a ", null, " b") gives "a  b".
    return StringUtil.trimToNull(
       (strA == null ? "" : strA) +
       (strB == null ? "" : strB) +
       (strC == null ? "" : strC));
  }
  

  /**
   * Copy all the bytes from in to out.
   * Caller is responsible for closing the input
   * @return the total number copied
   */
  public static int copyStream(InputStream in, OutputStream out) throws Exception {
    // The input is copied in chunks of at most 5120 bytes; a read may return fewer, and only
    // readCount bytes are written each time.
    byte[] byteBuf = new byte[5120];   
    int totalReadCount = 0;

    int readCount;
    for(; (readCount=in.read(byteBuf, 0, byteBuf.length)) != -1; ) {
      // Runs once per chunk, before that chunk is written, so a long copy calls it repeatedly.
      Display.resetInProgressTimer();
      out.write(byteBuf, 0, readCount);
      // The output is flushed per chunk only while Settings.dirty is set; otherwise flushing is
      // left to the stream or the caller.
      if (Settings.dirty) {
        out.flush();
      }
      totalReadCount += readCount;
      // Called after every chunk, not once at the end.
      PersistentStore.collectGarbageNow();
    }
    return totalReadCount;
  }

    
  /**
   * Bubble sort the items using compareItems(): ascending if
   * isReverseSort is true, otherwise descending.
   * 
   * @return the same array, sorted in place.
   */
  public static PersistentStore[] sortByCompare(PersistentStore[] list,
                                                boolean isReverseSort) {
    if (list == null) { return null; }
    PersistentStore swap;
    int size = list.length;
    
    // After each outer pass, the element at mx is in its final place, so the inner range shrinks
    // by one. With isReverseSort true, a pair swaps when the left item compares greater, moving
    // larger items right; with false, it swaps on less-than. A null element throws
    // NullPointerException.
    for (int mx = size-1; mx > 0; mx--) {
      for(int x = 0; x<mx; x++) {
        if ((isReverseSort && 
              list[x].compareItems(list[x+1]) > 0) || 
            (!isReverseSort && 
             list[x].compareItems(list[x+1]) < 0)) {
          swap = list[x];
          list[x] = list[x+1];
          list[x+1] = swap;
        }
      }
    }
    return list;
  }   

  // Utilities below are thread-safe StringBuffer utils.
  
  /**
   * a String in StringBuffer variant of indexOf
   * @return the index of substr at or after fromIx, or -1
   */
  private static int indexOfInBuffer(StringBuffer buffer, String substr, int fromIx) {
    boolean found;
    int charIx, subCharIx;
    // If substr is longer than the buffer, lastPossible is negative and the loop never runs,
    // giving -1. An empty substr matches at fromIx whenever fromIx is at most the buffer length.
    int lastPossible = buffer.length() - substr.length();
    
    int subIx = fromIx;
    for (; subIx <= lastPossible; subIx++) {
      // if buffer is empty, loop won't execute and we mimic
      // pure indexOf return value characteristics (-1)
      found = true;
      // Characters are compared one by one from subIx, and the first mismatch abandons that start.
      // For example, in buffer "abcabd" with substr "abd", start 0 fails at 'c' and start 3
      // matches.
      for (subCharIx = 0, charIx = subIx;
        subCharIx < substr.length(); subCharIx++, charIx++) {
        
        if (substr.charAt(subCharIx) != buffer.charAt(charIx)) {
          found = false;
          break; // for substr chars 
        }
      }
      if (found) {
        return subIx;
      }
    }
    subIx = -1;
    return subIx;
  }
  
  /**
   * @return index in the StringBuffer at which String appears 
   * starting from ix 
   */
  public static int indexOfFrom(StringBuffer buffer, 
                                String substr, int fromIx) {
    // A negative start is rejected here, because the private helper does not check it.
    if (buffer == null || substr == null || fromIx < 0) { 
      return -1; 
    } else synchronized (buffer) { 
        return indexOfInBuffer(buffer, substr, fromIx); 
    }
  }
  
  
  /** 
   * @return true if the StringBuffer ends with endingText
   */
  public static boolean endsWithText(StringBuffer buffer, 
                                     String endingText) {
    if (buffer == null || endingText == null) { return false; };
    if (endingText.length() > buffer.length()) { return false; };
  
    int ix = buffer.length() - endingText.length();
    // The search starts at the only offset where endingText can end the buffer, so a match there
    // means the suffix matches. For example, "abc" with "bc" gives ix 1, the text is found at 1,
    // and the result is true.
    if (indexOfFrom(buffer, endingText, ix) == ix) {
      return true;
    } else {
      return false;
    }
  }
  
  /** 
   * @return the text from ix up to endIx; an endIx of -1 or past the
   * end of the buffer means up to the end.
   */
  private static String substringOf(StringBuffer buffer, int ix, int endIx) {
    int maxLen = buffer.length();
    // An endIx of -1 or beyond the length is clamped to the length, so buffer "hello" with ix 1
    // and endIx -1 copies "ello". Callers must pass an ix no greater than the resulting end.
    endIx = (endIx == -1 || endIx > maxLen ? maxLen : endIx);
    char[] subChars = new char[endIx-ix];
    
    buffer.getChars(ix, endIx, subChars, 0);
    return new String(subChars);
  }
  
  public static String substringSync(StringBuffer buffer,
                                     int ix, int endIx) {
    
    if (buffer != null) {
      synchronized (buffer) {
        // The range check runs inside the lock, so the length it sees is the same one substringOf
        // uses.
        if (ix < 0 || ix >= buffer.length()) { return null; };
        return substringOf(buffer, ix, endIx);
      }
    } else {
      return null;
    }
  }
  
  
  // encoding/decoding XML
  public static String escapeXml(String iOut) {
    if (iOut == null) { return ""; };
  
    // The capacity of length plus 10 leaves some room for entities, each of which turns one
    // character into four to six.
    StringBuffer oOut = new StringBuffer(iOut.length()+10);
    // Each input character is handled once, so the '&' inside a produced entity is never escaped
    // again. For example, a<b&c becomes a&lt;b&amp;c, and null input becomes "".
    for (int i=0; i<iOut.length(); i++) {
      char ch = iOut.charAt(i);
      if (ch == '&') { oOut.append("&amp;"); }
      else if (ch == '<') { oOut.append("&lt;"); }
      else if (ch == '>') { oOut.append("&gt;"); }
      else if (ch == '"') { oOut.append("&quot;"); }
      else if (ch == '\'') { oOut.append("&apos;"); }
      else oOut.append(ch);
    }
    return oOut.toString();
  }
  
  private static String unescapeXml(String input) {
    if (input == null) { return ""; };
    
    StringBuffer encodedText = new StringBuffer(input.length());
    String encodedStr;
    String entity;
    int startIx = 0, ix;
    boolean isEscapedNextchar = false;
    
    // turn "\n" sequences into newlines
    ix = input.indexOf('\\'); 
    while(ix != -1 && ix+1 < input.length()) {
      if (isEscapedNextchar = input.charAt(ix+1) == 'n') {
        encodedText.append(input.substring(startIx, ix));
        encodedText.append('\n');
      } else {
        encodedText.append(input.substring(startIx, ix + 1));
      }
      // After a backslash-n pair, startIx moves past both characters so neither is copied; any
      // other backslash is copied with the text before it.
      startIx = ix + (isEscapedNextchar ? 1 : 0) + 1;
      ix = input.indexOf('\\', startIx);
    }
    // Appends whatever follows the last handled backslash, or the whole input when there is none.
    encodedText.append(input.substring(startIx, input.length()));
    encodedStr = encodedText.toString();

    int ampIx;
    int semiColonIx;
    int prevSemiColonIx = 0;
    ampIx = encodedStr.length();
      
    // The same buffer is emptied and reused for the second pass, which replaces entities.
    encodedText.setLength(0);
    ampIx = encodedStr.indexOf('&');
    // Without any '&', the first-pass result is returned as is.
    if (ampIx == -1) {
      return encodedStr;
    }
      
    while ((ampIx != -1) && prevSemiColonIx < encodedStr.length()) {
      // An entity runs from '&' to the next ';'. The text between the previous entity and this '&'
      // is copied first.
      semiColonIx = encodedStr.indexOf(';', (ampIx + 1));
      Logger.assertTrue((semiColonIx != -1), "no entity semicolon found in: " + encodedStr);
      encodedText.append(encodedStr.substring(prevSemiColonIx, ampIx));
      entity = encodedStr.substring(ampIx, (semiColonIx + 1));
      prevSemiColonIx = semiColonIx + 1;
  
      // Only the five predefined entities are recognised, the same ones escapeXml produces; for
      // example, "x&lt;y" becomes "x<y".
      if ("&amp;".equals(entity)) {
        encodedText.append('&');
      } else if ("&lt;".equals(entity)) {
        encodedText.append('<'); 
      } else if ("&gt;".equals(entity)) { 
        encodedText.append('>'); 
      } else if ("&quot;".equals(entity)) { 
        encodedText.append('\"'); 
      } else if ("&apos;".equals(entity)) {
        encodedText.append('\''); 
      }
  
      ampIx = encodedStr.indexOf('&', semiColonIx);
    }
    // Copies any text after the last entity.
    if (prevSemiColonIx < encodedStr.length()) {
      encodedText.append(encodedStr.substring(prevSemiColonIx));
    }
      
    encodedStr = encodedText.toString();
    
    return encodedStr;
  }
  
   
  // note next 3 procedures much the same
  private static String getAttributeValue(StringBuffer buffer, String attrName) {
    String prefix;
    int valueIx;
    int endIx;
    int prefixIx;
    
    if (buffer != null && !isEmpty(attrName)) {
      // The pattern needs a space before the name and a double-quoted value. So name="v" is found
      // in <e name="v">, but not at the very start of the text or with single quotes, and the
      // first occurrence wins.
      prefix = " " + attrName + "=" + "\"";
      
      prefixIx = indexOfInBuffer(buffer, prefix, 0);
      if (prefixIx == -1) {
        return null;
      }
      valueIx = prefixIx + prefix.length();
      endIx = indexOfInBuffer(buffer, "\"", valueIx);
      if (endIx == -1) {
        return null;
      }
      // The raw value ends at the next double quote and is then unescaped, so ` id="a&amp;b"`
      // yields "a&b". This overload reads the buffer without taking its lock.
      return unescapeXml(substringOf(buffer, valueIx, endIx));
    } else {
      return null;
    }
  }
  // note next 3 procedures much the same
  public static String getAttributeValue(String elemStr, String attrName) {
    String prefix;
    int valueIx;
    int endIx;
    int prefixIx;
    
    if (elemStr != null && !isEmpty(attrName)) {
      // Same matching rules as the StringBuffer overload. For example, from <item id="7"
      // name="x&quot;y"/>, "name" yields x"y and "missing" yields null.
      prefix = " " + attrName + "=" + "\"";
      
      prefixIx = elemStr.indexOf(prefix);
      if (prefixIx == -1) {
        return null;
      }
      valueIx = prefixIx + prefix.length();
      endIx = elemStr.indexOf("\"", valueIx);
      if (endIx == -1) {
        return null;
      }
      return unescapeXml(elemStr.substring(valueIx,endIx));
    } else {
      return null;
    }
  }
  public static int getIntAttribute(String elemStr, String attrName) {
    // A missing attribute gives null, which parseIntOrDefault maps to 0, so a result of 0 can also
    // mean the attribute is absent.
    return getIntAttributeOr(elemStr, attrName, 0);
  }
  private static int getIntAttributeOr(String elemStr, 
                                       String attrName, int dfltVal) {
    return parseIntOrDefault(getAttributeValue(elemStr, attrName), dfltVal);
  }
  public static String[] getAttributeValues(String elemStr, String[] attrNames) {
    int i;
    String[] vals;
  
    if (elemStr == null || attrNames == null) {
      return null;
    }
    // Result slots line up with attrNames, and each missing attribute leaves null at its index.
    vals = new String[attrNames.length];
    for (i=0; i<attrNames.length; i++) {
      vals[i] = getAttributeValue(elemStr, attrNames[i]);
    }
    return vals;
  }
  public static String[] getAttributeValues(StringBuffer elemStr, 
                                            String[] attrNames) {
    int i;
    String[] vals;
  
    if (elemStr == null || attrNames == null) {
      return null;
    }
    vals = new String[attrNames.length];
    for (i = 0; i < attrNames.length; i++) {
      vals[i] = getAttributeValue(elemStr, attrNames[i]);
    }
    return vals;
  }
  public static int[] getIntAttributes(String elemStr, String[] attrNames) {
    int i;
    int[] vals;
  
    if (elemStr == null || attrNames == null) {
      return null;
    }
    vals = new int[attrNames.length];
    for (i=0; i<attrNames.length; i++) {
      // Missing or non-numeric attributes become 0, as in getIntAttribute.
      vals[i] = parseIntOrDefault(getAttributeValue(elemStr, attrNames[i]), 0);
    }
    return vals;
  }

  // Build an element start tag with the given attributes;
  // empty elements are closed with "/>".
  public static String makeElement(String tagName, String[] attrNames,
                                   String[] attrVals, boolean isEmpty) {
    int i;
    StringBuffer elemBuf;
    
    // Returns "" rather than null when any input is missing.
    if (tagName==null || attrNames==null || attrVals==null) {
      return "";
    }
    // attrVals may be longer than attrNames; any extra values are ignored.
    Logger.assertTrue((attrNames.length <= attrVals.length),
                      "makeElemAttrs: not enough attributes");
    
    elemBuf = new StringBuffer(256);
    // A tag name given with or without its leading "<" produces the same result.
    elemBuf.append(tagName.startsWith("<") ? tagName : "<"+tagName);
    for (i=0; i<attrNames.length; i++) {
      // attributeText returns "" for an empty name or a null value, so those pairs are dropped
      // from the element.
      elemBuf.append(attributeText(attrNames[i], attrVals[i]));
    }
    // For example, ("item", {"id"}, {"7"}, true) gives <item id="7" />; with isEmpty false, it
    // ends in " >" instead.
    elemBuf.append(new StringBuffer()
      .append(" ")
      .append(isEmpty ? "/>" : ">")
      .toString());
    return elemBuf.toString();
  }
  
  private static String attributeText(String name, String value) {
    if (isEmpty(name) || value == null) {
      return "";
    }
    // The value is escaped, so getAttributeValue reads it back unchanged; "a&b" is written as
    // "a&amp;b".
    return new StringBuffer()
      .append(" ")
      .append(name).append("=")
      .append("\"")
      .append(escapeXml(value))
      .append("\"")
      .toString(); 
  }
  
  
  /**
   * @return the original text with every occurrence of name
   * replaced by the XML-escaped value
   */
  public static String replaceAttribute(String xmlText, String name, String value) {
    // escapeXml turns a null value into "", so passing null deletes every occurrence of name.
    value = escapeXml(value);
    // Plain text replacement over the whole input, not limited to attribute positions.
    return replaceAll(xmlText, name, value);
  }
  
  private static boolean isXmlWhitespace(char chr) {
    switch (chr) {
      // Only space, tab, newline and carriage return count as whitespace here.
      case ' ':case'\t':case'\n':case'\r':
        break;
      default: return false;
    }
    return true;
  }
  
  private static int attributeIndex(String xmlStr, String attr) {
    return findAttributeOffset(xmlStr, attr, 0);
  }
  
  // Format tag is <tag attr="value">\n
  private static int findAttributeOffset(String xmlStr, String keyStr, int atIx) {
    int attrIx;
    int afterIx;
    char lastAttrChar;
    
    // Whitespace around the key is trimmed before searching.
    keyStr = trimToNull(keyStr);
    if (isEmpty(xmlStr) || isEmpty(keyStr)) return -1;
    if (atIx < 0 || atIx >= xmlStr.length()) return -1;
    
    attrIx = xmlStr.indexOf(keyStr, atIx);
    while (attrIx != -1) {
      // check last char of attr name, ensure next char is ws or /> or >
      afterIx = attrIx + keyStr.length();
      // A key at the very end of the text counts as a match.
      if (afterIx == xmlStr.length()) return attrIx;
      lastAttrChar = xmlStr.charAt(afterIx);
      // The character after the match must end a name, so key "id" inside "idx" is skipped and the
      // search moves on. The character before the match is not checked.
      if (isXmlWhitespace(lastAttrChar) || 
          lastAttrChar == '/' || lastAttrChar == '>')
        return attrIx;
      // The search resumes just after the rejected match.
      attrIx = xmlStr.indexOf(keyStr, attrIx + keyStr.length());
    }
    return -1;
  }
  
  /**
   * @return the text between the first &lt;tagName ...&gt; in xmlStr
   * and its closing tag, or null if there is none.
   */
  public static String getElementText(String xmlStr, 
      String tagName) {
    // Delegates with the arguments swapped, searching from offset 0.
    return getElementTextFrom(tagName, xmlStr);
  }
  
  // getElementText but w/ param positions reversed.
  private static String getElementTextFrom(String tagName, String xmlStr) {
    return findElementText(tagName, xmlStr, 0);
  }
  
  private static String findElementText(String tagName, String fullText, 
                                        int atIx) {
    String tagStart, tagEnd;
    int tagStartIx, tagEndIx, tagCloseIx;
    
    if (isEmpty(fullText) || isEmpty(tagName)) return null;
    if (atIx < 0 || atIx >= fullText.length()) return null;
  
    tagStart = "<"+tagName;
    tagEnd = "</"+tagName+">";
    
    // Finds the first start tag at or after atIx; its attributes are skipped by jumping to the
    // next '>'.
    tagStartIx = fullText.indexOf(tagStart, atIx);
    if (tagStartIx<0)
      return null; 
    
    tagCloseIx = fullText.indexOf('>', tagStartIx + tagStart.length());
    if (tagCloseIx<0)
      return null; 
    // A '/' just before '>' marks an empty element, which has no text.
    if (fullText.charAt(tagCloseIx - 1) == '/')
      return null; // a self-closed tag has no text
    
    // The first closing tag after the start wins, so with nested elements of the same name, the
    // inner closing tag ends the text. For example, <p class="x">hi</p> with tag "p" gives "hi".
    tagEndIx = fullText.indexOf(tagEnd, tagCloseIx + 1);
    if (tagEndIx<0)
      return null; 
  
    // Return the text only in between tags, ignoring tag atts.
    return fullText.substring(tagCloseIx + 1, tagEndIx);
  }
  
  
  /** 
   * Get whole tag's text from start to '>' or EOL.
   * 
   * @return the matching tag text or null
   */
  public static String getTagSegment(String key, String input) {
    // Starts at the first key occurrence that findAttributeOffset accepts, one followed by
    // whitespace, '/', '>' or the end of the text. For example, key "<a" in <a href="x">b gives <a
    // href="x">.
    int startIx = attributeIndex(input, key);
    if (startIx == -1) { return null; };
    
    int endIx = input.indexOf(">", startIx);
    // The '>' itself is included in the result; when there is none, the rest of the input is
    // returned.
    if (endIx != -1) { 
      endIx += ">".length();
    };
    return input.substring(startIx, 
                           (endIx == -1 ? input.length() : endIx));
  }
  
  /** 
   * @return the body of the XML (without any XML prolog tag),
   * or the input itself if there is no prolog.
   */
  public static String stripProlog(String prologAndBody) {
    final String TAG_MARKER =  "?>";
    final String TAG_START = "<";
    int tagEndIx;
    int tagStartIx;
    String body;
    
    // A null input throws NullPointerException here.
    tagEndIx = prologAndBody.indexOf(TAG_MARKER);
    if (tagEndIx == -1) {
      return prologAndBody;
    }
    // The body starts at the "?>" marker, and the next "<" after it begins the root element; an
    // offset of 0 keeps the marker when no "<" follows. For example, <?xml version="1.0"?>
    // followed by a newline and <root/> gives <root/>.
    body = prologAndBody.substring(tagEndIx);
    tagStartIx = body.indexOf(TAG_START);
    if (tagStartIx == -1) {
      tagStartIx = 0;
    }
    return body.substring(tagStartIx).trim();
  }
    
  /** 
   * @return an XML string with an XML decl tag, assuming UTF-8
   * and that UTF-8 is handled by the decoder.
   */
  public static final String addXmlDeclaration(String innerXml) {
    // innerXml is appended right after the declaration with no separator.
    return new StringBuffer()
        .append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>")
        .append(innerXml)
         .toString();
  }
  
  /**
   * @return the content of the CDATA section, or null if there is none
   */
  public static String extractCData(String maybeCData) {
    final String TAG_START = "<![CDATA[";
    final String TAG_END = "]]>";
    String cDataStr = null;
    
    if (!isEmpty(maybeCData)) {
      // Uses the first start marker and the first end marker, and the end must come after the
      // start. For example, x<![CDATA[a<b]]> gives a<b.
      int startIx = maybeCData.indexOf(TAG_START);
      int endIx = maybeCData.indexOf(TAG_END);
      if (startIx != -1 && endIx > startIx) {
        cDataStr = maybeCData.substring((startIx + TAG_START.length()), endIx);
      }
    }
    return cDataStr;
  }

  
  /**
   * @return the content of the CDATA section, or null if there is none
   */
  public static String extractCData(StringBuffer maybeCData) {
    final String TAG_START = "<![CDATA[";
    final String TAG_END = "]]>";
    String cDataStr = null;
    
    if (maybeCData != null) {
      // Same rule as the String overload, searched without locking the buffer.
      int startIx = indexOfInBuffer(maybeCData, TAG_START, 0);
      int endIx = indexOfInBuffer(maybeCData, TAG_END, 0);
      if (startIx != -1 && endIx > startIx) {
        cDataStr = substringOf(maybeCData, (startIx + TAG_START.length()), endIx);
      }
    }
    return cDataStr;
  }

  
  
  /**
   * Write strings to the output stream, null strings are converted to "" 
   */
  public static void writeStrings(DataOutputStream out, String[] strs)
    throws IOException
  {
    String str;
    int len = 0;
    
    if (strs == null) {
      // writeByte keeps only the low 8 bits of the count.
      out.writeByte(len);
    } else {
      len = strs.length;
      out.writeByte(len);
      for (int i = 0; i < strs.length; i++) {
        str = strs[i];
        if (str == null) {
          str = "";
        }
        // writeUTF writes a two-byte length followed by modified UTF-8, which is the format
        // readUTF reads back.
        out.writeUTF(str);
      }
    }
  }
  
  
  /** 
   * Read strings from stream. 
   */
  public static String[] readStrings(DataInputStream in)
    throws IOException
  {
    // The count is read as an unsigned byte, the one byte writeStrings writes.
    int len = in.readUnsignedByte();
    String str;
    String[] strs = emptyStrings;
  
    if (len > 0) {
      strs = new String[len];
      for (int i = 0; i < strs.length; i++) {
        str = in.readUTF();
        // Reverses writeStrings' conversion: "" comes back as null, so null and "" cannot be told
        // apart after a round trip.
        if (str.length() == 0) {
          str = null;
        }
        strs[i] = str;
      }
    }
    return strs;
  }
  
  
  /**  
   * Write an array of strings, in UTF-8 to a ByteBuffer, each string
   * terminated by a zero byte. Empty/null strings are written as a
   * single zero byte.
   * @return the length of the buffer contents
   */
  public static int serializeStrings(String[] array, ByteBuffer buf) {
    byte[] nameBytes;
    int i;
  
    if (buf != null) {
      // The buffer is cleared first, so its previous contents are discarded rather than appended
      // to.
      buf.clear();
      // An empty or null array writes nothing at all, which differs from {""}, which writes one
      // zero byte.
      if (isEmpty(array)) {
        // empty array, total length 0 (no NULL)
        return 0;
      } else {
        for (i=0; i<array.length; i++) {
          if(isEmpty(array[i])) {
            // null value is zero length
            buf.append((byte)0);
          } else {
            // zlength elsewhere is reserved for ending each string 
            try {
              nameBytes = array[i].getBytes("UTF-8");
              buf.append(nameBytes);
            }catch (UnsupportedEncodingException ex) {
              // If the assertion returns, the terminator below is still written, so that entry
              // reads back as null.
              Logger.assertTrue(false, "serialize: UTF8 is not supported"); 
            }
            buf.append((byte)0);
          }
        }
      }
    }
    // The result is the buffer's length after writing. For example, {"ab", null} produces the
    // bytes a, b, 0, 0, so the result is 4.
    return buf == null ? 0 : buf.dataLen;
  }
  
  public static byte[] serializeToBytes(String[] array) {
    // Empty or null input gives null rather than an empty array.
    if (StringUtil.isEmpty(array)) { return null; };
    ByteBuffer buf = new ByteBuffer();
    StringUtil.serializeStrings(array, buf);
    return buf.toByteArray();
  }
  
    
  /**
   * Treat a signed byte as though it were unsigned, by
   * circularly shifting it into positive range.
   */
  public static final int toUnsignedByte(int input)
  {
    // Adding 256 and masking keeps only the low 8 bits: -1 becomes 255, -128 becomes 128, and 200
    // stays 200.
    return (input+256)&0xff;
  }
  
  /** 
   * Copy an array of 32bit integers to an array of bytes,
   * least significant byte first.
   * @return the buffer index after the last byte written
   */
  public static int writeIntArray(byte[] bufOut, int bufIx, int[] arr, int len) {
    int i = 0;
  
    Logger.assertTrue((arr != null && bufOut != null), 
                      "serializeIntArray - arrays can't be null");
    
    // Only the first len entries of arr are written, and bufOut needs 4*len free bytes from bufIx.
    for (i=0; i<len; i++) {
      // Each int takes four bytes, lowest first, so 0x01020304 is written as 04, 03, 02, 01.
      bufOut[bufIx++] = (byte)(arr[i]&0xff);
      bufOut[bufIx++] = (byte)((arr[i]>>8)&0xff);
      bufOut[bufIx++] = (byte)((arr[i]>>16)&0xff);
      bufOut[bufIx++] = (byte)((arr[i]>>24)&0xff);
    }
    return bufIx;
  }
  
  
  /** 
   * Read len 32bit integers, least significant byte first, from bufIn
   * into arrOut starting at ix.
   * @return the buffer index after the last byte read
   */
  public static int readIntArray(byte[] bufIn, int bufIx, int[] arrOut, 
                                int ix, int len) {
    int i = 0;
    
    Logger.assertTrue((arrOut != null), 
                      "deserializeIntArray - arr=null");
    Logger.assertTrue((bufIn != null), 
                      "deserializeIntArray - buf=null");
    for (i=0; i<len; i++) {
      // Bytes are signed, so each is masked to 0..255 before shifting; otherwise a byte such as -1
      // would sign-extend and set every higher bit when ORed in. This is the exact inverse of
      // writeIntArray.
      arrOut[ix++] = (toUnsignedByte(bufIn[bufIx+0]) << 0 |
          toUnsignedByte(bufIn[bufIx+1]) << 8 |
          toUnsignedByte(bufIn[bufIx+2]) << 16 |
          toUnsignedByte(bufIn[bufIx+3]) << 24);
      bufIx = bufIx + 4;
    }
    return bufIx;
  }   
  
  
  public static String[] deserializeStrings(ByteBuffer buf) { 
    // Only the first buf.dataLen bytes of buf.data are decoded, so any spare capacity is ignored.
    if (buf != null && buf.dataLen != 0) {
      return bytesToStrings(buf.data, buf.dataLen); 
    } else {
      return null;
    }
  }
  
  /**
   * Break down a non-null array of zero-terminated UTF-8 strings.
   * @return the strings in order. 
   * Empty strings are returned as null (e.g. 0 length strings)
   */
  public static String[] bytesToStrings(byte[] bytes) { 
    if (bytes == null) { return null; };

    return bytesToStrings(bytes, bytes.length);
  }

  private static String[] bytesToStrings(byte[] bytes, int bytesLen) { 
    Vector v;
    String[] strs;
    int startPos = 0;
    int endPos = 0;
    
    if (isEmpty(bytes) || bytesLen < 0) { return null; };
    v = new Vector();
    // The length is capped to the array size, so a larger bytesLen never reads past the end.
    bytesLen = Math.min(bytesLen, bytes.length);
    while (endPos < bytesLen) {
      // Each zero byte ends one string. For example, a, b, 0, 0, c gives {"ab", null}; trailing
      // bytes with no terminator, here c, are not returned.
      if (bytes[endPos] == 0) {
        if ((endPos - startPos) == 0) {
          v.addElement(null);
        } else {
          try {
            v.addElement(new String(bytes, startPos, endPos-startPos, "UTF-8"));
          } catch (UnsupportedEncodingException ex) {
            // If the assertion returns, no element is added for this string, so the result has one
            // fewer entry.
            Logger.assertTrue(false, "deserialize: UTF8 is not supported"); 
          }
        }
        // next start a char later, aka at the null + 1
        startPos = endPos + 1;
        // step over the null at the end
        endPos = startPos;
      } else {
        /* next char */
        endPos++;
      }
    }
    
    strs = new String[v.size()];
    v.copyInto(strs);
    return strs;
  }
  
    
  /**
   * @return e1 if e2 is null, otherwise a SyncException carrying
   * e1's text and e2
   */
  public static Exception chainException(Exception e1, Exception e2) {
    if (e2 == null) {
      return e1;
    } else {
      // Only e1's text is kept, not e1 itself, while e2 is passed through to SyncException.
      return new SyncException(e1.toString(), e2);
    }
  }
  
  public static String toStringOrNull(Throwable t) {
    if (t == null) {
      return null;
    }
    return t.toString();
  }
  
  /**
   * @return true if a timestamp is within the 24 hours starting
   * at the start of the current day.
   * 
   * @param offsetTimestamp a time in the format used by Date.getTime()
   * @param isRelativeToCurrentDay use the local calendar day rather than the UTC day
   */
  private static boolean isToday(long offsetTimestamp, boolean isRelativeToCurrentDay) {
    long startOfDayTs = startOfDay(isRelativeToCurrentDay);
    if (offsetTimestamp >= startOfDayTs && 
        offsetTimestamp < startOfDayTs + 86400000L) {
      return true;
    } else {
      return false;
    }
  }
  
  private static long startOfDay(boolean isRelativeToCurrentDay) {
    if (isRelativeToCurrentDay) {
      // Local midnight of the current day, in the default time zone.
      Calendar midnight = Calendar.getInstance();
      midnight.set(Calendar.HOUR_OF_DAY, 0);
      midnight.set(Calendar.MINUTE, 0);
      midnight.set(Calendar.SECOND, 0);
      midnight.set(Calendar.MILLISECOND, 0);
      return midnight.getTime().getTime();
    } else {
      // Integer division drops the milliseconds since UTC midnight; for example, 90000000 becomes
      // 86400000.
      return
          (System.currentTimeMillis() / 86400000L * 
          86400000L);
    }
  }
  
  /**
   * @return the number of whole days from right to left.
   * If right is after left then 0 is returned.
   */
  public static int daysBetween(long left, long right) {
    long difference = left - right;
    // Division truncates toward zero, so left three days and five hours after right gives 3, and
    // any negative difference is clamped to 0.
    long differenceInDays = difference / 86400000L;
    return Math.max(0, (int)(differenceInDays));
  }
  
  
  /**
   * @return the number of days from the start of today to the given
   * local yyyymmdd date, as a string, or null if the input has the
   * wrong length.
   */
  public static String yyyymmddToDays(String yyyymmdd) {
    long dateTs;
    long nowTs;
    int days;
    String daysStr;
    
    // Only the length is checked here; "YYYYMMDD".length() is 8.
    if (yyyymmdd == null || yyyymmdd.length() != "YYYYMMDD".length()) { 
      return null;
    }
    dateTs = parseYyyymmdd(yyyymmdd, true);
    nowTs = startOfDay(true);
    
    // A future date gives its whole days from the start of today, local time; today and earlier
    // dates give "0" because daysBetween clamps at 0.
    days = daysBetween(dateTs, nowTs); 
    if (days >= 0) {
      daysStr = Integer.toString(days);
    } else {
      daysStr = null;
    }
    return daysStr;
  }
  
  /**
   * @return a java.util.Date based time stamp from a timestamp in standard units of
   * year, month, day, hour of day, minutes, seconds
   * 
   */
  private static long buildTimestamp(int y, int m, int d, 
                                      int h, int min, int s, boolean isLocal) {
    // isLocal picks the default zone; otherwise GMT is used.
    Calendar cal = Calendar.getInstance(
        isLocal ? TimeZone.getDefault() : TimeZone.getTimeZone("GMT"));
    
    cal.set(Calendar.YEAR, y);
    // m is 1-based, as in yyyymmdd text, while Calendar.MONTH counts from 0.
    cal.set(Calendar.MONTH, m-1);
    cal.set(Calendar.DATE, d);
    
    cal.set(Calendar.HOUR_OF_DAY, h);
    cal.set(Calendar.MINUTE, min);
    cal.set(Calendar.SECOND, s);
    cal.set(Calendar.MILLISECOND, 0);
    
    return cal.getTime().getTime();
  }
  
  /**
   * @param dateStr a date in the format yyyymmdd
   * @param isLocal if true, the date is in local time, otherwise in GMT
   * @return milliseconds since 1970 for the start of the given day,
   * or 0 if the input has the wrong length
   */
  private static long parseYyyymmdd(String dateStr, boolean isLocal) {
    long ts = 0;
    
    if (dateStr != null && dateStr.length() == 8) {
      // Fields are taken by position: characters 0-3 are the year, 4-5 the month and 6-7 the day.
      // Non-digit fields parse as 0.
      int year = StringUtil.parseIntOrDefault(dateStr.substring(0, 4), 0);
      int month = StringUtil.parseIntOrDefault(dateStr.substring(4, 6), 0);
      int day = StringUtil.parseIntOrDefault(dateStr.substring(6, 8), 0);
      int hour = 0;
      int minute = 0;
      int second = 0;
      ts = buildTimestamp(year, month, day, hour, minute, second, isLocal);
    }
    // Times before 1970 are clamped to 0.
    if (ts < 0) {
      ts = 0;
    }
    return ts;
  }
  

  
  /**
   * Shared by every formatMinutes call: it is cleared and refilled on each call, and its text is
   * copied out by toString before returning.
   */
  private static final StringBuffer timeBuffer = new StringBuffer(5);
  /**
   * @return the clock time (h:mm plus a or p) for a time today,
   * month/day for another day, or month/day/year and clock time
   * if isAlwaysClockTime is set.
   */
  public static String formatTime(long timestamp, boolean isAlwaysClockTime) {
    StringBuffer txBuf = new StringBuffer();
    int hour;
    int minute;
    int date;
    int month;
    int year;
    Calendar timeCal;
    boolean isThisDay;
    TimeZone timeZone = TimeZone.getDefault();
    
    timeCal = Calendar.getInstance(timeZone);
    timeCal.setTime(new Date(timestamp));
    // "Today" here means the local calendar day.
    isThisDay = isToday(timestamp, true);
    if (isAlwaysClockTime || !isThisDay) {
      date = timeCal.get(Calendar.DATE);
      month = timeCal.get(Calendar.MONTH);
      year = timeCal.get(Calendar.YEAR);
      // Calendar.MONTH is 0-based, hence the +1. A time on another day gives only month/day, with
      // no clock time.
      txBuf.append(month + 1);
      txBuf.append('/');
      txBuf.append(date);
      // With isAlwaysClockTime, the year and a space follow, and the clock time is appended below.
      if (isAlwaysClockTime) {
        txBuf.append('/');
        txBuf.append(year);
        txBuf.append(' ');
      }
    }
    if (isThisDay || isAlwaysClockTime) {
      hour = timeCal.get(Calendar.HOUR);
      // Calendar.HOUR is 0 at noon and at midnight, which is shown as 12.
      txBuf.append((hour == 0 ? 12 : hour));
      txBuf.append(':');
      minute = timeCal.get(Calendar.MINUTE);
      if (minute < 10) {
        txBuf.append('0');
      }
      txBuf.append(minute);
      // HOUR_OF_DAY chooses the suffix, so 00:05 gives 12:05a and 13:05 gives 1:05p.
      if (timeCal.get(Calendar.HOUR_OF_DAY) < 12) {
        txBuf.append('a');
      } else {
        txBuf.append('p');
      }
    }
    return txBuf.toString();
  }
  
  
  /** 
   * @return minutes formatted as hh:mm string.
   */
  public static synchronized String formatMinutes(int minutes) {
    // For example, 125 minutes gives 2 hours and 5 minutes, formatted "02:05"; 100 or more hours
    // simply take more digits.
    int hours = minutes / 60;
    minutes = minutes % 60;
    
    timeBuffer.setLength(0);
    if (hours < 10) {
      timeBuffer.append('0');
    }
    timeBuffer.append(Integer.toString(hours));
    timeBuffer.append(':');
    if (minutes < 10) {
      timeBuffer.append('0');
    }
    timeBuffer.append(Integer.toString(minutes));
    return timeBuffer.toString();
  }
  
  /**
   * @return an array as strings in brackets as [item1,item2,...]
   */
  public static String toBracketedList(String[] array) {
    String bracketedText = null;
    
    if (array == null) {
      bracketedText = null;
    } else {
      bracketedText = "[";
      for(int i = 0; i < array.length; i++) {
        // Null elements appear as "null". For example, {"a","b"} gives [a,b], and an empty array
        // gives [].
        bracketedText += array[i] + (i == array.length - 1 ? "" : ",");
      }
      bracketedText += "]";
    }
    return bracketedText;
  }
  
  /**
   *  Gets a name like "Foo" from a name like "java.lang.model.Foo";
   */
  public static String getSimpleClassName(Object o) {
    String className;
    int dotIx;
    if (o == null) {
      return null;
    }
    className = o.getClass().getName();
    dotIx = className.lastIndexOf('.');
    // Only the text after the last dot is kept, and a name with no dot is returned whole. Nested
    // class names keep their '$'.
    if (dotIx > 0) {
      className = className.substring(dotIx + 1);
    }
    return className;
  }
  
  
  /**
   * Convert a Java string to bytes represented in UTF-8 in a stream.
   *
   * @return the number of bytes written, or the number needed if 
   * out is null.
   */
  public static int writeUtf8(OutputStream out, 
      String text) throws IOException {
    byte[] textBytes = {};
    
    try {
      // If encoding fails, textBytes stays empty and 0 is returned. A null text throws
      // NullPointerException.
      textBytes = text.getBytes("UTF-8");
    } catch (UnsupportedEncodingException uex) {
      Logger.logErrorWith("UTF-8 is not supported", uex);
    }
    // With a null stream nothing is written, so the call only measures the encoded size.
    if (out != null) {
      for (int i = 0; i < textBytes.length; i++) {
        out.write(textBytes[i]);
      }
    }
    return textBytes.length;
  }
  
  
  public static void _touch() {}
  
}
