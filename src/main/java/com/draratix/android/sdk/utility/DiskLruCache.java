/*
 * Keeps files on disk by key under a size cap, evicting the least recently used, and records every
 * change in an append-only journal. open replays the journal, drops entries whose file is gone,
 * and rewrites the journal compactly. edit hands out an Editor that writes a temporary file;
 * completeEdit renames it into place, updates the size and journal, and trims. get, edit and
 * remove need the cache to be open, which a non-null journalWriter marks.
 */
package com.draratix.android.sdk.utility;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A store of files in one folder, one file a key: the value of a key is the file
 * {@code <directory>/<key>.0}. Once the files pass maxSize in all, the least recently used go.
 * A journal in the folder lists the entries ("CLEAN key" once written, "REMOVE key" once
 * removed), so they survive a restart.
 */
public final class DiskLruCache implements Closeable {
    private static final String JOURNAL_FILE = "journal";
    private static final String CLEAN = "CLEAN";
    private static final String REMOVE = "REMOVE";
    /**
     * 100 MiB, which is 104,857,600 bytes; open always uses this cap.
     */
    private static final long DEFAULT_MAX_SIZE = 100L * 1024 * 1024;

    public final File directory;
    public final long maxSize;
    /**
     * The sum of the lengths of the entries in lruEntries, kept in step by readJournal,
     * completeEdit and remove.
     */
    public long size;
    /**
     * Access order, set by the third argument, so get and put move a key to the end and the first
     * key is the least recently used one, which trimming removes.
     */
    public final LinkedHashMap<String, Entry> lruEntries = new LinkedHashMap<>(0, 0.75f, true);
    /** Null once the cache is closed. */
    public Writer journalWriter;

    private DiskLruCache(File directory, long maxSize) {
        this.directory = directory;
        this.maxSize = maxSize;
    }

    /**
     * Opens the store in [directory], creating it if needed, with the entries its journal lists.
     */
    public static DiskLruCache open(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, DEFAULT_MAX_SIZE);
        cache.readJournal();
        cache.rebuildJournal();
        return cache;
    }

    /**
     * Replays lines in order, so the last line for a key wins: CLEAN a, REMOVE a, CLEAN a leaves a
     * present. Lines that do not split into exactly two words are skipped, as are unknown actions.
     */
    private void readJournal() throws IOException {
        File journal = new File(directory, JOURNAL_FILE);
        if (journal.exists()) {
            for (String line : Files.readAllLines(journal.toPath(), StandardCharsets.UTF_8)) {
                String[] parts = line.split(" ");
                if (parts.length != 2) continue;
                if (parts[0].equals(CLEAN)) {
                    lruEntries.put(parts[1], new Entry(parts[1]));
                } else if (parts[0].equals(REMOVE)) {
                    lruEntries.remove(parts[1]);
                }
            }
        }
        // An entry whose file is gone is dropped; the others count at their file's length.
        for (Iterator<Entry> i = lruEntries.values().iterator(); i.hasNext(); ) {
            Entry entry = i.next();
            File file = entry.cleanFile();
            if (file.exists()) {
                entry.length = file.length();
                size += entry.length;
            } else {
                i.remove();
            }
        }
    }

    /** Writes the journal anew with only the current entries, and keeps it open for appending. */
    private void rebuildJournal() throws IOException {
        File journal = new File(directory, JOURNAL_FILE);
        File tmp = new File(directory, JOURNAL_FILE + ".tmp");
        // Written in lruEntries order, least recent first, so replaying the new journal restores
        // the same recency order.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            for (String key : lruEntries.keySet()) {
                writer.write(CLEAN + " " + key + "\n");
            }
        }
        if (!tmp.renameTo(journal)) {
            throw new IOException("Unable to write " + journal);
        }
        journalWriter = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(journal, true), StandardCharsets.UTF_8));
    }

    private void checkNotClosed() {
        if (journalWriter == null) {
            throw new IllegalStateException("cache is closed");
        }
    }

    private void appendToJournal(String action, String key) throws IOException {
        journalWriter.write(action + " " + key + "\n");
        // Flushed after every line, so the file on disk matches the map after each change.
        journalWriter.flush();
    }

    public synchronized boolean getTrimNeeded() {
        // Strictly greater: a total exactly equal to maxSize needs no trim.
        return size > maxSize;
    }

    /** A snapshot of the entry for key, or null where there is none. */
    public synchronized Snapshot get(String key) {
        checkNotClosed();
        // A lookup counts as a use and moves the key to the most recent end.
        Entry entry = lruEntries.get(key);
        return entry == null ? null : new Snapshot(entry.length);
    }

    /** An editor for the value of key; completeEdit publishes or drops what it wrote. */
    public synchronized Editor edit(String key) {
        checkNotClosed();
        Entry entry = lruEntries.get(key);
        // A new Entry stays out of lruEntries until completeEdit publishes it, so get does not see
        // the key before then.
        return new Editor(entry != null ? entry : new Entry(key));
    }

    public static void completeEdit(Editor editor, boolean success) throws IOException {
        DiskLruCache cache = editor.diskLruCache;
        synchronized (cache) {
            Entry entry = editor.entry;
            File dirty = entry.dirtyFile();
            // A failed or aborted edit only deletes the temporary file, even on a closed cache;
            // the published value and the journal stay as they were.
            if (!success) {
                dirty.delete();
                return;
            }
            cache.checkNotClosed();
            File clean = entry.cleanFile();
            if (!dirty.renameTo(clean)) {
                throw new IOException("Unable to publish " + clean);
            }
            Entry old = cache.lruEntries.put(entry.key, entry);
            // When the key already existed, old is the same object as entry, so its length must be
            // read here, before the next line overwrites it: replacing 5 bytes with 8 grows size
            // by 3, not by 8.
            long oldLength = old == null ? 0 : old.length;
            entry.length = clean.length();
            cache.size += entry.length - oldLength;
            cache.appendToJournal(CLEAN, entry.key);
            // Removes from the least recently used end until the total is at most maxSize; the new
            // entry is last, so it goes only when it alone exceeds the cap, as a 120 MiB file
            // would.
            while (cache.getTrimNeeded()) {
                cache.remove(cache.lruEntries.keySet().iterator().next());
            }
        }
    }

    /** Removes the entry for key and its file; false where there is none. */
    public synchronized boolean remove(String key) throws IOException {
        checkNotClosed();
        Entry entry = lruEntries.get(key);
        if (entry == null) return false;
        File file = entry.cleanFile();
        // A file that is already gone counts as deleted; a failed delete throws and leaves the
        // entry and size as they were.
        if (file.exists() && !file.delete()) {
            throw new IOException("Unable to delete " + file);
        }
        lruEntries.remove(key);
        size -= entry.length;
        appendToJournal(REMOVE, key);
        return true;
    }

    @Override
    public synchronized void close() throws IOException {
        // A second close does nothing; the files stay on disk, so a later open finds them again.
        if (journalWriter == null) return;
        journalWriter.close();
        journalWriter = null;
    }

    public final class Entry {
        public final String key;
        private long length;

        private Entry(String key) {
            this.key = key;
        }

        /**
         * The published value; writes go to the .tmp name first, so a half-written value never
         * appears under this name.
         */
        private File cleanFile() {
            return new File(directory, key + ".0");
        }

        private File dirtyFile() {
            return new File(directory, key + ".0.tmp");
        }
    }

    public static final class Snapshot implements Closeable {
        private final long length;

        private Snapshot(long length) {
            this.length = length;
        }

        /**
         * Each entry has one file, so index is not used.
         */
        public long getLength(int index) {
            return length;
        }

        @Override
        public void close() {
        }
    }

    public final class Editor {
        public final DiskLruCache diskLruCache = DiskLruCache.this;
        public final Entry entry;
        private boolean hasErrors;

        private Editor(Entry entry) {
            this.entry = entry;
        }

        /** A stream to the new value; a failed write marks the edit as having errors. */
        public OutputStream newOutputStream() throws IOException {
            // Write and close errors are recorded instead of thrown, so the caller must check
            // hasErrors before passing success to completeEdit.
            return new FilterOutputStream(new FileOutputStream(entry.dirtyFile())) {
                @Override
                public void write(int b) {
                    try {
                        out.write(b);
                    } catch (IOException e) {
                        hasErrors = true;
                    }
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    try {
                        out.write(b, off, len);
                    } catch (IOException e) {
                        hasErrors = true;
                    }
                }

                @Override
                public void close() {
                    try {
                        out.close();
                    } catch (IOException e) {
                        hasErrors = true;
                    }
                }
            };
        }

        public boolean hasErrors() {
            return hasErrors;
        }

        public void abort() throws IOException {
            completeEdit(this, false);
        }
    }
}
