package com.evsanix.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Image bytes on disk, one file per URL named by its SHA-256. Several instances may share a
 * directory; its size is bounded by deleting the least recently used files.
 */
final class ArtworkCache {
    private static final long MAX_BYTES = 96L * 1024 * 1024;
    /** Known directory sizes, by path; also the lock for writes, renames and deletes. */
    private static final Map<String, Long> totals = new HashMap<>();
    private final File directory;

    ArtworkCache(File directory) {
        this.directory = directory;
    }

    /** Null when the URL is not stored. */
    byte[] get(String url) throws IOException {
        File file = file(url);
        if (!file.isFile()) return null;
        byte[] data;
        try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
            data = output.toByteArray();
        } catch (FileNotFoundException removed) {
            return null;
        }
        // A hit counts as recent use, so trimming removes it last.
        file.setLastModified(System.currentTimeMillis());
        return data;
    }

    /** Written to a temporary file first, so a reader never sees a partial image. */
    void put(String url, byte[] data) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Sem pasta de imagens");
        File file = file(url);
        File next = File.createTempFile("art-", ".tmp", directory);
        try (FileOutputStream output = new FileOutputStream(next)) {
            output.write(data);
        } catch (IOException e) {
            next.delete();
            throw e;
        }
        synchronized (totals) {
            long replaced = file.length();
            if (!next.renameTo(file)) {
                next.delete();
                throw new IOException("Falha ao salvar imagem");
            }
            Long known = totals.get(directory.getPath());
            long total = known == null ? size() : known + data.length - replaced;
            totals.put(directory.getPath(), total > MAX_BYTES ? trim() : total);
        }
    }

    void remove(String url) {
        File file = file(url);
        synchronized (totals) {
            long length = file.length();
            Long known = totals.get(directory.getPath());
            if (file.delete() && known != null) totals.put(directory.getPath(), known - length);
        }
    }

    private long size() {
        File[] files = directory.listFiles();
        long total = 0;
        if (files != null) for (File file : files) total += file.length();
        return total;
    }

    /** Deletes the oldest files until three quarters of the limit remain; returns the new size. */
    private long trim() {
        File[] files = directory.listFiles();
        if (files == null) return 0;
        // Times are read once, since reads keep touching files while this sorts.
        long[][] order = new long[files.length][];
        long total = 0;
        for (int i = 0; i < files.length; i++) {
            order[i] = new long[] {files[i].lastModified(), i, files[i].length()};
            total += order[i][2];
        }
        Arrays.sort(order, (a, b) -> Long.compare(a[0], b[0]));
        for (long[] item : order) {
            if (total <= MAX_BYTES * 3 / 4) break;
            if (files[(int) item[1]].delete()) total -= item[2];
        }
        return total;
    }

    private File file(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte item : digest) name.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return new File(directory, name.toString());
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }
}
