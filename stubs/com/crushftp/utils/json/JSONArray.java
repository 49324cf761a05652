// Stand-in for the host's JSON array: hands on to json-simple.
package com.crushftp.utils.json;

public class JSONArray extends org.json.simple.JSONArray {
}
