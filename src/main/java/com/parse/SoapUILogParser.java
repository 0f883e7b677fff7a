/*
 * Builds one JSON record per SoapUI log file found under the result root, tagged with the test
 * case folder name and the run's program, build and time fields. Files of 5 MB or more are not
 * read; their record holds a note with the file path in place of the content.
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

public class SoapUILogParser {

	private final static Logger LOGGER = Logger.getLogger(SoapUILogParser.class.getName());

	/**
	 * Reads the whole file and ends every line with a newline. If reading fails, the stack trace
	 * is printed and whatever was read so far, possibly nothing, is returned.
	 */
	private String readLogFile(File file){
		String logContents = "";
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {

			String line = "";
			while ((line = reader.readLine()) != null) {
				logContents += line + "\n";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return logContents;
	}

	public JSONArray getSoapUILogJSONList(String rootPath, String programName, long buildNumber,long runDate, String timeStamp) {
		LOGGER.info("TestSuite Parsing Started for " + programName);
		JSONArray soapUILogJSONList = new JSONArray();
		List<File> soapUiLogFileList = CICDUtils.getSoapUILogForAllTestCasesFileList(rootPath);
		for (File soapUILogFile : soapUiLogFileList) { 
			// Integer division gives whole megabytes, so 5242879 bytes counts as 4 and is read,
			// while 5242880 counts as 5 and gets the note.
			long fileLength = soapUILogFile.length()/(1024*1024);
			if (fileLength < 5) {
				JSONObject jsonObj = new JSONObject();
				// The log's parent folder name is used as the test case id, the same rule
				// TestStepParser uses.
				String testCaseId = soapUILogFile.getParentFile().getName();
				String soapUiLogContent = readLogFile(soapUILogFile);
				jsonObj.put("testCaseId", testCaseId);
				jsonObj.put("soapUiLogContent", soapUiLogContent);
				jsonObj.put("programName", programName);
				jsonObj.put("buildNumber", buildNumber);
				jsonObj.put("runDate", runDate);
				jsonObj.put("timeStamp", timeStamp);
				soapUILogJSONList.add(jsonObj);
			} else {
				LOGGER.info("FileSize more than 5MB for "+ soapUILogFile.getAbsolutePath());
				JSONObject jsonObj = new JSONObject();
				String testCaseId = soapUILogFile.getParentFile().getName();
				String soapUiLogContent = "FileSize more than 5MB for "+ soapUILogFile.getAbsolutePath();
				jsonObj.put("testCaseId", testCaseId);
				jsonObj.put("soapUiLogContent", soapUiLogContent);
				jsonObj.put("programName", programName);
				jsonObj.put("buildNumber", buildNumber);
				jsonObj.put("runDate", runDate);
				jsonObj.put("timeStamp", timeStamp);
				soapUILogJSONList.add(jsonObj);
			}
		}
		System.out.println("TestSuite Parsing Completed for " + programName);

		return soapUILogJSONList;
	}

}
