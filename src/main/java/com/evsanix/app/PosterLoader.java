/*
 * Loads remote poster and backdrop images into ImageViews through a memory LRU cache, a lazily
 * created disk cache and a fixed pool of four worker threads. Each view's tag holds the URL it
 * currently wants; every stage checks the tag again, so a recycled view never receives another
 * row's image. Requests for the same URL share one Job in the pending map, which always changes
 * under its own lock and is capped at 512 entries by dropping the oldest queued jobs. Workers
 * decode downsampled bitmaps, fill both caches and post the result to the main thread. Calling
 * close stops new work, cancels running downloads and empties the caches.
 */
package com.evsanix.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/** Keeps poster work bounded regardless of catalog size. */
public final class PosterLoader implements AutoCloseable {
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Four fixed threads; the priority queue orders Jobs through compareTo, so the newest request
     * runs first.
     */
    private final ThreadPoolExecutor pool =
            new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<>());
    private final AtomicLong sequence = new AtomicLong();
    /**
     * One Job per URL, holding every view waiting on that URL; all access is synchronized on this
     * map.
     */
    private final Map<String, Job> pending = new HashMap<>();
    private ArtworkCache disk;
    /**
     * Sized in bytes through sizeOf, so the 24 MiB budget bounds pixel memory rather than the
     * number of images.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(24 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /**
     * Downloads in flight, kept so that close can cancel them.
     */
    private final Set<NetworkClient.RequestControl> active =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Views once loaded through loadBackdrop; nothing removes them, so they keep getting
     * full-resolution decodes on later load calls.
     */
    private final Set<ImageView> backdrops =
            Collections.synchronizedSet(
                    Collections.newSetFromMap(new WeakHashMap<>()));
    private volatile boolean closed;

    /** Full-window backgrounds keep more pixels when decoded from high-resolution art. */
    public void loadBackdrop(ImageView image, String url) {
        // Marks the view before load so that both a new Job and an existing Job see it as a
        // backdrop.
        backdrops.add(image);
        // Drop any poster-sized copy so the backdrop is decoded at full resolution.
        if (url != null) cache.remove(url);
        load(image, url);
    }

    /**
     * Must run on the main thread, since it sets the view's tag and drawable directly.
     */
    public void load(ImageView image, String url) {
        Object previous = image.getTag();
        // The tag marks ownership: jobs and the UI post deliver only to views whose tag still
        // equals their URL.
        image.setTag(url);
        image.setImageDrawable(null);
        // Detaches this view from its old URL's job and prunes dead or rebound views from that
        // job.
        if (previous instanceof String && !previous.equals(url)) {
            synchronized (pending) {
                Job job = pending.get((String) previous);
                if (job != null) {
                    job.targets.removeIf(reference -> {
                        ImageView target = reference.get();
                        return target == null || target == image || !job.url.equals(target.getTag());
                    });
                    // pool.remove succeeds only while the job is still queued; a running job stays
                    // in pending and its finally block removes it.
                    if (job.targets.isEmpty() && pool.remove(job)) pending.remove(job.url);
                }
            }
        }
        // The drawable and tag are already reset, so a blank URL or a closed loader leaves the
        // view empty.
        if (url == null || url.trim().isEmpty() || closed) return;
        Bitmap cached = cache.get(url);
        if (cached != null) {
            image.setImageBitmap(cached);
            return;
        }
        synchronized (pending) {
            if (closed) return;
            // The first cache miss creates the disk cache under the lock, using the view's context
            // for the files directory.
            if (disk == null) disk = new ArtworkCache(new File(image.getContext().getFilesDir(), "artwork-cache"));
            // A list containing many unique artwork URLs must not become an
            // unbounded queue: keep the newest requests and discard stale rows.
            while (pending.size() >= 512) {
                // Finds the queued job with the smallest order; jobs that are already running are
                // not in the queue and cannot be evicted.
                Job oldest = null;
                for (Runnable queued : pool.getQueue()) {
                    Job job = (Job) queued;
                    if (oldest == null || job.order < oldest.order) oldest = job;
                }
                // When every pending job is running, the queue is empty, so the loop stops even at
                // 512 or more.
                if (oldest == null) break;
                if (pool.remove(oldest)) pending.remove(oldest.url);
            }
            // An existing job for this URL gains this view, once, and gets upgraded to high
            // resolution when the view is a backdrop.
            Job job = pending.get(url);
            if (job != null) {
                if (backdrops.contains(image)) job.highResolutionRequested = true;
                job.targets.removeIf(reference -> {
                    ImageView target = reference.get();
                    return target == null || !url.equals(target.getTag());
                });
                for (WeakReference<ImageView> reference : job.targets) {
                    if (reference.get() == image) return;
                }
                job.targets.add(new WeakReference<>(image));
            } else {
                job = new Job(url);
                job.highResolutionRequested = backdrops.contains(image);
                pending.put(url, job);
                job.targets.add(new WeakReference<>(image));
                pool.execute(job);
            }
        }
    }

    /**
     * The bounds-only pass reads the dimensions, and the sample size then doubles until both fit.
     * Example: a 4000×3000 poster against 600×900 goes 1, 2, 4, 8, giving about 500×375;
     * unreadable data returns null.
     */
    private Bitmap decode(byte[] data, boolean backdrop) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int maximumWidth = backdrop ? 1920 : 600;
        int maximumHeight = backdrop ? 1080 : 900;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / options.inSampleSize > maximumWidth
                || bounds.outHeight / options.inSampleSize > maximumHeight) {
            options.inSampleSize *= 2;
        }
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * closed is set first, so running jobs stop at their next check; shutdownNow interrupts the
     * workers, and removeCallbacksAndMessages drops UI posts not yet run.
     */
    @Override public void close() {
        closed = true;
        for (NetworkClient.RequestControl control : active) control.cancel();
        pool.shutdownNow();
        synchronized (pending) { pending.clear(); }
        ui.removeCallbacksAndMessages(null);
        cache.evictAll();
    }

    /**
     * A unit of work for one URL; targets is guarded by the pending lock.
     */
    final class Job implements Runnable, Comparable<Job> {
        final String url;
        final long order = sequence.incrementAndGet();
        final List<WeakReference<ImageView>> targets = new ArrayList<>();
        volatile boolean highResolutionRequested;

        Job(String url) { this.url = url; }

        /**
         * The comparison is reversed: the job with order 10 sorts before the one with order 3, so
         * the queue runs newest first.
         */
        @Override public int compareTo(Job other) {
            return Long.compare(other.order, order);
        }

        @Override public void run() {
            if (closed) return;
            String posterUrl = url;
            // Another job may have filled the memory cache since this one was queued.
            Bitmap bitmap = cache.get(posterUrl);
            try {
                boolean backdropRequested = false;
                boolean displayed = false;
                // Skips all disk and network work when no live view still has this URL as its tag.
                synchronized (pending) {
                    Iterator<WeakReference<ImageView>> attached = targets.iterator();
                    while (attached.hasNext()) {
                        ImageView candidate = attached.next().get();
                        if (candidate == null || !posterUrl.equals(candidate.getTag())) continue;
                        displayed = true;
                        if (backdrops.contains(candidate)) backdropRequested = true;
                    }
                }
                if (!displayed) return;
                // Only read the disk copy once a displayed view still wants this URL.
                if (bitmap == null) {
                    byte[] persisted;
                    try { persisted = disk.get(posterUrl); } catch (IOException ignored) { persisted = null; }
                    if (persisted != null) {
                        bitmap = decode(persisted, backdropRequested || highResolutionRequested);
                        // A disk copy that cannot be decoded is deleted, so the network is tried
                        // next.
                        if (bitmap == null) disk.remove(posterUrl);
                    }
                }
                // Up to two downloads, each with an 8-second control and an 8 MiB limit; any
                // exception is ignored and counts as a failed attempt.
                for (int attempt = 0; bitmap == null && attempt < 2 && !closed; attempt++) {
                    NetworkClient.RequestControl control = new NetworkClient.RequestControl(8_000);
                    active.add(control);
                    try (control) {
                        if (!closed) {
                            byte[] fetched = NetworkClient.read(posterUrl, 8 * 1024 * 1024, control,
                                    (stream, contentType, finalUrl) -> {
                                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                                        byte[] buffer = new byte[8192];
                                        for (int read; (read = stream.read(buffer)) != -1;) {
                                            output.write(buffer, 0, read);
                                        }
                                        return output.toByteArray();
                                    });
                            // Only bytes that decode are written to disk, so a bad response is
                            // never persisted.
                            bitmap = decode(fetched, backdropRequested || highResolutionRequested);
                            if (bitmap != null) {
                                try { disk.put(posterUrl, fetched); } catch (IOException ignored) { }
                            }
                        } else {
                            control.cancel();
                        }
                    } catch (Exception ignored) {
                        // A failed download is tried once more before giving up.
                    } finally {
                        active.remove(control);
                    }
                }
                // Cache and deliver only on success while the loader is open.
                if (bitmap == null || closed) return;
                cache.put(posterUrl, bitmap);
                List<WeakReference<ImageView>> finalTargets;
                // Snapshots the targets and removes the pending entry under the lock, so later
                // load calls start a fresh job or hit the cache.
                synchronized (pending) {
                    finalTargets = new ArrayList<>(targets);
                    pending.remove(posterUrl);
                }
                Bitmap finalBitmap = bitmap;
                // Runs on the main thread and checks each tag again, since views may have been
                // rebound while the image was fetched.
                ui.post(() -> {
                    if (closed) return;
                    for (WeakReference<ImageView> reference : finalTargets) {
                        ImageView target = reference.get();
                        if (target != null && posterUrl.equals(target.getTag())) {
                            target.setImageBitmap(finalBitmap);
                        }
                    }
                });
            } finally {
                // Covers early returns and failures; the identity check keeps a newer job for the
                // same URL in place.
                synchronized (pending) {
                    if (pending.get(posterUrl) == this) pending.remove(posterUrl);
                }
            }
        }
    }
}
