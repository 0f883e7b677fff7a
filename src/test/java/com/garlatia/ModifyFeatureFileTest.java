/*
 * Writes three feature files into a temporary folder and checks ModifyFeatureFile.getAllFiles. It
 * must return only the file carrying @UTC tags, renumber that file's scenario tags as @S_1 and
 * @S_2 in order, and put the first UTC tag above the Feature line. A file with only other tags
 * must stay unchanged.
 */
package com.garlatia;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModifyFeatureFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void numbersUtcTagsAndMovesTheFirstAboveFeature() throws Exception {
		File tagged = folder.newFile("login.feature");
		File plain = folder.newFile("plain.feature");
		// The second scenario's title holds "Feature:", so the moved tag must land only above the
		// real Feature line.
		FileUtils.writeStringToFile(tagged, "Feature: Login\n\n  @UTC_101\n  Scenario: first\n\n  @UTC_101\n  Scenario: Feature: second\n", StandardCharsets.UTF_8);
		// a file without the keyword is skipped, and the others still get rewritten
		FileUtils.writeStringToFile(folder.newFile("draft.feature"), "Scenario: draft\n", StandardCharsets.UTF_8);
		String plainText = "Feature: Plain\n\n  @smoke\n  Scenario: only\n";
		FileUtils.writeStringToFile(plain, plainText, StandardCharsets.UTF_8);

		assertEquals(Collections.singletonList(tagged.getAbsolutePath()), ModifyFeatureFile.getAllFiles(folder.getRoot().getPath()));
		assertEquals("@UTC_101\nFeature: Login\n\n  @S_1\n  Scenario: first\n\n  @S_2\n  Scenario: Feature: second\n",
				FileUtils.readFileToString(tagged, StandardCharsets.UTF_8));
		assertEquals(plainText, FileUtils.readFileToString(plain, StandardCharsets.UTF_8));
	}

}
