/*
 * Shows the profile picker that opens after the app's layout has been fetched, and the editor used
 * to create or change profiles. onCreate downloads the layout on a worker thread, then
 * openSelectedLayout either hands off to another activity or calls render, which rebuilds the
 * whole screen from the profile list in Profiles.raw. Editing works on a copied JSONObject in
 * draft; a new photo is imported into app storage as pendingPhoto and only becomes part of a
 * profile in saveDraft. The savedPhoto flag and discardPending together decide whether an imported
 * photo file is kept or deleted when the editor closes.
 */
package com.evsanix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends Activity {
    /**
     * ACCENT is the stroke for the selected or focused avatar cell, and PURPLE is the fill of a
     * focused cell, in chooseAvatar.
     */
    static final int ACCENT = 0xFFBD8BFF; static final int PURPLE = 0xFF854CFF;
    /**
     * Request code that onActivityResult matches to recognise the result of the document picker
     * started in edit.
     */
    static final int PHOTO_REQUEST = 701;
    /**
     * A profile stores its avatar as an index into this array, so reordering or removing entries
     * changes which picture existing profiles show.
     */
    static final int[] AVATAR_RESOURCES = new int[] { R.drawable.avatar_raposa, R.drawable.avatar_astronauta, R.drawable.avatar_gato, R.drawable.avatar_robo, R.drawable.avatar_leao, R.drawable.avatar_estrela, R.drawable.avatar_panda, R.drawable.avatar_futebol, R.drawable.avatar_series_8, R.drawable.avatar_series_9, R.drawable.avatar_series_10, R.drawable.avatar_series_11, R.drawable.avatar_series_12, R.drawable.avatar_series_13, R.drawable.avatar_series_14, R.drawable.avatar_series_15 };
    /**
     * Static, so decoded avatars are shared by every instance and survive re-renders; each slot is
     * filled lazily by avatarBitmap.
     */
    static final Bitmap[] AVATAR_CACHE = new Bitmap[AVATAR_RESOURCES.length];
    /**
     * managing switches render between the picker grid and the management list. draft, avatar and
     * the editor widgets belong to the one open edit dialog.
     */
    boolean managing; JSONObject draft; int avatar; EditText name, pin; CheckBox kids; ImageView preview; AlertDialog editor;
    /**
     * Shared by pairPhone and checkPhone so that dismissing the editor and onDestroy can cancel
     * their calls through its dispatcher; each call is limited to 30 seconds in total.
     */
    final OkHttpClient photoClient = new OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build();
    /**
     * pendingPhoto is the path, relative to getFilesDir, of an imported photo not yet saved in a
     * profile, or empty. savedPhoto becomes true once saveDraft has stored it.
     */
    String pendingPhoto = ""; boolean savedPhoto;
    /**
     * Every finish, including the ones in openSelectedLayout, also runs TvCinema.activityReturn.
     */
    @Override public void finish() { super.finish(); TvCinema.activityReturn(this); }
    /**
     * The splash stays on screen while a worker thread downloads and saves the layout for the
     * stored access code. A failed download is ignored and the saved layout is used, and the UI
     * step is skipped if the activity closed meanwhile.
     */
    @Override public void onCreate(Bundle b) {
        super.onCreate(b); setContentView(new StartupSplash(this));
        SharedPreferences pref = Profiles.raw(this);
        String code = pref.getString("access_code", "");
        new Thread(() -> { try { TvAppLayout.save(this, code, TvAppLayout.fetch(code)); } catch (IOException | IllegalArgumentException error) { /* Falha no download não impede a abertura. */ } runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; openSelectedLayout(); }); }, "mistic-layout").start();
    }

    private void openSelectedLayout() {
        // The atlas layout replaces this screen entirely; finish() keeps the picker off the back
        // stack.
        if (TvAppLayout.atlas(this)) { startActivity(new Intent(this, AtlasActivity.class)); finish(); return; }
        SharedPreferences pref = getSharedPreferences("evsanix", MODE_PRIVATE);
        // With neither a playlist URL nor an access code there is nothing to choose a profile for,
        // so setup in MainActivity runs instead.
        if (pref.getString("playlist_url", "").isEmpty() && pref.getString("access_code", "").isEmpty()) { startActivity(new Intent(this, MainActivity.class)); finish(); return; }
        ParentalControl.clear(); getWindow().setStatusBarColor(0xFF100B22); getWindow().setNavigationBarColor(0xFF100B22);
        render();
    }
    /**
     * A new intent returns the screen to the picker grid: management mode is left, any open editor
     * is closed, and the parental state is cleared before rebuilding.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); ParentalControl.clear(); managing = false; if (editor != null) editor.dismiss(); render(); }
    /**
     * Rebuilding on configuration changes recomputes the grid columns and avatar size from the new
     * screen width.
     */
    @Override public void onConfigurationChanged(Configuration c) { super.onConfigurationChanged(c); render(); }
    /**
     * Converts dp to pixels with rounding; for example, at density 2.0, dp(36) gives 72.
     */
    int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    TextView text(String s, int sp, int color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); t.setGravity(Gravity.CENTER); return t; }
    GradientDrawable card(int color, int stroke) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(12)); if (stroke != 0) d.setStroke(dp(2), stroke); return d; }
    TextView button(String s, Runnable action) { return TvDialogs.action(this, s, false, action); }
    /**
     * Each call replaces the content view with a fresh tree, so no view built by an earlier call
     * is reused. In management mode it returns early after the list and buttons.
     */
    void render() {
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        scroll.setBackground(TvAppLayout.aurora(this) ? TvAppLayout.background(this) : new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { 0xFF231331, 0xFF0D0914, 0xFF160F22 }));
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setGravity(Gravity.CENTER); layout.setPadding(dp(36), dp(24), dp(36), dp(24)); scroll.addView(layout); setContentView(scroll);
        TvCinema.enterOnDraw(layout);
        TextView title = text(managing ? "Gerenciar perfis" : "Quem está assistindo?", 30, Color.WHITE); title.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams heading = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); heading.bottomMargin = dp(28); title.setPadding(dp(18), dp(9), dp(18), dp(9)); title.setBackground(TvCinema.panel(this, 16)); layout.addView(title, heading);
        // kidsOnly comes from the active profile; when it is a Kids profile, the add tile, the add
        // button and the management button are all hidden.
        JSONArray profiles = Profiles.list(Profiles.raw(this));
        boolean kidsOnly = Profiles.current(Profiles.raw(this)).optBoolean("kids");
        if (managing) {
            LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
            // The list is at most 560dp wide and keeps 36dp of margin on each side on narrow
            // screens.
            layout.addView(list, new LinearLayout.LayoutParams(Math.min(dp(560), getResources().getDisplayMetrics().widthPixels - dp(72)), ViewGroup.LayoutParams.WRAP_CONTENT));
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject p = profiles.optJSONObject(i); if (p == null) continue;
                LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(12), dp(10), dp(12), dp(10)); row.setBackground(TvCinema.panel(this, 14));
                row.addView(profileFace(p, dp(58)), new LinearLayout.LayoutParams(dp(58), dp(58)));
                TextView label = text(p.optString("name"), 16, Color.WHITE); label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); label.setPadding(dp(14), 0, 0, 0);
                row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); row.addView(button("Editar", () -> protectEdit(p, () -> edit(p))), new LinearLayout.LayoutParams(dp(104), ViewGroup.LayoutParams.WRAP_CONTENT));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.bottomMargin = dp(12); list.addView(row, params);
            }
            // Five profiles is the cap that edit and saveDraft also enforce.
            if (profiles.length() < 5 && !kidsOnly) {
                TextView add = button("＋ Adicionar perfil", () -> protectEdit(null, () -> edit(null)));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.gravity = Gravity.CENTER; params.topMargin = dp(12); layout.addView(add, params);
            }
            TextView back = button("‹ Voltar", () -> { managing = false; render(); });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.topMargin = dp(14); layout.addView(back, params); return;
        }
        // One extra slot is added for the add tile. Its index equals profiles.length(), so
        // optJSONObject returns null for it below.
        int count = profiles.length() + ((kidsOnly || profiles.length() >= 5) ? 0 : 1);
        // screenWidthDp is converted back to pixels, less the 36dp padding on each side of the
        // layout.
        int availableWidth = dp(getResources().getConfiguration().screenWidthDp) - dp(72);
        // Each tile needs about 98dp. For example, at density 2 with a 960dp-wide screen:
        // availableWidth = 1920 - 144 = 1776 and 1776 / 196 = 9, so with 4 tiles, columns = min(4,
        // 9) = 4. It is never below 1, which keeps the division in the next line valid.
        int columns = Math.max(1, Math.min(count, availableWidth / dp(98)));
        // Continuing the example, 1776 / 4 - 64 = 380 is capped at dp(116) = 232 pixels; the size
        // is kept between 36dp and 116dp.
        int avatar = Math.max(dp(36), Math.min(dp(116), availableWidth / columns - dp(32)));
        LinearLayout row = null;
        for (int i = 0; i < count; i++) {
            // A new centred row starts at every multiple of columns, so the last row may hold
            // fewer tiles.
            if (i % columns == 0) {
                row = new LinearLayout(this); row.setGravity(Gravity.CENTER);
                layout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            JSONObject p = profiles.optJSONObject(i);
            LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER); item.setPadding(dp(7), dp(7), dp(7), dp(7));
            View face;
            // A null entry is drawn as the add tile: a large plus inside a dashed grey outline
            // instead of an avatar.
            if (p == null) {
                TextView plus = text("＋", 50, Color.WHITE); face = plus;
                GradientDrawable outline = card(0, 0);
                outline.setStroke(dp(2), 0xFFA3A3B8, dp(5), dp(3)); plus.setBackground(outline);
            } else face = profileFace(p, avatar);
            item.addView(face, new LinearLayout.LayoutParams(avatar, avatar));
            TextView caption = text(p == null ? "Adicionar" : p.optString("name"), 16, Color.WHITE); caption.setPadding(0, dp(10), 0, 0);
            item.addView(caption, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            item.setTag(p == null ? "tv_profile_add" : "tv_profile_" + p.optString("id")); item.setFocusable(true); item.setClickable(true); item.setContentDescription(p == null ? "Adicionar perfil" : p.optString("name"));
            item.setBackground(EvsanixUi.focusBackground(this, card(0, 0), 14));
            // A pointer hovering over a tile moves focus to it so the focus highlight follows the
            // pointer. It returns false so hover handling continues as usual.
            item.setOnHoverListener((v, ev) -> { if (ev.getAction() == MotionEvent.ACTION_HOVER_ENTER) v.requestFocus(); return false; });
            // The add tile opens a blank editor; a profile tile goes through enter, which gates on
            // that profile first.
            item.setOnClickListener(v -> { if (p == null) protectEdit(null, () -> edit(null)); else enter(p); });
            LinearLayout.LayoutParams tile = new LinearLayout.LayoutParams(avatar + dp(14), ViewGroup.LayoutParams.WRAP_CONTENT); tile.setMargins(dp(9), 0, dp(9), 0);
            row.addView(item, tile);
        }
        if (!kidsOnly) {
            TextView manage = button("✎ Gerenciar perfis", () -> { managing = true; render(); });
            manage.setTag("tv_manage_profiles");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.topMargin = dp(26); layout.addView(manage, params);
        }
    }

    /**
     * Returns a circular frame of the given size. If the profile has neither an avatar key nor a
     * photo, it shows the first letter of the name; otherwise it shows profileImage.
     */
    View profileFace(JSONObject profile, int size) {
        FrameLayout face = new FrameLayout(this);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xFFBBA0E5); face.setBackground(circle);
        face.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        // The oval is fitted to the largest centred square, so the clip stays circular even if the
        // view is not square.
        face.setOutlineProvider(new ViewOutlineProvider() { @Override public void getOutline(View view, Outline outline) { int square = Math.min(view.getWidth(), view.getHeight()); outline.setOval((view.getWidth() - square) / 2, (view.getHeight() - square) / 2, (view.getWidth() + square) / 2, (view.getHeight() + square) / 2); } });
        face.setClipToOutline(true);
        if (!profile.has("avatar") && profile.optString("photo").isEmpty()) {
            String name = profile.optString("name", "P");
            // offsetByCodePoints takes a whole first code point, so a surrogate pair is not split.
            // The text size is about half the face size in dp, at least 20: size dp(116) at
            // density 2 is 232 / 2 / 2 = 58.
            TextView initial = text(name.isEmpty() ? "P" : name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT), Math.max(20, size / dp(1) / 2), Color.WHITE);
            face.addView(initial, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); return face;
        }
        ImageView image = new ImageView(this);
        image.setImageBitmap(profileImage(profile));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        face.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return face;
    }
    void enter(JSONObject profile) {
        // Runs only after Profiles.gate lets the profile through; it saves the chosen id as
        // active_profile and reopens MainActivity with CLEAR_TOP.
        Profiles.gate(this, profile, () -> { SharedPreferences.Editor edit = Profiles.raw(this).edit(); edit.putString("active_profile", profile.optString("id")).apply(); startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)); TvCinema.activityTransition(this); });
    }
    void protectEdit(JSONObject target, Runnable action) {
        // For an existing target, the action runs only after that profile's own gate; a new
        // profile (null target) needs no target gate.
        JSONObject active = Profiles.current(Profiles.raw(this)); Runnable gated = () -> { if (target != null) Profiles.gate(this, target, action); else action.run(); };
        // When the active profile is Kids, its gate must be passed first, and then the target's
        // gate as well.
        if (active.optBoolean("kids")) Profiles.gate(this, active, gated); else gated.run();
    }
    void edit(JSONObject source) {
        // Returns without opening the editor when a new profile would exceed the five-profile cap.
        if (source == null && Profiles.list(Profiles.raw(this)).length() >= 5) return;
        // A new profile gets a random UUID id. An existing one is deep-copied through its JSON
        // text, so nothing in the stored list changes until saveDraft writes it back.
        try { draft = source == null ? new JSONObject().put("id", UUID.randomUUID().toString()) : new JSONObject(source.toString()); } catch (Exception e) { return; }
        // Resetting pendingPhoto and savedPhoto here starts each editor session with no imported
        // photo.
        avatar = draft.optInt("avatar", 0); pendingPhoto = ""; savedPhoto = false; LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(dp(18), dp(8), dp(18), dp(8));
        preview = new RoundAvatar(this); preview.setTag("tv_profile_editor_avatar"); preview.setImageBitmap(profileImage(draft)); preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams photoP = new LinearLayout.LayoutParams(dp(106), dp(106)); photoP.gravity = Gravity.CENTER_HORIZONTAL; photoP.bottomMargin = dp(14); form.addView(preview, photoP);
        name = TvDialogs.field(this, "Nome do perfil", InputType.TYPE_CLASS_TEXT); name.setText(draft.optString("name")); name.setSingleLine(true); name.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) }); form.addView(name);
        form.addView(button("Escolher avatar", this::chooseAvatar));
        form.addView(button("Enviar minha foto", () -> { Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("image/*"); try { startActivityForResult(intent, PHOTO_REQUEST); } catch (ActivityNotFoundException error) { Toast.makeText(this, "Este aparelho não possui seletor de fotos", Toast.LENGTH_LONG).show(); } }));
        form.addView(button("Enviar foto pelo celular", this::pairPhone));
        kids = new CheckBox(this); kids.setTextColor(Color.WHITE); kids.setText("Perfil Kids • conteúdo infantil"); kids.setChecked(draft.optBoolean("kids")); form.addView(kids);
        pin = TvDialogs.field(this, draft.optString("pin").isEmpty() ? "PIN de 4 a 8 números (obrigatório para Kids)" : "Novo PIN (vazio mantém o atual)", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD); form.addView(pin);
        ScrollView scroll = new ScrollView(this); scroll.setTag("tv_profile_editor_scroll"); scroll.setFillViewport(false); scroll.addView(form);
        // The positive button gets a null listener here and its own click listener only after
        // show, so saveDraft decides when to dismiss and the dialog stays open on validation
        // errors. Dismissing cancels photo calls in flight and deletes any unsaved imported photo.
        editor = TvDialogs.builder(this).setTitle(source == null ? "Criar seu perfil" : "Personalizar perfil").setView(scroll).setPositiveButton("Salvar", null).setNegativeButton("Cancelar", null).create(); editor.setOnDismissListener(dialog -> { photoClient.dispatcher().cancelAll(); discardPending(); }); editor.show();
        Rect visible = new Rect(); getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
        // The visible display frame excludes the on-screen keyboard and system bars; if it reports
        // zero height, the full display height is used. The dialog is at most 640dp wide and 48dp
        // smaller than the available width and height.
        int usableHeight = visible.height() > 0 ? visible.height() : getResources().getDisplayMetrics().heightPixels; TvDialogs.finishStyle(this, editor, 640); editor.getWindow().setLayout(Math.max(1, Math.min(getResources().getDisplayMetrics().widthPixels - dp(48), dp(640))), Math.max(1, usableHeight - dp(48))); editor.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> saveDraft());
    }
    /**
     * Checks the fields, writes them into draft, and then replaces the stored profile with the
     * same id or appends it as a new one.
     */
    void saveDraft() {
        String newName = name.getText().toString().trim(); String newPin = pin.getText().toString();
        if (newName.isEmpty()) { name.setError("Informe o nome"); return; }
        // A non-empty PIN must be 4 to 8 ASCII digits; an empty field keeps the current PIN.
        if (!newPin.isEmpty() && !newPin.matches("[0-9]{4,8}")) { pin.setError("Use um PIN de 4 a 8 números"); return; }
        // A Kids profile must end up with a PIN, either newly typed or already stored in the
        // draft.
        if (kids.isChecked() && newPin.isEmpty() && draft.optString("pin").isEmpty()) { pin.setError("Use um PIN de 4 a 8 números"); return; }
        try {
            draft.put("name", newName).put("kids", kids.isChecked()).put("avatar", avatar);
            // Each PIN change gets a new random salt, and only the hash of PIN and salt is stored.
            if (!newPin.isEmpty()) { String salt = UUID.randomUUID().toString(); draft.put("salt", salt).put("pin", Profiles.hash(newPin, salt)); }
            if (!pendingPhoto.isEmpty()) draft.put("photo", pendingPhoto);
            JSONArray profiles = Profiles.list(Profiles.raw(this)); boolean replaced = false; String old = "";
            // Profiles are matched by id. The old photo path is kept so its file can be deleted
            // after saving.
            for (int i = 0; i < profiles.length(); i++) if (profiles.getJSONObject(i).optString("id").equals(draft.optString("id"))) { old = profiles.getJSONObject(i).optString("photo"); profiles.put(i, draft); replaced = true; break; }
            // savedPhoto is set before dismiss because the dismiss listener calls discardPending,
            // which would otherwise delete the photo just saved. The old photo file is removed
            // only when the stored path changed.
            if (!replaced) { if (profiles.length() >= 5) { name.setError("Limite de 5 perfis"); return; } profiles.put(draft); } Profiles.raw(this).edit().putString("profiles", profiles.toString()).apply(); savedPhoto = true; if (!old.isEmpty() && !old.equals(draft.optString("photo"))) new File(getFilesDir(), old).delete(); editor.dismiss(); render();
        } catch (Exception e) { name.setError("Não foi possível salvar o perfil"); }
    }

    /**
     * Deletes the imported file only if it was never saved into a profile; either way pendingPhoto
     * ends up empty.
     */
    void discardPending() { if (!pendingPhoto.isEmpty() && !savedPhoto) new File(getFilesDir(), pendingPhoto).delete(); pendingPhoto = ""; }
    /**
     * The new photo is imported before discardPending drops the previous pending file, so a failed
     * import keeps the earlier choice and only shows a message.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data); if (request == PHOTO_REQUEST && result == RESULT_OK && data != null && data.getData() != null && draft != null) try { String path = importPhoto(data.getData()); discardPending(); pendingPhoto = path; savedPhoto = false; preview.setImageBitmap(BitmapFactory.decodeFile(new File(getFilesDir(), path).getPath())); } catch (Exception error) { Toast.makeText(this, "Foto inválida. Escolha uma imagem de até 8 MB.", Toast.LENGTH_LONG).show(); } }
    /**
     * Copies the image to a cache file, checks its size, decodes it downsampled, applies the EXIF
     * orientation, and writes a JPEG at most 512 pixels on its long edge. It returns a path
     * relative to getFilesDir.
     */
    String importPhoto(Uri source) throws IOException {
        // The random UUID name gives a path that matches the pattern checked in imageFor.
        File dir = new File(getFilesDir(), "profile-photos"); dir.mkdirs(); File output = new File(dir, UUID.randomUUID() + ".jpg"); File temporary = new File(getCacheDir(), UUID.randomUUID() + ".image");
        try {
            // Copia para um arquivo temporário, limitado a 8 MB.
            try (InputStream in = getContentResolver().openInputStream(source); OutputStream out = new FileOutputStream(temporary)) { if (in == null) throw new IOException(); byte[] buffer = new byte[8192]; int read, total = 0; while ((read = in.read(buffer)) != -1) { total += read; if (total > 8 * 1024 * 1024) throw new IOException(); out.write(buffer, 0, read); } }
            // This first decode reads only the dimensions; outWidth and outHeight stay at or below
            // zero when the data is not a decodable image.
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeFile(temporary.getPath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 20000 || bounds.outHeight > 20000) throw new IOException();
            // Halves the sample until the long edge is at most 1024. For a 4000x3000 image: 4000,
            // 2000, then 1000, so sample is 4 and the decode is about 1000x750.
            int sample = 1; while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 1024) sample *= 2; bounds.inSampleSize = sample; bounds.inJustDecodeBounds = false; Bitmap photo = BitmapFactory.decodeFile(temporary.getPath(), bounds); if (photo == null) throw new IOException();
            // An unreadable EXIF block is treated as normal orientation rather than as a failure.
            int rotation = ExifInterface.ORIENTATION_NORMAL; try { rotation = new ExifInterface(temporary.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); } catch (IOException ignored) {}
            // Only the listed orientations add to the matrix; any other value, including normal,
            // leaves it as identity.
            Matrix rotate = new Matrix(); if (rotation == ExifInterface.ORIENTATION_ROTATE_180) rotate.postRotate(180); if (rotation == ExifInterface.ORIENTATION_ROTATE_90) rotate.postRotate(90); if (rotation == ExifInterface.ORIENTATION_ROTATE_270) rotate.postRotate(270); if (rotation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) rotate.postScale(-1, 1); if (rotation == ExifInterface.ORIENTATION_TRANSPOSE) { rotate.postRotate(90); rotate.postScale(-1, 1); } if (rotation == ExifInterface.ORIENTATION_TRANSVERSE) { rotate.postRotate(270); rotate.postScale(-1, 1); }
            // Continuing the example, a 1000x750 bitmap gets scale 512 / 1000 = 0.512 and is saved
            // as 512x384 at JPEG quality 90. Smaller images keep scale 1.
            Bitmap oriented = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), rotate, true); float scale = Math.min(1f, 512f / Math.max(oriented.getWidth(), oriented.getHeight())); Bitmap bitmap = Bitmap.createScaledBitmap(oriented, Math.max(1, Math.round(oriented.getWidth() * scale)), Math.max(1, Math.round(oriented.getHeight() * scale)), true); try (OutputStream out = new FileOutputStream(output)) { if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw new IOException(); }
        } catch (Exception error) { output.delete(); throw new IOException(error); } finally { temporary.delete(); }
        return "profile-photos/" + output.getName();
    }

    /**
     * Starts a pairing session so a phone can upload a photo, then shows the session code in a
     * dialog. Pairing needs a stored access code.
     */
    void pairPhone() {
        SharedPreferences preferences = Profiles.raw(this); String code = preferences.getString("access_code", "");
        if (code.isEmpty()) { Toast.makeText(this, "Entre no seu acesso primeiro para enviar pelo celular", Toast.LENGTH_LONG).show(); return; }
        // targetDraft records which edit session asked, so a reply that arrives after the editor
        // closed or switched drafts is ignored.
        JSONObject targetDraft = draft; Toast.makeText(this, "Preparando o envio…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                RequestBody body = RequestBody.create(new JSONObject().put("code", code).toString(), MediaType.parse("application/json"));
                JSONObject session = photoJson(new Request.Builder().url("https://photos.example/api/profile-photo").post(body).build());
                runOnUiThread(() -> { if (isDestroyed() || draft != targetDraft || !editor.isShowing()) return; TvDialogs.builder(this).setTitle("Envie sua foto pelo celular").setMessage("Abra no celular:\nphotos.example/perfil-foto\n\nCódigo: " + session.optString("code") + "\n\nVálido por 30 minutos. Depois de enviar, confira abaixo.").setPositiveButton("Conferir foto", (dialog, which) -> checkPhone(session, targetDraft)).setNegativeButton("Voltar", null).show(); });
            } catch (Exception error) { runOnUiThread(() -> { if (!isDestroyed() && !isFinishing()) Toast.makeText(this, "Não foi possível preparar o envio", Toast.LENGTH_LONG).show(); }); }
        }, "evsanix-profile-photo").start();
    }
    /**
     * Runs the request synchronously and parses the reply as JSON. A body missing, unsuccessful,
     * or over 4096 bytes throws, and the response is closed in every case.
     */
    JSONObject photoJson(Request request) throws Exception { try (Response response = photoClient.newCall(request).execute()) { if (response.body() == null || !response.isSuccessful()) throw new IOException(); ByteArrayOutputStream output = new ByteArrayOutputStream(); InputStream input = response.body().byteStream(); byte[] data = new byte[1024]; int read; while ((read = input.read(data)) != -1) { if (output.size() + read > 4096) throw new IOException(); output.write(data, 0, read); } String body = output.toString("UTF-8"); if (body.length() > 4096) throw new IOException(); return new JSONObject(body); } }
    void checkPhone(JSONObject session, JSONObject targetDraft) {
        // Asks the server, with the session code and secret, whether the photo has arrived. If it
        // has not, offers to check again; if it has, downloads it (up to 512 KB) from the expected
        // address only and runs it through importPhoto like a picked file. A result that arrives
        // after its editor is gone is deleted instead of becoming pendingPhoto.
        new Thread(() -> { File temporary = null; try { JSONObject status = photoJson(new Request.Builder().url("https://photos.example/api/profile-photo?code=" + session.getString("code") + "&secret=" + session.getString("secret")).build()); if (!status.optBoolean("ready")) { runOnUiThread(() -> { if (!isDestroyed() && draft == targetDraft && editor.isShowing()) TvDialogs.builder(this).setTitle("A foto ainda não chegou").setMessage("Envie pelo celular com o código " + session.optString("code") + " e confira novamente.").setPositiveButton("Conferir novamente", (dialog, which) -> checkPhone(session, targetDraft)).setNegativeButton("Voltar", null).show(); }); return; } String url = status.getString("url"); if (!url.startsWith("https://photos.example/api/profile-photo?image=")) throw new IOException(); temporary = new File(getCacheDir(), UUID.randomUUID() + ".photo"); try (Response download = photoClient.newCall(new Request.Builder().url(url).build()).execute(); OutputStream out = new FileOutputStream(temporary)) { if (!download.isSuccessful() || download.body() == null) throw new IOException(); InputStream input = download.body().byteStream(); byte[] data = new byte[8192]; int read, total = 0; while ((read = input.read(data)) != -1) { total += read; if (total > 512 * 1024) throw new IOException(); out.write(data, 0, read); } } String path = importPhoto(Uri.fromFile(temporary)); runOnUiThread(() -> { if (isDestroyed() || draft != targetDraft || !editor.isShowing()) { new File(getFilesDir(), path).delete(); return; } discardPending(); pendingPhoto = path; savedPhoto = false; preview.setImageBitmap(BitmapFactory.decodeFile(new File(getFilesDir(), path).getPath())); }); } catch (Exception error) { runOnUiThread(() -> { if (!isDestroyed() && !isFinishing()) Toast.makeText(this, "Falha ao conferir foto. Tente novamente.", Toast.LENGTH_LONG).show(); }); } finally { if (temporary != null) temporary.delete(); } }, "evsanix-profile-photo").start();
    }
    /**
     * Dismissing the editor also runs its dismiss listener. The explicit cancel, eviction and
     * discardPending cover the case where no editor exists.
     */
    @Override protected void onDestroy() { if (editor != null) editor.dismiss(); photoClient.dispatcher().cancelAll(); photoClient.connectionPool().evictAll(); discardPending(); super.onDestroy(); }

    Bitmap profileImage(JSONObject profile) { return imageFor(this, profile); }
    /**
     * A photo path is used only if it matches the pattern importPhoto produces and the file still
     * decodes; otherwise the avatar index is used.
     */
    static Bitmap imageFor(Context context, JSONObject profile) { String photo = profile.optString("photo"); if (photo.matches("profile-photos/[a-zA-Z0-9-]+\\.jpg")) { Bitmap custom = BitmapFactory.decodeFile(new File(context.getFilesDir(), photo).getPath()); if (custom != null) return custom; } return avatarBitmap(context, profile.optInt("avatar", 0)); }
    /**
     * Out-of-range values fall back to 0: avatarIndex(16) and avatarIndex(-1) both give 0.
     */
    static int avatarIndex(int value) { return value >= 0 && value < AVATAR_RESOURCES.length ? value : 0; }
    /**
     * Synchronized because the cache is static and may be filled from any caller. Each resource is
     * decoded once and the same Bitmap is returned afterwards.
     */
    static synchronized Bitmap avatarBitmap(Context context, int avatar) { int safe = avatarIndex(avatar); if (AVATAR_CACHE[safe] == null) AVATAR_CACHE[safe] = BitmapFactory.decodeResource(context.getResources(), AVATAR_RESOURCES[safe]); return AVATAR_CACHE[safe]; }
    void chooseAvatar() {
        // Eight columns on screens at least 600dp wide, otherwise four. Cells are kept between
        // 32dp and 104dp. For example, at density 1 and 1280 pixels wide: bodyWidth = 960, and
        // (960 - 80 - 48) / 8 = 104.
        int columns = getResources().getConfiguration().screenWidthDp >= 600 ? 8 : 4; int bodyWidth = Math.min(getResources().getDisplayMetrics().widthPixels - dp(24), dp(960)); int cell = Math.max(dp(32), Math.min(dp(104), (bodyWidth - dp(80) - dp(6) * columns) / columns));
        ScrollView scroll = new ScrollView(this); scroll.setBackground(TvCinema.panel(this, 16)); LinearLayout grid = new LinearLayout(this); grid.setOrientation(LinearLayout.VERTICAL); grid.setPadding(dp(8), dp(8), dp(8), dp(8)); scroll.addView(grid); LinearLayout row = null;
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.MisticProfileDialog).setTitle("Escolha seu avatar").setView(scroll).setNegativeButton("Voltar", null).create();
        ImageView[] cells = new ImageView[AVATAR_RESOURCES.length];
        for (int i = 0; i < cells.length; i++) {
            if (i % columns == 0) { row = new LinearLayout(this); row.setGravity(Gravity.CENTER); grid.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); }
            // Picking an avatar removes the draft's photo and discards any pending photo, so the
            // avatar is what saveDraft stores. Selected cells keep the accent stroke even when
            // focus leaves them.
            ImageView option = new RoundAvatar(this); cells[i] = option; option.setId(View.generateViewId()); option.setTag(i); option.setImageBitmap(avatarBitmap(this, i)); option.setScaleType(ImageView.ScaleType.CENTER_CROP); option.setPadding(dp(4), dp(4), dp(4), dp(4)); option.setFocusable(true); option.setClickable(true); option.setContentDescription("Avatar " + (i + 1)); option.setSelected(i == avatar); int avatarOption = i; option.setBackground(card(0xFF2A1B46, i == avatar ? ACCENT : 0)); option.setOnFocusChangeListener((v, focused) -> v.setBackground(card(focused ? PURPLE : 0xFF2A1B46, focused || v.isSelected() ? ACCENT : 0))); option.setOnClickListener(v -> { avatar = avatarOption; discardPending(); try { draft.put("avatar", avatarOption).remove("photo"); } catch (JSONException ignored) {} preview.setImageBitmap(avatarBitmap(this, avatarOption)); dialog.dismiss(); }); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cell, cell); params.setMargins(dp(3), dp(3), dp(3), dp(3)); row.addView(option, params);
        }
        // Wires remote-control focus across the grid. Left and right stop at the row edges and at
        // the last cell, up stays put on the first row, and down is set only where a cell exists
        // below.
        for (int i = 0; i < cells.length; i++) { int indexInRow = i % columns; cells[i].setNextFocusLeftId(cells[indexInRow == 0 ? i : i - 1].getId()); cells[i].setNextFocusRightId(cells[indexInRow == columns - 1 || i == cells.length - 1 ? i : i + 1].getId()); cells[i].setNextFocusUpId(cells[i < columns ? i : i - columns].getId()); if (i + columns < cells.length) cells[i].setNextFocusDownId(cells[i + columns].getId()); }
        // Focus starts on the current avatar once the dialog is shown; avatarIndex keeps the array
        // index in range.
        dialog.setOnShowListener(d -> { TvDialogs.finishStyle(this, dialog, 900); cells[avatarIndex(avatar)].requestFocus(); }); dialog.show();
    }
    /**
     * LicenseGate starts with each resume and stops in onStop, so it runs only while the screen is
     * visible.
     */
    @Override protected void onResume() { super.onResume(); LicenseGate.start(this, () -> { }); DeviceSync.poll(this); }
    @Override protected void onStop() { LicenseGate.stop(this); super.onStop(); }
    /**
     * A key that LicenseGate consumes never reaches the views.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e) { return LicenseGate.handleKey(this, e) || super.dispatchKeyEvent(e); }
}
