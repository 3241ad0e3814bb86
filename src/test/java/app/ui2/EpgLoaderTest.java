/*
 * Tests EpgLoader's XMLTV time parsing and its guide. parseStream fills per-channel programme
 * lists, which getCurrentProgram and getUpcomingPrograms then query by channel id and time. The
 * guide is read from both plain and gzip bytes. A failing later parse must leave the earlier guide
 * in place.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class EpgLoaderTest {
    private static final long MIN = 60_000L;
    /**
     * This is a fixed instant at 20:00 UTC, and every expected time below is an offset from it in
     * minutes.
     */
    private static final long AT_20 = Instant.parse("2026-12-16T20:00:00Z").toEpochMilli();

    // Out of order on purpose; the programmes after "Later" are each invalid in one way.
    private static final String GUIDE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><tv>"
            + "<channel id=\"BBCOne.uk\"><display-name>BBC One</display-name></channel>"
            + "<programme start=\"20261216210000 +0000\" stop=\"20261216220000 +0000\" channel=\"BBCOne.uk\"><title>Later</title></programme>"
            + "<programme start=\"20261216210000 +0100\" stop=\"20261216220000 +0100\" channel=\" bbcone.UK \">"
            + "<title>Now</title><title>Second title</title><desc>First &amp; only</desc></programme>"
            + "<programme start=\"20261216220000 +0000\" stop=\"20261216220000 +0000\" channel=\"BBCOne.uk\"><title>No length</title></programme>"
            + "<programme start=\"soon\" stop=\"20261216230000 +0000\" channel=\"BBCOne.uk\"><title>Bad start</title></programme>"
            + "<programme start=\"20261216230000 +0000\" stop=\"20261217000000 +0000\" channel=\"BBCOne.uk\"><title> </title></programme>"
            + "<programme start=\"20261216230000 +0000\" stop=\"20261217000000 +0000\"><title>No channel</title></programme>"
            + "</tv>";

    @Test
    public void xmltvTimesAreUtcMinusTheirOffset() {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The seconds field counts: the trailing 30 adds 30,000 ms.
        assertEquals(AT_20 + 30_000, EpgLoader.parseXmltvTime("20261216200030 +0000", utc));
        // The same calendar is reused: seconds of the call before do not carry over.
        assertEquals(AT_20, EpgLoader.parseXmltvTime("202612162000", utc));
        // A positive offset is subtracted, so 20:00 +0130 is 18:30 UTC, which is 90 minutes
        // earlier.
        assertEquals(AT_20 - 90 * MIN, EpgLoader.parseXmltvTime("20261216200000 +0130", utc));
        // Surrounding spaces are tolerated, and -0500 adds 300 minutes.
        assertEquals(AT_20 + 300 * MIN, EpgLoader.parseXmltvTime(" 20261216200000 -0500 ", utc));
        // An offset of fewer than four digits is ignored.
        assertEquals(AT_20, EpgLoader.parseXmltvTime("20261216200000 +01", utc));
        // A value cut off before the minutes, a letter among the digits, or null gives -1 instead
        // of an exception.
        assertEquals(-1L, EpgLoader.parseXmltvTime("2026121620", utc));
        assertEquals(-1L, EpgLoader.parseXmltvTime("20261216x000", utc));
        assertEquals(-1L, EpgLoader.parseXmltvTime(null, utc));
    }

    @Test
    public void guideKeepsValidProgrammesSortedAndFindsTheOneOnAir() throws Exception {
        EpgLoader guide = new EpgLoader();
        guide.parseStream(new ByteArrayInputStream(GUIDE.getBytes(StandardCharsets.UTF_8)));
        // loaded becomes true once a parse succeeds.
        assertTrue(guide.loaded);

        Programme now = guide.getCurrentProgram("BBCOne.uk", AT_20 + 30 * MIN);
        // Of the two titles the first is kept, the description's entity is decoded, and lowerTitle
        // holds the lower-cased title.
        assertEquals("Now", now.title);
        assertEquals("First & only", now.description);
        assertEquals("now", now.lowerTitle);
        // Start is inclusive and stop exclusive, and channel ids match whatever their case.
        assertEquals("Now", guide.getCurrentProgram("bbcone.uk", AT_20).title);
        // At 21:00 "Now" has ended and "Later" has begun, and the queried id is trimmed as well as
        // case-folded.
        assertEquals("Later", guide.getCurrentProgram(" BBCONE.UK", AT_20 + 60 * MIN).title);
        // Between programmes, and for unknown or blank channels, nothing is on air.
        assertNull(guide.getCurrentProgram("BBCOne.uk", AT_20 + 150 * MIN));
        assertNull(guide.getCurrentProgram("ITV1.uk", AT_20));
        assertNull(guide.getCurrentProgram("", AT_20));

        // Only "Later" starts after 20:30; the invalid programmes were dropped.
        assertEquals(List.of("Later"), titles(guide.getUpcomingPrograms("BBCOne.uk", AT_20 + 30 * MIN, 5)));
        // From 19:59 both programmes start later, the limit caps how many are returned, and a
        // limit of 0 gives an empty list.
        assertEquals(List.of("Now", "Later"), titles(guide.getUpcomingPrograms("BBCOne.uk", AT_20 - MIN, 5)));
        assertEquals(List.of("Now"), titles(guide.getUpcomingPrograms("BBCOne.uk", AT_20 - MIN, 1)));
        assertTrue(guide.getUpcomingPrograms("BBCOne.uk", AT_20 - MIN, 0).isEmpty());
    }

    @Test
    public void gzipGuideIsReadLikePlainXml() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer before the bytes are used.
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(GUIDE.getBytes(StandardCharsets.UTF_8));
        }
        EpgLoader guide = new EpgLoader();
        guide.parseStream(new ByteArrayInputStream(out.toByteArray()));
        // The same call reads the compressed form, so parseStream recognises gzip from the bytes
        // themselves.
        assertEquals("Now", guide.getCurrentProgram("BBCOne.uk", AT_20).title);
    }

    @Test
    public void aBrokenOrOversizedGuideKeepsThePreviousOne() throws Exception {
        EpgLoader guide = new EpgLoader();
        guide.parseStream(new ByteArrayInputStream(GUIDE.getBytes(StandardCharsets.UTF_8)));
        try {
            // An unfinished document makes the parser throw.
            guide.parseStream(new ByteArrayInputStream("<tv><programme".getBytes(StandardCharsets.UTF_8)));
            fail("broken XML parsed");
        } catch (Exception expected) {
            // The parser reports it.
        }
        try {
            // OversizedGuide never ends, so only the size cap can stop this read.
            guide.parseStream(new OversizedGuide());
            fail("a guide over 80 MiB was read");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("size limit"));
        }
        // Both failures left the first guide answering, so a parse replaces the data only when it
        // succeeds.
        assertEquals("Now", guide.getCurrentProgram("BBCOne.uk", AT_20).title);
    }

    private static List<String> titles(List<Programme> programmes) {
        List<String> out = new ArrayList<>();
        for (Programme p : programmes) out.add(p.title);
        return out;
    }

    /** "<tv>" followed by endless whitespace, which the parser reads until the size cap stops it. */
    private static final class OversizedGuide extends InputStream {
        /**
         * This counts the bytes handed out so far: the first four spell "<tv>" and every later one
         * is a space.
         */
        private long served;

        @Override
        public int read() {
            // The single-byte read goes through the bulk read so the counter stays in step. The
            // values are ASCII, so the result is never negative and never reads as end of stream.
            byte[] one = new byte[1];
            read(one, 0, 1);
            return one[0];
        }

        @Override
        public int read(byte[] buffer, int offset, int length) {
            for (int i = 0; i < length; i++, served++) buffer[offset + i] = served < 4 ? (byte) "<tv>".charAt((int) served) : (byte) ' ';
            // It always fills the whole request and never returns -1, so the stream has no end.
            return length;
        }
    }
}
