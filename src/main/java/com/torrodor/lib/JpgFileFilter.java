/*
 * Accepts a file name when it contains ".jpg" anywhere, so getLastTakenPic lists only those files
 * from the picture directory.
 */
package com.torrodor.lib;

import java.io.File;
import java.io.FilenameFilter;

final class JpgFileFilter implements FilenameFilter{

	/**
	 * 接受檔案
	 */
	private String[] extensions = { ".jpg" };

	/**
	 * 覆寫accept
	 */
	@Override
	public final boolean accept(File dir, String filename) {

		boolean toReturn = false;

		for (int i = 0; i < extensions.length; i++) {

			// A substring test, not a suffix test, and case-sensitive: "a.jpg.bak" is accepted,
			// "A.JPG" is not.
			if (filename.indexOf(extensions[i]) != -1) {

				toReturn = true;
				break;
			}
		}

		return toReturn;
	}
}
