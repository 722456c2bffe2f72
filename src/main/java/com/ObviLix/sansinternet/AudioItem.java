/*
 * Holds one track's title, description, URL and type, plus the name cut from the URL.
 */
package com.ObviLix.sansinternet;

/**
 * One track of a playlist as a screen lists it.
 */
final class AudioItem {

    final String title;
    final String description;
    final String url;
    /** The file name at the end of the URL. */
    final String name;
    final String type;

    AudioItem(String title, String description, String url, String type) {
        this.title = title;
        this.description = description;
        this.url = url;
        // Everything after the last '/', so "x/y/b.mp3" gives "b.mp3"; a URL with no '/' is kept
        // whole.
        this.name = url.substring(url.lastIndexOf('/') + 1);
        this.type = type;
    }
}
