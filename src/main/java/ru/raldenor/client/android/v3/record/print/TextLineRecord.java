/*
 * One line of print output with type, text, alignment, size and weight. type defaults to TEXT in
 * every constructor.
 */
package ru.raldenor.client.android.v3.record.print;

public class TextLineRecord {

	public TextLineType type = TextLineType.TEXT;
	public String text;
	public TextLineAlign align;
	public TextLineSize size;
	public TextLineWeight weight;

	/**
	 * Leaves align, size and weight null. Only the text constructors fill them.
	 */
	public TextLineRecord() {
	}

	/**
	 * Delegates with LEFT, so new TextLineRecord("x") gets LEFT alignment with NORMAL size and
	 * NORMAL weight.
	 */
	public TextLineRecord(String text) {
		this(text, TextLineAlign.LEFT);
	}

	public TextLineRecord(String text, TextLineAlign align) {
		this.text = text;
		this.align = align;
		this.size = TextLineSize.NORMAL;
		this.weight = TextLineWeight.NORMAL;
	}

}
