/*
 * Builds image URLs that file each image under two folders named after the first four characters
 * of its filename.
 */
package com.cinema.helper;

public class ImageUrl {

    public final static String BIG = "128x128";
    public final static String GALLERY = "512x512";

    /**
     * No separator is added after base_url, so it must end with "/". For example, base "B/",
     * filename "abcdef.jpg" and size BIG give "B/128x128/ab/cd/abcdef.jpg". A filename shorter
     * than four characters throws, and a null base_url or filename returns null.
     */
    public static String get(String base_url, String filename, String size) {
        if (base_url != null && filename != null) {
            return String.format("%s%s/%s/%s/%s",
                    base_url,
                    size,
                    filename.substring(0, 2),
                    filename.substring(2, 4),
                    filename);
        }

        return null;
    }

    /**
     * Same layout without the size folder: "B/ab/cd/abcdef.jpg".
     */
    public static String get(String base_url, String filename) {
        if (base_url != null && filename != null) {
            return String.format("%s%s/%s/%s",
                    base_url,
                    filename.substring(0, 2),
                    filename.substring(2, 4),
                    filename);
        }

        return null;
    }

}
