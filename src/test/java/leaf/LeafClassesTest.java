/*
 * Checks the board's versions of several java.io and java.util classes by calling them as the
 * library ones are called and asserting exact results. The cases are mark and reset, skips over
 * pushed-back data, reads at stream boundaries, CRLF line ends, error flags, tokenizer classes for
 * chars above 255, and piped streams blocking and waking across threads. Each test except the last
 * first calls assertBoards, so a pass cannot come from the JVM's own class.
 */
package leaf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.time.Duration;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * The board's leaf java.* classes, run in a JVM that takes them in place of its own
 * (--patch-module java.base=target/leaf-patch, see pom.xml).
 */
class LeafClassesTest {

	/** Fails unless the JVM loaded c from the patch folder rather than its own java.base. */
	private static void assertBoards(Class<?> c) {
		// String.valueOf turns a missing resource into "null", so the check fails with a message
		// instead of throwing.
		String url = String.valueOf(c.getResource(c.getSimpleName() + ".class"));
		assertTrue(url.contains("leaf-patch"), c + " came from " + url);
	}

	@Test
	void randomIsTheLinearCongruentialSequence() {
		assertBoards(Random.class);
		Random r = new Random(42);
		assertEquals(-1170105035, r.nextInt());
		// Reseeding restarts the sequence, so nextBytes begins with the same int that nextInt just
		// gave.
		r.setSeed(42);
		byte[] b = new byte[5];
		r.nextBytes(b);
		// each int gives four bytes, low byte first: 0xBA419D35, then 0x0DFE8AF7
		assertArrayEquals(new byte[] {0x35, (byte)0x9D, 0x41, (byte)0xBA, (byte)0xF7}, b);
	}

	@Test
	void stringReaderReadsMarksSkipsAndCloses() throws IOException {
		assertBoards(StringReader.class);
		StringReader r = new StringReader("abcdefg");
		char[] buf = new char[10];
		// After "ab", the mark is set at 'c'.
		assertEquals(2, r.read(buf, 0, 2));
		r.mark(0);
		assertEquals(3, r.skip(3));
		// Only "fg" remains, so a request for 5 chars yields 2.
		assertEquals(2, r.read(buf, 2, 5));
		assertEquals("abfg", new String(buf, 0, 4));
		assertEquals(-1, r.read());
		// The reads since mark(0) pass its read-ahead limit, yet reset must still return to 'c'.
		r.reset();
		assertEquals('c', r.read());
		r.close();
		// Any read after close must throw.
		assertThrows(IOException.class, r::read);
	}

	@Test
	void pushbackReaderReadsUnreadCharsFirst() throws IOException {
		assertBoards(PushbackReader.class);
		PushbackReader r = new PushbackReader(new StringReader("cde"), 2);
		assertEquals('c', r.read());
		r.unread('c');
		// Unreading 'b' after 'c' puts 'b' in front; a third char would overflow the 2-char
		// buffer.
		r.unread('b');
		assertThrows(IOException.class, () -> r.unread('a'));
		char[] buf = new char[4];
		// One read takes "bc" from the pushback buffer and "de" from the underlying reader.
		assertEquals(4, r.read(buf, 0, 4));
		assertEquals("bcde", new String(buf));
		PushbackReader s = new PushbackReader(new StringReader("cde"), 2);
		s.unread(new char[] {'a', 'b'});
		// a skip takes the unread chars first
		assertEquals(3, s.skip(3));
		assertEquals('d', s.read());
	}

	@Test
	void pushbackInputStreamReadsUnreadBytesFirst() throws IOException {
		assertBoards(PushbackInputStream.class);
		PushbackInputStream in = new PushbackInputStream(new ByteArrayInputStream(new byte[] {3, 4}), 3);
		in.unread(new byte[] {1, 2});
		// available counts the 2 pushed-back bytes plus the 2 still in the underlying stream.
		assertEquals(4, in.available());
		byte[] buf = new byte[3];
		assertEquals(3, in.read(buf, 0, 3));
		assertArrayEquals(new byte[] {1, 2, 3}, buf);
		assertEquals(4, in.read());
		assertEquals(-1, in.read());
		// Unreading still works after the underlying stream has ended.
		in.unread(new byte[] {1, 2});
		// a skip takes the unread bytes first
		assertEquals(1, in.skip(1));
		assertEquals(2, in.read());
	}

	@Test
	void sequenceInputStreamMovesToTheNextStreamAtEnd() throws IOException {
		assertBoards(SequenceInputStream.class);
		ByteArrayInputStream first = new ByteArrayInputStream("ab".getBytes());
		SequenceInputStream in = new SequenceInputStream(first, new ByteArrayInputStream("cd".getBytes()));
		byte[] buf = new byte[10];
		// a read does not cross from one stream into the next
		assertEquals(2, in.read(buf, 0, 10));
		assertEquals('c', in.read());
		// The single read of 'c' was not stored, so buf gets 'd' at index 2, giving "abd".
		assertEquals(1, in.read(buf, 2, 8));
		assertEquals(-1, in.read());
		assertEquals("abd", new String(buf, 0, 3));
		// With no streams at all, available is 0 and each read reports end of stream.
		SequenceInputStream none = new SequenceInputStream(java.util.Collections.emptyEnumeration());
		assertEquals(0, none.available());
		assertEquals(-1, none.read());
		assertEquals(-1, none.read(buf, 0, 10));
		none.close();
	}

	@Test
	void stringWriterCollectsWrites() {
		assertBoards(StringWriter.class);
		StringWriter w = new StringWriter();
		// Offset 6 with length 5 picks "world" out of "hello world".
		w.write("hello world", 6, 5);
		w.write('!');
		w.write(new char[] {'x', '?', 'y'}, 1, 1);
		// getBuffer is the writer's live buffer, so the insert shows up in toString.
		w.getBuffer().insert(0, '>');
		assertEquals(">world!?", w.toString());
	}

	@Test
	void printStreamEndsLinesWithCrLfAndKeepsErrorsInAFlag() {
		assertBoards(PrintStream.class);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		PrintStream p = new PrintStream(b);
		// A null string prints as "null".
		p.print((String)null);
		p.println(12);
		p.println("x".repeat(300));
		assertEquals("null12\r\n" + "x".repeat(300) + "\r\n", b.toString());
		// Every write fails, yet println must not throw; the failure only sets the flag that
		// checkError reads.
		PrintStream broken = new PrintStream(new OutputStream() {
			public void write(int c) throws IOException {
				throw new IOException();
			}
		});
		broken.println("lost");
		assertTrue(broken.checkError());
	}

	@Test
	void streamTokenizerSplitsWordsNumbersQuotesAndComments() throws IOException {
		assertBoards(StreamTokenizer.class);
		StreamTokenizer t = new StreamTokenizer(new StringReader("width -2.5 \"a b\\tc\" x1\u0141 / note\nnext"));
		t.eolIsSignificant(true);
		assertEquals(StreamTokenizer.TT_WORD, t.nextToken());
		assertEquals("width", t.sval);
		assertEquals(StreamTokenizer.TT_NUMBER, t.nextToken());
		// The minus sign and the fraction are parsed as one number token.
		assertEquals(-2.5, t.nval);
		assertEquals('"', t.nextToken());
		// For a quoted string the token type is the quote char itself, and the \t escape becomes a
		// real tab.
		assertEquals("a b\tc", t.sval);
		assertEquals(StreamTokenizer.TT_WORD, t.nextToken());
		// a char above 255 is classed by its low byte (0x41, a letter) inside a word too
		assertEquals("x1\u0141", t.sval);
		// '/' is a comment char by default, so "/ note" is dropped up to the line end that
		// follows.
		assertEquals(StreamTokenizer.TT_EOL, t.nextToken());
		// pushBack makes the next nextToken return the same EOL token again.
		t.pushBack();
		assertEquals(StreamTokenizer.TT_EOL, t.nextToken());
		assertEquals(StreamTokenizer.TT_WORD, t.nextToken());
		assertEquals("next", t.sval);
		assertEquals(StreamTokenizer.TT_EOF, t.nextToken());
		StreamTokenizer c = new StreamTokenizer(new StringReader("/* a\nb */ c /\nd"));
		c.slashSlashComments(true);
		c.slashStarComments(true);
		assertEquals(StreamTokenizer.TT_WORD, c.nextToken());
		assertEquals("c", c.sval);
		// a lone '/' at a line's end comments out nothing of the next line
		assertEquals(StreamTokenizer.TT_WORD, c.nextToken());
		assertEquals("d", c.sval);
		StreamTokenizer o = new StreamTokenizer(new StringReader("x\u0141"));
		// resetSyntax makes every char ordinary, which also removes the default '/' comment char.
		o.resetSyntax();
		// with every char ordinary each is its own token, a char above 255 too
		assertEquals('x', o.nextToken());
		assertEquals('\u0141', o.nextToken());
		assertEquals(StreamTokenizer.TT_EOF, o.nextToken());
	}

	@Test
	void pipedStreamsCarryMoreThanTheBufferAndEndWhenTheWriterCloses() throws Exception {
		assertBoards(PipedInputStream.class);
		assertBoards(PipedOutputStream.class);
		PipedInputStream in = new PipedInputStream();
		PipedOutputStream out = new PipedOutputStream(in);
		// An input stream that is already connected refuses a second connect.
		assertThrows(IOException.class, () -> in.connect(new PipedOutputStream()));
		Thread writer = new Thread(() -> {
			try {
				// 3000 bytes exceed what the pipe holds, so the writer must block until the reader
				// drains it.
				for (int i = 0; i < 3000; i++)
					out.write(i);
				out.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		writer.start();
		// The reads run under a 10 s limit, so a reader that never wakes fails the test instead of
		// hanging.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			int n = 0;
			for (int b; (b = in.read()) != -1; n++)
				assertEquals(n & 0xFF, b);
			assertEquals(3000, n);
		});
	}

	@Test
	void pipedReaderWakesWhenTheWriterCloses() throws Exception {
		assertBoards(PipedReader.class);
		assertBoards(PipedWriter.class);
		PipedReader r = new PipedReader();
		PipedWriter w = new PipedWriter(r);
		Thread writer = new Thread(() -> {
			try {
				w.write("hi");
				// The pause keeps the pipe open with only "hi" in it while the reader waits.
				Thread.sleep(200);
				w.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		writer.start();
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			char[] buf = new char[10];
			// the reader waits for more until the writer closes, then returns what it has
			assertEquals(2, r.read(buf, 0, 10));
			assertEquals("hi", new String(buf, 0, 2));
			// Once the writer has closed and the pipe is drained, read reports end of stream.
			assertEquals(-1, r.read());
		});
	}

	@Test
	void pipedWriterFailsWhenTheReaderCloses() throws Exception {
		PipedReader r = new PipedReader();
		PipedWriter w = new PipedWriter(r);
		// By the time the reader closes after 200 ms, the 2000-char write has filled the pipe and
		// is waiting.
		Thread closer = new Thread(() -> {
			try {
				Thread.sleep(200);
				r.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		closer.start();
		// the pipe holds 1024 chars, so the writer waits on a full pipe until the reader closes
		assertTimeoutPreemptively(Duration.ofSeconds(10),
			() -> assertThrows(IOException.class, () -> w.write(new char[2000], 0, 2000)));
	}
}
