package com.quavinia.thadmin.core;

import java.util.Locale;

/**
 * Client-side chat rules that can be checked without Android UI types.
 */
public final class ChatPolicy {

    private ChatPolicy() {
    }

    /**
     * Maps supported image and video MIME types to "image" or "video"; anything else yields "".
     */
    public static String mediaType(String mime) {
        if (mime == null) {
            return "";
        }
        // Locale.ROOT keeps lowercasing stable across device locales. Matching is exact, so a MIME
        // type with parameters yields "".
        switch (mime.toLowerCase(Locale.ROOT)) {
            case "image/jpeg":
            case "image/png":
            case "image/webp":
            case "image/gif":
                return "image";
            case "video/mp4":
            case "video/webm":
                return "video";
            default:
                return "";
        }
    }

    /**
     * Returns the maximum accepted encoded size for a supported media type.
     */
    public static long maxBytes(String type) {
        // Any type other than "image", including "" or null, gets the 50 MiB video limit.
        return "image".equals(type) ? 10L * 1024 * 1024 : 50L * 1024 * 1024;
    }

    /**
     * Accepts non-blank text of at most 500 characters after trimming.
     */
    public static boolean validText(String text) {
        return text != null && !text.trim().isEmpty() && text.trim().length() <= 500;
    }

    /**
     * Chooses a power-of-two decode scale that keeps images within the 2048 px limit.
     */
    public static int imageSampleSize(int width, int height) {
        int sample = 1;
        // Integer division, so 5000x3000 gives 4 (2500 still exceeds 2048; 1250 does not). Zero or
        // negative sizes return 1.
        while (width / sample > 2048 || height / sample > 2048) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * Accepts only identifiers made of exactly 48 lowercase hex characters.
     */
    public static boolean validAttachmentId(String id) {
        return id != null && id.matches("[a-f0-9]{48}");
    }

    /**
     * Clamps a value into [min, max]; a max below min is treated as min.
     */
    public static float clamp(float value, float min, float max) {
        // clamp(5, 2, 1) returns 2.
        return Math.max(min, Math.min(value, Math.max(min, max)));
    }
}
