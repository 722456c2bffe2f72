/*
 * Builds an in-memory file that starts with an ID3v2.4 tag. Each frame in the tag uses a different
 * text encoding, and the tag is followed by an MPEG frame header. The test passes it to
 * TrackInfo.read inside a FetchResult. It checks the decoded text fields, and it checks that the
 * size and publication date are taken from the fetch result.
 */
package com.ObviLix.sansinternet;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class TrackInfoTest {

    /** An ID3v2.4 frame: its size is syncsafe. */
    private static void frame(ByteArrayOutputStream tag, String id, int encoding, byte[] text) {
        tag.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
        // The size counts the encoding byte as well as the text.
        int size = text.length + 1;
        // Seven bits per size byte, and only the low two bytes are filled, so a size must stay
        // under 16384. For example, 281 gives the bytes 2 and 25.
        tag.writeBytes(new byte[] {0, 0, (byte) (size >> 7), (byte) (size & 0x7f), 0, 0, (byte) encoding});
        tag.writeBytes(text);
    }

    @Test
    public void readsTheEncodingsAndDateOfAVersion4Tag() {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // The trailing NUL is expected to be dropped from the title.
        frame(frames, "TIT2", 3, "Café\0".getBytes(StandardCharsets.UTF_8));
        // Java's UTF_16 writes a big-endian byte-order mark first.
        frame(frames, "TPE1", 1, "Über".getBytes(StandardCharsets.UTF_16));
        // 140 chars take 280 bytes, plus the encoding byte makes 281. That is above 127, so both
        // size bytes are needed.
        frame(frames, "TALB", 2, ("A".repeat(140)).getBytes(StandardCharsets.UTF_16BE));
        frame(frames, "TDRC", 0, "2020-06-01".getBytes(StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream comment = new ByteArrayOutputStream();
        // A COMM body is a language code, then a NUL-terminated description, then the text; each
        // UTF-16 part carries its own byte-order mark.
        comment.writeBytes("eng".getBytes(StandardCharsets.ISO_8859_1));
        comment.writeBytes("note\0".getBytes(StandardCharsets.UTF_16));
        comment.writeBytes("Très bien".getBytes(StandardCharsets.UTF_16));
        frame(frames, "COMM", 1, comment.toByteArray());
        int size = frames.size();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The header is "ID3", version 4.0, no flags, and the tag size as syncsafe in the last two
        // of its four size bytes.
        data.writeBytes(new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 0x7f)});
        data.writeBytes(frames.toByteArray());
        // The start of an MPEG-1 Layer III frame header, where the audio would begin after the
        // tag.
        data.writeBytes(new byte[] {(byte) 0xff, (byte) 0xfb, 0, 0});

        TrackInfo info = TrackInfo.read(new FetchResult("u", 200, "audio/mpeg", 1234, "Mon, 01 Jun 2020 10:00:00 GMT",
                data.toByteArray(), true));
        assertEquals("Café", info.title);
        assertEquals("Über", info.artist);
        assertEquals("A".repeat(140), info.album);
        assertEquals("2020-06-01", info.year);
        assertEquals("Très bien", info.description);
        // The size expected is the given 1234, not the byte count of the data.
        assertEquals("1234", info.fileSize);
        assertEquals("Mon, 01 Jun 2020 10:00:00 GMT", info.publicationDate);
    }
}
