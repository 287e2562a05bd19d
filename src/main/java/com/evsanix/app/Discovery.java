/*
 * Builds two discovery feeds, today's games and trending titles, either as inline horizontal card
 * rows (section) or as a modal list dialog (load). Both paths fetch a JSON feed from the panel's
 * discover endpoint on a single-thread executor and hand the result back to the UI thread. The
 * inline path first tries a copy cached in SharedPreferences and stores each valid response with a
 * timestamp. Games arrive under "games" and every other type under "results". Non-game items
 * without a "kids" flag are dropped for the kids profile, and taps go to the Search callback.
 */
package com.evsanix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Discovery {
  /**
   * open receives a query and whether it is a live search; the default game opens the item's raw
   * "channels" string as a live search.
   */
  interface Search { void open(String query, boolean live); default void game(final JSONObject item){open(item.optString("channels"), true);} }
  public static final String ORIGIN = "https://panel.example";

  static boolean validFeed(final JSONObject json, final String type) {
    // A feed is valid only when its list array exists; a games feed must also carry a "date" equal
    // to GameChannels.day(), so a stored feed from another day is rejected even inside its age
    // window.
    final JSONArray items = json.optJSONArray(type.equals("games") ? "games" : "results");
    return items != null && (!type.equals("games") || GameChannels.day().equals(json.optString("date")));
  }

  // Games are cached for 5 minutes, other feeds for an hour.
  static JSONObject cachedFeed(final android.content.SharedPreferences preferences,
      final String type, final long now) {
    final String key = "discover_visual_" + type;
    final long savedAt = preferences.getLong(key + "_time", 0);
    final long maxAge = type.equals("games") ? 5L * 60_000L : 60L * 60_000L;
    // Null when nothing was stored (default 0), when the stamp lies in the future (clock moved
    // back), or when the age reaches maxAge: with savedAt 1,000,000 and now 1,300,000, a games
    // feed is 300,000 ms old, equal to 5 × 60,000, so it has expired.
    if (savedAt <= 0 || savedAt > now || (now - savedAt) >= maxAge) return null;
    try {
      // An empty or corrupt stored string makes the constructor throw, which is caught so the
      // caller gets null.
      final JSONObject cached = new JSONObject(preferences.getString(key, ""));
      if (validFeed(cached, type)) return cached;
    } catch (final Exception ignored) {}
    return null;
  }

  static void show(final Activity activity,
      final android.content.SharedPreferences preferences, final Search search) {
    // Item 0 loads games; the other item loads trending.
    new AlertDialog.Builder(activity).setTitle("Descobrir").setItems(new String[]{"Jogos do dia • canais e horários", "Em alta • TMDB"},
        (d,which)->load(activity, preferences, which==0?"games":"trending", search)).show();
  }

  static void space(final LinearLayout parent, final View view, final int bottom) {
    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // The bottom margin is in dp and is converted with the parent's context.
    params.bottomMargin = EvsanixUi.dp(parent.getContext(), bottom);
    parent.addView(view, params);
  }

  static void mount(final Activity activity, final android.content.SharedPreferences preferences,
      final LinearLayout target, final PosterLoader loader, final Search search) {
    // Panels are appended in this order, games above trending; each stays hidden until its feed
    // renders items.
    section(activity, preferences, target, loader, search, "games", "Jogos de hoje",
        "Hoje • " + GameChannels.day() + " • horários de Brasília");
    section(activity, preferences, target, loader, search, "trending", "Em alta",
        "Filmes e séries que estão em destaque");
  }

  static void games(final Activity activity, final android.content.SharedPreferences preferences,
      final LinearLayout target, final PosterLoader loader, final Search search) {
    // allGames makes the panel visible and framed at once, with smaller cards and no broadcast or
    // action lines.
    section(activity, preferences, target, loader, search, "games", "Jogos de hoje",
        "Horários de Brasília", true);
  }

  static void section(final Activity activity, final android.content.SharedPreferences preferences,
      final LinearLayout target, final PosterLoader loader, final Search search, final String type,
      final String title, final String subtitle) {
    section(activity, preferences, target, loader, search, type, title, subtitle, false);
  }

static void section(final Activity activity,
      final android.content.SharedPreferences preferences,
      final LinearLayout target, final PosterLoader loader, final Search search, final String type,
      final String title, final String subtitle, final boolean allGames) {
    final LinearLayout panel = EvsanixUi.column(activity);
    // Inline panels start hidden; if no item survives filtering they stay hidden, so the empty
    // message only shows in the allGames variant.
    panel.setVisibility(allGames ? View.VISIBLE : View.GONE);
    if (allGames) { panel.setBackground(TvCinema.panel(activity,14)); panel.setPadding(EvsanixUi.dp(activity,9),EvsanixUi.dp(activity,6),EvsanixUi.dp(activity,9),0); }
    // The panel is appended as the last child of target; the retry handler depends on this.
    space(target, panel, allGames ? 8 : 18);
    space(panel, EvsanixUi.text(activity, title, 17, EvsanixUi.WHITE, true), 5);
    space(panel, EvsanixUi.text(activity, subtitle, 13, 0xffc7bacf, false), 12);
    final LinearLayout content = EvsanixUi.column(activity);
    panel.addView(content);
    // The kids setting is captured once so items are filtered consistently and a stale render can
    // be detected later.
    final boolean kidsAtLoad = Profiles.kids(preferences);
    // Renders the feed; skipped if the panel was removed or the profile changed meanwhile.
    final Consumer<JSONArray> show = values -> {
      if (activity.isFinishing() || activity.isDestroyed() || panel.getParent() != target
          || Profiles.kids(preferences) != kidsAtLoad) return;
      content.removeAllViews();
      // Null means the network fetch failed or returned an invalid feed.
      if (values == null) {
        panel.setVisibility(View.VISIBLE);
        final TextView retry = EvsanixUi.button(activity, "Tentar carregar novamente", false);
        content.addView(retry);
        retry.setOnClickListener(v -> {
          // Rebuilds the section in the same slot: the old index is recorded, the panel removed, a
          // new section appended at the end, and that new last child moved back to the old index
          // with its layout params. Removing the old panel also makes any pending render for it
          // return early, since its parent is no longer target.
          final int position = target.indexOfChild(panel);
          target.removeView(panel);
          section(activity,preferences,target,loader,search,type,title,subtitle,allGames);
          final View fresh = target.getChildAt(target.getChildCount()-1);
          final ViewGroup.LayoutParams params = fresh.getLayoutParams();
          target.removeView(fresh);
          target.addView(fresh, position, params);
        });
        return;
      }
      final HorizontalScrollView scroll = new HorizontalScrollView(activity);
      scroll.setHorizontalScrollBarEnabled(false);
      final LinearLayout row = EvsanixUi.row(activity);
      int shown = 0;
      for (int i = 0; i < values.length(); i++) {
        final JSONObject item = values.optJSONObject(i);
        if (item == null) continue;
        // The kids filter applies only to non-game feeds; games are always listed.
        if (!type.equals("games") && kidsAtLoad && !item.optBoolean("kids")) continue;
        shown++;
        final boolean game = type.equals("games");
        // Game cards are 286 dp wide, or 186 dp in allGames; other cards are 156 dp.
        final int cardWidth = EvsanixUi.dp(activity, game ? (allGames?186:286) : 156.0f);
        final LinearLayout card = EvsanixUi.column(activity);
        card.setPadding(0, 0, 0, EvsanixUi.dp(activity, allGames ? 4 : 12));
        card.setBackground(TvCinema.panel(activity,14));
        card.setClipToOutline(true);
        final FrameLayout art = new FrameLayout(activity);
        art.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[]{0xff51269d, 0xff122832}));
        final ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        art.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // Games fall back to a stock stadium banner when "image" is missing; other items use
        // "poster", defaulting to an empty URL.
        loader.load(image,item.optString(game?"image":"poster",game?ORIGIN+"/banners/stadium-night-v1.png":""));
        if (game) {
          final LinearLayout crest = EvsanixUi.row(activity);
          crest.setGravity(Gravity.CENTER);
          // The home and away logos sit side by side, centred over the banner image.
          for (final String key : new String[]{"homeLogo","awayLogo"}) {
            final ImageView logo = new ImageView(activity);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setPadding(4,4,4,4);
            loader.load(logo, item.optString(key));
            crest.addView(logo, new LinearLayout.LayoutParams(EvsanixUi.dp(activity,allGames?64:82),EvsanixUi.dp(activity,allGames?64:82)));
          }
          art.addView(crest, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        }
        card.addView(art, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, EvsanixUi.dp(activity, game ? (allGames?116:145) : 225)));
        final String headline = game ? item.optString("home") + " × " + item.optString("away") : item.optString("title");
        final TextView line = EvsanixUi.text(activity, headline, game?17:15, EvsanixUi.WHITE, true);
        line.setPadding(12,allGames?4:12,12,4);
        card.addView(line);
        final TextView meta = EvsanixUi.text(activity, game ? item.optString("time") + " • " + item.optString("competition") : "Buscar no meu catálogo", 12, 0xffd4abff, true);
        meta.setPadding(12,4,12,4);
        card.addView(meta);
        final String channel = item.optString("channels");
        if (game && !allGames) {
          final TextView broadcast = EvsanixUi.text(activity, channel.isEmpty() ? "Transmissão a confirmar" : channel, 13, EvsanixUi.WHITE, false);
          broadcast.setPadding(12,4,12,4); card.addView(broadcast);
        }
        card.setFocusable(true); card.setClickable(true);
        // Spoken description joins headline, meta line and channels for accessibility on TV.
        card.setContentDescription(headline + ". " + meta.getText() + ". " + channel);
        EvsanixUi.remoteTarget(card,14);
        // Game cards go through search.game, by default a live search of the channels; other cards
        // search the catalogue by title, not live.
        card.setOnClickListener(v -> { if (game) { search.game(item); return; } search.open(headline, false); });
        if (game && !allGames) {
          final TextView action = EvsanixUi.text(activity,"▶ Ver transmissão",14,0xffd4abff,true);
          action.setPadding(12,8,12,4); card.addView(action);
        }
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = EvsanixUi.dp(activity, 14);
        row.addView(card, params);
      }
      if (shown == 0) {
        if (allGames) panel.setVisibility(View.VISIBLE);
        content.addView(EvsanixUi.text(activity, type.equals("games") ? "Nenhum jogo encontrado hoje." :
            "Nenhum destaque disponível para este perfil.", 14, 0xffc7bacf, false));
      } else { scroll.addView(row); content.addView(scroll); panel.setVisibility(View.VISIBLE); }
      // The source line is added whether or not any items were shown.
      space(content, EvsanixUi.text(activity, type.equals("games") ? "Programação: ESPN / FUTNATV" :
          "Fonte: TMDB • não endossado ou certificado pelo TMDB", 10, 0xffc7bacf, false), 8);
    };
    final String key = "discover_visual_" + type;
    final String listKey = type.equals("games") ? "games" : "results";
    final JSONObject cached = cachedFeed(preferences, type, new Date().getTime());
    // A fresh cache hit renders synchronously and skips the network entirely.
    if (cached != null) { show.accept(cached.optJSONArray(listKey)); return; }
    content.addView(EvsanixUi.text(activity, "Carregando destaques…", 13,0xffc7bacf,false));
    // A new executor per call; shutdown right after submitting lets its thread end once the task
    // finishes.
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute(() -> {
      JSONArray values = null;
      try {
        final Request request = new Request.Builder().url(ORIGIN + "/api/discover/" + type).build();
        try (final Response response = SecureDns.PANEL.newCall(request).execute()) {
          // The body is parsed before the status is checked, so a non-JSON error body throws and
          // leaves values null, which shows the retry button.
          final String body = response.body().string();
          final JSONObject json = new JSONObject(body);
          if (response.isSuccessful() && validFeed(json, type)) {
            // Only successful, valid responses are cached, as the raw body so cachedFeed can parse
            // it again; the timestamp uses the same key plus "_time".
            preferences.edit().putString(key, body)
                .putLong(key + "_time", new Date().getTime()).apply();
            values = json.optJSONArray(listKey);
          }
        }
      } catch (final Exception ignored) {}
      final JSONArray result = values;
      // Skips rendering when the panel has left the window, for example after the screen was
      // rebuilt.
      activity.runOnUiThread(() -> { if (panel.isAttachedToWindow()) show.accept(result); });
    });
    executor.shutdown();
  }

  static void load(final Activity activity, final android.content.SharedPreferences preferences,
      final String type, final Search search) {
    // The final true makes the progress dialog cancelable; backing out dismisses it, which the
    // posted block detects through isShowing.
    final ProgressDialog dialog = ProgressDialog.show(activity, "Descobrir", "Consultando programação…", true, true);
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute(() -> {
      JSONArray values = new JSONArray();
      // An empty error string means success; any exception message replaces it.
      String error = "";
      try {
        final Request request = new Request.Builder().url(ORIGIN + "/api/discover/" + type).build();
        try (final Response response = SecureDns.PANEL.newCall(request).execute()) {
          final JSONObject json = new JSONObject(response.body().string());
          // A non-2xx status fails with the server's "error" field, or a default message when
          // absent.
          if (!response.isSuccessful()) throw new Exception(json.optString("error", "Serviço indisponível"));
          values = json.optJSONArray(type.equals("games") ? "games" : "results");
        }
      } catch (final Exception exception) { error = exception.getMessage(); }
      final JSONArray result = values; final String failure = error;
      new Handler(Looper.getMainLooper()).post(() -> {
        // If the activity has ended, or the user backed out of the progress dialog, nothing is shown.
        if (activity.isFinishing() || activity.isDestroyed() || !dialog.isShowing()) return;
        dialog.dismiss();
        final ScrollView scroll = new ScrollView(activity);
        final LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL); list.setPadding(24, 16, 24, 16);
        scroll.addView(list);
        // One-element holder so button listeners, created before the dialog exists, can dismiss it
        // once it is created below.
        final AlertDialog[] ref = new AlertDialog[1];
        if (!failure.isEmpty()) {
          final TextView message = new TextView(activity); message.setText(failure); list.addView(message);
        } else if (result != null) {
          for (int index = 0; index < result.length(); index += 1) {
            final JSONObject item = result.optJSONObject(index); if (item == null) continue;
            // Here the kids setting is read when results are shown, not when the request started.
            final boolean game = type.equals("games"); if (!game && Profiles.kids(preferences) && !item.optBoolean("kids")) continue;
            final String headline = game ? item.optString("time") + " • " + item.optString("home") + " × " + item.optString("away") : item.optString("title");
            final TextView line = new TextView(activity); line.setText(headline + (game ? "\n" + item.optString("competition") + "\n" + (item.optString("channels").isEmpty() ? "Transmissão a confirmar" : item.optString("channels")) : ""));
            line.setTextSize(18); line.setPadding(0, 18, 0, 8); list.addView(line);
            if (!game) {
              final Button button = new Button(activity); button.setText("Buscar no meu catálogo"); list.addView(button);
              button.setOnClickListener(v -> { ref[0].dismiss(); search.open(headline, false); });
            } else if (!item.optString("channels").isEmpty()) for (String channel : item.optString("channels").split(",")) {
              final Button button = new Button(activity); button.setText("Buscar " + channel.trim()); list.addView(button);
              button.setOnClickListener(v -> { ref[0].dismiss(); search.open(channel.trim(), true); });
            }
          }
          final TextView source = new TextView(activity);
          source.setText(type.equals("games") ? "Horário de Brasília • ESPN / FUTNATV. Transmissões sujeitas a alterações." :
              "TMDB. Este produto usa a API TMDB, mas não é endossado ou certificado pelo TMDB. " +
              "A disponibilidade depende do catálogo do seu acesso.");
          list.addView(source);
          // An empty list replaces the attribution with a no-results message; a list emptied only
          // by the kids filter keeps the attribution.
          if (result.length() == 0) source.setText("Nenhum resultado disponível.");
        }
        ref[0] = new AlertDialog.Builder(activity).setTitle(type.equals("games") ? "Jogos do dia" : "Em alta • TMDB").setView(scroll).setPositiveButton("Fechar", null).create();
        ref[0].show();
      });
      // Runs on the worker thread after the UI work is posted, so the executor ends once this task
      // returns.
      executor.shutdown();
    });
  }
}
