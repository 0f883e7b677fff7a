/*
 * Command-line entry point that turns one build's test result folder into JSON files in a
 * destination folder. main checks the arguments and refuses folders over 450 MB. It then runs the
 * step parser, the test case parser, the SoapUI log parser and the step log collector in that
 * order, writing testSteps.json, testCases.json, soapUILog.json and testStepLog.json. The step
 * parser must run before the test cases are updated, because it fills the shared static
 * testCaseTimeMap that the update reads. If REG_tfs_query_result.json exists anywhere under the
 * root, it gets build fields and pass/fail counts and is written as overall.json; the elapsed time
 * is logged last.
 */
package com.parse;

import com.utils.CICDUtils;

import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ChoreoGraphy {

	private final static Logger LOGGER = Logger.getLogger(ChoreoGraphy.class.getName());
	/**
	 * Shared between classes: TestStepParser fills it with each test case folder name mapped to
	 * its timeTaken attribute, and TestCaseParser reads it. Being static and never cleared, its
	 * entries last for the whole process.
	 */
	public static Map<String, Integer> testCaseTimeMap = new HashMap<String, Integer>();
	/**
	 * Splits a millisecond count into days, hours, minutes, seconds and milliseconds by taking the
	 * total in each unit and subtracting the whole larger unit. For example, 90061001 ms gives 1
	 * day, 25 total hours minus 24, 1501 total minutes minus 1500, and so on, formatted as 1d
	 * 01:01:01.0001.
	 */
	public static String millisToShortDHMS(long duration) {
	    String res = "";
	    long days       = TimeUnit.MILLISECONDS.toDays(duration);
	    long hours      = TimeUnit.MILLISECONDS.toHours(duration) -
	                      TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(duration));
	    long minutes    = TimeUnit.MILLISECONDS.toMinutes(duration) -
	                      TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration));
	    long seconds    = TimeUnit.MILLISECONDS.toSeconds(duration) -
	                      TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration));
	    long millis     = TimeUnit.MILLISECONDS.toMillis(duration) -
	    				  TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(duration));

		    // The day part is printed only when it is non-zero, and milliseconds are zero-padded
		    // to four digits, so 5 ms shows as .0005.
		    if(days == 0){
		       res = String.format("%02d:%02d:%02d.%04d", hours, minutes, seconds, millis);
		    }
		    else {
		       
		       res = String.format("%dd %02d:%02d:%02d.%04d", days, hours, minutes, seconds, millis);
		    }
		    return  res;
	}
	public static void main(String[] args) {

		String usage = "Usage: java -jar CICDLogParser.jar <Program> <BuildNumber> <log source path> <destinationpath> \n"
				+ "e.g. java -jar CICDLogParser.jar IAM 823 D:/IAM_RESULT/TEST/TEST_NIGHTLY   D:/Analytics/JSONFiles"
				+ "Above command will generate four json for IAM for build number 823 and it will save under D:/Analytics/JSONFiles folder and ZipFile of it under D:/Analytics/JSONFiles"
				+ "\n\n PS: This jar assume you will have always unique integer build number";

		// All four arguments are needed; with three or fewer, the usage text is logged and nothing
		// is parsed.
		if (args.length <= 3) {
			LOGGER.info(usage);
			return;
		}

		String responseMessage = "";
		long startTime;
		try {
			String programName = args[0]; 								//programName
			// Integer.parseInt limits the build number to int range even though it is stored as a
			// long. A non-numeric value throws and is reported by the catch below.
			long buildNumber = Integer.parseInt(args[1]); 			//buildNumber
			// The same startTime and timestamp are stamped on every record of this run, which ties
			// the output files together; startTime also times the run.
			startTime = System.currentTimeMillis();

			Date date = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
			String timestamp = dateFormat.format(date);

			String rootPath = args[2]; 					//"D:/IAM_RESULT/TEST/TEST_NIGHTLY";
			String destination = args[3]; 			//"D:/Analytics/JSONFiles";

			// The size guard uses binary megabytes: 471859200 bytes is exactly 450 MB and still
			// passes, while one byte more ends the run before any file is written.
			long size = FileUtils.sizeOfDirectory(new File(rootPath));
			double bytes = size;
			double kilobytes = (bytes / 1024);
			double megabytes = (kilobytes / 1024);
			System.out.println("Result folder size is " + megabytes);
			if (megabytes > 450) {
				System.out.println("Result folder size is more than defined threshold");
				return;
			}
			
			// Parse TestSteps Details 
			TestStepParser testStepParser = new TestStepParser();
			// Must run before updateTestCaseJsonWithTimeStamp, since this call is what fills
			// testCaseTimeMap.
			JSONArray testStepJSONList = testStepParser.getAllSteps(rootPath, programName, buildNumber, startTime,timestamp);
			LOGGER.info("TestStepElements recieved" + testStepJSONList.size()+ " as JSONArray");
			if (testStepJSONList != null || testStepJSONList.size()>0) {
				CICDUtils.writeContentToFile(destination+File.separator+"testSteps.json", testStepJSONList.toJSONString());
				LOGGER.info("Geneated to the testSteps.json");
			}
			
			// Parse TestCase as a JSONArray 
			TestCaseParser testCaseParser = new TestCaseParser();
			JSONArray testCaseJSONList = testCaseParser.getAllTestCases(rootPath, programName, buildNumber, startTime,timestamp);
			LOGGER.info("testCaseJSONList recieved"+testCaseJSONList.size() + " as List of JSONObject");
			JSONArray testCaseDocumentList  = null;
			if (testCaseJSONList != null || testCaseJSONList.size()>0) {
				// The update changes the test case objects in place and returns a list of those
				// same objects. So testCases.json, written from testCaseJSONList, already carries
				// testCaseTime or the error field.
				testCaseDocumentList = testCaseParser.updateTestCaseJsonWithTimeStamp(testCaseJSONList);
				CICDUtils.writeContentToFile(destination+File.separator+"testCases.json", testCaseJSONList.toJSONString());
			}


			// Parse SoapUI Log 
			SoapUILogParser soapUiLogParser = new SoapUILogParser();
			JSONArray soapUiLogJSONList = soapUiLogParser.getSoapUILogJSONList(rootPath, programName, buildNumber, startTime,timestamp);
			if (soapUiLogJSONList != null || soapUiLogJSONList.size()>0) {
				CICDUtils.writeContentToFile(destination+File.separator+"soapUILog.json", soapUiLogJSONList.toJSONString());
			}
			
			// Parse TestStep logs
			JSONArray testStepsLogArray = CICDUtils.getTestStepsLogList(rootPath, programName, buildNumber, startTime,timestamp);
			if (testStepsLogArray != null || testStepsLogArray.size()>0) {
				CICDUtils.writeContentToFile(destination+File.separator+"testStepLog.json", testStepsLogArray.toJSONString());
			}
			
			
			// Parse overALL
			LOGGER.info("OverALL Parsing started");
			// Only the first file with this exact name found by the recursive search is used; if
			// there is none, overall.json is not written.
			List<File> fileList = (List<File>) FileUtils.listFiles(new File(rootPath), new String[]{"json"}, true);
			String requiredFilePath = null;
			for(File file : fileList) {
				if (file.getName().equals("REG_tfs_query_result.json")) {
					requiredFilePath = file.getAbsolutePath();
					break;
				}
			}
			if (requiredFilePath != null) {
				JSONParser parser = new JSONParser();
				JSONObject  overallJSON = (JSONObject) parser.parse(new FileReader(requiredFilePath));
				// The build fields are added on top of the parsed object and replace any keys of
				// the same name.
				overallJSON.put("programName",programName);
				overallJSON.put("buildNumber",buildNumber);
				overallJSON.put("timestamp",timestamp);
				overallJSON.put("startTime",startTime);
				
				int nonRegPass = 0;
				int nonRegFail = 0;
				int regFail = 0;
				int regPass = 0;
				
				// Counts each test case by runType and testRunStatus; a status other than Passed
				// or Failed adds to none of the four totals.
				for (int i=0; i<testCaseDocumentList.size(); i++) {
	
					JSONObject tcJSON = (JSONObject) testCaseDocumentList.get(i);	            
					String runType = (String)tcJSON.get("runType");
					String status = (String)tcJSON.get("testRunStatus");
					if (runType.equals("REG") && status.equals("Passed")) {
						regPass++;
	
					} else if (runType.equals("REG") && status.equals("Failed")) {
						regFail++;
	
					} else if (runType.equals("NONREG") && status.equals("Passed")) {
						nonRegPass++;
	
					} else if (runType.equals("NONREG") && status.equals("Failed")) {
						nonRegFail++;
	
					}
				}
				
				overallJSON.put("REGPASS",regPass);
				overallJSON.put("REGFAIL",regFail);
				overallJSON.put("NONREGPASS",nonRegPass);
				overallJSON.put("NONREGFAIL",nonRegFail);
	
				CICDUtils.writeContentToFile(destination+File.separator+"overall.json", overallJSON.toJSONString());
			}
			long endTime  = System.currentTimeMillis();
			long duration = endTime - startTime;
			String totalTime = millisToShortDHMS(duration);
	
			responseMessage = responseMessage +"Successfully parsed all Logs and its completed in " + totalTime ;
		} catch (Exception e) {
			// Any exception from a parser, a file write or a cast ends the run here, and files
			// already written stay in the destination.
			responseMessage = responseMessage +"Error in parsing log and Error is "+ e;
		} finally {
			// Logged in both outcomes, carrying either the elapsed time or the exception text.
			LOGGER.info(responseMessage);
		}

	}

}
