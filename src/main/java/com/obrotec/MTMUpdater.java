/*
 * Pushes automated test results into a test-management service. Configured suite ids are expanded
 * into maps from unique test-case id to test-point data, and the Surefire-folder JSON results are
 * parsed into a map keyed by the same ids. Only ids present in both get updated. For each match,
 * mtmStatusUpdater creates a run for the test point, posts the case result with merged step
 * outcomes, then attaches the raw step log. Pass and fail counts for each suite group are written
 * as JSON to the result file, and main installs a process-wide Authenticator before any of this
 * runs.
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

public class MTMUpdater {
	private static final Logger LOGGER = Logger.getLogger(MTMUpdater.class.getName());

	@SuppressWarnings("unchecked")
	public void updateTestStatus(String userName, String password, String surefireFolder,String resultFile) {
		// The config must hold REGRESSION_SUITEIDS and NON_REGRESSION_SUITEIDS arrays and a
		// numeric testPlanId; if it is parsed with json-simple, whole numbers come back as Long,
		// which the casts to long rely on.
		JSONObject json = Util.readJSONFile("mtmconfig.json");
		
		
		JSONArray regressionSuitIdArry = (JSONArray) json.get("REGRESSION_SUITEIDS");
		JSONArray nonRegressionSuitIdArry = (JSONArray)json.get("NON_REGRESSION_SUITEIDS");
		long testplanid = (long) json.get("testPlanId");
		TestCaseDetails tcd = new TestCaseDetails();
		
		// Each map runs from unique test-case id to its test-point JSON; because of putAll, an id
		// found in several suites keeps the data from the suite read last.
		Map<String, JSONObject> regressionTCMap = new HashMap<>();
		Map<String, JSONObject> nonRegressionTCMap = new HashMap<>();
		for(int i=0;i<regressionSuitIdArry.size();i++) {
			regressionTCMap.putAll(tcd.getTCTestPointMap(userName, password, testplanid,(long) regressionSuitIdArry.get(i)));
		}
		for(int i=0;i<nonRegressionSuitIdArry.size();i++) {
			nonRegressionTCMap.putAll(tcd.getTCTestPointMap(userName, password, testplanid,(long) nonRegressionSuitIdArry.get(i)));
		}
		
		SurefireLogParser sfp = new SurefireLogParser();
		// Keys here are the ids taken from @UTC_ tags, so a suite entry is updated only when its
		// key string equals such an id exactly.
		Map<String, JSONObject> totalExecutedTestCasesMap = sfp.getAllTestCaseStatusWithLog(surefireFolder);

		int regressionTestCases = 0;
		int totalRegressionPassed=0;
		int totalRegressionFailed=0;
		int nonRegressionTestCases = 0;
		int totalNonRegressionPassed=0;
		int totalNonRegressionFailed=0;
		
		for (Map.Entry<String, JSONObject> entry : regressionTCMap.entrySet()) {
			String regUTcId = entry.getKey();
			// Suite test cases that did not run are neither counted nor updated.
			if (totalExecutedTestCasesMap.containsKey(regUTcId)) {
				JSONObject tcPointJSON = entry.getValue();
				regressionTestCases++;
				JSONObject tcJson = totalExecutedTestCasesMap.get(regUTcId);
				String status = tcJson.get("status").toString();
				// Only a status of Failed, in any letter case, counts as a failure; every other
				// status string counts as passed.
				if("Failed".equalsIgnoreCase(status)) {
					totalRegressionFailed++;
				}
				else {
					totalRegressionPassed++;
				}
				mtmStatusUpdater(userName, password, status, testplanid, regUTcId, tcPointJSON, tcJson);
			}

		}
		// Same counting and update as the regression loop, kept apart so the summary reports the
		// two groups separately.
		for (Map.Entry<String, JSONObject> entry : nonRegressionTCMap.entrySet()) {
			String nonRegTcId = entry.getKey();
			if (totalExecutedTestCasesMap.containsKey(nonRegTcId)) {
				JSONObject tcPointJSON = entry.getValue();
				nonRegressionTestCases++;
				JSONObject tcJson = totalExecutedTestCasesMap.get(nonRegTcId);
				String status = tcJson.get("status").toString();
				if("Failed".equalsIgnoreCase(status)) {
					System.out.println("NonRegTcId "+nonRegTcId+"status "+status+" \n\n");
					totalNonRegressionFailed++;
				}
				else {
					totalNonRegressionPassed++;
				}
				mtmStatusUpdater(userName, password, status, testplanid, nonRegTcId, tcPointJSON, tcJson);
			}

		}
		
		
		// Example: three executed regression ids with one Failed give RegressionTestCases 3,
		// TotalRegressionPassed 2 and TotalRegressionFailed 1.
		JSONObject finalResult = new JSONObject();
		finalResult.put("RegressionTestCases", regressionTestCases);
		finalResult.put("TotalRegressionPassed", totalRegressionPassed);
		finalResult.put("TotalRegressionFailed", totalRegressionFailed);
		finalResult.put("NonRegressionTestCases", nonRegressionTestCases);
		finalResult.put("TotalNonRegressionPassed",totalNonRegressionPassed);
		finalResult.put("TotalNonRegressionFailed",totalNonRegressionFailed);
		
		Document finalkarateResult = new Document();
		finalkarateResult.append("RegressionTestCases", regressionTestCases);
		finalkarateResult.append("TotalRegressionPassed", totalRegressionPassed);
		finalkarateResult.append("TotalRegressionFailed", totalRegressionFailed);
		finalkarateResult.append("NonRegressionTestCases", nonRegressionTestCases);
		finalkarateResult.append("TotalNonRegressionPassed",totalNonRegressionPassed);
		finalkarateResult.append("TotalNonRegressionFailed",totalNonRegressionFailed);	
		// A write failure is printed and swallowed, so the method returns normally after every
		// status update has already been sent.
		try (FileWriter file = new FileWriter(resultFile)) {

			file.write(finalResult.toJSONString());
			 file.flush();

			} catch (IOException e) {
			e.printStackTrace();
			}
	
	}

	/**
	 * Sends one test-case result in three calls that must run in order: a run is created for the
	 * test point to obtain runId, the result payload built with that runId is posted, then the
	 * step log is attached to the same run. regUTcId, testCaseId, the test point and runId must
	 * each parse as int; otherwise a NumberFormatException escapes and, with nothing catching it,
	 * ends the whole update loop.
	 */
	@SuppressWarnings("unchecked")
	public void mtmStatusUpdater(String userName, String password, String status, long testplanid, String regUTcId,
			JSONObject tcPointJSON, JSONObject tcJson) {
		TestCaseDetails tcd = new TestCaseDetails();
		String testCaseId = (String) tcPointJSON.get("testCaseId");
		String testPoint = tcPointJSON.get("testPoints").toString();

		// The test point goes out as a one-element array of its string form, and the run name and
		// comment follow the plan id, e.g. plan 42 gives TestRunIdFor42.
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

		JSONObject tcPayLoad = tcd.getTestCasePayLoad(Integer.parseInt(regUTcId), Integer.parseInt(testCaseId), Integer.parseInt(testPoint),
				Integer.parseInt(runId), status, "TestExecution for TCID" + regUTcId);

		// stepLog comes from SurefireLogParser with one entry per tagged scenario, so several
		// entries can share a step number.
		JSONArray jsLogArr = (JSONArray) tcJson.get("stepLog");

		JSONArray testSteps = new JSONArray();
		// merge log entries sharing a step number; any failure marks the step failed
		Map<Integer, JSONObject> stepMap = new HashMap<Integer, JSONObject>();
		for (int stepIndex = 0; stepIndex < jsLogArr.size(); stepIndex++) {
			JSONObject tsJSON = (JSONObject) jsLogArr.get(stepIndex);
			int stepNumber = (int) tsJSON.get("stepNumber");
			String stepStatus = tsJSON.get("StepStatus").toString();
			// A later Failed entry flips the kept entry to Failed, while a later Passed entry is
			// dropped and the first entry's actualResponse stays; e.g. step 2 logged Passed then
			// Failed ends as a single failed step 2.
			if (stepMap.containsKey(stepNumber) && "Failed".equalsIgnoreCase(stepStatus)) {
				JSONObject modifiedJSON = stepMap.get(stepNumber);
				modifiedJSON.put("StepStatus", "Failed");
				stepMap.put(stepNumber, modifiedJSON);
			} else if (!stepMap.containsKey(stepNumber)) {
				JSONObject localJSON = new JSONObject();
				localJSON.put("actualResponse", tsJSON.get("actualResponse"));
				localJSON.put("StepStatus", stepStatus);
				localJSON.put("stepNumber", stepNumber);
				stepMap.put(stepNumber, localJSON);
			}

		}
		// Steps are added in HashMap iteration order, not sorted, so each one carries its own
		// stepNumber.
		for (Map.Entry<Integer, JSONObject> entryVal : stepMap.entrySet()) {
			testSteps.add(entryVal.getValue());
		}
		tcPayLoad.put("testSteps", testSteps);

		String statusUpdateResponse = tcd.updateResultStatusOfTestCase(userName, password, tcPayLoad);
		System.out.println("Status Updatefor TCID" + regUTcId + " Response" + statusUpdateResponse);
		// The attachment uses the full unmerged log, including subSteps and step names that the
		// merged steps leave out.
		String logAttachmentResponse = tcd.attachLogToTestCase(userName, password,runId,
				testPoint,testCaseId, jsLogArr);
		System.out.println("attachment Status for TCID" + regUTcId + "\n" + logAttachmentResponse);

	}

	public static void main(String[] args) {
		String usage = "Usage: java -jar mtmParser.jar <Code1UserID> <Code1Password> <surefire resultFolder> <ResultFileAbsolutePath>";
		LOGGER.info("Args length::"+args.length);
       // With fewer than four arguments only the usage text is logged and nothing is contacted.
       if (args.length < 4) {
    	   LOGGER.info(usage);
           return;
       }
       MTMUpdater mupdater = new MTMUpdater();
       String userName = args[0];
       String password = args[1];
       String surefireFolder = args[2];
       String resultFile = args[3];
       LOGGER.info("USER NAME"+userName+"  Password ***** surefireFolder "+surefireFolder+" ResultLocation"+resultFile);
       // Registers a JVM-wide Authenticator that answers every credential request with the user
       // name prefixed by code1\\ and the given password.
       Authenticator.setDefault(new Authenticator() {
    	   @Override
           public PasswordAuthentication getPasswordAuthentication() {
               return new PasswordAuthentication("code1\\" + userName, password.toCharArray());
           }
       });
       mupdater.updateTestStatus(userName, password,surefireFolder,resultFile);
	}

}
