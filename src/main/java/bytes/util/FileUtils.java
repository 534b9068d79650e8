/*
 * Two helpers over a TitleInfo file system: exists tests whether metadataOrNull finds anything,
 * and createDirectories walks from dir up through parent() until it meets an existing path or
 * null, then creates the missing paths outermost first. Any failure in createDirectories, checked
 * or not, is rethrown as is through sneakyThrow.
 */
package bytes.util;

import checks.NullChecks;

import collection.DoubleEndedQueue;

import fileio.FilePath;
import fileio.TitleInfo;

import java.io.IOException;
import java.util.Iterator;

public abstract class FileUtils {

    public static final boolean exists(TitleInfo fileSystem, FilePath path) {
        NullChecks.checkParameter(fileSystem, "<this>");
        NullChecks.checkParameter(path, "path");
        return fileSystem.metadataOrNull(path) != null;
    }

    public static final void createDirectories(TitleInfo fileSystem, FilePath dir, boolean mustCreate) {
        try {
            NullChecks.checkParameter(fileSystem, "<this>");
            NullChecks.checkParameter(dir, "dir");
            // Collect the missing directories, outermost first
            DoubleEndedQueue directories = new DoubleEndedQueue();
            // addFirst reverses the upward walk: for missing /a/b/c under an existing /a, the
            // queue ends as /a/b then /a/b/c.
            for (FilePath path = dir; path != null && !fileSystem.exists(path); path = path.parent()) {
                directories.addFirst(path);
            }
            // An empty queue means dir already exists; only mustCreate turns that into an error,
            // otherwise nothing is created.
            if (mustCreate && directories.isEmpty()) {
                throw new IOException(dir + " already exist.");
            }

            Iterator iterator = directories.iterator();
            while (iterator.hasNext()) {
                fileSystem.createDirectory((FilePath) iterator.next());
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
