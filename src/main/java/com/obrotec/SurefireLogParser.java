/*
 * Builds, from Cucumber-style JSON reports found under a folder, a map from unique test-case id to
 * a result object holding status, description, step log and file timestamp. Each file holds an
 * array of features, and a feature is used only if one of its tags carries @UTC_ followed by the
 * id. Inside such a feature, each tagged scenario becomes one step, numbered from its @S_ tag,
 * which is Failed if any of its sub-steps failed or was skipped. A failed or unnumbered scenario
 * fails the whole test case.
 */
package com.obrotec;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SurefireLogParser {

	
	/**
	 * The folder is searched recursively for files with the json extension; when two features
	 * share an id, the one processed later replaces the earlier entry.
	 */
	public Map<String,JSONObject> getAllTestCaseStatusWithLog(String surefireJSONFolder) {
	
       Map<String,JSONObject> tcDataMap = new HashMap<>();
		List<File> fileList = (List<File>) FileUtils.listFiles(new File(surefireJSONFolder), new String[] { "json" } , true);
		for (File file : fileList) {
			// The file's last-modified time, formatted as month-day-year_hour_minute_second, is
			// stamped on every test case read from that file.
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy_HH_mm_ss");
			String jsonFileTimeStamp = sdf.format(file.lastModified());
			JSONArray resultJson=Util.readJSONArrayFromFile(file.getAbsolutePath());
			for(int i=0;i<resultJson.size();i++) {
				JSONObject tcResultData=new JSONObject();
				String myUTC=null;
				boolean utcflag=false;
				JSONObject resultJsObj=(JSONObject)resultJson.get(i);
				JSONArray featureTagArray=(JSONArray)resultJsObj.get("tags");
				if(featureTagArray!=null) {
					for(int tagIndex=0;tagIndex<featureTagArray.size();tagIndex++) {
						JSONObject featureTagObj=(JSONObject)featureTagArray.get(tagIndex);
						String myfirstlevelTag=(String)featureTagObj.get("name");
						// The id is the text after @UTC_, e.g. a tag @UTC_12345 gives 12345; only
						// the first matching tag of a feature is used.
						if(myfirstlevelTag.contains("@UTC")) {
							String[] temp = myfirstlevelTag.split("@UTC_");
							myUTC=temp[1];
							utcflag=true;
							break;
						}
						
					}
					// Features without an id tag are left out of the map.
					if(!utcflag) {
						continue;
						
					}
					else {
						String myTestCaseDescription=(String)resultJsObj.get("description");
						String myTestCaseName=(String)resultJsObj.get("name");
						System.out.println("BeforeParsing feature for feaArray UTC "+myUTC+" endUTC");
						JSONArray scenarioArray=(JSONArray)resultJsObj.get("elements");
						JSONArray myStepArray=new JSONArray();
						boolean myTestCaseStatusflag=true;
						for(int j=0;j<scenarioArray.size();j++) {
							JSONObject scenarioJSON=(JSONObject)scenarioArray.get(j);
							JSONArray scenarioTagArray=(JSONArray)scenarioJSON.get("tags");
							// Scenarios without tags add no step and cannot change the test-case
							// status.
							if(scenarioTagArray!=null) {
								
								String testStepName=(String)scenarioJSON.get("name");
								JSONArray stepsArray=(JSONArray)scenarioJSON.get("steps");
								String stepNumber=null;
								// The loop does not stop at a match, so when several tags contain
								// @S_ the last one sets the step number.
								for(int k=0;k<scenarioTagArray.size();k++) {
									JSONObject tagObj=(JSONObject) scenarioTagArray.get(k);
									if(tagObj!=null) {
										String scenarioTag=(String)tagObj.get("name");
										if(scenarioTag.contains("@S_")) {
											String[] temp = scenarioTag.split("@S_");
											stepNumber=temp[1];
										}
									}
								}
								boolean testStepStatusFlag=true;
								// Scanning stops at the first failed or skipped sub-step; any
								// other status value lets the scenario pass.
								for(int k=0;k<stepsArray.size();k++) {
									JSONObject stepResultJSON=(JSONObject)stepsArray.get(k);
									JSONObject stepStatusJson=(JSONObject)stepResultJSON.get("result");
								   String status=(String)stepStatusJson.get("status");
								   if("failed".equalsIgnoreCase(status) || "skipped".equalsIgnoreCase(status)) {
									   System.out.println("There is step failure for "+myUTC+" and StepNumber"+stepNumber+" and Step Name" +testStepName);
									   testStepStatusFlag=false;
									   break;
								   }
									
								}
								// The plain scenario name is kept as testStepName, while
								// actualResponse gets the prefixed message built below.
								String mytestStepName=testStepName;
								String testStepStatus="";
								if(testStepStatusFlag) {
									testStepStatus="Passed";
									testStepName="Successfully peformed action: "+testStepName;
									
								}
								else {
									testStepStatus="Failed";
									myTestCaseStatusflag=false;
									testStepName="Error in peforming action: "+testStepName;
								}
								if(stepNumber!=null) {
								System.out.println("TestCaseStatus:: "+testStepStatus+"  mystatusflag::"+myTestCaseStatusflag+"  uniqueId::"+myUTC+"  testCaseName::"+myTestCaseName);	
								JSONObject tsResultData=new JSONObject();
								// The step number is stored as an int because MTMUpdater reads it
								// back with an int cast and groups log entries by it.
								tsResultData.put("stepNumber", Integer.parseInt(stepNumber));
								tsResultData.put("StepStatus", testStepStatus);
								tsResultData.put("actualResponse", testStepName);
								tsResultData.put("subSteps", stepsArray);
								tsResultData.put("testStepName", mytestStepName);
								myStepArray.add(tsResultData);	
								}
								else {
									System.out.println("Error in stepNumber parsing for StepName"+mytestStepName+" its coming as null for uniqueId::"+myUTC+" inside this path"+file.getAbsolutePath());
									tcResultData.put("status","Failed");
									myTestCaseStatusflag=false;
									myTestCaseDescription="There is error in parsing Step. Please check if step number is correct or annotation is proper @S_ make sure it should be in uppercase letter";
									
									
								}
								
							}
						}
						tcResultData.put("uniqueId", myUTC);
						tcResultData.put("testCaseName", myTestCaseName);
						tcResultData.put("description",myTestCaseDescription);
						// Only the flag decides the final status here; an unnumbered scenario has
						// already cleared it, so its earlier Failed stays Failed.
						if(myTestCaseStatusflag) {
							tcResultData.put("status","Passed");
						}
						else {
							tcResultData.put("status","Failed");
						}
						System.out.println("TestCaseStatus"+tcResultData);
						tcResultData.put("stepLog", myStepArray);
						tcResultData.put("timestamp", jsonFileTimeStamp);
						// Only features with an id tag reach this branch, so myUTC is set whenever
						// this check is made.
						if(myUTC!=null) {
							tcDataMap.put(myUTC, tcResultData);	
						}
						
					}
				}
			}

		}
		return tcDataMap;

	}
	
}
