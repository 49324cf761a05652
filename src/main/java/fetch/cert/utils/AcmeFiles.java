/*
 * Keeps ACME account and domain key files, their meta info and persistent DNS token files in a
 * private folder under the prefs directory instead of the served web folder. folder() resolves the
 * working folder and rejects any path inside the web interface. sweep() moves matching files out
 * of web folders into that default folder, keeping the newer copy of each group and archiving the
 * other under old/<timestamp>/. Each group whose key files were moved in is recorded in the
 * rekey.XML marker, which pending() and done() query and clear. Work on these files synchronizes
 * on the object returned by lock().
 */
package fetch.cert.utils;

import com.crushftp.client.Common;
import com.crushftp.client.File_S;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

public class AcmeFiles {

	public static final String MARKER = "rekey.XML";
	/**
	 * An optional .tmp suffix is matched so that leftover temporary copies are found and deleted
	 * by groups().
	 */
	private static final Pattern NAMES = Pattern.compile("^(account_V02.*\\.(key|pub)|domain_V02.*\\.(key|pub)|account_m[ae]ta_info_V02.*\\.XML|acme_dns_tokens_.*_persist\\.XML)(\\.tmp)?$");
	/**
	 * A null value means the marker has not been read yet; it is updated on every marker read or
	 * write.
	 */
	private static volatile Boolean pending = null;

	public static Object lock() {
		// Interning returns one shared String instance per folder, so every caller synchronizing
		// on lock() excludes the others.
		return ("LetsEncrypt:" + defaultFolder()).intern();
	}

	public static String defaultFolder() {
		return System.getProperty("crushftp.prefs", "./") + "acme/";
	}

	public static String webFolder() {
		return System.getProperty("crushftp.web", "./") + "WebInterface/";
	}

	public static String folder(Properties data) {
		String path = data.getProperty("challenge_path", "").trim();
		if (path.equals("") || isWeb(path))
			path = defaultFolder(); // never keep artifacts or private keys in the served website folder
		return withSlash(path);
	}

	public static boolean isWeb(String path) {
		try {
			// Both paths are canonicalized, lower-cased and given forward slashes with a trailing
			// slash, so case and separator differences do not defeat the prefix test.
			String folder = lowerSlash(new File_S(path).getCanonicalPath());
			if (folder.startsWith(lowerSlash(new File_S(webFolder()).getCanonicalPath())))
				return true;
			return folder.indexOf("/webinterface/") >= 0;
		} catch (Exception e) {
			// If a path cannot be resolved, it is treated as a web path, which makes folder() fall
			// back to the default folder.
			return true;
		}
	}

	public static void makeFolder(String folder) {
		File_S f = new File_S(folder);
		// Permissions are set only on folders created here; an existing folder keeps its mode.
		if (f.exists())
			return;
		f.mkdirs();
		mode(folder, "rwx------");
	}

	public static void sweep(Properties data) {
		synchronized (lock()) {
			Vector sources = new Vector();
			String configured = data.getProperty("challenge_path", "").trim();
			if (!configured.equals("") && isWeb(configured))
				sources.addElement(withSlash(configured));
			sources.addElement(webFolder());
			Vector seen = new Vector();
			String dest = defaultFolder();
			String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
			for (int x = 0; x < sources.size(); x++) {
				String source = sources.elementAt(x).toString();
				try {
					String canonical = new File_S(source).getCanonicalPath();
					// The seen list skips a configured path that resolves to the web folder
					// itself, so no folder is swept twice.
					if (seen.indexOf(canonical) >= 0 || !new File_S(source).isDirectory())
						continue;
					seen.addElement(canonical);
					// Sweeping the destination into itself would move files onto themselves.
					if (canonical.equals(new File_S(dest).getCanonicalPath()))
						continue;
					Map groups = groups(source);
					if (groups.isEmpty())
						continue;
					makeFolder(dest);
					Map existing = groups(dest);
					Properties marker = readMarker();
					Vector moved = new Vector();
					for (Iterator it = groups.keySet().iterator(); it.hasNext();) {
						String group = it.next().toString();
						Vector names = (Vector) groups.get(group);
						Vector there = (Vector) existing.get(group);
						// the newer wins, ties go to the files being moved in,
						// the loser is not deleted but kept under old/
						if (there == null || newest(dest, there) <= newest(source, names)) {
							if (there != null)
								moveAll(dest, there, dest + "old/" + stamp + "/");
							moveAll(source, names, dest);
							moved.addAll(names);
							for (int xx = 0; xx < names.size(); xx++)
								if (names.elementAt(xx).toString().endsWith(".key"))
									marker.put(group, stamp);
						} else
							moveAll(source, names, dest + "old/" + stamp + "/");
					}
					if (!moved.isEmpty())
						Common.log("SERVER", 0, "LetsEncrypt: ACME files moved to " + dest + ": " + moved);
					if (!marker.isEmpty())
						writeMarker(marker);
				} catch (Throwable t) {
					Common.log("SERVER", 0, "LetsEncrypt: could not move the ACME files in " + source + ": " + t);
				}
			}
		}
	}

	private static Map groups(String folder) {
		Map groups = new LinkedHashMap();
		String[] list = new File_S(folder).list();
		if (list == null)
			return groups;
		for (int x = 0; x < list.length; x++) {
			String name = list[x];
			if (!NAMES.matcher(name).matches() || !new File_S(folder + name).isFile())
				continue;
			if (name.endsWith(".tmp")) {
				new File_S(folder + name).delete(); // leftover temporary file
				continue;
			}
			// Strips the final extension and maps both meta-info spellings onto the account
			// prefix. For example, account_meta_info_V02_a.XML joins account_V02_a.key and
			// account_V02_a.pub in group account_V02_a.
			String group = name.substring(0, name.lastIndexOf('.'));
			if (group.startsWith("account_meta_info_V02"))
				group = "account_V02" + group.substring("account_meta_info_V02".length());
			else if (group.startsWith("account_mata_info_V02"))
				group = "account_V02" + group.substring("account_mata_info_V02".length());
			Vector names = (Vector) groups.get(group);
			if (names == null)
				groups.put(group, names = new Vector());
			names.addElement(name);
		}
		return groups;
	}

	private static long newest(String folder, Vector names) {
		long newest = 0;
		for (int x = 0; x < names.size(); x++)
			newest = Math.max(newest, new File_S(folder + names.elementAt(x)).lastModified());
		return newest;
	}

	private static void moveAll(String from, Vector names, String to) throws Exception {
		makeFolder(to);
		for (int x = 0; x < names.size(); x++) {
			String name = names.elementAt(x).toString();
			File source = new File_S(from + name);
			File target = new File_S(to + name);
			try {
				// REPLACE_EXISTING lets an incoming file overwrite one left in the target folder.
				Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception e) {
				// fall back to copy and delete when the move fails
				Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				if (!source.delete())
					throw new Exception("could not delete " + source + " after copying it to " + target);
			}
			if (name.endsWith(".key"))
				mode(target.getPath(), "rw-------");
		}
	}

	public static Properties readMarker() {
		synchronized (lock()) {
			Properties marker = null;
			try {
				if (new File_S(defaultFolder() + MARKER).exists())
					marker = (Properties) Common.readXMLObject(defaultFolder() + MARKER);
			} catch (Exception e) {
				Common.log("SERVER", 0, "LetsEncrypt: " + MARKER + ": " + e);
			}
			if (marker == null)
				marker = new Properties();
			// Even a missing or unreadable marker yields an empty Properties, and the flag becomes
			// FALSE.
			pending = marker.isEmpty() ? Boolean.FALSE : Boolean.TRUE;
			return marker;
		}
	}

	private static void writeMarker(Properties marker) throws Exception {
		Common.writeXMLObject(defaultFolder() + MARKER, marker, "rekey");
		pending = marker.isEmpty() ? Boolean.FALSE : Boolean.TRUE;
	}

	public static boolean pending() {
		if (pending == null)
			readMarker();
		return pending.booleanValue();
	}

	public static void done(String group) {
		synchronized (lock()) {
			Properties marker = readMarker();
			// An unknown group leaves the marker untouched and writes nothing.
			if (marker.remove(group) == null)
				return;
			try {
				if (marker.isEmpty()) {
					// Deleting the file instead of writing an empty marker lets readMarker() find
					// nothing and report nothing pending.
					new File_S(defaultFolder() + MARKER).delete();
					pending = Boolean.FALSE;
				} else
					writeMarker(marker);
			} catch (Exception e) {
				Common.log("SERVER", 0, "LetsEncrypt: " + MARKER + ": " + e);
			}
		}
	}

	public static String withSlash(String path) {
		return path.endsWith("/") || path.endsWith("\\") ? path : path + "/";
	}

	private static String lowerSlash(String path) {
		return withSlash(path.replace('\\', '/')).toLowerCase(Locale.ROOT);
	}

	private static void mode(String path, String mode) {
		try {
			Files.setPosixFilePermissions(new File(path).toPath(), PosixFilePermissions.fromString(mode));
		} catch (Exception e) {
			// not a posix file system
		}
	}
}
