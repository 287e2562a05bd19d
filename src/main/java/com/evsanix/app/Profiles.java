/*
 * Manages viewer profiles kept as JSON in one preferences file: listing and picking the active
 * one, filtering channels for kids profiles, and hashing PINs with throttling of wrong guesses.
 * Dialog helpers create profiles, set a PIN on the active one, and gate entry behind the PIN
 * before running an action such as opening ProfileActivity. Scoped wraps the same preferences so
 * that per-profile keys read and write under a prefix tied to the active profile id it captured
 * when built. Shared settings pass through unchanged.
 */
package com.evsanix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Profiles are a JSON array under "profiles" in the "evsanix" preferences. The active id is under
 * "active_profile", and "default" is its fallback.
 */
public final class Profiles {
   /**
    * Deny terms win over any allow match; both match substrings of lowercased text with accents
    * removed.
    */
   private static final Pattern CHILD_DENY = Pattern.compile("(adult|porno|xxx|erotic|sex|18\\s*\\+|\\+18|simpsons|family guy|south park|rick and morty|american dad)");
   private static final Pattern CHILD_ALLOW = Pattern.compile("(infanti[ls]|kids|crianca|desenho|animac(?:ao|oes)|cartoon|cartoonito|disney junior|disney channel|nickelodeon|nick jr|nick junior|baby|discovery kids|gloob|boomerang|tooncast|tv cultura|ratim bum|pbs kids|toy story|patrulha canina|peppa pig|galinha pintadinha|bob esponja|dora a aventureira|turma da monica|bluey|pocoyo|masha e o urso)");
   /**
    * Matches combining marks, which NFD splits off accented letters, so "criança" becomes
    * "crianca" before matching.
    */
   private static final Pattern DIACRITICS = Pattern.compile("\\p{M}");

   private Profiles() {
   }

   static SharedPreferences raw(Context context) {
      return context.getSharedPreferences("evsanix", Context.MODE_PRIVATE);
   }

   /**
    * With no stored list, a single non-kids "default" profile is returned; unparsable JSON yields
    * an empty array instead of throwing.
    */
   static JSONArray list(SharedPreferences preferences) {
      try {
         return new JSONArray(preferences.getString("profiles", "[{\"id\":\"default\",\"name\":\"Principal\",\"kids\":false}]"));
      } catch (Exception ignored) {
         return new JSONArray();
      }
   }

   static String id(SharedPreferences preferences) {
      return preferences.getString("active_profile", "default");
   }

   /**
    * An empty object stands for "not found", which callers here read as no PIN, no name and not
    * kids.
    */
   static JSONObject current(SharedPreferences preferences) {
      JSONArray profiles = list(preferences);

      for(int i = 0; i < profiles.length(); ++i) {
         JSONObject profile = profiles.optJSONObject(i);
         if (profile != null && id(preferences).equals(profile.optString("id"))) {
            return profile;
         }
      }
      return new JSONObject();
   }

   static boolean kids(SharedPreferences preferences) {
      return current(preferences).optBoolean("kids");
   }

   /**
    * Non-kids profiles see everything; kids profiles see only entries whose name and group, joined
    * by a space, pass childSafe.
    */
   static boolean allowed(SharedPreferences preferences, PlaylistParser.Entry entry) {
      return !kids(preferences) || childSafe(entry.name + " " + entry.group);
   }

   /**
    * Example: "Desenhos" passes via the allow list, while "Desenho Adulto" fails because "adult"
    * is a deny hit. Text matching neither list also fails.
    */
   static boolean childSafe(String value) {
      String clean = DIACRITICS.matcher(Normalizer.normalize(value, Normalizer.Form.NFD)).replaceAll("").toLowerCase(Locale.ROOT);
      return !CHILD_DENY.matcher(clean).find() && CHILD_ALLOW.matcher(clean).find();
   }

   static String hash(String pin, String salt) {
      try {
         // The 32-byte key becomes 44 Base64 chars with no newline. Stored
         // hashes depend on the iteration count, key length and algorithm staying unchanged.
         PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 20000, 256);
         return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), Base64.NO_WRAP);
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   /**
    * Keys listed here are kept separately per profile by Scoped; every other key is shared by all
    * profiles.
    */
   static boolean profileKey(String key) {
      return key.equals("favorites") || key.equals("searches") || key.startsWith("watch_") || key.startsWith("progress_");
   }

   /**
    * Returns true when the profile has no PIN. Otherwise the "pin_guard_<id>_" keys hold a failure
    * count and a lock time.
    */
   static boolean verifyPin(Context context, JSONObject profile, String typed) {
      if (profile.optString("pin").isEmpty()) {
         return true;
      } else {
         SharedPreferences prefs = raw(context);
         String key = "pin_guard_" + profile.optString("id");
         long now = System.currentTimeMillis();
         long until = prefs.getLong(key + "_until", 0L);
         // While the lock time lies ahead by at most 30 s, every attempt is refused without being
         // counted; a lock time farther ahead is ignored.
         if (until > now && until - now <= 30000L) {
            return false;
         } else if (typed != null && typed.matches("[0-9]{4,8}") && MessageDigest.isEqual(hash(typed, profile.optString("salt")).getBytes(StandardCharsets.UTF_8), profile.optString("pin").getBytes(StandardCharsets.UTF_8))) {
            // commit() writes synchronously, so the counters are current on the next tap.
            prefs.edit().remove(key + "_fails").remove(key + "_until").commit();
            return true;
         } else {
            // Example: the fifth consecutive failure resets the count to 0 and sets the lock to
            // now + 30 s. Failures one to four only raise the count and clear any lock.
            int failures = prefs.getInt(key + "_fails", 0) + 1;
            prefs.edit().putInt(key + "_fails", failures >= 5 ? 0 : failures).putLong(key + "_until", failures >= 5 ? now + 30000L : 0L).commit();
            return false;
         }
      }
   }

   /**
    * Runs the action at once for a profile without a PIN. Otherwise it shows a non-cancelable
    * dialog whose only ways out are a correct PIN or "Sair", which finishes the activity.
    */
   static void gate(final Activity activity, final JSONObject profile, final Runnable action) {
      if (profile.optString("pin").isEmpty()) {
         action.run();
      } else {
         final String name = profile.optString("name", "Perfil");
         final EditText pin = TvDialogs.field(activity, "PIN de " + name, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
         TextView message = EvsanixUi.text(activity, "Digite o PIN para entrar no perfil " + name + ".", 14, EvsanixUi.MUTED, false);
         final AlertDialog dialog = TvDialogs.builder(activity).setTitle("Desbloquear perfil").setView(TvDialogs.form(activity, message, pin)).setCancelable(false).setPositiveButton("Entrar", null).setNegativeButton("Sair", (value, item) -> activity.finish()).create();
         // The positive button's listener is set after showing, so a wrong PIN keeps the dialog
         // open instead of the default dismiss.
         dialog.setOnShowListener(value -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (verifyPin(activity, profile, pin.getText().toString())) {
               dialog.dismiss();
               action.run();
            } else {
               pin.setError("PIN incorreto ou tentativas bloqueadas por 30 segundos");
            }

         }));
         dialog.setOnDismissListener(value -> pin.setText(""));
         dialog.show();
         TvDialogs.finishStyle(activity, dialog, 480);
      }
   }

   /**
    * The PIN checked is the active profile's; on success ProfileActivity opens and the calling
    * activity finishes.
    */
   static void choose(Activity activity, Runnable ignored) {
      gate(activity, current(raw(activity)), () -> {
         activity.startActivity(new Intent(activity, ProfileActivity.class));
         activity.finish();
      });
   }

   static void create(final Activity activity, final Runnable refresh) {
      final SharedPreferences prefs = raw(activity);
      // At most five profiles are kept; the check counts the stored list before showing the form.
      if (list(prefs).length() >= 5) {
         Toast.makeText(activity, "Limite de 5 perfis", Toast.LENGTH_SHORT).show();
      } else {
         LinearLayout form = new LinearLayout(activity);
         form.setOrientation(LinearLayout.VERTICAL);
         final EditText name = new EditText(activity);
         final EditText pin = new EditText(activity);
         name.setHint("Nome do perfil");
         pin.setHint("PIN de 4 a 8 números (obrigatório para Kids)");
         pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
         final CheckBox kids = new CheckBox(activity);
         kids.setText("Kids — somente categorias infantis");
         form.addView(name);
         form.addView(pin);
         form.addView(kids);
         final AlertDialog dialog = TvDialogs.builder(activity).setTitle("Novo perfil").setView(form).setPositiveButton("Salvar", null).setNegativeButton("Cancelar", null).create();
         dialog.setOnShowListener(value -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String typed = pin.getText().toString();
            // Kids profiles require a PIN
            if (!name.getText().toString().trim().isEmpty() && (typed.isEmpty() || typed.matches("[0-9]{4,8}")) && (!kids.isChecked() || !typed.isEmpty())) {
               try {
                  JSONArray profiles = list(prefs);
                  String id = UUID.randomUUID().toString();
                  // The new UUID serves as both id and salt. An empty "pin" means no PIN, which
                  // verifyPin and gate treat as open.
                  profiles.put(new JSONObject().put("id", id).put("name", name.getText().toString().trim()).put("kids", kids.isChecked()).put("salt", id).put("pin", typed.isEmpty() ? "" : hash(typed, id)));
                  prefs.edit().putString("profiles", profiles.toString()).apply();
                  dialog.dismiss();
                  // active_profile is not changed here, so choose gates whatever profile was
                  // already active.
                  choose(activity, refresh);
               } catch (Exception e) {
                  throw new IllegalStateException(e);
               }
            } else {
               pin.setError("Preencha o nome e um PIN válido");
            }

         }));
         dialog.show();
         TvDialogs.finishStyle(activity, dialog, 540);
      }
   }

   /**
    * Sets or replaces the PIN of the active profile only, with a fresh random salt each time, so
    * the old PIN no longer verifies.
    */
   static void setPin(final Activity activity) {
      final SharedPreferences prefs = raw(activity);
      final EditText pin = TvDialogs.field(activity, "PIN de 4 a 8 números", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
      final AlertDialog dialog = TvDialogs.builder(activity).setTitle("Proteger entrada e saída do perfil").setView(TvDialogs.form(activity, pin)).setPositiveButton("Salvar", null).setNegativeButton("Cancelar", null).create();
      dialog.setOnShowListener(value -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
         String typed = pin.getText().toString();
         // Unlike create, an empty PIN is rejected here, so this dialog cannot remove a PIN.
         if (!typed.matches("[0-9]{4,8}")) {
            pin.setError("Use 4 a 8 números");
         } else {
            try {
               JSONArray profiles = list(prefs);

               for(int i = 0; i < profiles.length(); ++i) {
                  JSONObject profile = profiles.getJSONObject(i);
                  if (profile.optString("id").equals(id(prefs))) {
                     String salt = UUID.randomUUID().toString();
                     profile.put("salt", salt).put("pin", hash(typed, salt));
                  }
               }

               prefs.edit().putString("profiles", profiles.toString()).apply();
               dialog.dismiss();
            } catch (Exception e) {
               throw new IllegalStateException(e);
            }
         }

      }));
      dialog.show();
      TvDialogs.finishStyle(activity, dialog, 480);
   }

   /**
    * Built anew on each call, so it reflects the profile active at that moment.
    */
   static SharedPreferences preferences(Context context) {
      return new Profiles.Scoped(raw(context));
   }

   // For non-default profiles, per-profile keys are stored under a "profile_<id>_" prefix.
   static final class Scoped implements SharedPreferences {
      final SharedPreferences delegate;
      final String profile;

      Scoped(SharedPreferences delegate) {
         this.delegate = delegate;
         // The id is read once; switching profiles later does not affect this instance.
         this.profile = Profiles.id(delegate);
      }

      String key(String key) {
         // Example: with profile "abc", "favorites" becomes "profile_abc_favorites" while "theme"
         // stays "theme"; under "default" no key is rewritten.
         return !this.profile.equals("default") && Profiles.profileKey(key) ? "profile_" + this.profile + "_" + key : key;
      }

      /**
       * Builds a new map of logical keys. This profile's prefixed keys lose their prefix and
       * shared keys pass through. Other profiles' keys are dropped, and so are unprefixed
       * per-profile keys when this is not the default profile, because those belong to the default
       * one.
       */
      public Map<String, ?> getAll() {
         Map<String, Object> result = new HashMap<>();
         Iterator<? extends Map.Entry<String, ?>> iterator = this.delegate.getAll().entrySet().iterator();

         while(true) {
            String rawKey;
            String logical;
            Map.Entry<String, ?> entry;
            do {
               if (!iterator.hasNext()) {
                  return result;
               }

               entry = iterator.next();
               rawKey = entry.getKey();
               String prefix = "profile_" + this.profile + "_";
               if (rawKey.startsWith(prefix)) {
                  logical = rawKey.substring(prefix.length());
               } else if (!rawKey.startsWith("profile_") && (this.profile.equals("default") || !Profiles.profileKey(rawKey))) {
                  logical = rawKey;
               } else {
                  logical = null;
               }
            } while(logical == null);

            result.put(logical, entry.getValue());
         }
      }

      public boolean contains(String key) {
         return this.delegate.contains(this.key(key));
      }

      public boolean getBoolean(String key, boolean fallback) {
         return this.delegate.getBoolean(this.key(key), fallback);
      }

      public float getFloat(String key, float fallback) {
         return this.delegate.getFloat(this.key(key), fallback);
      }

      public int getInt(String key, int fallback) {
         return this.delegate.getInt(this.key(key), fallback);
      }

      public long getLong(String key, long fallback) {
         return this.delegate.getLong(this.key(key), fallback);
      }

      public String getString(String key, String fallback) {
         return this.delegate.getString(this.key(key), fallback);
      }

      public Set<String> getStringSet(String key, Set<String> fallback) {
         return this.delegate.getStringSet(this.key(key), fallback);
      }

      /**
       * Listeners are registered on the underlying preferences, so they receive stored key names
       * with any prefix, not logical ones.
       */
      public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
         this.delegate.registerOnSharedPreferenceChangeListener(listener);
      }

      public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
         this.delegate.unregisterOnSharedPreferenceChangeListener(listener);
      }

      public SharedPreferences.Editor edit() {
         return new SharedPreferences.Editor() {
            // One underlying editor collects every change, so nothing is written until commit or
            // apply.
            final SharedPreferences.Editor editor = Scoped.this.delegate.edit();

            public SharedPreferences.Editor putBoolean(String key, boolean value) {
               this.editor.putBoolean(Scoped.this.key(key), value);
               return this;
            }

            public SharedPreferences.Editor putFloat(String key, float value) {
               this.editor.putFloat(Scoped.this.key(key), value);
               return this;
            }

            public SharedPreferences.Editor putInt(String key, int value) {
               this.editor.putInt(Scoped.this.key(key), value);
               return this;
            }

            public SharedPreferences.Editor putLong(String key, long value) {
               this.editor.putLong(Scoped.this.key(key), value);
               return this;
            }

            public SharedPreferences.Editor putString(String key, String value) {
               this.editor.putString(Scoped.this.key(key), value);
               return this;
            }

            public SharedPreferences.Editor putStringSet(String key, Set<String> value) {
               this.editor.putStringSet(Scoped.this.key(key), value);
               return this;
            }

            public SharedPreferences.Editor remove(String key) {
               this.editor.remove(Scoped.this.key(key));
               return this;
            }

            // Queues removal of only this profile's per-profile data: for the default profile its
            // unprefixed per-profile keys, otherwise every key with its prefix. Shared settings
            // stay.
            public SharedPreferences.Editor clear() {
               Iterator<String> iterator = Scoped.this.delegate.getAll().keySet().iterator();

               while(iterator.hasNext()) {
                  String key = iterator.next();
                  if (Scoped.this.profile.equals("default") ? Profiles.profileKey(key) : key.startsWith("profile_" + Scoped.this.profile + "_")) {
                     this.editor.remove(key);
                  }
               }

               return this;
            }

            public boolean commit() {
               return this.editor.commit();
            }

            public void apply() {
               this.editor.apply();
            }
         };
      }
   }
}
