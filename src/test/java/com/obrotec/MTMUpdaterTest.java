/*
 * Runs the MTMUpdater and DebugPurpose mains end to end on the surefire fixtures, against a
 * TfsServer listening on the port of mtmconfig.json's tfsUrl so that the client reaches it. In the
 * fixtures, test case 101 fails and 201 passes. The tests compare the written counts file, the
 * results the server stored per run, their step outcomes and the saved attachment. Each test gets
 * a fresh server and a fresh attachments folder.
 */
package com.obrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tfs.TfsServer;

public class MTMUpdaterTest {
	private static final String SUREFIRE = "src/test/resources/surefire";
	/**
	 * One regression case that failed and one non-regression case that passed.
	 */
	private static final Object COUNTS = JSONValue.parse("{\"RegressionTestCases\":1,\"TotalRegressionPassed\":0,\"TotalRegressionFailed\":1,"
			+ "\"NonRegressionTestCases\":1,\"TotalNonRegressionPassed\":1,\"TotalNonRegressionFailed\":0}");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private TfsServer tfs;

	@Before
	public void startTfs() throws Exception {
		// The URL must name a port, since getPort gives -1 otherwise and InetSocketAddress rejects
		// that.
		int port = new URL((String) Util.readJSONFile("mtmconfig.json").get("tfsUrl")).getPort();
		tfs = TfsServer.start(port, "stubs/tfs/plans.json", folder.newFolder("attachments").getPath());
	}

	@After
	public void stopTfs() {
		// Stops at once so that the next test can bind the same port.
		tfs.server.stop(0);
	}

	// the run's only result, with its step outcomes by step number
	private JSONObject result(long runId, Map<String, Object> stepOutcomes) {
		// Takes result 0 and fills stepOutcomes in place, keyed by the stepIdentifier string.
		JSONObject result = (JSONObject) tfs.runResults.get(runId).get(0);
		JSONObject iteration = (JSONObject) ((JSONArray) result.get("iterationDetails")).get(0);
		for (Object actionResult : (JSONArray) iteration.get("actionResults")) {
			stepOutcomes.put((String) ((JSONObject) actionResult).get("stepIdentifier"), ((JSONObject) actionResult).get("outcome"));
		}
		return result;
	}

	@Test
	public void updatesARunForEachMatchedTestCase() throws Exception {
		File resultFile = new File(folder.getRoot(), "result.json");
		MTMUpdater.main(new String[] { "jdoe", "secret", SUREFIRE, resultFile.getPath() });
		assertEquals(COUNTS, Util.readJSONFile(resultFile.getPath()));
		// The server numbers runs from 1 in creation order, so run 1 holds 101 and run 2 holds
		// 201.
		assertEquals(2, tfs.runResults.size());

		Map<String, Object> steps = new HashMap<String, Object>();
		JSONObject failed = result(1, steps);
		assertEquals("101", ((JSONObject) failed.get("testCase")).get("id"));
		assertEquals("Completed/Failed", failed.get("state") + "/" + failed.get("outcome"));
		assertEquals("{1=Failed, 2=Failed}", steps.toString());

		steps.clear();
		JSONObject passed = result(2, steps);
		assertEquals("201", ((JSONObject) passed.get("testCase")).get("id"));
		assertEquals("Completed/Passed", passed.get("state") + "/" + passed.get("outcome"));
		assertEquals("{1=Passed}", steps.toString());

		// The server saves each attachment as runId-resultId-fileName, and the file name is the
		// test case id plus .html.
		String html = FileUtils.readFileToString(new File(folder.getRoot(), "attachments/1-" + failed.get("id") + "-101.html"), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("<td>2</td><td>Failed</td><td>Then status 401</td><td>Error:: [\"status code was: 200, expected: 401\"]</td>"));
	}

	@Test
	public void aFailedCallStopsWithItsError() {
		// With the server stopped the connection is refused, so the cause is an IOException.
		tfs.server.stop(0);
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> new TestCaseDetails().getTCTestPointMap("jdoe", "secret", 1, 2));
		assertTrue(e.getCause() instanceof IOException);
	}

	@Test
	public void debugPurposeWritesTheReportsLocally() throws Exception {
		File resultFile = new File(folder.getRoot(), "result.json");
		File report = new File("C:\\tmp\\surefire-reports\\KarateReport\\101.html");
		try {
			DebugPurpose.main(new String[] { "jdoe", "secret", SUREFIRE, resultFile.getPath() });
			assertEquals(COUNTS, Util.readJSONFile(resultFile.getPath()));
			String html = FileUtils.readFileToString(report, StandardCharsets.UTF_8);
			assertTrue(html, html.startsWith("<table border=\"1\"><tr><td>101</td> <td>101</td>   <td>Failed</td></tr>"));
			assertTrue(html, html.contains("<tr><td>2</td><td>user kinds</td><td>Failed</td><td><table border=\"1\">"));
			assertTrue(html, html.contains("<td>Then match role == 'admin'</td><td>Error:: [\"role was: guest\"]</td><td>0</td>"));
		} finally {
			// Deletes both reports so that a rerun starts without them.
			report.delete();
			new File("C:\\tmp\\surefire-reports\\KarateReport\\201.html").delete();
		}
	}

}
