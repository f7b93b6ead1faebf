/*
 * Keeps a fixed number of value files per key in one directory and caps their total size. A writer
 * takes an Editor from edit, writes each value to a temporary file, then commits, which renames
 * the temporary files into place and runs flush. A reader takes a Snapshot from get, which holds
 * open streams on every value. The editing set, guarded by the cache's monitor, allows one editor
 * per key at a time, and file modification times are the only record of use.
 */
package com.cydeza.meicloud.cache;

import com.cydeza.meicloud.util.IoUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Disk cache without a journal: value i of a key is the file "key.i" in the directory, written
 * through "key.i.tmp" and renamed on commit. When the files pass maxSize, the least recently
 * used go first. Keys must be valid file names.
 */
public final class DiskCache {
    /**
     * Suffix of unpublished values; flush counts these files toward the size but never deletes
     * them.
     */
    private static final String TMP = ".tmp";

    private final File directory;
    private final int valueCount;
    private final long maxSize;
    /**
     * Keys with an open Editor. An entry leaves only through commit or abort, so an editor that is
     * dropped blocks its key for the life of this DiskCache.
     */
    private final Set<String> editing = new HashSet<String>();

    private DiskCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    /**
     * appVersion is not stored: without a journal there is nothing to invalidate.
     */
    public static DiskCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        // An existing directory is reused as it is, and files already in it are served and
        // counted.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        return new DiskCache(directory, valueCount, maxSize);
    }

    /**
     * Returns null unless every value of the key is present.
     */
    public synchronized Snapshot get(String key) throws IOException {
        InputStream[] ins = new InputStream[valueCount];
        for (int i = 0; i < valueCount; i++) {
            File file = valueFile(key, i);
            if (!file.isFile()) {
                // Closes the streams opened so far before giving up, so the caller gets null and
                // has nothing to close.
                new Snapshot(ins).close();
                return null;
            }
            ins[i] = new FileInputStream(file);
        }
        // Only value 0's modification time is refreshed, while flush evicts each file by its own
        // time.
        valueFile(key, 0).setLastModified(System.currentTimeMillis());
        return new Snapshot(ins);
    }

    /**
     * Returns null while another edit of the key is open.
     */
    public synchronized Editor edit(String key) {
        // Set.add returns false when the key is already being edited.
        if (!editing.add(key)) {
            return null;
        }
        directory.mkdirs();
        return new Editor(key);
    }

    public synchronized void flush() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        // Example: with maxSize 100 and files of 40, 30 and 50 bytes, oldest first, the total of
        // 120 is over the cap. The 40-byte file goes, 80 is under, and the loop stops. Temporary
        // files are counted here but skipped below.
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; size > maxSize && i < files.length; i++) {
            if (!files[i].getName().endsWith(TMP)) {
                size -= files[i].length();
                // Values of one key are deleted file by file, so a key can lose some of its
                // values, and get then returns null for it.
                files[i].delete();
            }
        }
    }

    /**
     * Removes every cached file and the directory.
     */
    public synchronized void delete() throws IOException {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        // Only files directly inside are removed, so any subdirectory makes the directory delete
        // fail with IOException.
        if (directory.exists() && !directory.delete()) {
            throw new IOException("cannot delete " + directory);
        }
    }

    private File valueFile(String key, int index) {
        return new File(directory, key + "." + index);
    }

    private File tmpFile(String key, int index) {
        return new File(directory, key + "." + index + TMP);
    }

    /**
     * Owns the streams returned by get; the caller reads them through getInputStream and must
     * close the snapshot.
     */
    public final class Snapshot implements Closeable {
        private final InputStream[] ins;

        private Snapshot(InputStream[] ins) {
            this.ins = ins;
        }

        public InputStream getInputStream(int index) {
            return ins[index];
        }

        @Override
        public void close() {
            for (InputStream in : ins) {
                IoUtils.closeQuietly(in);
            }
        }
    }

    public final class Editor {
        private final String key;
        private final OutputStream[] outs = new OutputStream[valueCount];

        private Editor(String key) {
            this.key = key;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            // Asking again for the same index closes the previous stream and starts its temporary
            // file over.
            IoUtils.closeQuietly(outs[index]);
            outs[index] = new FileOutputStream(tmpFile(key, index));
            return outs[index];
        }

        /**
         * Closes the streams and publishes the values written.
         */
        public void commit() throws IOException {
            synchronized (DiskCache.this) {
                try {
                    for (int i = 0; i < valueCount; i++) {
                        File tmp = tmpFile(key, i);
                        // A value that was never opened has no temporary file and keeps its
                        // current published file.
                        if (outs[i] != null) {
                            outs[i].close();
                        }
                        // renameTo moves the temporary file over the value. Values renamed before
                        // a failure stay published.
                        if (tmp.exists() && !tmp.renameTo(valueFile(key, i))) {
                            throw new IOException("cannot commit " + tmp);
                        }
                    }
                } finally {
                    // The key is released even when a rename fails, so a new edit can start.
                    editing.remove(key);
                }
                // flush runs only when every rename succeeded, still inside the same lock.
                flush();
            }
        }

        public void abort() throws IOException {
            synchronized (DiskCache.this) {
                for (int i = 0; i < valueCount; i++) {
                    IoUtils.closeQuietly(outs[i]);
                    // Published values are left as they were; only the temporary files are
                    // removed.
                    tmpFile(key, i).delete();
                }
                editing.remove(key);
            }
        }
    }
}
