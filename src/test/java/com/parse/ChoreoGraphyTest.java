/*
 * Runs ChoreoGraphy.main for program IAM and build 823 on the TEST_NIGHTLY fixture folder, writing
 * into a temporary folder, then reads the five JSON files back. Records are indexed by keys built
 * from chosen fields, so each assertion names the record it checks. The map sizes also show that
 * those keys are unique.
 */
package com.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChoreoGraphyTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Object read(String fileName) throws Exception {
		try (FileReader reader = new FileReader(new File(folder.getRoot(), fileName))) {
			return new JSONParser().parse(reader);
		}
	}

	// records of a file by the values of the given keys, e.g. "1002/Logout"
	private Map<String, JSONObject> byKeys(String fileName, String... keys) throws Exception {
		Map<String, JSONObject> records = new HashMap<String, JSONObject>();
		for (Object record : (JSONArray) read(fileName)) {
			String key = "";
			for (String name : keys) {
				// Values are joined with "/" and no leading slash, and a missing field shows as
				// "null". A later record with the same key replaces the earlier one, so a
				// duplicate would lower the count.
				key += (key.isEmpty() ? "" : "/") + ((JSONObject) record).get(name);
			}
			records.put(key, (JSONObject) record);
		}
		return records;
	}

	@Test
	public void writesTheFiveFilesOfANightlyResultFolder() throws Exception {
		ChoreoGraphy.main(new String[] { "IAM", "823", "src/test/resources/TEST_NIGHTLY", folder.getRoot().getPath() });

		Map<String, JSONObject> steps = byKeys("testSteps.json", "testCaseId", "name");
		assertEquals(4, steps.size());
		assertEquals("Status code 500 is not 200\n", steps.get("1002/Logout").get("errorLog"));
		assertNull(steps.get("1002/Login").get("errorLog"));

		Map<String, JSONObject> testCases = byKeys("testCases.json", "tcId", "runType", "suiteName", "testCaseTime");
		// The key set is the failure message, to show which records came out.
		assertEquals(testCases.keySet().toString(), 3, testCases.size());
		assertEquals("Failed", testCases.get("1002/REG/SuiteA/2500").get("testRunStatus"));
		assertEquals("Passed", testCases.get("1001/REG/SuiteA/1500").get("testRunStatus"));
		assertEquals("Passed", testCases.get("2001/NONREG/SuiteA/1500").get("testRunStatus"));

		Map<String, JSONObject> soapUILogs = byKeys("soapUILog.json", "testCaseId", "buildNumber");
		assertEquals("ERROR: Logout failed\n", soapUILogs.get("1002/823").get("soapUiLogContent"));
		assertEquals(3, soapUILogs.size());
		for (JSONObject soapUILog : soapUILogs.values()) {
			assertNotNull(soapUILog.get("timeStamp"));
		}

		Map<String, JSONObject> stepLogs = byKeys("testStepLog.json", "testCaseId", "testStepName", "programName");
		assertEquals(3, stepLogs.size());
		assertEquals("HTTP/1.1 500 Server Error\n", stepLogs.get("1002/Logout-1-FAILED/IAM").get("testStepLog"));

		JSONObject overall = (JSONObject) read("overall.json");
		assertEquals("IAM nightly", overall.get("queryName"));
		assertEquals("IAM", overall.get("programName"));
		// The five fields are joined in the order build/REGPASS/REGFAIL/NONREGPASS/NONREGFAIL. So
		// 823/1/1/1/0 means one regression pass, one regression failure, one non-regression pass
		// and no non-regression failure.
		assertEquals("823/1/1/1/0", overall.get("buildNumber") + "/" + overall.get("REGPASS") + "/" + overall.get("REGFAIL") + "/"
				+ overall.get("NONREGPASS") + "/" + overall.get("NONREGFAIL"));
	}

}
