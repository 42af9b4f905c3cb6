package ru.seltano.mm;

import android.content.Context;

import java.io.File;

/**
 * What the app hands to the library before using it.
 */
public class Util {

	/** The context whose files folders hold the library's files. */
	public static void setContext(Context context) {
		Storage.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static File externalFile(String type, boolean external, String name) {
		return Storage.externalFile(type, external, name);
	}
}
