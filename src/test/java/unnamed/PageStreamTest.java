/*
 * Checks that Config, built on an InputStream, reads the page records that the page builders
 * write. Each test writes a header and then records with a DataOutputStream. start() skips to the
 * record of type 51 and calls advance(). Each later step() reads one record into public fields
 * such as chars and charCount, text, label, intValue, length, checked and hasMore, which the test
 * then asserts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

/**
 * The page stream as the page builders write it, read back by new Config(InputStream).
 */
public class PageStreamTest {

    /** The header of PageLoader.writeHeader(0), with the focus byte and the page's address. */
    private static void header(DataOutputStream out, int focus, String address) throws IOException {
        // The header has to match the reader's layout byte for byte, because nothing marks where
        // one field ends. writeShort writes two big-endian bytes, writeInt writes four and
        // writeUTF writes a two-byte length before the text. Of these values, 200 and 5 appear
        // only once each, which is how sectionCount and chunkCount can be checked against them.
        out.write(285);
        out.write(51);
        out.writeInt(10000);
        out.writeInt(3000);
        out.writeShort(30);
        out.writeShort(5);
        out.writeShort(20);
        out.writeShort(30);
        out.writeShort(3000);
        out.writeInt(15000);
        out.writeShort(200);
        out.writeShort(1);
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        // The focus byte is read back as focusIndex.
        out.write(focus);
        out.writeShort(0);
        out.writeShort(2);
        out.writeUTF(address);
    }

    /**
     * Steps through records until the header's type 51 has been read, then calls advance() once so
     * that the next step() starts on the body.
     */
    private static Config start(byte[] bytes) throws IOException {
        Config page = new Config(new ByteArrayInputStream(bytes));
        do {
            page.step();
        } while (page.type != 51);
        page.advance();
        return page;
    }

    @Test
    public void recordsOfTheBuildersAreRead() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        header(out, 2, "http://a.test/");
        // The first step after start() leaves the text "Title" pending.
        out.write(43);
        out.write(84);
        out.writeUTF("Title");
        out.write(76);
        out.writeUTF("http://a.test/one");
        // Read as a record whose length is 7, followed by a text run whose chars array is longer
        // than its charCount.
        out.write(89);
        out.write(7);
        out.write(84);
        out.writeUTF("Link one");
        out.write(69);
        out.write(70);
        out.writeUTF("search:///0");
        out.write(0);
        out.writeUTF("");
        // This record fills intValue with 3, text with "q" and label with "abc".
        out.write(120);
        out.write(3);
        out.writeUTF("q");
        out.writeUTF("abc");
        // The count short 2 ends up in intValue, and the 0 byte before it leaves checked false.
        out.write(115);
        out.writeUTF("n");
        out.write(0);
        out.writeShort(2);
        // The trailing byte 1 sets checked, while the two strings fill label and text.
        out.write(111);
        out.writeUTF("One");
        out.writeUTF("1");
        out.write(1);
        // After the three shorts the record's length is 32573, and the flag byte 32 is not
        // consumed.
        out.write(75);
        out.writeShort(12);
        out.writeShort(12);
        out.writeShort(32573);
        out.write(32);
        // This record leaves hasMore true and the next one clears it.
        out.write(66);
        out.write(81);
        Config page = start(bytes.toByteArray());
        assertEquals(200, page.sectionCount);
        assertEquals(2, page.focusIndex);
        assertEquals(5, page.chunkCount);
        assertEquals("http://a.test/", page.pageUrl);
        page.step();
        assertTrue(page.textPending);
        assertEquals("Title", new String(page.chars, 0, page.charCount));
        page.step();
        assertFalse(page.textPending);
        assertEquals(76, page.type);
        assertEquals("http://a.test/one", new String(page.chars, 0, page.charCount));
        // a text run always leaves a spare slot after its characters
        page.step();
        assertEquals(7, page.length);
        page.step();
        assertTrue(page.chars.length > page.charCount);
        page.step();
        page.step();
        assertEquals("search:///0", page.text);
        page.step();
        assertEquals(3, page.intValue);
        assertEquals("q", page.text);
        assertEquals("abc", page.label);
        page.step();
        assertEquals(2, page.intValue);
        assertFalse(page.checked);
        page.step();
        assertEquals("One", page.label);
        assertEquals("1", page.text);
        assertTrue(page.checked);
        // the flags byte of a built-in image stays in the stream for the layout to read
        page.step();
        assertEquals(32573, page.length);
        // Reads the flag byte by hand, so the next step() starts at the following record.
        assertEquals(32, page.input.readByte());
        page.step();
        assertTrue(page.hasMore);
        page.step();
        assertFalse(page.hasMore);
    }

    @Test
    public void pageCutBeforeItsEndIsAnError() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Only a single record follows the header, so the second step() runs off the end of the
        // stream.
        header(out, 0, "");
        out.write(66);
        Config page = start(bytes.toByteArray());
        page.step();
        try {
            page.step();
            fail("read past the end");
        } catch (EOFException e) {
            // The record that was read before the cut still leaves hasMore set.
            assertTrue(page.hasMore);
        }
    }
}
