/*
 * Maps each known TLV tag code to a name and to the TagDataType that TlvItem.getValueStr uses to
 * render the value. Parsing looks tags up by code with findTag(int), while code that builds items
 * by name can use findTag(String). TlvItem writes codes up to 0xFF as one byte and the larger
 * codes here as two bytes.
 */
package ru.raldenor.pinpad.sber.tlv;

import java.util.Objects;

public enum Tag {
	/**
	 * In the one-byte codes of this enum the low five bits are never all set, so the parser reads
	 * each of them as a single byte.
	 */
	TAG_TTK_CLIENT_MID(0x1, TagDataType.StringCp1251),
	TAG_TTK_CLIENT_ECR(0x2, TagDataType.StringCp1251),
	TAG_TTK_CLIENT_ERN(0x3, TagDataType.StringCp1251),
	TAG_TTK_CLIENT_AMT (0x4, TagDataType.StringCp1251),
	TAG_TTK_TRX_MODE (0x8, TagDataType.StringCp1251),
	TAG_TTK_TRACK2 (0x17, TagDataType.StringCp1251),
	TAG_TTK_CLIENT_RRN (0x18, TagDataType.StringCp1251),
	TAG_TTK_OPER_TYPE (0x1A, TagDataType.StringCp1251),
	/**
	 * Two-byte codes begin with 0x5F, 0x1F or 0xDF, whose low five bits are all set, and that
	 * makes the parser read a second byte. Each second byte here is below 0x80, which ends the tag
	 * there.
	 */
	TAG_TTK_DEPARTMENT_INDEX (0x5F02, TagDataType.RawData),
	TAG_TTK_LLT_ID (0x5F03, TagDataType.StringCp1251),
	TAG_TTK_CLIENT_NAME (0x5F04, TagDataType.StringCp866),
	TAG_TTK_UPOS_MESSAGE(0x5F05, TagDataType.StringCp866),
	TAG_TTK_CARD_EXPDATE (0x5F06, TagDataType.StringCp1251),
	TAG_TTK_PILOT_OPER_TYPE(0x5F07, TagDataType.StringCp1251),
	TAG_TTK_CARD_TYPE(0x5F0D, TagDataType.RawData),
	/**
	 * Four-byte integer shown as hex; it is read little-endian here and big-endian for
	 * TAG_TTK_TRX_FLAGS.
	 */
	TAG_TTK_REQUEST_ID (0x5F0A, TagDataType.LittleEndianDWORD),
	TAG_TTK_TRX_FLAGS (0x5F0C, TagDataType.BigEndianDWORD),
	TAG_TTK_SERVER_AMT_C (0x5F33 , TagDataType.StringCp1251),
	TAG_TTK_ENCDATA(0x5F39, TagDataType.RawData),
	TAG_TTK_FFI(0x5f45, TagDataType.RawData),
	TAG_TTK_AID (0x5F48, TagDataType.RawData),
	TAG_MSB_REAL_EXP_DATE(0x5F51, TagDataType.StringCp866),
	TAG_MSB_HOST_FLAGS(0x5F52, TagDataType.RawData),
	TAG_TTK_CURRENCY (0x1B, TagDataType.StringCp1251),
	TAG_TTK_BUFFER_SIZE (0x3E, TagDataType.StringCp1251),
	TAG_TTK_COMMAND (0x40, TagDataType.StringCp1251),
	TAG_TTK_DATA (0x41, TagDataType.StringCp1251),
	TAG_TTK_SERVER_MID (0x81, TagDataType.StringCp1251),
	TAG_TTK_SERVER_ECR (0x82, TagDataType.StringCp1251),
	TAG_TTK_SERVER_ERN (0x83, TagDataType.StringCp1251),
	TAG_TTK_SERVER_AMT (0x84, TagDataType.StringCp1251),
	TAG_TTK_PAN (0x89, TagDataType.StringCp1251),
	TAG_TTK_SERVER_TSN (0x8B, TagDataType.StringCp1251),
	TAG_TTK_SERVER_AUT_CODE (0x8C, TagDataType.StringCp1251),
	TAG_TTK_SERVER_DATE (0x8D, TagDataType.StringCp1251),
	TAG_TTK_SERVER_TIME (0x8E, TagDataType.StringCp1251),
	TAG_TTK_ISSUER_NAME (0x8F, TagDataType.StringCp1251),
	TAG_TTK_MERCHANT_ID (0x90, TagDataType.StringCp1251),
	TAG_TTK_SERVER_RRN (0x98, TagDataType.StringCp1251),
	TAG_TTK_TERMINAL_ID (0x9D, TagDataType.StringCp1251),
	TAG_TTK_RESPONSE_CODE (0x9b, TagDataType.StringCp1251),
	TAG_TTK_CHEQUE_IN_ASCII (0x9C, TagDataType.StringCp866),
	TAG_TTK_CHEQUE_IN_PDS (0x9E, TagDataType.StringCp1251),
	TAG_TTK_ERROR_TEXT (0xA0, TagDataType.StringCp1251),
	TAG_TTK_APPROVE (0xA1, TagDataType.StringCp1251),
	TAG_TTK_HASH (0xA3, TagDataType.StringCp1251),
	TAG_TTK_IS_OWN (0xA4, TagDataType.StringCp1251),
	TAG_TTK_ERROR_CODE (0xA5, TagDataType.StringCp1251),
	TAG_TTK_STATE_CODE (0x1F00, TagDataType.StringCp1251),
	TAG_TTK_STATE_DATA (0x1F01, TagDataType.StringCp1251),
	TAG_TTK_SERVER_STATE (0x1F70, TagDataType.StringCp1251),
	TAG_TTK_SERVER_MSG (0x1F71, TagDataType.StringCp1251),
	TAG_TTK_TIMEOUT (0x1F7C, TagDataType.StringCp1251),
	/**
	 * Complex values are rendered as hex, the same as raw data, and are not parsed further here.
	 */
	TAG_TTK_EXTRA_DATA (0x19, TagDataType.Complex),
	TAG_CASHOUT(0xDF50, TagDataType.LittleEndianDWORD),
	TAG_CUR_ID(0x5F2A, TagDataType.LittleEndianDWORD),
	TAGM_IMEI(0xD1, TagDataType.StringCp1251),
	TAGM_ICCID(0xD2, TagDataType.StringCp1251),
	TAGM_TCPDEVICE(0xD3, TagDataType.RawData);

	public int getTag() {
		return tag;
	}

	public TagDataType getDataType() {
		return type;
	}

	/**
	 * Returns the constant name, which is what findTag(String) matches against.
	 */
	public String getName() {
		return this.name();
	}

	Tag(int tag, TagDataType type) {
		this.tag = tag;
		this.type = type;
	}

	private final int tag;
	private final TagDataType type;

	/**
	 * Linear search by code. An unknown code throws a checked Exception naming it in hex, such as
	 * "Unknown tag: 5F99", which TlvItem.parseBinaryBuffer catches before dropping that item.
	 */
	public static Tag findTag(int tag) throws Exception {
		for (Tag value : Tag.values()) {
			if (value.tag == tag) {
				return value;
			}
		}

		throw new Exception("Unknown tag: " + String.format("%X", tag));
	}

	/**
	 * Matches the exact, case-sensitive constant name and throws IllegalArgumentException
	 * otherwise.
	 */
	public static Tag findTag(String tagName) {
		for (Tag value : Tag.values()) {
			if (Objects.equals(value.name(), tagName)) {
				return value;
			}
		}

		throw new IllegalArgumentException("Unknown tag: " + tagName);
	}
}
