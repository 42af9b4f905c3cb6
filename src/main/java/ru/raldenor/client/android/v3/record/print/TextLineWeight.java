/*
 * Print weight of a line. Both text constructors of TextLineRecord set NORMAL.
 */
package ru.raldenor.client.android.v3.record.print;

public enum TextLineWeight {

	NORMAL, BOLD

}
