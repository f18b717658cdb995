package app.photo.remote;

import com.bumptech.glide.load.Key;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * Image cache signature of a local file: the time it was last modified, so an edited photo is
 * loaded again instead of being taken from the cache.
 */
public class FileModifiedKey implements Key {
    public final long lastModified;

    public FileModifiedKey(long lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException {
        messageDigest.update(String.valueOf(lastModified).getBytes(STRING_CHARSET_NAME));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileModifiedKey && ((FileModifiedKey) o).lastModified == lastModified;
    }

    @Override
    public int hashCode() {
        return (int) (lastModified ^ (lastModified >>> 32));
    }
}
