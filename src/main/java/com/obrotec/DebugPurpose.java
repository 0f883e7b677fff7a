/*
 * Matches test results parsed from a surefire report folder against test points listed for the
 * regression and non-regression suites named in a JSON config, and reports each match. For every
 * executed case found in either suite map, updateTestStatus counts a pass or failure, obtains a
 * run id for the case's test point from TestCaseDetails, builds a result payload and hands it to
 * resultUpdater. resultUpdater condenses the step log into the payload and writes an HTML file
 * built by htmlreport for that case. The six pass and fail totals are logged and written as JSON
 * to the result file. main requires four arguments and installs a default Authenticator before
 * starting.
 */
package com.obrotec;

import java.io.FileWriter;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bson.Document;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DebugPurpose {
	private static final Logger LOGGER = Logger.getLogger(DebugPurpose.class.getName());

	
	/**
	 * Builds an outer table with one row per step in logForAttachment. Each row ends in a nested
	 * table of that step's sub-steps, after they are passed through getModifiedSteps. The
	 * stepNumber fields must be Integer and stepDuration must be Long, or the casts throw.
	 */
	public String htmlreport(String userName, String password, String testRunId, String testPointId, String testCaseId,
			JSONArray logForAttachment) {
		TestCaseDetails tcd = new TestCaseDetails();
		String tableData = "<table border=\"1\">";
		String header = "<th>StepNum</th><th>StepName</th><th>Status</th><th>SubSteps</th>";
		String row = "";
		tableData += header;
		for (int i = 0; i < logForAttachment.size(); i++) {
			JSONObject stepJSON = (JSONObject) logForAttachment.get(i);
			int stepNumber = (Integer) stepJSON.get("stepNumber");
			String StepStatus = (String) stepJSON.get("StepStatus");
			String actualResponse = (String) stepJSON.get("actualResponse");
			String testStepName = (String) stepJSON.get("testStepName");
			JSONArray subStepArray = (JSONArray) stepJSON.get("subSteps");
			subStepArray = tcd.getModifiedSteps(subStepArray);
			String subTableData = "<table border=\"1\">";
			// row accumulates across all steps; each step's last cell is closed only after its
			// sub-table is appended.
			row = row + "<tr><td>" + stepNumber + "</td><td>" + testStepName + "</td><td>" + StepStatus + "</td><td>";
			String subTableHeader = "<th>StepNum</th><th>Status</th><th>Expected</th><th>Actual</th><th>Duration</th>";
			String subRow = "";
			subTableData += subTableHeader;
			for (int j = 0; j < subStepArray.size(); j++) {
				JSONObject rowJSON = (JSONObject) subStepArray.get(j);
				String subStepexpecedResponse = (String) rowJSON.get("expecedResponse");
				JSONArray subStepactualResponse = (JSONArray) rowJSON.get("actualResponse");
				long subStepstepDuration = (long) rowJSON.get("stepDuration");
				int subStepstepNumber = (Integer) rowJSON.get("stepNumber");
				String subStepStepStatus = (String) rowJSON.get("StepStatus");
				String mySubStatus = "";
				// Only a "Failed" sub-step shows "Error:: " plus its actual response as JSON;
				// every other status shows "Ok".
				if ("Failed".equals(subStepStepStatus)) {
					mySubStatus = "Error:: "+subStepactualResponse.toJSONString();
				}else {
					mySubStatus="Ok";
				}
				subRow = subRow + "<tr><td>" + subStepstepNumber + "</td><td>" + subStepStepStatus + "</td><td>"
						+ subStepexpecedResponse + "</td><td>" + mySubStatus + "</td><td>" + subStepstepDuration + "</td></tr>";
			}
			subRow += "</table>";
			subTableData = subTableData + subRow;
			row = row + subTableData + "</td></tr>";

		}
		tableData += row + "</table>";

		System.out.println("HTML report\n\n" + tableData + " \n\n\n");
		return tableData;
	}

	/**
	 * Mutates the caller's tcPayLoad by adding the condensed step list, then writes the combined
	 * HTML report for testCaseId.
	 */
	@SuppressWarnings("unchecked")
	public void resultUpdater(String userName, String password, JSONObject tcJson, JSONObject tcPayLoad, String runId,
			String testPoint, String testCaseId) {

		TestCaseDetails tcd = new TestCaseDetails();
		JSONArray jsLogArr = (JSONArray) tcJson.get("stepLog");

		JSONArray testSteps = new JSONArray();
		int num = 0;
		for (int b = 0; b < jsLogArr.size(); b++) {
			JSONObject myTSJSON = new JSONObject();
			JSONObject tsJSON = (JSONObject) jsLogArr.get(b);
			// Keeps only the first entry of each run of equal step numbers. Example: step numbers
			// 1,1,2,2,3 give three entries for 1, 2 and 3, while 1,2,1 keeps all three. Because
			// num starts at 0, a leading entry numbered 0 is dropped.
			int stepNumber = (Integer) tsJSON.get("stepNumber");
			if (stepNumber != num) {
				num = stepNumber;
				myTSJSON.put("stepNumber", tsJSON.get("stepNumber"));
				myTSJSON.put("StepStatus", tsJSON.get("StepStatus"));
				myTSJSON.put("actualResponse", tsJSON.get("actualResponse"));
				testSteps.add(myTSJSON);
			}

		}

		System.out.println("My TestStepArray \n" + testSteps);
		// One step or none is stored under "testStep"; two or more go under "testSteps".
		if (testSteps.size() <= 1) {
			tcPayLoad.put("testStep", testSteps);
		} else {
			tcPayLoad.put("testSteps", testSteps);
		}

		System.out.println("Here is payload" + tcPayLoad);

		// The full stepLog, not the condensed list, feeds the HTML report.
		String logAttachmentResponse = htmlreport(userName, password, runId, testPoint, testCaseId, jsLogArr);
		// uniqueId and testCaseStatus must be present in the payload, since toString is called on
		// them directly.
		String uniqueId = tcPayLoad.get("uniqueId").toString();
		String status = tcPayLoad.get("testCaseStatus").toString();

		System.out.println("TestCaseId" + testCaseId + "UniquId " + uniqueId + "TestCaseStatus " + status + "\n "
				+ logAttachmentResponse + " \n");

		String tableData = "";
		tableData += "<table border=\"1\">";
		tableData += "<tr>";
		// The first row holds case id, unique id and status; the second wraps the whole step
		// table.
		tableData += "<td>" + testCaseId + "</td> <td>" + uniqueId + "</td>   <td>" + status + "</td>";
		tableData += "</tr>";
		tableData += "<tr>";
		tableData += logAttachmentResponse;
		tableData += "</tr>";
		tableData += "</table>";

		// FileWriter does not create directories, so if this folder is missing the IOException is
		// printed and no report is written.
		String filePath = "C:\\tmp\\surefire-reports\\KarateReport\\";
		try (FileWriter file = new FileWriter(filePath + testCaseId + ".html")) {
			file.write(tableData);
			file.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	public void updateTestStatus(String userName, String password, String surefireFolder, String resultFile) {
		// Expects REGRESSION_SUITEIDS and NON_REGRESSION_SUITEIDS arrays and a testPlanId, all
		// holding integers that cast to long.
		JSONObject json = Util.readJSONFile("mtmconfig.json");
		JSONArray regressionSuitIdArry = (JSONArray)json.get("REGRESSION_SUITEIDS");
		JSONArray nonRegressionSuitIdArry = (JSONArray)json.get("NON_REGRESSION_SUITEIDS");
		long testplanid = (long)json.get("testPlanId");

		TestCaseDetails tcd = new TestCaseDetails();
		Map<String, JSONObject> regressionTCMap =new HashMap<String,JSONObject>();
		Map<String, JSONObject> nonRegressionTCMap = new HashMap<String,JSONObject>();
		for(int i=0;i<regressionSuitIdArry.size();i++) {
			// putAll merges all suites into one map; a key found in several suites keeps the entry
			// from the last suite read.
			regressionTCMap.putAll(tcd.getTCTestPointMap(userName, password, testplanid, (long)regressionSuitIdArry.get(i)));
		}
		for(int i=0;i<nonRegressionSuitIdArry.size();i++) {
			nonRegressionTCMap.putAll(tcd.getTCTestPointMap(userName, password, testplanid, (long)nonRegressionSuitIdArry.get(i)));
		}

		SurefireLogParser sfp = new SurefireLogParser();
		// A case is reported only if its key appears both here and in one of the suite maps.
		Map<String, JSONObject> totalExecutedTestCasesMap = sfp.getAllTestCaseStatusWithLog(surefireFolder);

		int regressionTestCases = 0;
		int totalRegressionPassed = 0;
		int totalRegressionFailed = 0;

		int nonRegressionTestCases = 0;
		int totalNonRegressionPassed = 0;
		int totalNonRegressionFailed = 0;

		JSONObject tcJson = new JSONObject();

		// Operation for regression Test cases
		for (Map.Entry<String, JSONObject> entry : regressionTCMap.entrySet()) {
			String regUTcId = entry.getKey();
			if (totalExecutedTestCasesMap.containsKey(regUTcId)) {

				JSONObject tcPointJSON = entry.getValue();
				LOGGER.info("Regession TestPoint JSON\n" + tcPointJSON);
				regressionTestCases=regressionTestCases+1;
				tcJson = totalExecutedTestCasesMap.get(regUTcId);

				String status = tcJson.get("status").toString();

				// Any status other than "Failed" is counted as passed.
				if ("Failed".equals(status)) {
					totalRegressionFailed = totalRegressionFailed + 1;
				} else {
					totalRegressionPassed = totalRegressionPassed + 1;
				}

				String testCaseId = (String) tcPointJSON.get("testCaseId");
				// testPoints is turned into a string and later parsed as one int, so it must hold
				// a single integer.
				String testPoint = tcPointJSON.get("testPoints").toString();

				JSONArray jstestPointArr = new JSONArray();
				jstestPointArr.add(testPoint);

				// The run request names the plan id twice, as name and comment, and carries a
				// one-element point list.
				JSONObject testRunIdPayLoad = new JSONObject();
				testRunIdPayLoad.put("pointIds", jstestPointArr);
				testRunIdPayLoad.put("name", "TestRunIdFor"+testplanid);
				testRunIdPayLoad.put("comment", "TestRunIdFor"+testplanid);
				JSONObject tpJsonObject = new JSONObject();
				tpJsonObject.put("id", testplanid);
				testRunIdPayLoad.put("plan", tpJsonObject);

				String runId = tcd.getRunIdFortestPoints(testRunIdPayLoad);

				// All four ids are parsed with Integer.parseInt; a value that is not a decimal int
				// throws NumberFormatException and ends the whole method.
				JSONObject tcPayLoad = tcd.getTestCasePayLoad(Integer.parseInt(regUTcId), Integer.parseInt(testCaseId),
						Integer.parseInt(testPoint), Integer.parseInt(runId), status,
						"TestExecution for TCID" + testCaseId);

				resultUpdater(userName, password, tcJson, tcPayLoad, runId, testPoint, testCaseId);

			}

		}

		// Operation for Non Regression Test cases
		for (Map.Entry<String, JSONObject> entry : nonRegressionTCMap.entrySet()) {
			// Same steps as the regression loop, but the payload description uses this key rather
			// than testCaseId. A key present in both suite maps is processed and counted twice.
			String nonRegTcId = entry.getKey();
			if (totalExecutedTestCasesMap.containsKey(nonRegTcId)) {

				JSONObject tcPointJSON = entry.getValue();
				LOGGER.info("NonRegession TestPoint JSON\n" + tcPointJSON);
				nonRegressionTestCases=nonRegressionTestCases+1;
				tcJson = totalExecutedTestCasesMap.get(nonRegTcId);

				String status = tcJson.get("status").toString();

				if ("Failed".equals(status)) {
					totalNonRegressionFailed = totalNonRegressionFailed + 1;
				} else {
					totalNonRegressionPassed = totalNonRegressionPassed + 1;
				}

				String testCaseId = (String) tcPointJSON.get("testCaseId");
				String testPoint = tcPointJSON.get("testPoints").toString();

				JSONArray jstestPointArr = new JSONArray();
				jstestPointArr.add(testPoint);

				JSONObject testRunIdPayLoad = new JSONObject();
				testRunIdPayLoad.put("pointIds", jstestPointArr);
				testRunIdPayLoad.put("name", "TestRunIdFor"+testplanid);
				testRunIdPayLoad.put("comment", "TestRunIdFor"+testplanid);
				JSONObject tpJsonObject = new JSONObject();
				tpJsonObject.put("id", testplanid);
				testRunIdPayLoad.put("plan", tpJsonObject);

				String runId = tcd.getRunIdFortestPoints(testRunIdPayLoad);

				JSONObject tcPayLoad = tcd.getTestCasePayLoad(Integer.parseInt(nonRegTcId), Integer.parseInt(testCaseId),
						Integer.parseInt(testPoint), Integer.parseInt(runId), status,
						"TestExecution for TCID" + nonRegTcId);

				resultUpdater(userName, password, tcJson, tcPayLoad, runId, testPoint, testCaseId);

			}

		}

		JSONObject finalResult = new JSONObject();
		finalResult.put("RegressionTestCases", regressionTestCases);
		finalResult.put("TotalRegressionPassed", totalRegressionPassed);
		finalResult.put("TotalRegressionFailed", totalRegressionFailed);

		finalResult.put("NonRegressionTestCases", nonRegressionTestCases);
		finalResult.put("TotalNonRegressionPassed", totalNonRegressionPassed);
		finalResult.put("TotalNonRegressionFailed", totalNonRegressionFailed);

		// Holds the same six counts as a BSON Document.
		Document finalkarateResult = new Document();
		finalkarateResult.append("RegressionTestCases", regressionTestCases);
		finalkarateResult.append("TotalRegressionPassed", totalRegressionPassed);
		finalkarateResult.append("TotalRegressionFailed", totalRegressionFailed);

		finalkarateResult.append("NonRegressionTestCases", nonRegressionTestCases);
		finalkarateResult.append("TotalNonRegressionPassed", totalNonRegressionPassed);
		finalkarateResult.append("TotalNonRegressionFailed", totalNonRegressionFailed);

		LOGGER.info("Final testcase count \n" + finalResult.toJSONString() + "\n");

		// write data into a file
		try (FileWriter file = new FileWriter(resultFile)) {
			file.write(finalResult.toJSONString());
			file.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		LOGGER.info("Successfully Able update MTM and Write data into file");

	}

	public static void main(String[] args) {
		String usage = "Usage: java -jar mtmParser.jar <Code1UserID> <Code1Password> <surefire resultFolder> <ResultFileAbsolutePath>";
		LOGGER.info("Args length::"+args.length);
		// Extra arguments beyond the fourth are ignored; fewer than four logs the usage line and
		// exits.
		if (args.length < 4) {
			LOGGER.info(usage);
			return;
		}

		DebugPurpose mupdater = new DebugPurpose();
		final String userName = args[0];
		final String password = args[1];
		final String surefireFolder = args[2];
		final String resultFile = args[3];

		// The password is masked in the log line.
		LOGGER.info("USER NAME" + userName + "  Password ***** surefireFolder " + surefireFolder + " ResultLocation"+resultFile);
		
		// Every authentication challenge in this JVM is answered with the user name behind a fixed
		// domain prefix and a backslash, plus the given password.
		Authenticator.setDefault(new Authenticator() {
			@Override
			public PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication("code1\\"+userName,password.toCharArray());			
			}});
		
		LOGGER.info("After Authentication\n");
		
		mupdater.updateTestStatus(userName, password,surefireFolder,resultFile);

		

	}

}
