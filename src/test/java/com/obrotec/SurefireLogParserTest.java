/*
 * Checks that test case 301 is reported Failed even though its one step passed. It comes from a
 * feature tagged @UTC_301 whose only scenario carries just @smoke and no step tag of its own.
 */
package com.obrotec;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SurefireLogParserTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void scenarioWithoutStepTagFailsItsTestCase() throws Exception {
		FileUtils.writeStringToFile(new File(folder.getRoot(), "karate.json"), "[{\"name\":\"Search\",\"tags\":[{\"name\":\"@UTC_301\"}],"
				+ "\"elements\":[{\"name\":\"search\",\"tags\":[{\"name\":\"@smoke\"}],\"steps\":[{\"result\":{\"status\":\"passed\"}}]}]}]",
				StandardCharsets.UTF_8);
		assertEquals("Failed", new SurefireLogParser().getAllTestCaseStatusWithLog(folder.getRoot().getPath()).get("301").get("status"));
	}

}
