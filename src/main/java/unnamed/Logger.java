/*
 * Records log lines in an in-memory Vector kept under an approximate byte budget, and prints each
 * line to standard output. When storeEnabled is set, each line is also added as a record to the
 * "log" record store. loadEntries reads those records back into memory and then deletes the store.
 * postLog uploads memory figures, record-store sizes, configuration pairs and all entries as one
 * multipart HTTP POST, following redirects.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Logger {
	/**
	 * When zero or less, addEntry keeps nothing in memory, so getEntries and postLog have no
	 * entries to return.
	 */
	public static int maxBytes = 0;
	/**
	 * Compared against fixed thresholds in infoWith and logErrorWith; trace lines are formatted
	 * whatever its value.
	 */
	public static int level = 32;
	/**
	 * When positive, messages are cut to this many characters before formatting; zero or less
	 * leaves them whole.
	 */
	public static int maxValueLength = 512;
	public static boolean logEnabled = false;
	public static boolean verbose = false;
	public static boolean debugMode = false;
	public static boolean quietMode = false;

	public static boolean storeEnabled = false;

	/**
	 * Running estimate of the memory held by entries, counted as two bytes per character;
	 * clearEntries resets it together with the Vector so the two stay in step.
	 */
	public static int usedBytes = 0;
	public static Vector entries = new Vector(10, 100);

	private Logger() {
		super();
	}

	public static void clearEntries() {
		entries = new Vector(10, 100);
		usedBytes = 0;
	}

	public static void deleteStore() {
		if (storeEnabled)
			try {
				RecordStore.deleteRecordStore("log");
			} catch (RecordStoreException r) {
			}
	}

	/**
	 * Returns a copy ordered newest first; postLog walks it backwards, so uploaded entries come
	 * out oldest first.
	 */
	public static Vector getEntries() {
		Vector v = new Vector(entries.size());
		for (int i = entries.size() - 1; i >= 0; --i) {
			v.addElement(entries.elementAt(i));
		}
		return v;
	}

	private static void trace(String s) {
		traceWith(s, null);
	}

	public static void traceWith(String s, Object o) {
		format("T ", s, o);
	}

	public static void info(String s) {
		infoWith(s, null);
	}

	private static void infoWith(String s, Object o) {
		if (level <= 512)
			format("I ", s, o);
	}

	public static void logThrowable(Throwable t) {
		logErrorWith(null, t);
	}

	public static void logError(String s) {
		logErrorWith(s, null);
	}

	public static void logErrorWith(String s, Throwable t) {
		if (level <= 1024)
			format("E ", s, t);
	}

	/**
	 * Builds "<" + kind + millis + " " + message, then either a newline and the throwable text or
	 * a space and o's text, then " >". Example: kind "E ", time 1000, message "x", no object gives
	 * "<E 1000 x  >". Any Throwable raised while building, storing or printing is caught and its
	 * text returned instead; the callers here ignore the result.
	 */
	private static String format(String kind, String s, Object o) {
		String r = null;
		long now = System.currentTimeMillis();
		Throwable t = null;
		if (o instanceof Throwable)
			t = (Throwable) o;
		StringBuffer sb = new StringBuffer(64);
		try {
			sb.append("<").append(kind);
			sb.append(now);
			sb.append(" ");
			sb.append( (maxValueLength > 0) ?
								StringUtil.leftSubstring(s, maxValueLength) : s);
			if (t != null) {
				sb.append("\n ").append(StringUtil.toStringOrNull(t));
			} else
				sb.append(" ").append( (o == null) ? "" : o.toString());
			sb.append(" >");
			s = sb.toString();
			r = s;
			addEntry(s);
			// The store is opened and closed around every line, so each logged line becomes
			// exactly one record, in the order loadEntries reads them back.
			if (storeEnabled) {
				RecordStore rs =
						RecordStore.openRecordStore("log", true);
				try {
					byte[] bytes = s.getBytes();
					rs.addRecord(bytes, 0, bytes.length);
				} finally {
					rs.closeRecordStore();
				}
			}
			System.out.println(s);
			if (t != null) t.printStackTrace();

		} catch (Throwable x) {
			r = x.toString();
		}
		return r;
	}

	/**
	 * The new entry's size is added first, and then the oldest entries are dropped from the front
	 * until the total fits. Example: maxBytes 100, usedBytes 80, and a 20-character line adds 40,
	 * giving 120, so old lines are removed until 100 or less remain. A single line larger than the
	 * budget empties the list but is still added.
	 */
	private static void addEntry(String s) {
		if (maxBytes > 0) {
			usedBytes += (s.length() << 1);
			// remove old entries if needed:
			while (usedBytes > maxBytes && entries.size() > 0) {
				String removed = (String) entries.elementAt(0);
				entries.removeElementAt(0);
				usedBytes -= (removed.length() << 1);
			}
			entries.addElement(s);
		}
	}

	/**
	 * Reads records from id 1 upward, prefixing "# " to mark them as restored, until getRecord
	 * throws InvalidRecordIDException. In the finally block the store is closed and then deleted,
	 * so the same records are not loaded twice. A missing store is treated as having no log.
	 */
	public static void loadEntries() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("log", false);
			try {
				int i = 1;
				while (true) { // until invalid record id thrown...
					String s = "# " + (new String(rs.getRecord(i++)));
					entries.addElement(s);
				}
			} catch (InvalidRecordIDException x) {
				// Thrown at end of loop...
			}
		} catch (RecordStoreException x) {
			// no stored log available
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
					RecordStore.deleteRecordStore("log");
				}
			} catch (RecordStoreException rsx) {
			}
		}
	}

	/**
	 * check only logs a failed condition and continues, while assertTrue logs the failure and then
	 * throws it.
	 */
	public static void check(boolean b, String s) {
		if (!b)
			logError(s);
	}

	public static void assertTrue(boolean b, String s) {
		if (!b) {
			IllegalStateException e = new IllegalStateException("Assertion failed" + ((s ==
							null) ? "" : (": " + s)));
			logThrowable(e);
			throw e;
		}
	}

	/**
	 * Produces two multipart parts: a plain field named "fname" carrying filename, then only the
	 * headers of the file part. The caller must write the file body straight after the returned
	 * blank line and close the form with the boundary tail.
	 */
	private static String buildFormPart(String boundary, String filename, String fieldName, String defFilename, String contentType) {
		StringBuffer sb = new StringBuffer("--").append(boundary).append("\r\n");
		// file name block:
		sb.append("Content-Disposition: form-data; name=\"").append("fname").append(
						"\"\r\n");
		sb.append("\r\n");
		sb.append(filename).append("\r\n");
		// file block:
		sb.append("--").append(boundary).append("\r\n");
		sb.append("Content-Disposition: form-data; name=\"").append(fieldName).append(
						"\"; ");
		sb.append("filename=\"").append(defFilename).append("\"\r\n");
		sb.append("Content-Type: ").append(contentType).append("\r\n\r\n");
		return sb.toString();
	}

	/**
	 * Returns the UTF-8 body of the HTTP 200 response. Each pass of the loop rebuilds the whole
	 * request on a fresh connection. A redirect code replaces url with the Location header and
	 * tries again, up to five passes. Any other non-OK code throws an IOException.
	 */
	public static String postLog(String url) throws IOException {
		trace("postLog: " + url);
		HttpConnection hc = null;
		InputStream is = null;
		OutputStream os = null;
		InputStreamReader reader = null;
		final String boundary = "----------V2ymHFg03ehbqgZCaKO6jy";
		try {
			for (int loop = 5; loop > 0; loop--) {
				hc = (HttpConnection) Connector.open(url);
				hc.setRequestMethod(HttpConnection.POST);
				hc.setRequestProperty("Cache-Control", "no cache");
				if (!RequestHandler.userAgentDisabled) {
					hc.setRequestProperty("User-Agent", RequestHandler.userAgent);
				}
				hc.setRequestProperty("Content-Type",
															"multipart/form-data; boundary=" + boundary);
				os = hc.openOutputStream();
				Runtime rt = Runtime.getRuntime();
				// The uploaded file name is three configuration values joined by '-' with ".txt"
				// appended.
				String formPart = buildFormPart(boundary,
																				RequestHandler.getConfig("VG_Deploy_Env") +
																				'-' +
																				RequestHandler.getConfig("VG_App_Version") +
																				'-' +
																				RequestHandler.getConfig("VG_Device") + ".txt",
																				"file", "log.txt", "text/plain");
				byte[] bytes = formPart.getBytes();
				os.write(bytes);
				os.write(("total mem:" + rt.totalMemory() + "\r\n").getBytes());
				os.write(("free mem:" + rt.freeMemory() + "\r\n").getBytes());
				// List Record Stores:
				String[] stores = RecordStore.listRecordStores();
				if (stores == null) {
					os.write("no stores\r\n".getBytes());
				} else {
					for (int i = 0; i < stores.length; i++) {
						RecordStore rs = null;
						try {
							rs = RecordStore.openRecordStore(stores[i], false);
							os.write(("recordstore: " + stores[i] + " size: " + rs.getSize() +
												" available: " + rs.getSizeAvailable() + "\r\n").getBytes());
						} catch (Exception x) {
							os.write(("Exception when reading store " + stores[i] +
												":" + x.getMessage()).getBytes());
						} finally {
							try {
								if (rs != null) rs.closeRecordStore();
							} catch (RecordStoreException rsx) {
							}
						}
					}
				}
				Enumeration iter = RequestHandler.config.keys();
				String key;
				while (iter.hasMoreElements()) {
					key = (String) iter.nextElement();
					String val = (String) RequestHandler.config.get(key);
					os.write((key + "=" + val + "\r\n").getBytes());
				}
				// write the log entries:
				os.write("-----\r\n".getBytes());
				Vector ents = getEntries();
				// write entries in reverse order:
				for (int i = ents.size() - 1; i >= 0; --i) {
					// Entries are encoded as UTF-8, while the surrounding form text uses the
					// platform default encoding from getBytes().
					os.write( ((String) ents.elementAt(i)).getBytes("UTF-8"));
					os.write("\r\n".getBytes());
				}
				// tail of multipart form:
				String tail = "\r\n" + "--" + boundary + "--\r\n";
				os.write(tail.getBytes());
				// The request body must be closed before getResponseCode. Nulling os keeps the
				// finally block from closing it a second time.
				os.close();
				os = null;
				int code = hc.getResponseCode();
				switch (code) {
					case HttpConnection.HTTP_MOVED_PERM:
					case HttpConnection.HTTP_MOVED_TEMP:
					case HttpConnection.HTTP_USE_PROXY:
					case HttpConnection.HTTP_TEMP_REDIRECT:
						// relocate to location in http Location header:
						url = hc.getHeaderField("Location");
						info("http err:" + code + ", relocating to:" + url);
						break;
					case HttpConnection.HTTP_OK:
						// Setting loop to zero ends the retry loop, so the response is read from
						// this connection.
						loop = 0;
						break;
					default:
						// not in list, throw IOException for HTTP err
						throw new IOException("not expected HTTP code: " + code);
				}
			}
			is = hc.openInputStream();
			StringBuffer sb = new StringBuffer();
			reader = new InputStreamReader(is, "UTF-8");
			int c;
			while ( (c = reader.read()) != -1) {
				sb.append( (char) c);
			}
			return sb.toString();
		} finally {
			if (reader != null) reader.close();
			if (is != null) is.close();
			if (os != null) os.close();
			if (hc != null) hc.close();
		}
	}
}
