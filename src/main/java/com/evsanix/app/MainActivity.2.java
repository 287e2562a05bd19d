package com.evsanix.app;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends FragmentActivity {
    private SharedPreferences prefs;
    private CatalogStore.Overview overview;
    private boolean ready;
    private Dialog namePrompt;

    private LinearLayout shell, tvColumns, nav, body;
    private NexusMenu sidebar;
    private boolean menuExpanded = true;
    private TextView noticeBanner;
    private GridView grid;
    private boolean entryChoice;
    private boolean activationEntry;
    private int tab;
    private int libraryKind = 1;
    private String category, query = "", collection;
    private boolean onlyFavorites;
    private int restoreCatalogPosition;
    private boolean restoreGridFocus;
    private boolean restoreSearchFocus;
    private PlaylistParser.Entry detailEntry;
    private PlaylistParser.Entry detailOrigin;
    private PlaylistParser.Entry selectedChannel;

    private void buildNav() {
        boolean kids = Profiles.kids(prefs);
        // Maps the current screen to its menu destination. A collection wins over the tab: anime
        // gives 8, kids gives 12, anything else 4. For tab 2, libraryKind 0, 2 and other values
        // give 5, 3 and 2.
        int active = collection == null
                ? (tab == 1 ? 1 : tab == 2 ? libraryKind == 0 ? 5 : libraryKind == 2 ? 3 : 2 : tab == 3 ? 7 : 0)
                : collection.equals("anime") ? 8 : collection.equals("kids") ? 12 : 4;
        // Wide landscape screens get the collapsible sidebar, others a horizontal strip.
        boolean nexus = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && getResources().getConfiguration().screenWidthDp >= 600;
        if (nexus) {
            sidebar = new NexusMenu(this, menuExpanded);
            sidebar.setTag("tv_sidebar");
            nav = sidebar.entries();
            sidebar.setOnClickListener(v -> openSidebar(selectedMenuItem()));
            // Index 0 puts the sidebar before the content in tvColumns. The strip instead goes
            // into shell just ahead of tvColumns.
            tvColumns.addView(sidebar, 0, new LinearLayout.LayoutParams(sidebar.currentWidth(), -1));
        } else {
            HorizontalScrollView scroller = new HorizontalScrollView(this);
            scroller.setTag("tv_sidebar");
            scroller.setHorizontalScrollBarEnabled(false);
            scroller.setBackground(TvCinema.panel(this, 14));
            scroller.addView(nav = EvsanixUi.row(this));
            shell.addView(scroller, shell.indexOfChild(tvColumns), new LinearLayout.LayoutParams(-1, EvsanixUi.dp(this, 48)));
        }
        // The horizontal strip also carries destinations 6, 10 and 13, which the sidebar list
        // leaves out.
        int[] items = nexus ? new int[]{0, 2, 3, 1, 4, 8, 12, 5, 14, 7}
                : new int[]{0, 2, 3, 1, 4, 8, 12, 5, 14, 7, 6, 10, 13};
        for (int destination : items) {
            if (kids && destination == 7) continue;
            // A kids profile always highlights the kids entry (12) and never shows destination 7.
            boolean selected = active == destination || (destination == 12 && kids);
            LinearLayout item = navigationItem(destination, true, selected);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    nexus ? -1 : -2,
                    EvsanixUi.dp(this, nexus
                            ? Math.max(34, Math.min(54, getResources().getConfiguration().screenHeightDp / 15))
                            : 44));
            if (nexus) params.bottomMargin = EvsanixUi.dp(this, 3);
            else params.rightMargin = EvsanixUi.dp(this, 4);
            if (sidebar != null) sidebar.addEntry(item, params);
            else nav.addView(item, params);
        }
    }

    private LinearLayout navigationItem(int destination, boolean label, boolean selected) {
        LinearLayout item = EvsanixUi.row(this);
        item.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        item.setPadding(EvsanixUi.dp(this, 10), 0, EvsanixUi.dp(this, 3), 0);
        item.setTag("tv_nav_" + destination);
        // The profile entry shows the avatar, so TV_ICONS is not read for destination 10. Both
        // TV_ICONS and TV_DESTINATIONS must have an entry for every destination index used.
        if (destination == 10) {
            RoundAvatar avatar = new RoundAvatar(this);
            avatar.setImageBitmap(ProfileActivity.imageFor(this, Profiles.current(prefs)));
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            item.addView(avatar, new LinearLayout.LayoutParams(EvsanixUi.dp(this, 27), EvsanixUi.dp(this, 27)));
        } else {
            ImageView icon = new ImageView(this);
            icon.setImageResource(TV_ICONS[destination]);
            icon.setColorFilter(selected ? EvsanixUi.WHITE : 0xffC7BACF);
            item.addView(icon, new LinearLayout.LayoutParams(
                    EvsanixUi.dp(this, label ? 20 : 17), EvsanixUi.dp(this, label ? 20 : 17)));
        }
        if (label) {
            TextView text = EvsanixUi.text(this, TV_DESTINATIONS[destination], 12, EvsanixUi.WHITE, selected);
            text.setPadding(EvsanixUi.dp(this, 7), 0, 0, 0);
            if (sidebar != null) item.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            else item.addView(text);
        }
        EvsanixUi.remoteTarget(item, 12);
        setMenuSelected(item, selected);
        item.setId(View.generateViewId());
        item.setContentDescription(TV_DESTINATIONS[destination]);
        // A tap on a collapsed sidebar entry only expands the sidebar. From ACTION_DOWN on, the
        // listener returns true and consumes the whole gesture, so the click listener does not
        // fire and nothing is navigated. sidebar.isExpanded() is reached only when
        // isInsideMenu(item) is true. ACTION_CANCEL clears the flag without opening.
        if (label) item.setOnTouchListener(new View.OnTouchListener() {
            private boolean opening;

            @Override public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) opening = isInsideMenu(item) && !sidebar.isExpanded();
                if (!opening) return false;
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    opening = false;
                    if (action == MotionEvent.ACTION_UP && isInsideMenu(item)) openSidebar(item);
                }
                return true;
            }
        });
        item.setOnClickListener(v -> {
            boolean fromSidebar = isInsideMenu(item);
            tvNavigate(destination);
            if (fromSidebar && sidebar != null) {
                menuExpanded = false;
                sidebar.setExpanded(false);
                focusSectionContent(destination);
            } else if (sidebar == null && nav != null && destination != 6 && !shell.isInTouchMode()) {
                // Looked up by tag so focus goes to whichever item with this tag is in nav after
                // navigating, not necessarily this view.
                View target = nav.findViewWithTag(item.getTag());
                if (target != null) target.requestFocus();
            }
        });
        return item;
    }

    /**
     * Focus fallback order is the section's main view, then its "all" category chip, then body
     * itself. Live and sports use the "tv_category_Todos" chip tag, the other sections
     * "tv_category_Todas".
     */
    private void focusSectionContent(int destination) {
        if (destination == 6 && body.findViewWithTag("tv_search_input") != null) return;
        String target = destination == 0 ? "tv_hero_watch"
                : destination == 1 || destination == 4 ? "tv_live_list" : "tv_catalog_grid";
        View content = body.findViewWithTag(target);
        if (content != null && content.requestFocus()) return;
        // Flags the grid for a later focus attempt when it was found but refused focus. The grid
        // != null check matters because content and grid both null would otherwise compare equal.
        if (content == grid && grid != null) restoreGridFocus = true;
        View chip = body.findViewWithTag(destination == 1 || destination == 4
                ? "tv_category_Todos" : "tv_category_Todas");
        if (chip != null && chip.requestFocus()) return;
        // Last resort so focus leaves the menu. FOCUS_AFTER_DESCENDANTS lets body take focus only
        // when none of its children will.
        body.setFocusableInTouchMode(true);
        body.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
        body.requestFocus();
    }

    private void markMenuSelection(int selected) {
        View selectedView = nav.findViewWithTag("tv_nav_" + selected);
        // Every other item is deselected. If no item carries the tag, all end up unselected.
        for (int i = 0; i < nav.getChildCount(); i++) {
            View child = nav.getChildAt(i);
            setMenuSelected(child, child == selectedView);
        }
    }

    private void setMenuSelected(View target, boolean selectedState) {
        target.setSelected(selectedState);
        target.setBackground(selectedState ? NexusMenu.selection(this) : null);
        // Padding is set again because setBackground can replace the view's padding with the
        // drawable's padding. Without this, selected and unselected items would shift.
        target.setPadding(EvsanixUi.dp(this, 10), 0, EvsanixUi.dp(this, 3), 0);
        target.setForeground(TvCinema.focusRing(this, 12));
    }

    private void tvNavigate(int destination) {
        if (destination == 14) { showHistory(); return; }
        if (destination == 12) { openCollection("kids"); return; }
        if (destination == 13) {
            if (noticeBanner != null && noticeBanner.getVisibility() == View.VISIBLE) {
                noticeBanner.performClick();
            } else Toast.makeText(this, "Nenhum aviso novo.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (destination == 11) { showActivation(); return; }
        if (destination == 8) { openCollection("anime"); return; }
        if (destination == 9) { showTvLists(); return; }
        if (destination == 10) {
            startActivity(new Intent(this, ProfileActivity.class));
            TvCinema.activityTransition(this);
            return;
        }
        // Destination 2 opens the library with libraryKind 1 and destination 3 with libraryKind 2.
        // Both go through tab 2.
        if (destination == 2 || destination == 3) {
            collection = null;
            libraryKind = destination == 2 ? 1 : 2;
            navigate(2);
            return;
        }
        if (destination == 4) { openCollection("sports"); return; }
        if (destination == 5) {
            collection = null;
            libraryKind = 0;
            navigate(2);
            return;
        }
        if (destination == 6) { showTvSearch(); return; }
        // Destination 7 is tab 3. Destinations 0 and 1 pass through as the same tab.
        navigate(destination == 7 ? 3 : destination);
    }

    /**
     * Every per-screen field is reset before the screen is built. onlyFavorites is set afterwards,
     * so only the library with libraryKind 0 shows favorites.
     */
    private void navigate(int destination) {
        restoreCatalogPosition = 0;
        restoreGridFocus = restoreSearchFocus = false;
        detailOrigin = null;
        detailEntry = null;
        collection = null;
        releasePreview();
        selectedChannel = null;
        tab = destination;
        query = "";
        category = null;
        onlyFavorites = false;
        if (destination == 0) showExplore();
        else if (destination == 1) showCatalog(true);
        else if (destination == 2) {
            onlyFavorites = libraryKind == 0;
            showCatalog(false);
        } else showSettings();
        if (!shell.isInTouchMode() && nav != null && sidebar == null) {
            // Inverse of the menu mapping: tab 3 is item 7, and the library maps back to 5, 3 or 2
            // by libraryKind. If no strip item has the tag, a "tv_rail_" view is tried.
            int menuItem = destination == 3 ? 7
                    : destination == 2 ? (libraryKind == 0 ? 5
                    : libraryKind == 2 ? 3 : 2) : destination;
            View target = nav.findViewWithTag("tv_nav_" + menuItem);
            if (target == null) target = shell.findViewWithTag("tv_rail_" + menuItem);
            if (target != null) target.requestFocus();
        }
    }

    private LinearLayout paddedColumn(int padding) {
        LinearLayout column = EvsanixUi.column(this);
        column.setPadding(EvsanixUi.dp(this, padding), EvsanixUi.dp(this, padding),
                EvsanixUi.dp(this, padding), EvsanixUi.dp(this, padding));
        return column;
    }

    private void gap(LinearLayout parent, int height) {
        parent.addView(new View(this), new LinearLayout.LayoutParams(1, EvsanixUi.dp(this, height)));
    }

    private void add(LinearLayout parent, View child, int bottomMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = EvsanixUi.dp(this, bottomMargin);
        parent.addView(child, params);
    }

    private ScrollView scroll(LinearLayout parent) {
        ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(true);
        parent.addView(scroller, new LinearLayout.LayoutParams(-1, -1));
        return scroller;
    }

    private LinearLayout panel() {
        LinearLayout panel = paddedColumn(18);
        panel.setBackground(EvsanixUi.round(this, 0xff21162E, 24, true));
        return panel;
    }

    private void brand(LinearLayout parent, boolean center) {
        LinearLayout row = EvsanixUi.row(this);
        row.setGravity(center ? Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL : Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.mistic_menu_wordmark);
        logo.setTag("brand_logo");
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("MisticPlay");
        row.addView(logo, new LinearLayout.LayoutParams(
                EvsanixUi.dp(this, center ? 214 : 120),
                EvsanixUi.dp(this, center ? 64 : 48)));
        parent.addView(row);
    }

    private void showEntryChoice() {
        activationEntry = false;
        entryChoice = true;
        releasePreview();
        resetScreen(false);
        applyScreenInsets((View) shell.getParent(), true);
        body.setGravity(Gravity.CENTER);
        body.setBackgroundColor(TvAppLayout.aurora(this) ? Color.TRANSPARENT : 0xff0D0914);
        EntryChoiceView choice = new EntryChoiceView(this, this::showActivation, this::showLogin);
        body.addView(choice, new LinearLayout.LayoutParams(-1, -1));
        choice.focusActivation();
    }

    private void showActivation() {
        entryChoice = false;
        activationEntry = true;
        resetScreen(false);
        ScrollView scroller = scroll(body);
        LinearLayout wrapper = EvsanixUi.column(this);
        wrapper.setGravity(Gravity.CENTER);
        scroller.addView(wrapper);
        LinearLayout card = paddedColumn(18);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(TvCinema.panel(this, 22));
        // Card width is screen width minus 58 dp, capped at 620 and never below 1. For example,
        // 480 dp gives 422 and 960 dp gives 620.
        int width = EvsanixUi.dp(this, Math.max(1, Math.min(620,
                getResources().getConfiguration().screenWidthDp - 58)));
        wrapper.addView(card, new LinearLayout.LayoutParams(width, -2));
        brand(card, true);

        TextView title = EvsanixUi.text(this, "Ative seu MisticPlay", 28, EvsanixUi.WHITE, true);
        title.setGravity(Gravity.CENTER);
        add(card, title, 5);
        TextView subtitle = EvsanixUi.text(this, "Informe o MAC abaixo ao seu provedor", 14, 0xffC7BACF, false);
        subtitle.setGravity(Gravity.CENTER);
        add(card, subtitle, 17);
        TextView label = EvsanixUi.text(this, "SEU MAC", 9, 0xffC7BACF, true);
        label.setGravity(Gravity.CENTER);
        add(card, label, 4);

        TextView mac = EvsanixUi.text(this, DeviceIdentity.id(this),
                getResources().getConfiguration().screenWidthDp < 540 ? 20 : 31, 0xffD4ABFF, true);
        mac.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        mac.setLetterSpacing(0.04f);
        mac.setBackground(EvsanixUi.round(this, 0xff21162E, 16, true));
        mac.setPadding(EvsanixUi.dp(this, 18), EvsanixUi.dp(this, 10), EvsanixUi.dp(this, 18), EvsanixUi.dp(this, 10));
        mac.setTag("tv_activation_mac");
        mac.setGravity(Gravity.CENTER);
        add(card, mac, 4);

        TextView hint = EvsanixUi.text(this, "Assim que ele ativar, o app libera automaticamente.", 11, 0xffC7BACF, false);
        hint.setGravity(Gravity.CENTER);
        add(card, hint, 12);

        TextView manual = EvsanixUi.text(this, "Entrar com URL/código, usuário e senha", 12, EvsanixUi.WHITE, false);
        manual.setGravity(Gravity.CENTER);
        manual.setPadding(EvsanixUi.dp(this, 8), EvsanixUi.dp(this, 8), EvsanixUi.dp(this, 8), EvsanixUi.dp(this, 8));
        manual.setTag("tv_manual_login");
        manual.setClickable(true);
        EvsanixUi.remoteTarget(manual, 6);
        manual.setOnClickListener(v -> showLogin());
        add(card, manual, 0);

        if (TvSources.hasSaved(this)) {
            TextView saved = EvsanixUi.text(this, "Listas salvas", 12, EvsanixUi.WHITE, false);
            saved.setGravity(Gravity.CENTER);
            EvsanixUi.remoteTarget(saved, 5);
            saved.setOnClickListener(v -> showTvLists());
            add(card, saved, 5);
        }
        TextView support = EvsanixUi.text(this, "Suporte: fale com seu revendedor", 11, 0xffC7BACF, false);
        support.setGravity(Gravity.CENTER);
        add(card, support, 0);
    }

    private void showNamePrompt() {
        // Shown at most once. The prompted flag is set on skip, on cancel and by a successful
        // save. A non-null namePrompt blocks a second dialog while one is open.
        if (!ready || isFinishing() || isDestroyed()
                || prefs.getBoolean("tv_name_prompted", false) || namePrompt != null) return;
        namePrompt = new Dialog(this);
        Dialog dialog = namePrompt;
        LinearLayout dialogBody = paddedColumn(18);
        dialogBody.setBackground(TvCinema.panel(this, 16));
        add(dialogBody, EvsanixUi.text(this, "Como podemos te chamar?", 18, EvsanixUi.WHITE, false), 12);
        // The keyboard is held in a one-slot array so the listener, built inside its own
        // constructor call, can reach it. The anonymous class can only capture effectively final
        // locals.
        TvKeyboard[] keyboardRef = new TvKeyboard[1];
        keyboardRef[0] = new TvKeyboard(this, "Seu nome", "", 30, new TvKeyboard.Listener() {
            @Override public void changed(String value) { }
            @Override public void submit(String value) {
                // Blank input keeps the dialog open with an error. The same rule applies to the
                // Save button below.
                if (value.trim().isEmpty()) keyboardRef[0].input.setError("Informe seu nome");
                else { saveWelcomeName(value); dialog.dismiss(); }
            }
        });
        keyboardRef[0].findViewWithTag("tv_keyboard_submit").setVisibility(View.GONE);
        dialogBody.addView(keyboardRef[0], new LinearLayout.LayoutParams(-1, -2));
        TextView skip = EvsanixUi.text(this, "Agora não", 14, EvsanixUi.WHITE, false);
        skip.setPadding(EvsanixUi.dp(this, 4), EvsanixUi.dp(this, 9), 0, EvsanixUi.dp(this, 9));
        EvsanixUi.remoteTarget(skip, 4);
        skip.setOnClickListener(v -> {
            prefs.edit().putBoolean("tv_name_prompted", true).apply();
            dialog.dismiss();
        });
        add(dialogBody, skip, 0);
        TextView save = EvsanixUi.text(this, "Salvar", 14, EvsanixUi.WHITE, false);
        save.setPadding(EvsanixUi.dp(this, 4), EvsanixUi.dp(this, 9), 0, EvsanixUi.dp(this, 9));
        EvsanixUi.remoteTarget(save, 4);
        save.setOnClickListener(v -> {
            String value = keyboardRef[0].input.getText().toString();
            if (value.trim().isEmpty()) keyboardRef[0].input.setError("Informe seu nome");
            else { saveWelcomeName(value); dialog.dismiss(); }
        });
        add(dialogBody, save, 0);
        dialog.setContentView(dialogBody);
        dialog.setOnDismissListener(ignored -> {
            // Clearing the field allows a new prompt later. Home shelves are redrawn once the
            // dialog is gone.
            namePrompt = null;
            if (ready && overview != null && isHomeScreen()) renderShelves();
        });
        dialog.setOnCancelListener(ignored ->
                prefs.edit().putBoolean("tv_name_prompted", true).apply());
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Width is the smaller of 650 dp and 78% of the screen's pixel width. For example, 1920 px
        // at density 2 gives min(1300, 1497) = 1300 px.
        dialog.getWindow().setLayout(Math.min(EvsanixUi.dp(this, 650),
                (int) (getResources().getDisplayMetrics().widthPixels * .78f)), -2);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        keyboardRef[0].input.requestFocus();
    }

    private void saveWelcomeName(String raw) {
        String name = raw.trim();
        // Blank names return early, leaving the prompted flag unset.
        if (name.isEmpty()) return;
        try {
            SharedPreferences profiles = Profiles.raw(this);
            JSONArray all = Profiles.list(profiles);
            String current = Profiles.id(profiles);
            // Only the profile whose id matches the current one is renamed. With no match the list
            // is rewritten unchanged, but the flag is still set.
            for (int i = 0; i < all.length(); i++) {
                JSONObject profile = all.getJSONObject(i);
                if (current.equals(profile.optString("id"))) {
                    profile.put("name", name);
                    break;
                }
            }
            profiles.edit().putString("profiles", all.toString())
                    .putBoolean("tv_name_prompted", true).apply();
        } catch (JSONException ignored) { }
    }

    private void showTvSearch() { showTvSearch("", true); }
    private void showTvSearch(String text) { showTvSearch(text, false); }
}
