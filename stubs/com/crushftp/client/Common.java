// Stand-in for the host's Common: logging, XML settings files, paths and small helpers.
package com.crushftp.client;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Common {

	public static ClassLoader common_classLoader = Common.class.getClassLoader();

	private static final SecureRandom random = new SecureRandom();

	/** The stand-in host's major version. */
	public static int V() {
		return 27;
	}

	public static void log(String tag, int level, String s) {
		System.out.println(new Date() + "|" + tag + "|" + s);
	}

	public static void log(String tag, int level, Throwable t) {
		log(tag, level, t.toString());
		t.printStackTrace(System.out);
	}

	/** The stand-in host keeps its settings in plain text. */
	public static String encryptDecrypt(String s, boolean encrypt) {
		return s;
	}

	/**
	 * Properties, Vector and String values nested to any depth; each entry is an item element
	 * with its key in an attribute, so any key round-trips.
	 */
	public static String getXMLString(Object obj, String root) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		writeXML(sb, root, null, obj, "");
		return sb.toString();
	}

	private static void writeXML(StringBuilder sb, String element, String key, Object obj, String indent) {
		sb.append(indent).append('<').append(element);
		if (key != null)
			sb.append(" key=\"").append(escape(key)).append('"');
		if (obj instanceof Properties || obj instanceof Vector) {
			sb.append(" type=\"").append(obj instanceof Properties ? "properties" : "vector").append("\">\n");
			if (obj instanceof Properties) {
				Properties p = (Properties) obj;
				for (Enumeration e = p.keys(); e.hasMoreElements();) {
					Object k = e.nextElement();
					writeXML(sb, "item", k.toString(), p.get(k), indent + "  ");
				}
			} else {
				Vector v = (Vector) obj;
				for (int x = 0; x < v.size(); x++)
					writeXML(sb, "item", null, v.elementAt(x), indent + "  ");
			}
			sb.append(indent);
		} else {
			sb.append(" type=\"string\">").append(escape(String.valueOf(obj)));
		}
		sb.append("</").append(element).append(">\n");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\r", "&#13;");
	}

	public static void writeXMLObject(String path, Object obj, String root) throws IOException {
		Files.write(new File(path).toPath(), getXMLString(obj, root).getBytes(StandardCharsets.UTF_8));
	}

	public static Object readXMLObject(File_S f) throws IOException {
		return readXMLObject(f.getPath());
	}

	/** The stored object, or null when the file is missing. */
	public static Object readXMLObject(String path) throws IOException {
		File f = new File(path);
		if (!f.exists())
			return null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return readXML(factory.newDocumentBuilder().parse(new ByteArrayInputStream(Files.readAllBytes(f.toPath()))).getDocumentElement());
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(path + ": " + e, e);
		}
	}

	private static Object readXML(Element element) {
		String type = element.getAttribute("type");
		if (!type.equals("properties") && !type.equals("vector"))
			return element.getTextContent();
		Properties p = new Properties();
		Vector v = new Vector();
		NodeList list = element.getChildNodes();
		for (int x = 0; x < list.getLength(); x++) {
			if (list.item(x).getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element child = (Element) list.item(x);
			if (type.equals("vector"))
				v.addElement(readXML(child));
			else
				p.put(child.getAttribute("key"), readXML(child));
		}
		return type.equals("vector") ? (Object) v : p;
	}

	/** A deep copy of nested Properties and Vectors. */
	public static Object CLONE(Object obj) {
		if (obj instanceof Properties) {
			Properties p = new Properties();
			for (Enumeration e = ((Properties) obj).keys(); e.hasMoreElements();) {
				Object k = e.nextElement();
				p.put(k, CLONE(((Properties) obj).get(k)));
			}
			return p;
		}
		if (obj instanceof Vector) {
			Vector v = new Vector();
			for (int x = 0; x < ((Vector) obj).size(); x++)
				v.addElement(CLONE(((Vector) obj).elementAt(x)));
			return v;
		}
		return obj;
	}

	/** Drops the .. steps of a path, so a name cannot climb out of its folder. */
	public static String dots(String s) {
		return s == null ? null : s.replaceAll("(?<=^|[/\\\\])\\.\\.(?:[/\\\\]|$)", "");
	}

	public static String uidg() {
		return makeBoundary(8);
	}

	public static String makeBoundary(int len) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder sb = new StringBuilder();
		for (int x = 0; x < len; x++)
			sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}

	public static String last(String path) {
		String s = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		return s.substring(s.lastIndexOf('/') + 1);
	}

	public static String all_but_last(String path) {
		String s = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		return s.substring(0, s.lastIndexOf('/') + 1);
	}

	/** scheme://user:pass@host:port/ of a URL; file:/// for a plain path. */
	public static String getBaseUrl(String url) {
		int i = url.indexOf("://");
		if (i < 0)
			return "file:///";
		int slash = url.indexOf('/', i + 3);
		return slash < 0 ? url + "/" : url.substring(0, slash + 1);
	}

	public static GenericClient getClient(String url, String header, Vector logqueue) {
		return new GenericClient(url, header, logqueue);
	}

	/** Copies the file into dir as name_0.ext after shifting older copies up one; those past count go. */
	public static void backupFileRotating(String path, String dir, int count) throws IOException {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		String base = (dot > 0 ? name.substring(0, dot) : name) + "_";
		String ext = dot > 0 ? name.substring(dot) : "";
		new File(dir).mkdirs();
		new File(dir + base + (count - 1) + ext).delete();
		for (int x = count - 2; x >= 0; x--) {
			File f = new File(dir + base + x + ext);
			if (f.exists())
				Files.move(f.toPath(), new File(dir + base + (x + 1) + ext).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Files.copy(new File(path).toPath(), new File(dir + base + "0" + ext).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
