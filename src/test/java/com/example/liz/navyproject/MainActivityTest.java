/*
 * Drives MainActivity under Robolectric through capturing a picture, recording a voice note,
 * resetting, showing server info and submitting to a depot server. Each test builds a fresh
 * activity after creating the public Pictures directory and registering a provider under the
 * "media" authority. Tests that submit first start a separate JVM running
 * stubs/PerforceStandIn.java over a temporary depot directory, then save its port through
 * PreferenceActivityTest.saveSettings. The camera and recorder are played by helpers that write
 * the files the app expects, and awaitResult idles the main looper until the background work
 * changes textView. Submitted revisions are read back from the depot directory and compared byte
 * for byte with the local files, and @After kills the server process.
 */
package com.example.liz.navyproject;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Plays the phone's MediaStore provider, which hands a camera's file:// output on (see NOTES.md). */
    public static class MediaProvider extends ContentProvider {
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle answer = new Bundle();
            answer.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return answer;
        }
        /**
         * Returning true lets the provider count as loaded; the other operations return null or 0,
         * so call() is the only one that carries data.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Stays null in tests that never call startStandIn, which is why stopStandIn checks it before
     * destroying.
     */
    private Process standIn;
    /**
     * Root handed to the server process; revisions appear below it only after a successful submit,
     * which inDepot and the last test rely on.
     */
    private File depot;
    /**
     * Kept as "localhost:N" so a later test can save new settings against the same server.
     */
    private String port;

    @Before
    public void openOnAPhone() {
        // Created before the activity is set up, so the directory exists before anything is
        // written below it.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // "media" is the authority MediaStore's content Uris use, so the app's provider calls
        // reach MediaProvider; it must be registered before the activity is built.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // setup() runs the activity through create, start and resume; the controller is kept so
        // takePicture can recreate the activity later.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopStandIn() {
        // The server's accept loop never ends on its own, so without destroy each test would leave
        // a JVM running.
        if (standIn != null) standIn.destroy();
    }

    /** Starts stubs/PerforceStandIn.java on a free loopback port and points the settings at it. */
    private void startStandIn(String settingsPassword, String... serverPassword) throws Exception {
        depot = Files.createTempDirectory("depot").toFile();
        // Runs the single source file with this JVM's own launcher; the path is relative, so tests
        // must run from the project root, and port "0" lets the OS choose a free one.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/PerforceStandIn.java", "0", depot.getPath());
        // No serverPassword means the server runs without a password and skips its login checks;
        // one value becomes its third argument, as in startStandIn("wrong", "secret").
        builder.command().addAll(Arrays.asList(serverPassword));
        // Stderr is inherited so server stack traces show in the test output, while stdout stays
        // piped for the port line.
        standIn = builder.redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
        port = "localhost:" + line.substring(line.lastIndexOf(':') + 1);
        PreferenceActivityTest.saveSettings(port, "liz", settingsPassword, "//depot/navy-project");
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Plays the camera: writes a JPEG where the app asked and returns RESULT_OK, to a new activity if the old
     *  one was recreated meanwhile. Robolectric's MediaStore reads no file, so it is told the picture's size. */
    private File takePicture(int color, boolean recreate) throws Exception {
        // The click is expected to start an image-capture intent; getNextStartedActivity removes
        // it from the queue so the next call sees only later starts.
        view(R.id.fab_pic).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // getPath works only because the app's output Uri names a local file.
        File photo = new File(output.getPath());
        // Only pixel (0,0) takes the colour; the rest of the 1024×768 image stays black.
        BufferedImage image = new BufferedImage(1024, 768, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, color);
        ImageIO.write(image, "jpg", photo);
        // Without this hint the decoded bitmap would not have the 1024×768 size the scaling
        // assertions depend on.
        ShadowBitmapFactory.provideWidthAndHeightHints(output, 1024, 768);
        // Recreating mimics the activity being destroyed while the camera is open; the result then
        // goes to the new instance, and the later submit checks that the capture survived.
        if (recreate) activity = controller.recreate().get();
        // Data is null, so the app has to use the output Uri it chose rather than anything
        // returned by the camera.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        return photo;
    }

    /** Records a voice note; Robolectric's recorder writes no file, so the test writes what it would have. */
    private File recordVoiceNote() throws Exception {
        view(R.id.fab_speak).performClick();
        assertEquals("Recording...", text(R.id.textView));
        assertEquals(View.VISIBLE, view(R.id.fab_speak_save).getVisibility());
        view(R.id.fab_speak_save).performClick();
        // The saved file's name is read from textView2, so this expects the app to show that name
        // there after saving.
        File audio = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "NavyProject/" + text(R.id.textView2));
        // These bytes are what inDepot later compares against the depot copy.
        Files.write(audio.toPath(), "#!AMR\n voice".getBytes());
        return audio;
    }

    /** P4Task runs on a background thread and ends by setting textView: idle the main looper until it does. */
    private String awaitResult(String before) throws Exception {
        // Polls every 50 ms for up to 30 s; on timeout it returns the unchanged text, so a hang
        // shows up as a failed assertion instead of an exception.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            // Idling runs the main-thread work posted from the background thread, which is where
            // textView gets its new text.
            shadowOf(Looper.getMainLooper()).idle();
            // Stops at the first change from before, so a result identical to before would only
            // end at the timeout.
            if (!text(R.id.textView).equals(before)) break;
        }
        return text(R.id.textView);
    }

    private byte[] inDepot(File local, int rev) throws Exception {
        // The folder is the name before the first '-': "123-pic.jpg" is read from
        // depot/navy-project/123/123-pic.jpg#1; the server drops the leading "//" of the depot
        // path.
        String ts = local.getName().substring(0, local.getName().indexOf('-'));
        return Files.readAllBytes(new File(depot, "depot/navy-project/" + ts + "/" + local.getName() + "#" + rev).toPath());
    }

    @Test
    public void mainScreenOpensWithToolbarMenuAndNoAudio() {
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly three toolbar items are expected, so adding or removing a menu item breaks this
        // test.
        assertEquals(3, ((Toolbar) view(R.id.toolbar)).getMenu().size());
        assertEquals("No Audio Recorded", text(R.id.textView2));
    }

    @Test
    public void pictureShowsScaledTo512PixelsWide() throws Exception {
        // The digits-then-"-pic.jpg" form is what inDepot splits on.
        assertTrue(takePicture(0x336699, false).getName().matches("\\d+-pic\\.jpg"));
        Bitmap shown = ((BitmapDrawable) ((ImageView) view(R.id.imageView)).getDrawable()).getBitmap();
        // The 1024×768 hint is expected to be halved to 512×384, keeping the 4:3 ratio.
        assertEquals(512, shown.getWidth());
        assertEquals(384, shown.getHeight());
        assertEquals("Picture Saved", text(R.id.textView));
    }

    @Test
    public void voiceNoteIsSavedUnderThePicturesTimestamp() throws Exception {
        File photo = takePicture(0x336699, false);
        // "123-pic.jpg" must pair with "123-audio.3gp", so both land in the same timestamp folder
        // in the depot.
        assertEquals(photo.getName().replace("pic.jpg", "audio.3gp"), recordVoiceNote().getName());
        assertEquals("Audio File Saved", text(R.id.textView));
        assertEquals(View.VISIBLE, view(R.id.fab_speak).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.fab_speak_save).getVisibility());
    }

    @Test
    public void resetForgetsTheCaptureSoSubmitAsksForANewOne() throws Exception {
        takePicture(0x336699, false);
        recordVoiceNote();
        view(R.id.resetButton).performClick();
        // No server is running on localhost:1666, so the check that follows must fail before any
        // connection is tried.
        PreferenceActivityTest.saveSettings("localhost:1666", "liz", "", "//depot/navy-project");
        assertFalse(((ImageView) view(R.id.imageView)).getDrawable() instanceof BitmapDrawable);
        assertEquals("", text(R.id.textView));
        assertEquals("No Audio Recorded", text(R.id.textView2));
        assertEquals(View.INVISIBLE, view(R.id.resetButton).getVisibility());

        view(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The snackbar's text view comes from the design support library, not from this app's
        // layouts.
        assertEquals("Take a picture or record audio first.", text(android.support.design.R.id.snackbar_text));
        assertEquals(View.INVISIBLE, view(R.id.progressBar).getVisibility());
    }

    @Test
    public void submitSendsPictureAndVoiceNoteAsOneChangeThenNewRevisions() throws Exception {
        // The settings and the server share one password, so the login exchange succeeds.
        startStandIn("secret", "secret");
        File photo = takePicture(0x336699, false);
        File audio = recordVoiceNote();
        view(R.id.fab).performClick();
        // Checked before awaitResult idles the looper, so the bar must already be showing when the
        // click returns.
        assertEquals(View.VISIBLE, view(R.id.progressBar).getVisibility());
        String result = awaitResult("Audio File Saved");
        // The server numbers changes from 1 in each new process, so the first submit is change 1.
        assertTrue(result, result.startsWith("INFO: Submitted as change 1\nFILES:"));
        assertTrue(result, result.contains("/" + photo.getName() + "#1"));
        assertEquals(View.INVISIBLE, view(R.id.progressBar).getVisibility());
        assertTrue(((CheckBox) view(R.id.checkBox)).isChecked());
        assertTrue(((CheckBox) view(R.id.checkBox2)).isChecked());
        assertEquals(View.VISIBLE, view(R.id.resetButton).getVisibility());
        // Both files must arrive byte for byte as revision #1 of their depot paths.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), inDepot(photo, 1));
        assertArrayEquals(Files.readAllBytes(audio.toPath()), inDepot(audio, 1));

        // The second capture runs across a recreation; inDepot(photo, 2) then looks up the first
        // picture's name at revision 2, so the test expects the same file to be reused and
        // submitted as its next revision.
        takePicture(0xcc3300, true);
        view(R.id.fab).performClick();
        assertTrue(awaitResult("Picture Saved").startsWith("INFO: Submitted as change 2"));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), inDepot(photo, 2));
    }

    @Test
    public void serverInfoShowsVersionPortAndUser() throws Exception {
        // Without a server password, info needs no login exchange.
        startStandIn("");
        shadowOf(activity).clickMenuItem(R.id.info_settings);
        // Waits from "", so textView is assumed empty after setup.
        String info = awaitResult("");
        assertTrue(info, info.matches("Version: \\S+/2024\\.1/\\S+\nP4PORT: 127\\.0\\.0\\.1:\\d+\nP4USER: liz"));
    }

    @Test
    public void wrongPasswordOrBlankDepotPathShowsTheErrorAndSubmitsNothing() throws Exception {
        // The settings password differs from the server's, so login fails with "Password
        // invalid.".
        startStandIn("wrong", "secret");
        takePicture(0x336699, false);
        view(R.id.fab).performClick();
        assertTrue(awaitResult("Picture Saved").contains("Password invalid."));

        PreferenceActivityTest.saveSettings(port, "liz", "secret", "");
        view(R.id.fab).performClick();
        // Waits for any change from the current error text; the expected result is that the
        // exception name is shown in textView.
        assertTrue(awaitResult(text(R.id.textView)).contains("StringIndexOutOfBoundsException"));
        // The server writes under its root only when a submit succeeds, so an empty depot shows
        // that neither attempt stored anything.
        assertEquals(0, depot.list().length);
        assertEquals(View.INVISIBLE, view(R.id.resetButton).getVisibility());
    }
}
