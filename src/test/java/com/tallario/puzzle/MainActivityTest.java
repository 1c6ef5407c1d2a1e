/*
 * Robolectric tests that drive MainActivity through its menu, touch events and activity results,
 * then check the pixels of the shown bitmap, the TilesManager order and the dialogs it opens. Each
 * test launches the activity from the manifest's launch intent, and the helpers idle the paused
 * main looper after every click or swipe so that posted work lands before the asserts.
 * ShadowPausedAsyncTask.overrideExecutor sets when background tasks run: Runnable::run runs them
 * at once on the calling thread, while a list's add holds them until the test runs them.
 * PhoneProvider stands in for the media store and the Photos app, and each test fills its static
 * maps or camera shot before picking.
 */
package com.tallario.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Authority under which startWithPhone registers PhoneProvider; it is also used to build URIs
     * that are read as streams.
     */
    private static final String PHOTOS = "com.google.android.apps.photos.content";

    /** Starts the launcher activity that the manifest names, as the host does. */
    private static ActivityController<? extends Activity> launch() throws Exception {
        // Asks the package manager for the launch intent it derives from the manifest, loads that
        // component's class, and takes the activity through create, start, resume and visible with
        // setup().
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup();
    }

    private static MainActivity start() throws Exception {
        // The cast makes the test fail with a ClassCastException if the manifest's launcher is not
        // MainActivity.
        return (MainActivity) launch().get();
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, including AsyncTask results posted
        // back to it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(MainActivity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    private static Bitmap shown(MainActivity activity) {
        // Assumes the ImageView holds a BitmapDrawable; any other drawable throws a
        // ClassCastException.
        ImageView imageView = activity.findViewById(R.id.imageView1);
        return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    }

    private static int blackPixels(Bitmap bitmap) {
        // Copies the whole bitmap row by row, with a stride equal to its width, and counts only
        // pixels exactly equal to opaque black 0xFF000000.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int black = 0;
        for (int pixel : pixels) {
            if (pixel == Color.BLACK) {
                black++;
            }
        }
        return black;
    }

    @Test
    public void startsFromTheManifestWithTheBundledPicture() throws Exception {
        MainActivity activity = start();

        assertEquals(400, shown(activity).getWidth());
        assertEquals(600, shown(activity).getHeight());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());
        // Passes only if the manifest names AppTracker as the application class.
        assertTrue(activity.getApplication() instanceof AppTracker);
    }

    @Test
    public void shuffleShowsTheShuffledCopyWithOneBlackTile() throws Exception {
        MainActivity activity = start();
        // Runs the shuffle's AsyncTask inline, so it has finished by the time click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        click(activity, R.id.shuffle_image_action);

        assertFalse(TilesManager.getInstance().areTilesOrdered());
        // The blank of a 3x3 grid runs to the edge: x 266..399, y 400..599.
        assertEquals(134 * 200, blackPixels(shown(activity)));
        // The progress bar is hidden again once the shuffle task is done.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());
    }

    @Test
    public void levelChoiceSetsTheGridOfTheNextShuffle() throws Exception {
        MainActivity activity = start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        click(activity, R.id.set_game_level_action);
        AlertDialog levelDialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 is the level whose blank tile is 80x120 pixels, that is 400/5 by 600/5, a 5x5
        // grid.
        shadowOf(levelDialog).clickOnItem(2);
        click(activity, R.id.shuffle_image_action);

        assertFalse(levelDialog.isShowing());
        assertEquals(80 * 120, blackPixels(shown(activity)));

        // A level chosen during the game leaves its 5x5 grid: a swipe moves the blank one 80x120
        // tile, down from the top row, else up.
        Bitmap game = shown(activity);
        int blank = 0;
        // Tile index blank maps to column blank%5 and row blank/5, and the +5 offset samples just
        // inside its top-left corner; for blank 7 that is pixel (165, 125).
        while (game.getPixel(80 * (blank % 5) + 5, 120 * (blank / 5) + 5) != Color.BLACK) {
            blank++;
        }
        click(activity, R.id.set_game_level_action);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // With blank 2, dy is -150; the tile below slides up into the blank, so the blank lands at
        // x 160 and y 120.
        swipe(activity.findViewById(R.id.imageView1), 0, blank < 5 ? -150 : 150);
        int x = 80 * (blank % 5);
        int y = 120 * (blank / 5 + (blank < 5 ? 1 : -1));
        // These read game, the bitmap captured before the swipe, so they pass only if a move
        // redraws that same bitmap in place; the two probes sit at opposite corners inside the new
        // blank tile.
        assertEquals(Color.BLACK, game.getPixel(x + 5, y + 5));
        assertEquals(Color.BLACK, game.getPixel(x + 75, y + 115));
    }

    private static void swipe(View view, float dx, float dy) {
        // All three events share the down time t and are 20 ms apart; the move sits halfway
        // between the start point (200, 300) and the end point.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE,
                200 + dx / 2, 300 + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP,
                200 + dx, 300 + dy, 0));
        // Lets results posted by the swipe's background work update the view.
        idle();
    }

    @Test
    public void swipesSlideTilesIntoTheBlankUntilSolved() throws Exception {
        MainActivity activity = start();
        View imageView = activity.findViewById(R.id.imageView1);
        Bitmap original = shown(activity);

        // Before any shuffle a swipe does nothing.
        swipe(imageView, 0, 150);
        // assertSame checks that the drawable's bitmap object itself was not replaced.
        assertSame(original, shown(activity));

        // The shuffle's own moves are held back, so the game starts solved, blank bottom-right.
        List<Runnable> heldShuffle = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(heldShuffle::add);
        click(activity, R.id.shuffle_image_action);
        // Later swipes run their tasks inline again, while the held shuffle runnables are never
        // run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // Menu actions are ignored while the shuffle runs.
        click(activity, R.id.set_game_level_action);
        // No dialog has been shown at all in this test, so the level action was ignored.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // No tile lies right of or below the blank: these change nothing and count no move.
        swipe(imageView, -150, 0);
        swipe(imageView, 0, -150);
        // Both edge swipes left the tiles in order.
        assertTrue(TilesManager.getInstance().areTilesOrdered());

        // Down: the tile above slides into the blank, which moves up a row. A right swipe made
        // before that swap ran names the old blank, so it is dropped and not counted.
        List<Runnable> heldSwipes = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(heldSwipes::add);
        swipe(imageView, 0, 150);
        swipe(imageView, 150, 0);
        // Both held swipe tasks run in order after the executor is set back to inline, so any task
        // they start also runs at once; idle then delivers their results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        heldSwipes.forEach(Runnable::run);
        idle();
        Bitmap game = shown(activity);
        // In the 3x3 grid, (300, 300) lies in column 2, row 1 (y 200..399), and (300, 500) lies in
        // row 2, the old blank.
        assertEquals(Color.BLACK, game.getPixel(300, 300));
        assertNotEquals(Color.BLACK, game.getPixel(300, 500));
        assertFalse(TilesManager.getInstance().areTilesOrdered());

        // Up: it slides back, which solves the puzzle.
        swipe(imageView, 0, -150);
        // The two moves are the held down swipe and this up swipe; the edge swipes and the dropped
        // right swipe are not counted, and nothing here advances the Robolectric clock, so the
        // time shown is 0 seconds.
        assertEquals("Puzzle solved in 0 seconds with 2 moves!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Solving shows the original bitmap object again, not a copy of it.
        assertSame(original, shown(activity));

        // Swipes stop until the next shuffle.
        swipe(imageView, 0, 150);
        // The old game bitmap still has its blank in row 2, so the down swipe moved nothing.
        assertEquals(Color.BLACK, game.getPixel(300, 500));
    }

    @Test
    public void completedDialogTellsSecondsUnderAMinuteAndWholeMinutesFromOne() throws Exception {
        MainActivity activity = start();

        // The constructor takes moves, then milliseconds: 59999 ms truncates to 59 seconds, and
        // 179999 ms (2.99 minutes) truncates to 2 whole minutes.
        new PuzzleCompleteDialog(7, 59999L).show(activity.getFragmentManager(), "seconds");
        idle();
        assertEquals("Puzzle solved in 59 seconds with 7 moves!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        new PuzzleCompleteDialog(7, 179999L).show(activity.getFragmentManager(), "minutes");
        idle();
        assertEquals("Puzzle solved in 2 minutes with 7 moves!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void completedDialogKeepsItsValuesWhenThePhoneTurns() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        new PuzzleCompleteDialog(7, 179999L).show(controller.get().getFragmentManager(), "WON");
        idle();

        // The framework re-creates the fragment after recreate, so the message must be rebuilt
        // from saved state and not from the constructor call above.
        controller.recreate();
        idle();

        DialogFragment dialog =
                (DialogFragment) controller.get().getFragmentManager().findFragmentByTag("WON");
        assertEquals("Puzzle solved in 2 minutes with 7 moves!",
                shadowOf((AlertDialog) dialog.getDialog()).getMessage().toString());
    }

    /**
     * Plays the phone's media store, camera and Photos app: a row's DATA is its file, a row
     * inserted for the camera gets the camera's shot, and a stream is read from its file.
     */
    public static class PhoneProvider extends ContentProvider {
        /**
         * Maps a URI to the file path returned as the only value of every query row; an unknown
         * URI yields a null value, and that one-value row fits only a one-column projection.
         */
        static final Map<Uri, String> paths = new HashMap<Uri, String>();
        static final Map<Uri, File> streams = new HashMap<Uri, File>();
        /**
         * Must be set before the camera action, because insert reads its path.
         */
        static File cameraShot;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { paths.get(uri) });
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri row = Uri.withAppendedPath(uri, "42");
            paths.put(row, cameraShot.getPath());
            return row;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the file mapped to the URI read-only, for callers that read the picture as a
            // stream.
            return ParcelFileDescriptor.open(streams.get(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static File picture(int rgb) throws IOException {
        // At 800x1200 the picture has the same 2:3 shape as the 400x600 view, so the gallery test
        // checks that it is scaled down. PNG is lossless and TYPE_INT_RGB decodes as opaque, so
        // 0xFF0000 reads back exactly as Color.RED.
        BufferedImage image = new BufferedImage(800, 1200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 800; x++) {
            for (int y = 0; y < 1200; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        File file = File.createTempFile("picture", ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    private static MainActivity startWithPhone() throws Exception {
        // Registers PhoneProvider under the media store's authority and under the Photos
        // authority.
        Robolectric.setupContentProvider(PhoneProvider.class, "media");
        Robolectric.setupContentProvider(PhoneProvider.class, PHOTOS);
        // Set before start, so that loading tasks started from results also run inline.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return start();
    }

    private static void pick(MainActivity activity, Uri picked) {
        click(activity, R.id.load_from_gallery_action);
        // Takes the picker intent the menu action started, then hands the activity an OK result
        // whose data is the picked URI.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
    }

    @Test
    public void galleryPictureIsShownAt400x600WithItsOwnPixels() throws Exception {
        MainActivity activity = startWithPhone();
        Uri picked = Uri.parse("content://media/external/images/media/1");
        // Only a path is registered, so the picture must be loaded through the DATA column.
        PhoneProvider.paths.put(picked, picture(0xFF0000).getPath());

        pick(activity, picked);

        assertEquals(400, shown(activity).getWidth());
        assertEquals(600, shown(activity).getHeight());
        assertEquals(Color.RED, shown(activity).getPixel(200, 300));
    }

    @Test
    public void photosPictureIsShownFromItsStream() throws Exception {
        MainActivity activity = startWithPhone();
        Uri picked = Uri.parse("content://" + PHOTOS + "/7");
        // Only a stream is registered, so the Photos URI must be read through openFile.
        PhoneProvider.streams.put(picked, picture(0x0000FF));

        pick(activity, picked);

        assertEquals(Color.BLUE, shown(activity).getPixel(200, 300));
    }

    @Test
    public void uriWithNoFileOutsidePhotosIsIgnored() throws Exception {
        MainActivity activity = startWithPhone();
        Bitmap before = shown(activity);

        // This URI has no path entry and is not under the Photos authority, so the shown bitmap
        // stays the same object.
        pick(activity, Uri.parse("content://media/external/images/media/2"));

        assertSame(before, shown(activity));
    }

    @Test
    public void cameraPictureIsShownFromTheInsertedRow() throws Exception {
        MainActivity activity = startWithPhone();
        PhoneProvider.cameraShot = picture(0x00FF00);

        click(activity, R.id.load_from_camera_action);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals(Uri.parse("content://media/external/images/media/42"),
                camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The result carries no data, so the picture must come from the row the app inserted
        // before starting the camera.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        idle();

        assertEquals(Color.GREEN, shown(activity).getPixel(200, 300));
    }
}
