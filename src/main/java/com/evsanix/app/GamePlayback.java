package com.evsanix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Opens the live channel of the catalogue that broadcasts a game of the day. */
final class GamePlayback {
    private GamePlayback() {}

    /**
     * The game's "channels" text is looked up like a live search on the executor; the result is
     * filtered by profile and parental control on the handler. One channel plays, several are
     * offered in a list, none is reported.
     */
    static void open(Activity activity, SharedPreferences prefs, CatalogStore catalog, ExecutorService executor,
                     Handler handler, JSONObject game, Consumer<PlaylistParser.Entry> play) {
        String channels = game.optString("channels");
        Collection<String> broadcasters = GameChannels.broadcasters(channels);
        if (broadcasters.isEmpty()) {
            none(activity);
            return;
        }
        executor.execute(() -> {
            List<PlaylistParser.Entry> found = new ArrayList<>();
            try {
                CatalogStore.Page page = broadcasters.size() > 1
                        ? catalog.broadcastPage(channels, null, null, 0)
                        : catalog.channelPage(channels, null, null, 0);
                for (PlaylistParser.Entry entry : page.entries) {
                    if (Profiles.allowed(prefs, entry)) found.add(entry);
                }
            } catch (Exception ignored) {
                // A missing or unreadable catalogue counts as no match.
            }
            handler.post(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                found.removeIf(entry -> !ParentalControl.allowed(activity, entry));
                if (found.isEmpty()) {
                    none(activity);
                } else if (found.size() == 1) {
                    play.accept(found.get(0));
                } else {
                    CharSequence[] labels = new CharSequence[found.size()];
                    for (int i = 0; i < labels.length; i++) labels[i] = found.get(i).name;
                    AlertDialog dialog = TvDialogs.builder(activity)
                            .setTitle(game.optString("home") + " × " + game.optString("away"))
                            .setItems(labels, (choice, index) -> play.accept(found.get(index)))
                            .setNegativeButton("Voltar", null).create();
                    dialog.setOnShowListener(shown -> TvDialogs.finishStyle(activity, dialog, 520));
                    dialog.show();
                }
            });
        });
    }

    private static void none(Activity activity) {
        Toast.makeText(activity, "Nenhum canal da sua lista transmite este jogo.", Toast.LENGTH_SHORT).show();
    }
}
