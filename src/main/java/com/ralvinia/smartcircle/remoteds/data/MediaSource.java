/*
 * Models one piece of displayable media as one of two immutable value types: an image shown for a
 * set number of milliseconds, or a video that carries only its file. Both wrap a java.io.File and
 * define equality, hashing and a readable form from their fields, so instances can serve as keys
 * or be compared in lists.
 */
package com.ralvinia.smartcircle.remoteds.data;

import java.io.File;
import java.util.Objects;

/**
 * The private constructor at the end means only the nested classes can extend this type, so
 * ImageSource and VideoSource are its only subtypes and callers can branch on instanceof.
 */
public abstract class MediaSource {

    public static final class ImageSource extends MediaSource {

        private final File url;
        private final long durationMs;

        public ImageSource(File url, long durationMs) {
            super();
            this.url = url;
            this.durationMs = durationMs;
        }

        public final long getDuration() {
            return this.durationMs;
        }

        public final File getFile() {
            return this.url;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ImageSource)) {
                return false;
            }
            ImageSource imageSource = (ImageSource) obj;
            // Two images are equal only when both the file and the duration match, so the same
            // file with durations 5000 and 8000 gives two distinct entries.
            return Objects.equals(this.url, imageSource.url) && this.durationMs == imageSource.durationMs;
        }

        public int hashCode() {
            return (this.url.hashCode() * 31) + Long.hashCode(this.durationMs);
        }

        public String toString() {
            return "Image(url=" + this.url + ", durationMs=" + this.durationMs + ")";
        }
    }

    public static final class VideoSource extends MediaSource {

        private final File url;

        public VideoSource(File url) {
            super();
            this.url = url;
        }

        public final File getFile() {
            return this.url;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // Only the file decides video equality, as videos carry no duration.
            return (obj instanceof VideoSource) && Objects.equals(this.url, ((VideoSource) obj).url);
        }

        public int hashCode() {
            return this.url.hashCode();
        }

        public String toString() {
            return "Video(url=" + this.url + ")";
        }
    }

    /**
     * Private so that no class outside this file can add a third kind of media.
     */
    private MediaSource() {
    }
}
