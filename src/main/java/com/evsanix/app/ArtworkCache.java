package com.evsanix.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Image bytes on disk, one file per URL named by its SHA-256. Its size is bounded by deleting the
 * least recently used files.
 */
final class ArtworkCache {
    private static final long MAX_BYTES = 96L * 1024 * 1024;
    private final File directory;

    ArtworkCache(File directory) {
        this.directory = directory;
    }

    /** Null when the URL is not stored. */
    byte[] get(String url) throws IOException {
        File file = file(url);
        byte[] data;
        try {
            data = Files.readAllBytes(file.toPath());
        } catch (NoSuchFileException missing) {
            return null;
        }
        // A hit counts as recent use, so trimming removes it last.
        file.setLastModified(System.currentTimeMillis());
        return data;
    }

    /** Written to a temporary file first, so a reader never sees a partial image. */
    void put(String url, byte[] data) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Sem pasta de imagens");
        File next = File.createTempFile("art-", ".tmp", directory);
        try (FileOutputStream output = new FileOutputStream(next)) {
            output.write(data);
        } catch (IOException e) {
            next.delete();
            throw e;
        }
        synchronized (ArtworkCache.class) {
            if (!next.renameTo(file(url))) {
                next.delete();
                throw new IOException("Falha ao salvar imagem");
            }
            trim();
        }
    }

    void remove(String url) {
        file(url).delete();
    }

    /** Oldest files go first until the directory fits in MAX_BYTES. */
    private void trim() {
        File[] files = directory.listFiles();
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0;
        for (File file : files) total += file.length();
        for (File file : files) {
            if (total <= MAX_BYTES) return;
            long length = file.length();
            if (file.delete()) total -= length;
        }
    }

    private File file(String url) {
        return new File(directory, ProviderInfo.hash(url));
    }
}
