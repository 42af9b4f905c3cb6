/*
 * Encodes and decodes tag-length-value items with BER-style tag and length fields.
 * parseBinaryBuffer walks a byte array and builds items: for each one it finds the tag's size from
 * its first bytes, reads the length field, then copies the value. getFullTLV writes an item back
 * as tag bytes, length bytes and value, which Buffer.makeFrame concatenates. getValueStr renders a
 * value according to its Tag's data type.
 */
package ru.raldenor.pinpad.sber.tlv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.pinpad.sber.Utils;

public class TlvItem {

	protected Logger logger = LoggerFactory.getLogger(this.getClass());
	private Tag tag;
	private int length;
	private byte[] value;

	public TlvItem(Tag tagId, int length, byte[] value) {
		this.tag = tagId;
		// getLengthBytes encodes this field, not value.length, so the two must agree for a
		// well-formed item.
		this.length = length;
		this.value = value;
	}

	public TlvItem(Tag tagId, String value) {
		this.tag = tagId;
		// getBytes() here encodes with the platform default charset.
		this.length = value.getBytes().length;
		this.value = value.getBytes();
	}

	public TlvItem(Tag tagId, byte[] value) {
		this.tag = tagId;
		this.length = value.length;
		this.value = value;
	}

	public Tag getTag() {
		return tag;
	}

	public int getLength() {
		return length;
	}

	public byte[] getValue() {
		return value;
	}

	/**
	 * Writes the code big-endian in as few bytes as hold it: 0x9D gives one byte, and 0x5F0A gives
	 * 0x5F 0x0A.
	 */
	private byte[] getTagBytes() {
		int size = 0;

		if (tag.getTag() > 0xFF) {
			size = 2;
		}

		if (tag.getTag() > 0xFFFF) {
			size = 3;
		}

		if (tag.getTag() > 0xFFFFFF) {
			size = 4;
		}

		if (size == 0) {
			size = 1;
		}

		byte[] tag = new byte[size];
		for (int i = 0; i < size; i++) {
			tag[i] = (byte) ((this.tag.getTag() >> ((size - i - 1) * 8)) & 0xFF);
		}

		return tag;

	}

	/**
	 * Lengths up to 127 use the short form. Above that, a first byte of 0x80 plus the count of
	 * following bytes comes first, then the length big-endian: 200 gives 81 C8, 300 gives 82 01
	 * 2C, and 70000 gives 83 01 11 70.
	 */
	private byte[] getLengthBytes() {
		int size;

		if (length > 0xffff) {
			size = 4;
		} else if (length > 0xff) {
			size = 3;
		} else if (length > 0x7f) {
			size = 2;
		} else {
			size = 1;
		}

		byte[] ret = new byte[size];
		switch (size) {
			case 1:
				ret[0] = (byte) length;
				break;
			case 2:
			case 3:
			case 4:
				ret[0] = (byte) ((size - 1) | 0x80);

				int i = 1;
				while (i < size) {
					ret[i] = (byte) ((length >> ((size - i - 1) * 8)) & 0xff);
					++i;
				}
				break;
		}
		return ret;
	}

	/**
	 * A first byte whose low five bits are all 1 means the tag continues. Each following byte with
	 * its top bit set adds one more, up to four bytes, so 5F 0A gives 2 and 9D gives 1.
	 */
	private static int tagIdSize(byte[] value) {
		int tagSize = 1;

		if ((value[0] & 0x1F) == 0x1F) {
			tagSize = 2;
			if ((value[1] & 0x80) == 0x80) {
				tagSize++;

				if ((value[2] & 0x80) == 0x80) {
					tagSize++;
				}
			}
		}

		return tagSize;
	}

	/**
	 * Joins the tag bytes big-endian into an int, so 5F 0A becomes 0x5F0A, which matches the Tag
	 * codes.
	 */
	private static int getTagId(byte[] value, int size) {
		int tag = value[0] & 0xFF;

		int i = 1;
		while (i < size) { // read up to tagsize bytes as tag value
			tag = (tag << 8) | (value[i] & 0xFF);
			++i;
		}

		return tag;
	}

	/**
	 * The short form takes one byte; otherwise the size is one plus the byte count in the low
	 * nibble, so 0x82 gives 3.
	 */
	private static int lengthFieldSize(byte[] value) {
		int len = 0x01;
		if ((value[0] & 0x80) == 0x80) {
			int numBytes = value[0] & 0x0F;
			len += numBytes;
		}
		return len;
	}

	/**
	 * With a long form of two to four total bytes, the length is the bytes after the first, read
	 * big-endian. A size of five or more keeps value[0] as a signed byte, which is negative and is
	 * rejected by the caller.
	 */
	private static int getTagLen(byte[] value, int size) {
		int len = value[0];

		if (size == 2 || size == 3 || size == 4) {
			len = value[1] & 0xFF;

			for (int i = 2; i < size; i++) {
				len = (len << 8) | (value[i] & 0xFF);
			}
		}
		return len;
	}

	public static ArrayList<TlvItem> parseBinaryBuffer(byte[] rawData) {
		ArrayList<TlvItem> tlvStorage = new ArrayList<>();

		int offset = 0;

		// try to consume long flow of TLV's
		while (offset < rawData.length) {
			// Four bytes cover the longest tag or length field. Near the end the window is
			// zero-padded so that tagIdSize and lengthFieldSize can index it.
			byte[] value = new byte[4];

			if ((rawData.length - offset) >= 4) {
				System.arraycopy(rawData, offset, value, 0, 4);
			} else {
				Arrays.fill(value, (byte) 0);
				System.arraycopy(rawData, offset, value, 0, rawData.length - offset);
			}

			int tagSize = tagIdSize(value);
			int tagId = getTagId(value, tagSize);
			offset += tagSize;

			// A tag whose bytes run past the end of the data stops parsing with an exception.
			if (offset > rawData.length) {
				throw new IllegalArgumentException("Truncated TLV tag at offset " + (offset - tagSize));
			}

			if ((rawData.length - offset) >= 4) {
				System.arraycopy(rawData, offset, value, 0, 4);
			} else {
				Arrays.fill(value, (byte) 0);
				System.arraycopy(rawData, offset, value, 0, rawData.length - offset);
			}

			tagSize = lengthFieldSize(value);
			int tagLen = getTagLen(value, tagSize);
			offset += tagSize;

			// Rejects a length field that overruns the data, a negative length, or a value longer
			// than the bytes left, so the copy below stays inside rawData.
			if (offset > rawData.length || tagLen < 0 || tagLen > rawData.length - offset) {
				throw new IllegalArgumentException("Invalid TLV length " + tagLen + " for tag " + String.format("%X", tagId));
			}

			byte[] tagVal = new byte[tagLen];
			System.arraycopy(rawData, offset, tagVal, 0, tagLen);
			offset += tagLen;

			try {
				// Unknown codes make findTag throw; that item is skipped and parsing goes on with
				// the next TLV.
				tlvStorage.add(new TlvItem(Tag.findTag(tagId), tagLen, tagVal));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return tlvStorage;
	}

	/**
	 * Tag 0x04 with the ASCII value "100" encodes as 04 03 31 30 31.
	 */
	public byte[] getFullTLV() throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();

		buf.write(getTagBytes());
		buf.write(getLengthBytes());
		buf.write(value);
		return buf.toByteArray();
	}

	/**
	 * Decodes by the tag's data type; an unsupported charset name logs the error and returns null.
	 */
	public String getValueStr() {
		try {
			switch (tag.getDataType()) {
				case StringCp1251:
					return new String(value, "cp1251");
				case StringCp866:
					return new String(value, "cp866");
				case RawData:
					return Utils.printHexBinary(value);
				case LittleEndianDWORD:
					// Needs exactly four bytes, otherwise it returns an empty string; 01 00 00 00
					// read little-endian gives "0x1".
					if (value.length == 4) {
						ByteBuffer bb = ByteBuffer.allocate(Long.BYTES);
						bb.put(value, 0, Integer.BYTES);
						bb.order(ByteOrder.LITTLE_ENDIAN);
						bb.flip();
						return String.format("0x%X", bb.getInt());
					}
					return "";
    			case BigEndianDWORD:
					if (value.length == 4) {
						ByteBuffer bb = ByteBuffer.allocate(Long.BYTES);
						bb.put(value, 0, Integer.BYTES);
						bb.order(ByteOrder.BIG_ENDIAN);
						bb.flip();
						return String.format("0x%X", bb.getInt());
					}
				case Complex:
					return Utils.printHexBinary(value);
				 default:
					return "";
			}
		} catch (UnsupportedEncodingException e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}


}
