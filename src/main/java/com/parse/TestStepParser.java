/*
 * Reads each test step details XML under the result root and turns every testCaseRunLogTestStep
 * element into a JSON record with its name, time, status and timestamp plus the run fields. As it
 * goes, it stores each test case's total timeTaken in ChoreoGraphy.testCaseTimeMap under the
 * parent folder name, which TestCaseParser reads later.
 */
package com.parse;

import com.utils.CICDUtils;
import com.utils.XMLParser;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TestStepParser {

	private final static Logger LOGGER = Logger.getLogger(TestStepParser.class.getName());

	public JSONArray getAllSteps(String rootPath, String programName, long buildNumber, long runDate,String timestamp) {
		LOGGER.info("TestStep Parsing Started for "+programName);
		JSONArray testStepJSONList = new JSONArray();
		List<File> testStepXMLList = CICDUtils.getTestStepsDetailsXMLList(rootPath);


		for (File file : testStepXMLList) {

			// The folder that holds the XML gives the test case id, used both as the map key and
			// in every step record.
			String testCaseId = file.getParentFile().getName();
			try {
				NodeList testCaseNodeList = XMLParser.getNodeList("/con:testCaseRunLog",file);

				for (int i=0; i<testCaseNodeList.getLength(); i++) {
					Node testCaseNode = testCaseNodeList.item(i);
					if (testCaseNode.getNodeType() == Node.ELEMENT_NODE ) {
						Element testCaseElement = (Element)testCaseNode;
						// A later file in a folder of the same name overwrites the earlier time. A
						// non-numeric timeTaken throws NumberFormatException, which none of the
						// catches below handle.
						ChoreoGraphy.testCaseTimeMap.put(testCaseId, Integer.parseInt(testCaseElement.getAttribute("timeTaken")));
					}
				}



				NodeList testCaseSuiteNodeList = XMLParser.getNodeList("/con:testCaseRunLog/con:testCaseRunLogTestStep",file);

				for (int i=0; i < testCaseSuiteNodeList.getLength(); i++) {
					Node testStepNode = testCaseSuiteNodeList.item(i);
					if (testStepNode.getNodeType() == Node.ELEMENT_NODE) {
						JSONObject testStepJSON = new JSONObject();
						Element testStepElement = (Element)testStepNode;
						testStepJSON.put("testCaseId", testCaseId);
						testStepJSON.put("name", testStepElement.getAttribute("name"));
						testStepJSON.put("timeTaken", testStepElement.getAttribute("timeTaken"));
						testStepJSON.put("status", testStepElement.getAttribute("status"));
						testStepJSON.put("timestamp", testStepElement.getAttribute("timestamp"));
						testStepJSON.put("programName", programName);
						testStepJSON.put("buildNumber", buildNumber);
						testStepJSON.put("runDate", runDate);
						testStepJSON.put("timeStamp", timestamp);
						String status = testStepElement.getAttribute("status");
						String log =  "";
						// Only steps whose status is exactly FAILED get an errorLog. XPath
						// positions start at 1, so step i is addressed as i + 1, and each
						// message's text is added with a trailing newline.
						if (status.equals("FAILED")) {
							NodeList failedMessageNodeList = XMLParser.getNodeList("/con:testCaseRunLog/con:testCaseRunLogTestStep[" + (i + 1) + "]/con:message",file);
							for (int j=0; j <failedMessageNodeList.getLength(); j++) {
								Node failedNode =  failedMessageNodeList.item(j);
								log += failedNode.getTextContent()+"\n";
							}
							testStepJSON.put("errorLog", log);
						}

						testStepJSONList.add(testStepJSON);
					}
				}

			} catch (ParserConfigurationException e) {
				// Any of these errors skips the rest of this file, but records already added from
				// it are kept.
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}

		LOGGER.info("TestStep Parsing Completed ");

		return testStepJSONList;
	}

}
