/*
 * Sends JSON requests to a Team Foundation Server test API and reshapes test results for it. Every
 * call goes through callTFS, which reads the base URL from mtmconfig.json, appends api-version 5.0
 * and parses the JSON answer. Point ids from a suite go into a new run. Reporting an outcome or
 * attaching a log then looks up that run's result for the test point with a GET, so the run must
 * exist first. getTestCasePayLoad and getModifiedSteps only build JSON and make no calls.
 */
package com.obrotec;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

// Client of Team Foundation Server's test REST API; the Authenticator set by the mains answers its Basic challenge
public class TestCaseDetails {
	private static final Logger LOGGER = Logger.getLogger(TestCaseDetails.class.getName());

	/**
	 * The config is reread on every call, and if it cannot be read, Util gives null and get throws
	 * NullPointerException. PATCH goes out as POST with X-HTTP-Method-Override because
	 * HttpURLConnection.setRequestMethod rejects PATCH.
	 */
	private Object callTFS(String method, String path, Object payload) {
		String tfsUrl = (String) Util.readJSONFile("mtmconfig.json").get("tfsUrl");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(tfsUrl + path + "?api-version=5.0").openConnection();
			if ("PATCH".equals(method)) {
				connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
				connection.setRequestMethod("POST");
			} else {
				connection.setRequestMethod(method);
			}
			if (payload != null) {
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(JSONValue.toJSONString(payload).getBytes(StandardCharsets.UTF_8));
				}
			}
			// An error status or a refused connection makes getInputStream throw IOException, so
			// failures are not logged and surface as IllegalStateException with that cause.
			String answer = IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
			LOGGER.info(method + " " + path + " answered " + connection.getResponseCode());
			return new JSONParser().parse(answer);
		} catch (IOException | ParseException e) {
			throw new IllegalStateException(method + " " + path + " failed", e);
		}
	}

	/**
	 * Compares testPoint.id as a string, so a numeric 2 and a string "2" both match "2". The first
	 * match wins, and no match gives null, which callers pass on as the result id.
	 */
	private Object getResultId(String runId, String testPointId) {
		JSONObject answer = (JSONObject) callTFS("GET", "/_apis/test/Runs/" + runId + "/results", null);
		JSONArray results = (JSONArray) answer.get("value");
		for (int i = 0; i < results.size(); i++) {
			JSONObject result = (JSONObject) results.get(i);
			if (testPointId.equals(((JSONObject) result.get("testPoint")).get("id").toString())) {
				return result.get("id");
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public Map<String, JSONObject> getTCTestPointMap(String userName, String password, long planId, long suiteId) {
		Map<String, JSONObject> tcTestPointMap = new HashMap<String, JSONObject>();
		JSONObject answer = (JSONObject) callTFS("GET", "/_apis/test/Plans/" + planId + "/Suites/" + suiteId + "/points", null);
		JSONArray points = (JSONArray) answer.get("value");
		for (int i = 0; i < points.size(); i++) {
			JSONObject point = (JSONObject) points.get(i);
			String testCaseId = ((JSONObject) point.get("testCase")).get("id").toString();
			JSONObject tcPointJSON = new JSONObject();
			tcPointJSON.put("testCaseId", testCaseId);
			tcPointJSON.put("testPoints", point.get("id"));
			tcTestPointMap.put(testCaseId, tcPointJSON);
		}
		return tcTestPointMap;
	}

	public String getRunIdFortestPoints(JSONObject runPayload) {
		JSONObject answer = (JSONObject) callTFS("POST", "/_apis/test/runs", runPayload);
		return answer.get("id").toString();
	}

	@SuppressWarnings("unchecked")
	public JSONObject getTestCasePayLoad(int uniqueId, int testCaseId, int testPointId, int runId, String status, String comment) {
		JSONObject tcPayLoad = new JSONObject();
		tcPayLoad.put("uniqueId", uniqueId);
		tcPayLoad.put("testCaseId", testCaseId);
		tcPayLoad.put("testPointId", testPointId);
		tcPayLoad.put("runId", runId);
		tcPayLoad.put("testCaseStatus", status);
		tcPayLoad.put("comment", comment);
		return tcPayLoad;
	}

	@SuppressWarnings("unchecked")
	public String updateResultStatusOfTestCase(String userName, String password, JSONObject payload) {
		String runId = payload.get("runId").toString();
		JSONArray testSteps = (JSONArray) payload.get("testSteps");
		JSONArray actionResults = new JSONArray();
		for (int i = 0; i < testSteps.size(); i++) {
			JSONObject stepJSON = (JSONObject) testSteps.get(i);
			JSONObject actionResult = new JSONObject();
			actionResult.put("stepIdentifier", stepJSON.get("stepNumber").toString());
			actionResult.put("outcome", stepJSON.get("StepStatus"));
			// errorMessage gets the whole actualResponse array, which getModifiedSteps fills with
			// zero or one message.
			actionResult.put("errorMessage", stepJSON.get("actualResponse"));
			actionResults.add(actionResult);
		}
		JSONObject iteration = new JSONObject();
		iteration.put("id", 1);
		iteration.put("outcome", payload.get("testCaseStatus"));
		iteration.put("actionResults", actionResults);
		JSONArray iterationDetails = new JSONArray();
		iterationDetails.add(iteration);

		JSONObject result = new JSONObject();
		result.put("id", getResultId(runId, payload.get("testPointId").toString()));
		result.put("state", "Completed");
		result.put("outcome", payload.get("testCaseStatus"));
		result.put("comment", payload.get("comment"));
		result.put("iterationDetails", iterationDetails);
		JSONArray results = new JSONArray();
		results.add(result);
		return String.valueOf(callTFS("PATCH", "/_apis/test/Runs/" + runId + "/results", results));
	}

	@SuppressWarnings("unchecked")
	public String attachLogToTestCase(String userName, String password, String runId, String testPoint, String testCaseId,
			JSONArray stepLog) {
		String html = new DebugPurpose().htmlreport(userName, password, runId, testPoint, testCaseId, stepLog);
		JSONObject attachment = new JSONObject();
		// The HTML travels as Base64 of its UTF-8 bytes and is named after the test case, e.g.
		// 101.html.
		attachment.put("stream", Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8)));
		attachment.put("fileName", testCaseId + ".html");
		attachment.put("comment", "Execution log for TCID" + testCaseId);
		attachment.put("attachmentType", "GeneralAttachment");
		// A test point without a result in this run puts "null" into the path.
		return String.valueOf(callTFS("POST",
				"/_apis/test/Runs/" + runId + "/Results/" + getResultId(runId, testPoint) + "/attachments", attachment));
	}

	@SuppressWarnings("unchecked")
	public JSONArray getModifiedSteps(JSONArray steps) {
		JSONArray modifiedSteps = new JSONArray();
		for (int i = 0; i < steps.size(); i++) {
			JSONObject stepJSON = (JSONObject) steps.get(i);
			JSONObject result = (JSONObject) stepJSON.get("result");
			String status = (String) result.get("status");
			JSONArray actualResponse = new JSONArray();
			if (result.get("error_message") != null) {
				actualResponse.add(result.get("error_message"));
			}
			JSONObject rowJSON = new JSONObject();
			rowJSON.put("stepNumber", i + 1);
			rowJSON.put("StepStatus", "failed".equalsIgnoreCase(status) || "skipped".equalsIgnoreCase(status) ? "Failed" : "Passed");
			// E.g. keyword "Then" and name "status 401" give "Then status 401".
			rowJSON.put("expecedResponse", stepJSON.get("keyword") + " " + stepJSON.get("name"));
			rowJSON.put("actualResponse", actualResponse);
			// A missing duration becomes 0. A present one must be a whole number, which
			// json-simple parses as Long.
			rowJSON.put("stepDuration", result.get("duration") == null ? 0L : (Long) result.get("duration"));
			modifiedSteps.add(rowJSON);
		}
		return modifiedSteps;
	}

}
