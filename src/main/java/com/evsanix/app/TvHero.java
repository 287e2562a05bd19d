/*
 * Shows one playlist entry at a time as a full-width banner over backdrop artwork, and moves to
 * the next entry every five seconds. The auto-advance tick, the dots, the arrows, swipes and
 * restore all change the shown entry by calling select. select fills in the text, dots, list label
 * and artwork, then asks the optional resolver for richer details. Lookups run on one background
 * thread and post back to the main thread, where a generation counter drops any result that no
 * longer matches the selection. pause, resume and close control the timer, and after close the
 * banner no longer rotates or takes lookup results.
 */
package com.evsanix.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/** Rotating featured-content banner with backdrop artwork. */
final class TvHero extends FrameLayout {
    /**
     * Private copy of the caller's entries, and index always points into it. The list must not be
     * empty, because select wraps the index with floorMod by its size.
     */
    private final List<PlaylistParser.Entry> items;
    private final PosterLoader art;
    private final Consumer<PlaylistParser.Entry> open;
    private final Predicate<PlaylistParser.Entry> saved;
    private final ImageView backdrop;
    /**
     * Sits under backdrop and holds the outgoing image during a fade, so the new bitmap appears
     * over the old one instead of the dark background.
     */
    private final ImageView previousBackdrop;
    private final LinearLayout content;
    private final TextView kind;
    private final TextView title;
    private final TextView summary;
    private final TextView list;
    private final LinearLayout indicators;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService artWorker = Executors.newSingleThreadExecutor();
    private Function<PlaylistParser.Entry, ProviderInfo.Details> resolver;
    private Future<?> artTask;
    /**
     * resolveArt and close both increment this. A posted result is applied only while the value it
     * captured still matches, so a slow lookup for an earlier entry cannot overwrite a newer one.
     */
    private int artGeneration;
    private int index;
    private boolean paused;
    private boolean closed;
    /**
     * True from a touch down until its up or cancel, so the tick never advances the banner under
     * the user's finger.
     */
    private boolean interacting;
    private float downX;
    /**
     * When there are two or more entries and nothing holds the banner, each run moves to the next
     * entry. It then reposts itself 5000 ms later unless paused or closed, so one resume keeps it
     * looping.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (items.size() > 1 && !paused && !closed && !interacting) select(index + 1);
            if (!closed && !paused) handler.postDelayed(this, 5000);
        }
    };

    /**
     * Children are added in drawing order, so the arrows, added last, sit above the text column.
     * The constructor ends with select(0), so an empty entries list throws.
     */
    TvHero(Context context, List<PlaylistParser.Entry> entries, PosterLoader art,
           Consumer<PlaylistParser.Entry> onWatch, Consumer<PlaylistParser.Entry> open,
           Predicate<PlaylistParser.Entry> saved, Consumer<PlaylistParser.Entry> onFavorite) {
        super(context);
        items = new ArrayList<>(entries);
        this.art = art;
        this.open = open;
        this.saved = saved;
        setBackground(EvsanixUi.round(context, 0xff0d0914, 0, false));
        previousBackdrop = new ImageView(context);
        previousBackdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(previousBackdrop, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Each bitmap with motion on fades in from transparent while shrinking from 1.055 to full
        // scale over 420 ms. The image underneath is cleared only when the fade ends. A null
        // bitmap, motion off or the paused state sets the image directly and resets.
        backdrop = new ImageView(context) {
            @Override public void setImageBitmap(Bitmap bitmap) {
                animate().cancel();
                if (bitmap == null || !TvCinema.motionEnabled(getContext()) || paused) {
                    super.setImageBitmap(bitmap);
                    resetImageMotion();
                    return;
                }
                setAlpha(0f);
                setScaleX(1.055f);
                setScaleY(1.055f);
                super.setImageBitmap(bitmap);
                animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(420)
                        .setInterpolator(new DecelerateInterpolator())
                        .withEndAction(() -> previousBackdrop.setImageDrawable(null))
                        .start();
            }
        };
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(backdrop, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View scrim = new View(context);
        scrim.setBackground(TvCinema.backdrop(context));
        addView(scrim, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View bottom = new View(context);
        bottom.setBackground(TvCinema.gradient(GradientDrawable.Orientation.TOP_BOTTOM, 0, context,
                0x090713, 0x090713, 0xff0d0914));
        addView(bottom, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content = EvsanixUi.column(context);
        content.setPadding(EvsanixUi.dp(context, 44), EvsanixUi.dp(context, 25),
                EvsanixUi.dp(context, 12), EvsanixUi.dp(context, 22));
        kind = EvsanixUi.text(context, "", 12, 0xffd4abff, true);
        kind.setSingleLine(true);
        title = EvsanixUi.text(context, "", 34, EvsanixUi.WHITE, true);
        title.setLineSpacing(0, 0.91f);
        title.setMaxLines(3);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            title.setAutoSizeTextTypeUniformWithConfiguration(17, 34, 1, TypedValue.COMPLEX_UNIT_SP);
        title.setEllipsize(TextUtils.TruncateAt.END);
        TextView featured = EvsanixUi.text(context, "🔥 Em Destaque", 11, EvsanixUi.WHITE, true);
        featured.setPadding(EvsanixUi.dp(context, 8), EvsanixUi.dp(context, 3),
                EvsanixUi.dp(context, 8), EvsanixUi.dp(context, 3));
        featured.setBackground(EvsanixUi.round(context, 0xd72a173a, 12, false));
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        badgeParams.bottomMargin = EvsanixUi.dp(context, 7);
        content.addView(featured, badgeParams);
        content.addView(title);
        content.addView(kind);
        summary = EvsanixUi.text(context, "", 12, 0xffc7bacf, false);
        summary.setMaxLines(2);
        summary.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams plotParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        plotParams.topMargin = EvsanixUi.dp(context, 7);
        content.addView(summary, plotParams);
        LinearLayout actions = EvsanixUi.row(context);
        TextView watch = action(context, "▶ Assistir Agora", true);
        watch.setTag("tv_hero_watch");
        // Both handlers read index when clicked, so they act on the entry shown at that moment. A
        // click goes to onWatch and a long press to open.
        watch.setOnClickListener(v -> onWatch.accept(items.get(index)));
        watch.setOnLongClickListener(v -> { this.open.accept(items.get(index)); return true; });
        actions.addView(watch, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, EvsanixUi.dp(context, 36)));
        list = action(context, "＋ Minha Lista", false);
        list.setTag("tv_hero_favorite");
        // After onFavorite runs, the label is re-read from saved rather than flipped here, so it
        // always shows what saved reports.
        list.setOnClickListener(v -> { onFavorite.accept(items.get(index)); updateListLabel(); });
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, EvsanixUi.dp(context, 36));
        listParams.leftMargin = EvsanixUi.dp(context, 9);
        actions.addView(list, listParams);
        LinearLayout.LayoutParams actionRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionRowParams.topMargin = EvsanixUi.dp(context, 10);
        content.addView(actions, actionRowParams);
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        indicators = EvsanixUi.row(context);
        indicators.setGravity(Gravity.CENTER_VERTICAL);
        // One dot per entry in list order, so the child at position slot stands for items[slot]
        // and select can restyle the dots by index.
        for (int slot = 0; slot < items.size(); slot++) {
            TextView dot = action(context, "•", false);
            dot.setContentDescription("Destaque " + (slot + 1));
            final int target = slot;
            dot.setOnClickListener(v -> select(target));
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
                    EvsanixUi.dp(context, 19), EvsanixUi.dp(context, 18));
            dotParams.rightMargin = EvsanixUi.dp(context, 5);
            indicators.addView(dot, dotParams);
        }
        LayoutParams indicatorParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        indicatorParams.bottomMargin = EvsanixUi.dp(context, 9);
        addView(indicators, indicatorParams);
        // With a single entry there is nothing to rotate to, so the dots are hidden and no arrows
        // are added.
        if (items.size() < 2) indicators.setVisibility(GONE);
        if (items.size() > 1) {
            addArrow(context, "‹", "Destaque anterior", Gravity.START, -1);
            addArrow(context, "›", "Próximo destaque", Gravity.END, 1);
        }
        select(0);
    }

    /**
     * Installing a resolver starts a lookup for the entry already shown. Each later select starts
     * another.
     */
    void setArtworkResolver(Function<PlaylistParser.Entry, ProviderInfo.Details> resolver) {
        this.resolver = resolver;
        resolveArt();
    }

    /**
     * The previous task is cancelled with interruption, but it may already have posted its result,
     * so the generation check is what rejects stale results.
     */
    private void resolveArt() {
        if (resolver == null || closed) return;
        if (artTask != null) artTask.cancel(true);
        final int generation = ++artGeneration;
        final PlaylistParser.Entry entry = items.get(index);
        artTask = artWorker.submit(() -> {
            ProviderInfo.Details details = resolver.apply(entry);
            handler.post(() -> {
                // Ignore results from an older selection or after close.
                if (closed || generation != artGeneration || details == null) return;
                // The backdrop is preferred over the cover. If both are empty, the logo that
                // select loaded stays.
                if (!details.backdrop.isEmpty()) loadArtwork(details.backdrop);
                else if (!details.cover.isEmpty()) loadArtwork(details.cover);
                String labelText = ContentKind.label(ContentKind.of(entry));
                // Only a date that starts with four digits adds a year: "2019-05-01" appends "  •
                // 2019", while "May 2019" appends nothing.
                if (details.date.matches("[0-9]{4}.*"))
                    labelText += "  •  " + details.date.substring(0, 4);
                if (!details.duration.isEmpty()) labelText += "  •  " + details.duration;
                kind.setText(labelText);
                if (!details.plot.isEmpty()) summary.setText(details.plot);
            });
        });
    }

    private void addArrow(Context context, String glyph, String description, int side, int direction) {
        TextView arrow = EvsanixUi.text(context, glyph, 28, 0xffc7bacf, false);
        arrow.setGravity(Gravity.CENTER);
        arrow.setContentDescription(description);
        EvsanixUi.remoteTarget(arrow, 8);
        arrow.setOnClickListener(v -> select(index + direction));
        addView(arrow, new LayoutParams(EvsanixUi.dp(context, 30), EvsanixUi.dp(context, 40),
                side | Gravity.CENTER_VERTICAL));
    }

    private TextView action(Context context, String label, boolean primary) {
        TextView button = EvsanixUi.text(context, label, 13, EvsanixUi.WHITE, true);
        button.setGravity(Gravity.CENTER);
        button.setPadding(EvsanixUi.dp(context, primary ? 13 : 8), 0,
                EvsanixUi.dp(context, primary ? 13 : 8), 0);
        button.setBackground(primary ? TvCinema.neon(context, 9)
                : EvsanixUi.round(context, 0xe6261438, 9, true));
        EvsanixUi.remoteTarget(button, 9);
        if (primary) {
            button.setBackground(TvCinema.neon(context, 9));
            button.setForeground(TvCinema.focusRing(context, 9));
        }
        return button;
    }

    private void updateListLabel() {
        list.setText(saved.test(items.get(index)) ? "✓ Minha lista" : "＋ Minha Lista");
    }

    /**
     * The text column is resized before the children are measured: 53% of the available width, at
     * least 320 dp, at most the available width. For example, 1920 px at density 2 gives 1017 px.
     * Below 380 dp the left padding drops from 44 to 30 dp.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int available = MeasureSpec.getSize(widthMeasureSpec);
        if (available > 0) {
            boolean compact = available < EvsanixUi.dp(getContext(), 380);
            content.getLayoutParams().width = Math.min(
                    available, Math.max(EvsanixUi.dp(getContext(), 320), available * 53 / 100));
            content.setPadding(EvsanixUi.dp(getContext(), compact ? 30 : 44), EvsanixUi.dp(getContext(), 25),
                    EvsanixUi.dp(getContext(), 12), EvsanixUi.dp(getContext(), 22));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * floorMod wraps any index into range. With 5 entries, select(5) shows entry 0 and select(-1)
     * shows entry 4. The entry's own fields are shown first, with its logo as the backdrop, until
     * resolveArt's details replace them.
     */
    private void select(int requested) {
        index = Math.floorMod(requested, items.size());
        PlaylistParser.Entry entry = items.get(index);
        // When ContentKind.of returns 2, the title comes from SeriesEpisode.of(entry.name) instead
        // of the raw name.
        title.setText(ContentKind.of(entry) == 2
                ? SeriesEpisode.of(entry.name).title : entry.name);
        kind.setText(ContentKind.label(ContentKind.of(entry)));
        summary.setText(entry.group);
        for (int slot = 0; slot < indicators.getChildCount(); slot++) {
            TextView dot = (TextView) indicators.getChildAt(slot);
            // The current slot shows the bar glyph in the accent colour and is marked selected.
            // Every other slot shows a dot.
            dot.setText(slot == index ? "━" : "•");
            dot.setSelected(slot == index);
            dot.setTextColor(slot == index ? 0xffd4abff : 0xffc7bacf);
        }
        updateListLabel();
        loadArtwork(entry.logo);
        resolveArt();
        TvCinema.enter(content);
    }

    private void loadArtwork(String url) {
        // When url equals backdrop's current tag, the method returns, so the same image is not
        // loaded again and its fade does not restart.
        if (url != null && url.equals(backdrop.getTag())) return;
        backdrop.animate().cancel();
        // With motion on and a non-empty url, the current drawable is copied underneath first so
        // the coming fade covers it. Otherwise any leftover fade state is cleared.
        if (!TvCinema.motionEnabled(getContext()) || url == null || url.isEmpty()) {
            resetImageMotion();
        } else {
            Drawable current = backdrop.getDrawable();
            if (current != null) previousBackdrop.setImageDrawable(current);
        }
        art.loadBackdrop(backdrop, url);
    }

    private void resetImageMotion() {
        backdrop.setAlpha(1f);
        backdrop.setScaleX(1f);
        backdrop.setScaleY(1f);
        previousBackdrop.setImageDrawable(null);
    }

    /**
     * Matches by url, not by object identity. With no match, the current entry stays.
     */
    void restore(PlaylistParser.Entry target) {
        for (int slot = 0; slot < items.size(); slot++) {
            if (items.get(slot).url.equals(target.url)) { select(slot); return; }
        }
    }

    /**
     * Wraps normal dispatch so the interacting flag covers the whole gesture, even one a child
     * button handles. Releasing calls resume, so auto-advance waits a full five seconds after the
     * finger lifts.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) interacting = true;
        boolean handled = super.dispatchTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            interacting = false;
            if (!paused && !closed) resume();
        }
        return handled;
    }

    /**
     * Once the finger moves more than 45 dp horizontally, this view takes over the gesture, so a
     * swipe that starts on a button changes entry instead of clicking it.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) downX = event.getX();
        if (event.getAction() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getX() - downX) > EvsanixUi.dp(getContext(), 45)) return true;
        return super.onInterceptTouchEvent(event);
    }

    /**
     * For example, with density 1, a down at 400 and an up at 300 give a delta of -100, which
     * moves to index + 1. A right swipe moves back. Returning true keeps the rest of the gesture
     * coming here.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float delta = event.getX() - downX;
            if (Math.abs(delta) > EvsanixUi.dp(getContext(), 45))
                select(index + (delta < 0 ? 1 : -1));
        }
        return true;
    }

    /**
     * The banner stops rotating while detached. After close, resume ignores reattachment.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); resume(); }
    @Override protected void onDetachedFromWindow() { pause(); super.onDetachedFromWindow(); }

    void pause() {
        paused = true;
        handler.removeCallbacks(tick);
        content.animate().cancel();
        content.setAlpha(1f);
        content.setTranslationY(0f);
        backdrop.animate().cancel();
        resetImageMotion();
    }

    /**
     * Removing any pending tick before posting keeps just one queued. Repeated calls, one per
     * touch release, only restart the delay.
     */
    void resume() {
        if (closed) return;
        paused = false;
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 5000);
    }

    /**
     * The generation bump makes results already posted fail their check. shutdownNow interrupts
     * the worker and drops any queued lookups.
     */
    void close() {
        pause();
        closed = true;
        ++artGeneration;
        if (artTask != null) artTask.cancel(true);
        artWorker.shutdownNow();
    }
}
