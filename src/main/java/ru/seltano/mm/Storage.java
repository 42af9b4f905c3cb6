package ru.seltano.mm;

import android.content.Context;

import java.io.File;

/**
 * Where the library keeps its files (mmconfig.txt): the app's files folder on external storage,
 * or the internal one.
 */
public class Storage {
	static volatile Context context;

	/**
	 * The file of this name in the app's external files folder of the given type (null: the root)
	 * or, when external is false or there is none, in its internal files folder. Without a
	 * context: in the working folder.
	 */
	public static File externalFile(String type, boolean external, String name) {
		Context c = context;
		File dir = null;
		if (c != null) {
			if (external)
				dir = c.getExternalFilesDir(type);
			if (dir == null)
				dir = c.getFilesDir();
			dir.mkdirs();
		}
		return dir == null ? new File(name) : new File(dir, name);
	}
}
