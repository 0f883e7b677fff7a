/*
 * Parses a JSON file with json-simple. A read or parse error prints its stack trace and yields
 * null, and each typed wrapper casts the result, so a file holding the other shape throws
 * ClassCastException.
 */
package com.obrotec;

import java.io.FileReader;
import java.io.IOException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Util {

	private static Object readJSON(String path) {
		try (FileReader reader = new FileReader(path)) {
			return new JSONParser().parse(reader);
		} catch (IOException | ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static JSONObject readJSONFile(String path) {
		return (JSONObject) readJSON(path);
	}

	public static JSONArray readJSONArrayFromFile(String path) {
		return (JSONArray) readJSON(path);
	}

}
