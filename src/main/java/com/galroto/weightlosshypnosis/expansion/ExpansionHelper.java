/*
 * Builds paths inside the app's obb folder on external storage and reports whether the main
 * expansion file exists there as a regular file.
 */
package com.galroto.weightlosshypnosis.expansion;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Locates the app's expansion files in its obb folder on external storage.
 */
public class ExpansionHelper {

	/**
	 * The main expansion file of versionCode 1.
	 */
	private static final String MAIN_FILE = "main.1.com.galroto.weightlosshypnosis.obb";

	public static String getExpansionLocation(Context context, String fileName) {
		File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName());
		return new File(obbDir, fileName).getAbsolutePath();
	}

	public static boolean expansionFilesDelivered(Context context) {
		// isFile is false both when nothing is at the path and when the path is a directory.
		return new File(getExpansionLocation(context, MAIN_FILE)).isFile();
	}
}
