/*
 * Stands in for the Windows host: does the work of the natives of "winext" and "ctlpanel"
 * (stubs/winhost/winhost.c hands each call here unchanged). All its state is in one folder,
 * WINHOST_HOME: registry.txt, host.log, commands, answers, inet.properties and the folders
 * windows, appdata and config.
 */
package winhost;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

public class Host {
	static final String L1 = "ISO-8859-1";

	/**
	 * The folder holding all state: system property winhost.home, else the environment
	 * variable WINHOST_HOME, else target/winhost.
	 */
	public static File home() {
		String s = System.getProperty("winhost.home", System.getenv("WINHOST_HOME"));
		File f = new File(s != null ? s : "target/winhost").getAbsoluteFile();
		f.mkdirs();
		return f;
	}

	/** A folder inside WINHOST_HOME, made when missing. */
	static String dir(String name) {
		File f = new File(home(), name);
		f.mkdirs();
		return f.getPath();
	}

	/** The text of a zero-terminated byte array, one char per byte; null for an empty array (NULL). */
	static String str(byte[] b) {
		if (b == null || b.length == 0) return null;
		int n = 0;
		while (n < b.length && b[n] != 0) n++;
		try { return new String(b, 0, n, L1); } catch (IOException e) { return null; }
	}

	/** Copies s and a terminating zero into the first room bytes of b: the length of s, or -1 when it does not fit. */
	static int put(String s, byte[] b, int room) {
		byte[] d = bytes(s);
		if (d.length >= Math.min(room, b.length)) return -1;
		System.arraycopy(d, 0, b, 0, d.length);
		b[d.length] = 0;
		return d.length;
	}

	static byte[] bytes(String s) {
		try { return s.getBytes(L1); } catch (IOException e) { return new byte[0]; }
	}

	static void set(int[] a, int v) {
		if (a.length > 0) a[0] = v;
	}

	static Vector readLines(File f) throws IOException {
		Vector v = new Vector();
		if (!f.exists()) return v;
		FileInputStream in = new FileInputStream(f);
		byte[] b = in.readAllBytes();
		in.close();
		String[] a = new String(b, L1).split("\r?\n", -1);
		for (int i = 0; i < a.length - 1 || i < a.length && a[i].length() > 0; i++) v.addElement(a[i]);
		return v;
	}

	static boolean writeLines(File f, Vector lines) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < lines.size(); i++) b.append(lines.elementAt(i)).append('\n');
		try {
			FileOutputStream out = new FileOutputStream(f);
			out.write(bytes(b.toString()));
			out.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Appends one line to host.log; line breaks in it are written as \n. */
	static synchronized void log(String line) {
		try {
			FileWriter w = new FileWriter(new File(home(), "host.log"), true);
			w.write(line.replace("\n", "\\n").replace("\r", "\\r") + "\n");
			w.close();
		} catch (IOException e) { }
	}

	/** Removes and returns the first non-blank line of a file in WINHOST_HOME; null when there is none. */
	static synchronized String take(String name) {
		File f = new File(home(), name);
		if (!f.exists()) return null;
		try {
			Vector lines = readLines(f);
			String s = null;
			while (s == null && lines.size() > 0) {
				s = ((String) lines.remove(0)).trim();
				if (s.length() == 0) s = null;
			}
			if (s != null) writeLines(f, lines);
			return s;
		} catch (IOException e) {
			return null;
		}
	}

	/** The number on the next line of a file in WINHOST_HOME, else def. */
	static int takeInt(String name, int def) {
		String s = take(name);
		try { return s == null ? def : Integer.parseInt(s); } catch (NumberFormatException e) { return def; }
	}

	// ---------- tray icon, control panel, message boxes, browser ----------

	public static int AddIcon() { return 0; }
	public static int RemoveIcon() { log("RemoveIcon"); return 0; }
	/**
	 * The next icon command written to WINHOST_HOME/commands (a decimal code), once; else 0.
	 * A line naming one of the host's own calls into the program (get_total_ads, requestStatus,
	 * installAll) makes that call instead and logs its name and answer.
	 */
	public static int GetState() {
		String s = take("commands");
		try {
			return s == null ? 0 : Integer.parseInt(s);
		} catch (NumberFormatException e) { }
		try {
			Method m = Class.forName(s.equals("installAll") ? "adfilter.ProxyConfigurator" : "adfilter.WinExt").getDeclaredMethod(s);
			m.setAccessible(true);
			Object answer = m.invoke(null);
			log(s + (answer == null ? "" : " " + answer));
		} catch (Exception e) {
			log(s + " " + e);
		}
		return 0;
	}
	public static int SetState(int mode) { log("SetState " + mode); return 0; }
	public static int SetUpdate(int n) { log("SetUpdate " + n); return 0; }
	public static boolean ShowBalloon(String msg) { log("ShowBalloon " + msg); return true; }
	public static int PlaySound(byte[] mode, int sound) { log("PlaySound " + str(mode) + " " + sound); return 0; }
	public static int OpenControlPanel(byte[] panel) { log("OpenControlPanel " + str(panel)); return 0; }
	public static int StartUI() { log("StartUI"); return 0; }
	public static void LogLine(byte[] s, int length) { log("LogLine " + str(s)); }
	public static void SetInstallInfo(String makeUrl, String regUrl, String trialUrl, String buyUrl, boolean statsConsent) {
		log("SetInstallInfo " + makeUrl + " " + regUrl + " " + trialUrl + " " + buyUrl + " " + statsConsent);
	}

	/** Logs the box; answers with the next line of WINHOST_HOME/answers (1, OK, when none). */
	public static int MessageBox(String body, String header, int opts) {
		log("MessageBox caption=" + header + " text=" + body + " options=" + opts);
		return takeInt("answers", 1);
	}

	/** WWW_OpenURL is the browser: it logs "open" and the URL, the first field of args. */
	public static int DDECmd(int flags, byte[] app, byte[] cmd, byte[] args, int timeout) {
		if (!"WWW_OpenURL".equals(str(cmd))) return 1;
		String a = str(args);
		log("open " + (a.indexOf(',') < 0 ? a : a.substring(0, a.indexOf(','))));
		return 0;
	}

	// ---------- files and folders ----------

	/** 0, or 3 for a missing folder, 2 for a missing file. */
	public static int MakeWriteable(byte[] file) {
		File f = new File(str(file)).getAbsoluteFile();
		if (!f.getParentFile().isDirectory()) return 3;
		if (!f.exists()) return 2;
		f.setWritable(true);
		return 0;
	}

	/** WINHOST_HOME/windows; the size needed, zero included, when buf is too small. */
	public static int GetWindowsDirectory(byte[] buf, int len) {
		String d = dir("windows");
		int n = put(d, buf, len);
		return n < 0 ? d.length() + 1 : n;
	}

	/** WINHOST_HOME/appdata for CSIDL_APPDATA; 0 for any other folder. */
	public static int GetSpecialFolderPath(int csidl, byte[] buf) {
		return csidl == 0x1A ? Math.max(0, put(dir("appdata"), buf, buf.length)) : 0;
	}

	/** The edition: system property winhost.edition, else WINHOST_EDITION, else 1 (SE). */
	public static int getProductCode() {
		String s = System.getProperty("winhost.edition", System.getenv("WINHOST_EDITION"));
		try { return s == null ? 1 : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 1; }
	}

	// ---------- INI files ----------

	static boolean isSection(String line) {
		return line.startsWith("[") && line.indexOf(']') > 0;
	}

	/**
	 * The index of the line holding key in section app, or -1; end[0] is where a new key of the
	 * section goes, -1 when there is no such section.
	 */
	static int find(Vector lines, String app, String key, int[] end) {
		boolean in = false;
		end[0] = -1;
		for (int i = 0; i < lines.size(); i++) {
			String l = ((String) lines.elementAt(i)).trim();
			if (isSection(l)) {
				in = l.substring(1, l.indexOf(']')).trim().equalsIgnoreCase(app);
				if (in) end[0] = i + 1;
			} else if (in && l.length() > 0) {
				end[0] = i + 1;
				int eq = l.indexOf('=');
				if (eq > 0 && l.substring(0, eq).trim().equalsIgnoreCase(key)) return i;
			}
		}
		return -1;
	}

	/** Copies the value, or def when absent, into ans: the number of bytes copied. */
	public static int GetPrivateProfileString(byte[] app, byte[] key, byte[] def, byte[] ans, int size, byte[] file) {
		String v = str(def) == null ? "" : str(def);
		try {
			Vector lines = readLines(new File(str(file)));
			int i = find(lines, str(app), str(key), new int[1]);
			if (i >= 0) {
				String l = (String) lines.elementAt(i);
				v = l.substring(l.indexOf('=') + 1).trim();
				if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
			}
		} catch (IOException e) { }
		int room = Math.min(size, ans.length);
		if (room < 1) return 0;
		if (v.length() >= room) v = v.substring(0, room - 1);
		return put(v, ans, room);
	}

	public static boolean WritePrivateProfileString(byte[] app, byte[] key, byte[] value, byte[] file) {
		File f = new File(str(file));
		try {
			Vector lines = readLines(f);
			int[] end = new int[1];
			int i = find(lines, str(app), str(key), end);
			String line = str(key) + "=" + str(value);
			if (i >= 0) {
				lines.setElementAt(line, i);
			} else {
				if (end[0] < 0) {
					lines.addElement("[" + str(app) + "]");
					end[0] = lines.size();
				}
				lines.insertElementAt(line, end[0]);
			}
			return writeLines(f, lines);
		} catch (IOException e) {
			return false;
		}
	}

	// ---------- Internet Explorer per-connection options ----------

	static Properties inet() {
		Properties p = new Properties();
		try {
			FileInputStream in = new FileInputStream(new File(home(), "inet.properties"));
			p.load(in);
			in.close();
		} catch (IOException e) { }
		return p;
	}

	static String connection(byte[] conn, int option) {
		return (str(conn) == null ? "" : str(conn)) + "|" + option;
	}

	/** Keeps msg, or the qualifier when msg is empty (the flags of option 1). */
	public static synchronized int InternetSetPerConnectionOption(byte[] conn, int option, int qualifier, byte[] msg) {
		Properties p = inet();
		p.put(connection(conn, option), msg.length == 0 ? "" + qualifier : str(msg));
		try {
			FileOutputStream out = new FileOutputStream(new File(home(), "inet.properties"));
			p.store(out, null);
			out.close();
		} catch (IOException e) {
			return 1;
		}
		return 0;
	}

	/**
	 * length[0], when it has room, gets the flags for option 1 and the size of the string for
	 * the others; buf gets the string and buflen[0] its size with the zero. Unset flags are 1
	 * (direct), unset strings empty.
	 */
	public static synchronized int InternetQueryPerConnectionOption(byte[] conn, int option, int[] length, byte[] buf, int[] buflen) {
		String v = inet().getProperty(connection(conn, option), option == 1 ? "1" : "");
		set(length, option == 1 ? Integer.parseInt(v) : v.length() + 1);
		if (buflen.length > 0) {
			int room = buflen[0];
			buflen[0] = v.length() + 1;
			if (put(v, buf, room) < 0) return 122;
		}
		return 0;
	}

	// ---------- registry ----------

	static final int ERROR_FILE_NOT_FOUND = 2, ERROR_ACCESS_DENIED = 5, ERROR_INVALID_HANDLE = 6,
		ERROR_MORE_DATA = 234, ERROR_NO_MORE_ITEMS = 259;
	static final String[] ROOTS = { "HKEY_CLASSES_ROOT", "HKEY_CURRENT_USER", "HKEY_LOCAL_MACHINE", "HKEY_USERS" };

	/** A key: its path as first written, and its values in the order they were set. */
	static class Key {
		String path;
		Vector values = new Vector();
		Key(String path) { this.path = path; }
		Value value(String name) {
			for (int i = 0; i < values.size(); i++)
				if (((Value) values.elementAt(i)).name.equalsIgnoreCase(name)) return (Value) values.elementAt(i);
			return null;
		}
		String name() { return path.substring(path.lastIndexOf('\\') + 1); }
	}

	static class Value {
		String name;
		int type;
		byte[] data;
	}

	/** Keys by lower-case path; open handles to lower-case paths. */
	static TreeMap keys;
	static TreeMap handles;
	static int nextHandle = 1;
	static File regFile;
	static long regTime;

	/**
	 * The registry of the current WINHOST_HOME, read from registry.txt when first used and again
	 * when another program has changed the file since (open handles stay open).
	 */
	static TreeMap keys() {
		File f = new File(home(), "registry.txt");
		if (f.equals(regFile) && f.lastModified() == regTime) return keys;
		if (!f.equals(regFile)) handles = new TreeMap();
		regFile = f;
		regTime = f.lastModified();
		keys = new TreeMap();
		for (int i = 0; i < ROOTS.length; i++) keys.put(ROOTS[i].toLowerCase(), new Key(ROOTS[i]));
		try {
			Vector lines = readLines(f);
			Key k = null;
			for (int i = 0; i < lines.size(); i++) {
				String l = ((String) lines.elementAt(i)).trim();
				if (isSection(l)) {
					k = create(l.substring(1, l.lastIndexOf(']')));
				} else if (k != null && l.startsWith("\"")) {
					int[] end = new int[1];
					Value v = new Value();
					v.name = unescape(l, 1, end);
					String d = l.substring(end[0] + 2);
					if (d.startsWith("\"")) {
						String s = unescape(d, 1, end);
						v.type = 1;
						v.data = bytes(s + "\0");
					} else if (d.startsWith("dword:")) {
						v.type = 4;
						int n = (int) Long.parseLong(d.substring(6).trim(), 16);
						v.data = new byte[] { (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24) };
					} else {
						v.type = d.startsWith("hex(") ? Integer.parseInt(d.substring(4, d.indexOf(')'))) : 3;
						StringTokenizer st = new StringTokenizer(d.substring(d.indexOf(':') + 1), ", ");
						v.data = new byte[st.countTokens()];
						for (int j = 0; j < v.data.length; j++) v.data[j] = (byte) Integer.parseInt(st.nextToken(), 16);
					}
					k.values.addElement(v);
				}
			}
		} catch (IOException e) { }
		return keys;
	}

	/** Reads escaped text from index i up to an unescaped quote; end[0] gets the quote's index. */
	static String unescape(String s, int i, int[] end) {
		StringBuffer b = new StringBuffer();
		for (; i < s.length() && s.charAt(i) != '"'; i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i);
				c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
			}
			b.append(c);
		}
		end[0] = i;
		return b.toString();
	}

	static String escape(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
	}

	/** Writes the whole registry to registry.txt. */
	static void save() {
		Vector lines = new Vector();
		for (Iterator it = keys.values().iterator(); it.hasNext(); ) {
			Key k = (Key) it.next();
			lines.addElement("[" + k.path + "]");
			for (int i = 0; i < k.values.size(); i++) {
				Value v = (Value) k.values.elementAt(i);
				String d = null;
				int n = v.data.length;
				if (v.type == 1 && n > 0 && v.data[n - 1] == 0 && str(v.data).length() == n - 1) {
					d = escape(str(v.data));
				} else if (v.type == 4 && n == 4) {
					d = String.format("dword:%08x", (v.data[0] & 0xff) | (v.data[1] & 0xff) << 8 | (v.data[2] & 0xff) << 16 | (v.data[3] & 0xff) << 24);
				} else {
					d = "hex(" + v.type + "):";
					for (int j = 0; j < n; j++) d += (j > 0 ? "," : "") + String.format("%02x", v.data[j] & 0xff);
				}
				lines.addElement(escape(v.name) + "=" + d);
			}
			lines.addElement("");
		}
		writeLines(regFile, lines);
		regTime = regFile.lastModified();
	}

	/** Makes the key at path, and any missing keys above it; returns it. */
	static Key create(String path) {
		StringTokenizer st = new StringTokenizer(path, "\\");
		Key k = null;
		while (st.hasMoreTokens()) {
			String p = (k == null ? "" : k.path + "\\") + st.nextToken();
			if (keys.get(p.toLowerCase()) == null) keys.put(p.toLowerCase(), new Key(p));
			k = (Key) keys.get(p.toLowerCase());
		}
		return k;
	}

	/** The key an open handle or root handle names, or null. */
	static Key key(int handle) {
		keys();
		if (handle >= 0x80000000 && handle <= 0x80000003) return (Key) keys.get(ROOTS[handle & 3].toLowerCase());
		String p = (String) handles.get(Integer.valueOf(handle));
		return p == null ? null : (Key) keys.get(p);
	}

	/** The lower-case path of sub below k. */
	static String below(Key k, String sub) {
		String p = k.path.toLowerCase();
		StringTokenizer st = new StringTokenizer(sub.toLowerCase(), "\\");
		while (st.hasMoreTokens()) p += "\\" + st.nextToken();
		return p;
	}

	static int open(Key k, int[] out) {
		handles.put(Integer.valueOf(nextHandle), k.path.toLowerCase());
		out[0] = nextHandle++;
		return 0;
	}

	/** The names of the subkeys of k, in order of their lower-case names. */
	static Vector children(Key k) {
		Vector v = new Vector();
		String p = k.path.toLowerCase() + "\\";
		for (Iterator it = keys.tailMap(p).values().iterator(); it.hasNext(); ) {
			Key c = (Key) it.next();
			if (!c.path.toLowerCase().startsWith(p)) break;
			if (c.path.indexOf('\\', p.length()) < 0) v.addElement(c.name());
		}
		return v;
	}

	/** Copies a name into buf: 234 with the size needed, or 0 with the length in len[0]. */
	static int putName(String name, byte[] buf, int[] len) {
		int n = put(name, buf, len[0]);
		len[0] = n < 0 ? name.length() + 1 : n;
		return n < 0 ? ERROR_MORE_DATA : 0;
	}

	/** result[0], when it has room, gets 1 for a new key and 2 for an existing one. */
	public static synchronized int RegCreateKeyEx(int k, String path, byte[] className, int ignored, int access, int[] out, int[] result) {
		Key parent = key(k);
		if (parent == null) return ERROR_INVALID_HANDLE;
		boolean made = keys.get(below(parent, path)) == null;
		Key c = create(parent.path + "\\" + path);
		if (made) save();
		set(result, made ? 1 : 2);
		return open(c, out);
	}

	public static synchronized int RegOpenKeyEx(int k, String path, int access, int[] out) {
		Key parent = key(k);
		if (parent == null) return ERROR_INVALID_HANDLE;
		Key c = (Key) keys.get(below(parent, path));
		return c == null ? ERROR_FILE_NOT_FOUND : open(c, out);
	}

	public static synchronized int RegCloseKey(int k) {
		keys();
		return (k >= 0x80000000 && k <= 0x80000003) || handles.remove(Integer.valueOf(k)) != null ? 0 : ERROR_INVALID_HANDLE;
	}

	/** Refuses a key that has subkeys. */
	public static synchronized int RegDeleteKey(int k, String path) {
		Key parent = key(k);
		if (parent == null) return ERROR_INVALID_HANDLE;
		Key c = (Key) keys.get(below(parent, path));
		if (c == null) return ERROR_FILE_NOT_FOUND;
		if (c == parent || children(c).size() > 0) return ERROR_ACCESS_DENIED;
		keys.remove(c.path.toLowerCase());
		save();
		return 0;
	}

	public static synchronized int RegQueryInfoKey(int handle, byte[] className, int[] classLen, int[] subKeyCount, int[] maxKeyLen,
			int[] maxClassLen, int[] valuesCount, int[] maxValNameLen, int[] maxValLen) {
		Key k = key(handle);
		if (k == null) return ERROR_INVALID_HANDLE;
		Vector subs = children(k);
		int maxKey = 0, maxName = 0, maxVal = 0;
		for (int i = 0; i < subs.size(); i++) maxKey = Math.max(maxKey, ((String) subs.elementAt(i)).length());
		for (int i = 0; i < k.values.size(); i++) {
			Value v = (Value) k.values.elementAt(i);
			maxName = Math.max(maxName, v.name.length());
			maxVal = Math.max(maxVal, v.data.length);
		}
		if (className.length > 0) className[0] = 0;
		set(classLen, 0);
		set(subKeyCount, subs.size());
		set(maxKeyLen, maxKey);
		set(maxClassLen, 0);
		set(valuesCount, k.values.size());
		set(maxValNameLen, maxName);
		set(maxValLen, maxVal);
		return 0;
	}

	public static synchronized int RegEnumKeyEx(int handle, int index, byte[] name, int[] nameLen, byte[] className, int[] classLen) {
		Key k = key(handle);
		if (k == null) return ERROR_INVALID_HANDLE;
		Vector subs = children(k);
		return index < 0 || index >= subs.size() ? ERROR_NO_MORE_ITEMS : putName((String) subs.elementAt(index), name, nameLen);
	}

	public static synchronized int RegEnumValueEx(int handle, int index, byte[] name, int[] nameLen, int[] reserved, byte[] type, int[] storedLen) {
		Key k = key(handle);
		if (k == null) return ERROR_INVALID_HANDLE;
		if (index < 0 || index >= k.values.size()) return ERROR_NO_MORE_ITEMS;
		Value v = (Value) k.values.elementAt(index);
		if (type.length > 0) type[0] = (byte) v.type;
		set(storedLen, v.data.length);
		return putName(v.name, name, nameLen);
	}

	public static synchronized int RegSetValueEx(int handle, byte[] key, int type, byte[] data, int len) {
		Key k = key(handle);
		if (k == null) return ERROR_INVALID_HANDLE;
		String name = str(key) == null ? "" : str(key);
		Value v = k.value(name);
		if (v == null) {
			v = new Value();
			v.name = name;
			k.values.addElement(v);
		}
		v.type = type;
		v.data = new byte[len];
		System.arraycopy(data, 0, v.data, 0, len);
		save();
		return 0;
	}

	/** 2 for a missing value; 234 with the size needed when data is too small. */
	public static synchronized int RegQueryValueEx(int handle, byte[] key, int[] type, byte[] data, int[] len) {
		Key k = key(handle);
		if (k == null) return ERROR_INVALID_HANDLE;
		Value v = k.value(str(key) == null ? "" : str(key));
		if (v == null) return ERROR_FILE_NOT_FOUND;
		set(type, v.type);
		int room = Math.min(len[0], data.length);
		len[0] = v.data.length;
		if (v.data.length > room) return ERROR_MORE_DATA;
		System.arraycopy(v.data, 0, data, 0, v.data.length);
		return 0;
	}
}
