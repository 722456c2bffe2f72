/*
 * An immutable record that Fetcher builds for every fetch, whether it succeeds or fails.
 */
package com.ObviLix.sansinternet;

/**
 * What a Fetcher got for a URL: the response's status and headers and the first bytes of its body.
 */
final class FetchResult {

    final String url;
    /** The HTTP status, or -1 when there was no response. */
    final int status;
    final String contentType;
    /** The Content-Length, or -1 when unknown. */
    final long length;
    /** The Last-Modified header, or null. */
    final String lastModified;
    /**
     * At most Fetcher.HEAD_BYTES bytes, trimmed to what was read; empty on any failure.
     */
    final byte[] data;
    /**
     * False for an HTTP status of 400 or more and for an IOException; only the IOException case
     * also loses the status and headers.
     */
    final boolean success;

    FetchResult(String url, int status, String contentType, long length, String lastModified,
                byte[] data, boolean success) {
        this.url = url;
        this.status = status;
        this.contentType = contentType;
        this.length = length;
        this.lastModified = lastModified;
        this.data = data;
        this.success = success;
    }
}
