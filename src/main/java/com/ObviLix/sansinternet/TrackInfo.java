/*
 * Parses the ID3v2 header and text frames at the start of a fetched track into display strings,
 * none of them null. read walks the frames, size decodes the 4-byte sizes, text decodes a frame by
 * its encoding byte, and firstValue trims the result to one value.
 */
package com.ObviLix.sansinternet;

import java.nio.charset.Charset;

/**
 * A track's info: the ID3v2 tag at the start of its data, and its size and date from the response.
 */
final class TrackInfo {

    private static final String[] CHARSETS = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};

    String title = "";
    String artist = "";
    String album = "";
    String year = "";
    String description = "";
    String fileSize = "";
    String publicationDate = "";

    /**
     * Reads the text frames of an ID3v2.3 or v2.4 tag; returns null when the data has no tag.
     */
    static TrackInfo read(FetchResult result) {
        byte[] data = result.data;
        // An ID3v2 header is 10 bytes and starts with ID3; anything shorter or different is
        // treated as no tag.
        if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            return null;
        }
        TrackInfo info = new TrackInfo();
        info.fileSize = result.length >= 0 ? String.valueOf(result.length) : "";
        info.publicationDate = result.lastModified != null ? result.lastModified : "";
        // Byte 3 is the major version: from 2.4 on, frame sizes are syncsafe, while 2.3 uses plain
        // 32-bit sizes.
        boolean syncsafeSizes = data[3] >= 4;
        // The tag size in bytes 6 to 9 is always syncsafe and leaves out the header, and end is
        // clipped to the fetched data. Bytes 00 00 02 01 give 257, so end is 267 if that much
        // arrived.
        int end = Math.min(data.length, 10 + size(data, 6, true));
        int pos = 10;
        // A zero byte where a frame ID should be marks the start of padding, and fewer than 10
        // remaining bytes cannot hold a frame header.
        while (pos + 10 <= end && data[pos] != 0) {
            String id = new String(data, pos, 4, Charset.forName("ISO-8859-1"));
            int start = pos + 10;
            int size = size(data, pos + 4, syncsafeSizes);
            // A frame cut off by the end of the fetched data stops the walk, and the fields
            // already found are kept.
            if (size < 1 || start + size > end) {
                break;
            }
            // The text after the first terminator is kept. When there is no terminator, indexOf
            // gives -1 and the whole text is kept.
            if ("COMM".equals(id)) {
                // language, then a short description before the comment itself
                String text = text(data[start], data, start + 4, size - 4);
                info.description = firstValue(text.substring(text.indexOf('\0') + 1));
            } else if ("TIT2".equals(id)) {
                info.title = firstValue(text(data[start], data, start + 1, size - 1));
            } else if ("TPE1".equals(id)) {
                info.artist = firstValue(text(data[start], data, start + 1, size - 1));
            } else if ("TALB".equals(id)) {
                info.album = firstValue(text(data[start], data, start + 1, size - 1));
            } else if ("TYER".equals(id) || "TDRC".equals(id)) {
                // TYER is the v2.3 year frame and TDRC the v2.4 recording time.
                info.year = firstValue(text(data[start], data, start + 1, size - 1));
            }
            // Frames with other IDs are skipped by their size.
            pos = start + size;
        }
        return info;
    }

    private static int size(byte[] data, int pos, boolean syncsafe) {
        int shift = syncsafe ? 7 : 8;
        int size = 0;
        for (int i = 0; i < 4; i++) {
            // Each byte adds 7 or 8 bits: 00 00 02 01 is 2*128+1 = 257 as syncsafe, but 2*256+1 =
            // 513 as plain.
            size = (size << shift) | (data[pos + i] & (syncsafe ? 0x7f : 0xff));
        }
        return size;
    }

    private static String text(byte encoding, byte[] data, int start, int length) {
        // Encodings 0 to 3 index CHARSETS as the ID3v2 standard numbers them, and any other byte
        // falls back to ISO-8859-1. Math.max turns the negative length of a COMM frame shorter
        // than 4 bytes into 0.
        String charset = CHARSETS[encoding >= 0 && encoding < CHARSETS.length ? encoding : 0];
        return new String(data, start, Math.max(length, 0), Charset.forName(charset));
    }

    /**
     * The text up to its first terminator, without a byte order mark.
     */
    private static String firstValue(String text) {
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        // A v2.4 frame can hold several values separated by terminators; only the first is kept.
        int terminator = text.indexOf('\0');
        return terminator >= 0 ? text.substring(0, terminator) : text;
    }
}
