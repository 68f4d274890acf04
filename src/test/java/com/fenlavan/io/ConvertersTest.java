package com.fenlavan.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharConversionException;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ConvertersTest {

	// As String.getBytes(enc) and new String(bytes, enc) use them.
	@Test
	void utf8EncodesAndDecodesMultiByteCharsAcrossCalls() throws Exception {
		char[] text = "h\u00e9 \u20ac!".toCharArray();
		CharToByteConverter enc = CharToByteConverter.getConverter("UTF-8");
		int max = enc.getMaxByteCount(text, 0, text.length);
		byte[] bytes = new byte[max];
		assertEquals(max, enc.convert(text, 0, text.length, bytes, 0, max));
		assertArrayEquals("h\u00e9 \u20ac!".getBytes(StandardCharsets.UTF_8), bytes);

		// Split inside the three bytes of the euro sign, as InputStreamReader's chunks may be.
		ByteToCharConverter dec = ByteToCharConverter.getConverter("UTF8");
		char[] out = new char[dec.getMaxCharCount(bytes, 0, bytes.length)];
		int n = dec.convert(bytes, 0, 5, out, 0, out.length);
		n += dec.convert(bytes, 5, bytes.length, out, n, out.length);
		n += dec.flush(out, n, out.length);
		assertEquals("h\u00e9 \u20ac!", new String(out, 0, n));

		assertThrows(CharConversionException.class,
			() -> ByteToCharConverter.getConverter("UTF8").convert(new byte[] {'a', (byte)0xE2, 'b'}, 0, 3, new char[3], 0, 3));
	}

	@Test
	void latin1IsTheDefaultAndUnknownEncodingsHaveNoConverter() throws Exception {
		CharToByteConverter enc = CharToByteConverter.getDefaultConverter();
		assertEquals("ISO8859_1", enc.getName());
		byte[] b = new byte[3];
		assertEquals(3, enc.convert(new char[] {'a', '\u00ff', '\u20ac'}, 0, 3, b, 0, 3));
		assertArrayEquals(new byte[] {'a', (byte)0xFF, '?'}, b);
		char[] c = new char[2];
		assertEquals(2, ByteToCharConverter.getDefaultConverter().convert(new byte[] {(byte)0xE9, 'z'}, 0, 2, c, 0, 2));
		assertEquals("\u00e9z", new String(c));

		assertNull(CharToByteConverter.getConverter("EBCDIC-XYZ"));
		assertNull(ByteToCharConverter.getConverter("EBCDIC-XYZ"));
	}

	// RandomAccessFile.writeUTF writes through CharToByteUTF8.write; DataInput.readUTF reads it.
	@Test
	void writeUtfMatchesTheDataInputFormat() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		CharToByteUTF8.write("a\u0000\u00e9\u20ac", new DataOutputStream(bytes));
		assertEquals(2 + 1 + 2 + 2 + 3, bytes.size());
		assertEquals("a\u0000\u00e9\u20ac", new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())).readUTF());
	}
}
