/*
 * Rewrites every .feature file found under a root directory so that each line containing "@UTC_"
 * becomes a numbered "@S_n" tag line, and the first such line, trimmed, is placed just before the
 * first "Feature:" text. getAllFiles reads each file through readFile and builds the new text. It
 * saves the text with writeContentToFile to the same path with "_hcm" appended, deletes the
 * original and renames the new file into its place. It returns the paths of files that held at
 * least one tag, which main writes one per line to a text file.
 */
package com.garlatia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ModifyFeatureFile {

	/**
	 * Creates missing parent directories, then overwrites the file. Returns true only when write,
	 * flush and close all complete; after an IOException it prints the stack trace and returns
	 * false.
	 */
	public static boolean writeContentToFile(String fileName, String content) {

		FileWriter fileWriter = null;
		boolean isSuccessfullyWrote = false;
		try {
			File fileToSave = new File(fileName);
			if (!fileToSave.getParentFile().exists())
				fileToSave.getParentFile().mkdirs();
			fileWriter = new FileWriter(fileToSave);
			fileWriter.write(content);
			fileWriter.flush();
			fileWriter.close();
			isSuccessfullyWrote = true;
		} catch (IOException e) {
			isSuccessfullyWrote = false;
			e.printStackTrace();
		} finally {
			return isSuccessfullyWrote;
		}

	}

	

	public static List<String> getAllFiles(String rootPath) {
		// Recursive search under rootPath for files whose extension is "feature".
		List<File> fileList = (List<File>) FileUtils.listFiles(new File(rootPath), new String[] { "feature" }, true);
		List<String> filePathList = new ArrayList<String>();
		List<String> onlyRequired = new ArrayList<String>();
		// Counts files that contained at least one tag, so its printed value equals the size of
		// onlyRequired.
		int count =0;
		for (File file : fileList) {
			try {
				// Reset for each file, so numbering starts again at @S_1 in every file.
				int stpCount = 0;
				String filePath = file.getAbsolutePath();
				filePathList.add(filePath);
				List<String> strlist = readFile(filePath);
				String str= "";
				String myutc = "";
				// Stays true until the first tag line is seen; after that it also marks the file
				// as needing a rewrite.
				boolean utcflag = true;
				// every @UTC_ tag becomes a numbered @S_ tag; the first one is moved above "Feature:"
				for(String st:strlist) {
					
					if(st.contains("@UTC_")) {
						if(utcflag) {
							count++;
							myutc = st;
							utcflag = false;
							onlyRequired.add(filePath);
						}
						stpCount++;
						// Example: a file with three @UTC_ lines gets @S_1, @S_2 and @S_3 in that
						// order, each with a two-space indent and "\n" instead of the platform
						// separator.
						st = "  @S_"+stpCount+"\n";
						
					}
					
					str+=st;
				}
				// The limit of 2 splits only at the first "Feature:", so later occurrences stay in
				// finArr[1]. A file with no "Feature:" yields one element, and finArr[1] then
				// throws ArrayIndexOutOfBoundsException, which the catch below handles, leaving
				// that file untouched.
				String[] finArr = str.split("Feature:", 2);
				// myutc still carries its indentation and line separator; trim strips both before
				// "\nFeature:" follows.
				String output = finArr[0]+myutc.trim()+"\nFeature:"+finArr[1];
				// Only tagged files are written. The original is deleted first so that renameTo
				// can move the "_hcm" file onto its name.
				if(utcflag==false && writeContentToFile(filePath+"_hcm", output)) {
					String modifiedFilePath = filePath+"_hcm";
					File file2 = 	new File(modifiedFilePath);
					file.delete();
					System.out.println("Modifiled Path "+file2.getAbsolutePath());
					boolean success = file2.renameTo(file);
					System.out.println("Status   "+success);
				}
				

			} catch (IOException | ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
		System.out.println("Count  "+count);

		return onlyRequired;

	}

	/**
	 * Re-appends the platform line separator to every line, so joining the list restores the text
	 * with uniform line endings. The reader is closed in finally even when reading throws.
	 */
	public static List<String> readFile(String file) throws IOException {
		List<String> strList = new ArrayList<String>();
		  BufferedReader reader = new BufferedReader(new FileReader (file));
		  String         line = null;
		  String         ls = System.getProperty("line.separator");

		  try {
		      while((line = reader.readLine()) != null) {
		    	  strList.add(line+ls);
		      }
		      

		      return strList;
		  } finally {
		      reader.close();
		  }
	}
	/**
	 * Runs against a fixed root and joins the returned paths with "\n".
	 */
	public static void main(String[] args) {
		List<String> filePathList =getAllFiles("C:/Project/codebase/IAM/Test/fiam-suite/src/test/java/fiamsuite/");
		System.out.println("Total file modified"+filePathList.size());
		String str="";
		for(String st: filePathList) {
			str+= st+"\n";
		}
		writeContentToFile("c:/allFeaturesPath1.txt", str);
	}
}
