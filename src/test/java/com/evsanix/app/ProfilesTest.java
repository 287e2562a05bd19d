/*
 * Drives ProfileActivity's picker through AppScreen, with a playlist source already saved and the
 * licence allowed. Choosing a profile starts MainActivity and records its id, and a kids profile
 * needs a PIN of 4 to 8 digits to open. A profile photo can come from a picked file or from a
 * phone through a short code, and photo import is also checked on a JPEG carrying an EXIF
 * orientation. Each test reads the stored profiles back through Profiles, and the dialog helpers
 * act on whichever dialog was shown last.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** ProfileActivity's picker once a source is saved; it sits behind the licence gate (bash stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp")
public class ProfilesTest {
    /** A 2x2 PNG. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==";
    private final AppScreen screen = new AppScreen();
    private ProfileActivity picker;

    @Before
    public void openPicker() {
        // A stored source keeps the picker on screen; with nothing set up it would finish and open
        // MainActivity, as StartJobsTest's splash case shows.
        Profiles.raw(screen.context).edit().putString("playlist_url", AppScreen.SOURCE).apply();
        picker = screen.open(ProfileActivity.class, new Intent(screen.context, ProfileActivity.class));
        screen.allowLicence();
        // Waits for the picker's heading and then checks that the block screen is gone, so every
        // test starts on an unlocked picker.
        screen.await(() -> screen.find("Quem está assistindo?") != null);
        assertNull(screen.tagged("license_block_screen"));
    }

    @After
    public void close() {
        screen.close();
    }

    /**
     * Gives the most recently shown dialog, so it must be called right after the click that opens
     * the dialog wanted.
     */
    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private EditText field(String label) {
        return (EditText) screen.find(label);
    }

    private JSONObject profile(int index) {
        return Profiles.list(Profiles.raw(screen.context)).optJSONObject(index);
    }

    /**
     * Idling after the click lets the dialog's save and close take effect before the next
     * assertion reads them.
     */
    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        screen.idle();
    }

    @Test
    public void thePickerEntersTheChosenProfile() {
        assertNotNull(screen.find("Adicionar perfil"));
        screen.click("Principal");
        // The built-in profile opens without a PIN and stores default as the current id.
        assertEquals(MainActivity.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
        assertEquals("default", Profiles.id(Profiles.raw(screen.context)));
    }

    @Test
    public void createsAKidsProfileWithAnAvatarThatItsPinOpens() {
        screen.click("Adicionar perfil");
        AlertDialog editor = dialog();
        field("Nome do perfil").setText("Bia");
        EditText pin = field("PIN de 4 a 8 números");
        screen.click("Perfil Kids");
        screen.click("Escolher avatar");
        screen.click("Avatar 3");
        // The first save has no PIN, so the editor stays open and flags the field; the avatar
        // labelled 3 is stored as index 2.
        press(editor, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Use um PIN de 4 a 8 números", pin.getError().toString());
        pin.setText("2468");
        press(editor, AlertDialog.BUTTON_POSITIVE);
        // Index 1 is the new profile, after the default one at index 0.
        JSONObject bia = profile(1);
        assertTrue(bia.optBoolean("kids"));
        assertEquals(2, bia.optInt("avatar"));

        screen.click("Bia");
        AlertDialog gate = dialog();
        // A wrong PIN starts nothing; only the PIN set at creation opens MainActivity and makes
        // Bia's id current.
        field("PIN de Bia").setText("1111");
        press(gate, AlertDialog.BUTTON_POSITIVE);
        assertNull(shadowOf(picker).getNextStartedActivity());
        field("PIN de Bia").setText("2468");
        press(gate, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(shadowOf(picker).getNextStartedActivity());
        assertEquals(bia.optString("id"), Profiles.id(Profiles.raw(screen.context)));
    }

    @Test
    public void editsAProfileWithAPhotoFromAFile() throws Exception {
        screen.click("Gerenciar perfis");
        screen.click("Editar");
        AlertDialog editor = dialog();
        field("Nome do perfil").setText("Casa");
        screen.click("Enviar minha foto");
        // The photo button asks for a document, and the test answers that request with a PNG
        // written to the cache directory.
        Intent open = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        File png = new File(picker.getCacheDir(), "foto.png");
        Files.write(png.toPath(), Base64.getDecoder().decode(PNG));
        shadowOf(picker).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        press(editor, AlertDialog.BUTTON_POSITIVE);
        JSONObject edited = profile(0);
        assertEquals("Casa", edited.optString("name"));
        // The stored photo value is a name relative to the files directory that points at the
        // imported copy.
        assertTrue(new File(picker.getFilesDir(), edited.optString("photo")).isFile());
        assertFalse(editor.isShowing());
        assertNotNull(screen.find("Casa"));
    }

    /** A front-camera JPEG tagged "transpose" (EXIF orientation 5) is saved with its rows as columns. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTransposedPhotoIsSavedUpright() throws Exception {
        Bitmap wide = Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.RED);
        Canvas right = new Canvas(wide);
        right.clipRect(16, 0, 32, 16);
        right.drawColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        wide.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        byte[] plain = jpeg.toByteArray();
        // An APP1 segment right after the start marker: Exif, big-endian TIFF, one IFD entry 0x0112 = 5.
        byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 5, 0, 0, 0, 0, 0, 0};
        File photo = new File(picker.getCacheDir(), "frontal.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            out.write(plain, 0, 2);
            out.write(exif);
            out.write(plain, 2, plain.length - 2);
        }
        Bitmap saved = BitmapFactory.decodeFile(new File(picker.getFilesDir(), picker.importPhoto(Uri.fromFile(photo))).getPath());
        // The 32x16 source, red on its left half and blue on its right, must come out 16x32 with
        // red on top and blue below, since a transpose turns each source column into a row.
        assertEquals(16, saved.getWidth());
        assertEquals(32, saved.getHeight());
        assertEquals(Color.RED, nearest(saved.getPixel(8, 4)));
        assertEquals(Color.BLUE, nearest(saved.getPixel(8, 28)));
    }

    /**
     * JPEG compression shifts the exact colours, so each pixel is classed by whichever of its red
     * and blue channels is larger.
     */
    private static int nearest(int pixel) {
        return Color.red(pixel) > Color.blue(pixel) ? Color.RED : Color.BLUE;
    }

    @Test
    public void editsAProfileWithAPhotoSentFromThePhone() throws Exception {
        Profiles.raw(screen.context).edit().putString("access_code", "DEMO2024").apply();
        screen.click("Gerenciar perfis");
        screen.click("Editar");
        AlertDialog editor = dialog();
        screen.click("Enviar foto pelo celular");
        screen.await(() -> dialog() != editor);
        String message = ((TextView) screen.find("Código: ")).getText().toString();
        // The code is taken as the six characters after the label; the offset is 8 because
        // "Código: " is eight characters long.
        String code = message.substring(message.indexOf("Código: ") + 8).substring(0, 6);
        // The phone's step through the stand-in: an unknown code is refused, the shown one takes the photo.
        assertEquals(404, photos("/perfil-foto?code=000000", Base64.getDecoder().decode(PNG)));
        assertEquals(200, photos("/perfil-foto?code=" + code, Base64.getDecoder().decode(PNG)));
        // A GET on the API path with a wrong secret is refused with 403.
        assertEquals(403, photos("/api/profile-photo?code=" + code + "&secret=errado", null));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Confirming the code dialog fetches the photo in the background, and the editor is saved
        // only once pendingPhoto holds it.
        screen.await(() -> !picker.pendingPhoto.isEmpty());
        press(editor, AlertDialog.BUTTON_POSITIVE);
        JSONObject edited = profile(0);
        screen.click("Voltar");
        // The tile tagged with the profile's id holds the avatar image as its first child's first
        // child, and that bitmap must be decoded from the stored photo file.
        ImageView face = (ImageView) ((ViewGroup) ((ViewGroup) screen.tagged("tv_profile_" + edited.optString("id"))).getChildAt(0)).getChildAt(0);
        assertEquals(new File(picker.getFilesDir(), edited.optString("photo")).getPath(),
                shadowOf(((BitmapDrawable) face.getDrawable()).getBitmap()).getCreatedFromPath());
    }

    /** The status code that stubs/panel's photos.example answers, to a POST of the body or a GET. */
    private static int photos(String path, byte[] body) throws Exception {
        // With a body, setDoOutput turns the request into a POST; without one it stays a GET. Only
        // the response code is read.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://photos.example" + path).openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
        }
        return connection.getResponseCode();
    }
}
