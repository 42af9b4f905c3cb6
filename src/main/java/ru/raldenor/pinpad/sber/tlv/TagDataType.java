/*
 * Kinds of value a Tag carries, which decide how TlvItem.getValueStr renders the bytes.
 */
package ru.raldenor.pinpad.sber.tlv;

public enum TagDataType {
	StringCp866,
	StringCp1251,
	RawData,
	LittleEndianDWORD,
	BigEndianDWORD,
	Complex
}
