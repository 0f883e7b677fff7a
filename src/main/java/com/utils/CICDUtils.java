/*
 * Finds files by exact name anywhere under a folder tree, and gathers every .txt step log there
 * into JSON records tagged with program, build, run date and time stamp. Writing text is passed on
 * to ModifyFeatureFile. The static methods share no state.
 */
package com.utils;

import com.garlatia.ModifyFeatureFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CICDUtils {

	public static boolean writeContentToFile(String fileName, String content) {
		return ModifyFeatureFile.writeContentToFile(fileName, content);
	}

	public static List<File> getAllTestCasesFileList(String rootPath, String fileName) {
		// NameFileFilter matches the exact file name, and TrueFileFilter descends into every
		// subfolder. No match gives an empty list.
		return new ArrayList<File>(FileUtils.listFiles(new File(rootPath), new NameFileFilter(fileName), TrueFileFilter.INSTANCE));
	}

	public static List<File> getTestStepsDetailsXMLList(String rootPath) {
		return getAllTestCasesFileList(rootPath, "test_case_run_log_report.xml");
	}

	public static List<File> getSoapUILogForAllTestCasesFileList(String rootPath) {
		return getAllTestCasesFileList(rootPath, "soapui.log");
	}

	@SuppressWarnings("unchecked")
	public static JSONArray getTestStepsLogList(String rootPath, String programName, long buildNumber, long runDate, String timeStamp) {
		JSONArray testStepsLogList = new JSONArray();
		for (File file : FileUtils.listFiles(new File(rootPath), new String[] { "txt" }, true)) {
			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("testCaseId", file.getParentFile().getName());
				jsonObj.put("testStepName", file.getName().replaceAll("\\.txt$", ""));
				jsonObj.put("testStepLog", FileUtils.readFileToString(file, StandardCharsets.UTF_8));
				jsonObj.put("programName", programName);
				jsonObj.put("buildNumber", buildNumber);
				jsonObj.put("runDate", runDate);
				jsonObj.put("timeStamp", timeStamp);
				testStepsLogList.add(jsonObj);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return testStepsLogList;
	}

}
