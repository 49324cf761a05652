// Stand-in for the host's JSON parser: hands on to json-simple, building the host's JSON classes.
package com.crushftp.utils.json;

import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;

public class JSONValue {

	private static final ContainerFactory FACTORY = new ContainerFactory() {
		public Map createObjectContainer() {
			return new JSONObject();
		}

		public List creatArrayContainer() {
			return new JSONArray();
		}
	};

	/** The parsed value, or null when the text is not JSON. */
	public static Object parse(String s) {
		try {
			return new JSONParser().parse(s, FACTORY);
		} catch (Exception e) {
			return null;
		}
	}
}
