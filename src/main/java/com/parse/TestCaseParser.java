/*
 * Collects test cases from every REG_testcases.json and NONREG_testcases.json under the result
 * root into one JSON array. Each case is stamped with the run fields, a suite name taken from its
 * path and its run type. updateTestCaseJsonWithTimeStamp then adds each case's duration from
 * ChoreoGraphy.testCaseTimeMap, so TestStepParser must fill that map first.
 */
package com.parse;

import com.utils.CICDUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class TestCaseParser {

	private final static Logger LOGGER = Logger.getLogger(TestCaseParser.class.getName());

	/**
	 * Expects each file to hold a Suites array whose entries carry a testcases array; the test
	 * case objects themselves are tagged and added, not copies. An unreadable or unparsable file
	 * is skipped with a stack trace, but a missing Suites or testcases key throws out of this
	 * method.
	 */
	private JSONArray getTCWithRunType(String runType, String rootPath, String programName, long buildNumber, long runDate,String timestamp, List<File> testCasesJSONSFileList){
		JSONArray allTestCaseJSONList = new JSONArray();
		
		LOGGER.info("TestCase Parsing Started in getAlTestCases testCasesJSONSFileList  "+testCasesJSONSFileList.toString());
		for (File file : testCasesJSONSFileList) {
			String filePath = file.getAbsolutePath();
			// The suite name is the part of the path between TEST_NIGHTLY and the next RESULT,
			// with separators removed, so .../TEST_NIGHTLY/Login/RESULT/REG_testcases.json gives
			// Login. A path without TEST_NIGHTLY throws an index exception that is not caught
			// here.
			String[] splitPathArr1 = filePath.split("TEST_NIGHTLY");
			String[] splitPathArr2 = splitPathArr1[1].split("RESULT");
			String suiteName = splitPathArr2[0].replace(File.separator, "");
			
			String line = "";
			StringBuilder  strBuilder = new StringBuilder (); 
			BufferedReader reader = null;
			try {
				
				reader = new BufferedReader(new FileReader(file));
				while ((line = reader.readLine()) != null) {
					strBuilder.append(line);
				}
				
				JSONParser parser = new JSONParser();
				JSONObject jsonOrigObject = (JSONObject) parser.parse(strBuilder.toString());
				LOGGER.info("TC JSON\n"+ jsonOrigObject);
				JSONArray suiteArray = (JSONArray)jsonOrigObject.get("Suites");

				for(int i=0; i<suiteArray.size(); i++){
					JSONObject suiteObj = (JSONObject)suiteArray.get(i);
					JSONArray testCaseArrayObject =  (JSONArray)suiteObj.get("testcases");
					for(int p=0;p<testCaseArrayObject.size(); p++){
						JSONObject testCaseDesiredObj = (JSONObject)testCaseArrayObject.get(p);
						
						testCaseDesiredObj.put("programName", programName);
						testCaseDesiredObj.put("runDate", runDate);
						testCaseDesiredObj.put("buildNumber", buildNumber);
						testCaseDesiredObj.put("suiteName", suiteName);
						testCaseDesiredObj.put("timeStamp", timestamp);
						testCaseDesiredObj.put("runType", runType);
						allTestCaseJSONList.add(testCaseDesiredObj);
					}
				}		

			} catch (IOException |ParseException e) {
				e.printStackTrace();
			}finally{
				if (reader != null)
					try {
						reader.close();
					} catch (IOException e) {

						e.printStackTrace();
					}
			}
		}
		return allTestCaseJSONList;

	}
	
	public JSONArray getAllTestCases(String rootPath, String programName, long buildNumber, long runDate,String timestamp){
		
		List<File> testCasesJSONSFileList = CICDUtils.getAllTestCasesFileList(rootPath, "REG_testcases.json");
		
		JSONArray firstArray = getTCWithRunType("REG", rootPath, programName, buildNumber,runDate, timestamp, testCasesJSONSFileList);
		
		
		List<File> testCasesJSONSFileListNonReg = CICDUtils.getAllTestCasesFileList(rootPath, "NONREG_testcases.json");
		JSONArray secondArray = getTCWithRunType("NONREG", rootPath, programName, buildNumber, runDate, timestamp, testCasesJSONSFileListNonReg);

		// The REG cases are appended after the NONREG ones, so the returned order is NONREG first,
		// then REG.
		secondArray.addAll(firstArray);
		
		return secondArray;

	}
	
	public JSONArray updateTestCaseJsonWithTimeStamp(JSONArray testCaseJSONList){

		JSONArray docList= new JSONArray();
		for (int i=0; i<testCaseJSONList.size(); i++) {
			
			JSONObject json = (JSONObject)testCaseJSONList.get(i);
			// Every case needs a tcId or toString throws; the id is matched against map keys,
			// which are test case folder names.
			String tcId =json.get("tcId").toString();
			
			// A case with no recorded time, for example one whose run log was missing or failed to
			// parse, gets an error field in place of testCaseTime.
			if (ChoreoGraphy.testCaseTimeMap.get(tcId) != null ) {
				int testCaseTime = ChoreoGraphy.testCaseTimeMap.get(tcId);
				json.put("testCaseTime", testCaseTime);
			} else {
				json.put("error", "Error in Execution");
			}
			docList.add(json);
		}
		
		return docList;
	}

}
