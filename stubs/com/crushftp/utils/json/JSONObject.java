// Stand-in for the host's JSON object: hands on to json-simple.
package com.crushftp.utils.json;

public class JSONObject extends org.json.simple.JSONObject {
}
