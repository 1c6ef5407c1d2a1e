/*
 * Runs a sliding-tile puzzle on a picture that is scaled, cut into a 3x3, 4x4 or 5x5 grid,
 * numbered, and shuffled by moving a black blank tile. The picture comes from a bundled drawable,
 * the gallery, a Photos or Picasa content Uri, or the camera. Background tasks decode it, rotate
 * it by its EXIF orientation and scale it into originalBitmap. A new game copies originalBitmap
 * into mutableBitmap, blackens the bottom-right tile, registers every tile with the TilesManager
 * singleton, then runs ten background tasks of random blank moves. Each swipe starts a
 * SwapTilesTask, which trades the blank with a neighbour under a lock on the bitmap, updates
 * movementTile and the tile values, and ends the game when TilesManager reports the tiles ordered.
 * Tile positions are pixel coordinates of a tile's top-left corner, derived from the bitmap size
 * and divisions.
 */
package com.tallario.puzzle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Random;

/**
 * Owns all game state. The nested AsyncTask classes are inner classes, so they read and write its
 * fields directly, such as movementTile, divisions, playing and originalBitmap.
 */
public class MainActivity extends Activity {

    /**
     * Static, so the count outlives this instance. initializeImage resets it, and SwapTilesTask
     * raises it once per accepted swap and reads it when the puzzle is solved.
     */
    private static int userMoves = 0;
    /**
     * Start of the current game in milliseconds, set by initializeImage. The completion time is
     * the difference from it.
     */
    private static long time;
    /**
     * Indexes into the level dialog's item array, which the click listener maps back to 3, 4 or 5
     * divisions.
     */
    private static final int LEVEL_3x3 = 0;
    private static final int LEVEL_4x4 = 1;
    private static final int LEVEL_5x5 = 2;
    /**
     * Uri prefixes for images that have no DATA file path; onActivityResult reads these through a
     * content stream instead.
     */
    private static final String PICASA =
            "content://com.android.gallery3d.provider";
    private static final String GOOGLE_PHOTOS =
            "content://com.google.android.apps.photos.content";

    // Set primary scale dimensions
    private static final int SCALED_WIDTH = 400;
    private static final int SCALED_HEIGHT = 600;

    /**
     * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
     */
    private static final int RESULT_LOAD_IMAGE = 1;
    private static final int RESULT_LOAD_IMAGE_FROM_CAMERA = 2;

    /**
     * Draws the tile numbers onto mutableBitmap. It is recreated each time a new game starts.
     */
    private Canvas canvas;
    /**
     * Tiles per row and per column of the running game. Tile width and height are the bitmap size
     * divided by it, so every swipe, swap and shuffle reads it.
     */
    private int divisions = 3;
    // The level dialog's choice. initializeImage makes it the grid of the next game.
    private int selectedDivisions = 3;
    /**
     * True from the start of a shuffle until the puzzle is solved or a new picture loads. Swipes
     * do nothing while it is false.
     */
    private boolean playing;
    /**
     * Pixel position of the top-left corner of the black blank tile. The object is final and
     * mutated in place, so the swipe listener and both task types see the same position.
     */
    private final Point movementTile = new Point();
    private final TilesManager tileManager = TilesManager.getInstance();
    /**
     * Unshuffled picture, scaled with the 400x600 target. Each new game copies it, and the solved
     * screen shows it again.
     */
    private Bitmap originalBitmap;
    /**
     * Board being played. The tasks lock on it while they swap its pixels.
     */
    private Bitmap mutableBitmap;
    /**
     * Kept in a field so the click listener can dismiss the dialog once a level is picked.
     */
    private AlertDialog levelDialog;
    /**
     * Location created for the camera to write to, read back when the capture result arrives.
     */
    private Uri imageUri;
    /**
     * Set while the shuffle runs. onOptionsItemSelected ignores every menu item until the task
     * started with index 10 clears it.
     */
    private boolean isImageInitializing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Hidden until a decode or a shuffle starts.
        ProgressBar progressBar = findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.INVISIBLE);

        final ImageView imageView = findViewById(R.id.imageView1);

        // Default picture, so a game can start before any image is chosen.
        originalBitmap = BitmapOperations.scaleBitmap(BitmapFactory.decodeResource(
                        this.getResources(), R.drawable.arco_cabo), SCALED_WIDTH, SCALED_HEIGHT);
        imageView.setImageBitmap(originalBitmap);

        // Look up the AdView as a resource and load a request.
        AdView adView = findViewById(R.id.adView);
        // Requests from the emulator and the listed devices receive test ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("775688F6892DE547178D537AA273C8D7")
                .addTestDevice("2FC604A89B3BE784B2285C823FA42A23")
                .addTestDevice("E9C10E4FEC5E825C294C9CD76B5A5F64")
                .build();

        adView.loadAd(adRequest);

        // Each swipe names the tile that slides into the blank: the blank offset by one tile
        // opposite to the swipe direction. SwapTilesTask swaps the two only if one of them is
        // still the blank when it runs.
        imageView.setOnTouchListener(new OnSwipeMotionListener(getBaseContext()) {

            // A swipe up slides the tile below the blank upward.
            public void onSwipeTop() {

                if (!playing) {
                    return;
                }

                // Must be within the boundaries of the image
                int yStart = movementTile.getY()
                        + mutableBitmap.getHeight() / divisions;

                // The 10-pixel margin absorbs any remainder of the integer tile size. With height
                // 600 and 4 divisions the tile height is 150 and the bottom row starts at 450.
                // Then 450 + 150 = 600 fails the test, so a blank on the bottom row takes no tile
                // from below.
                if (yStart < mutableBitmap.getHeight() - 10) {
                    SwapTilesTask task =
                        new SwapTilesTask(mutableBitmap, imageView,
                            movementTile.getX(), yStart,
                            movementTile.getX(), movementTile.getY(),
                            true);

                    task.execute("");
                }
            }

            // A swipe right slides the tile left of the blank to the right.
            public void onSwipeRight() {

                if (!playing) {
                    return;
                }

                // Must be within the boundaries of the image
                int xStart = movementTile.getX()
                        - mutableBitmap.getWidth() / divisions;

                // A blank in the first column gives a negative x, so the swipe is ignored.
                if (xStart >= 0) {
                    SwapTilesTask task =
                        new SwapTilesTask(mutableBitmap, imageView,
                            xStart, movementTile.getY(),
                            movementTile.getX(), movementTile.getY(),
                            true);

                    task.execute("");
                }
            }
            // Slides the tile right of the blank to the left. Here the blank is passed as the
            // start point and the tile as the swap point. SwapTilesTask works out which of the two
            // was the blank.
            public void onSwipeLeft() {

                if (!playing) {
                    return;
                }

                // Must be within the boundaries of the image
                int xStart = movementTile.getX()
                        + mutableBitmap.getWidth() / divisions;

                // With width 400 and 3 divisions a tile is 133 wide and the last column starts at
                // 400 * 2 / 3 = 266. Then 266 + 133 = 399 lies inside the bitmap but fails 399 <
                // 390, so nothing beyond the right edge is swapped.
                if (xStart < mutableBitmap.getWidth() - 10) {
                    SwapTilesTask task =
                        new SwapTilesTask(mutableBitmap, imageView,
                            movementTile.getX(), movementTile.getY(),
                            xStart, movementTile.getY(),
                            true);

                    task.execute("");
                }
            }

            // A swipe down slides the tile above the blank downward.
            public void onSwipeDown() {

                if (!playing) {
                    return;
                }

                // Must be within the boundaries of the image
                int yStart = movementTile.getY()
                        - mutableBitmap.getHeight() / divisions;

                // A blank in the top row gives a negative y, so the swipe is ignored.
                if (yStart >= 0) {
                    SwapTilesTask task =
                        new SwapTilesTask(mutableBitmap, imageView,
                            movementTile.getX(), yStart,
                            movementTile.getX(),
                            movementTile.getY(), true);

                    task.execute("");
                }
            }
        });

        // Get tracker.
        AppTracker app = (AppTracker) getApplication();
        app.getTracker(AppTracker.TrackerName.APP_TRACKER);
    }

    @Override
    public void onStart() {
      super.onStart();
      // Reports the activity start to Google Analytics, paired with the stop report in onStop.
      GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
      GoogleAnalytics.getInstance(this).reportActivityStop(this);
      super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The AdView is resumed and paused with the activity and destroyed with it. Each call is
        // skipped when the view is not found.
        AdView adView = this.findViewById(R.id.adView);
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        AdView adView = this.findViewById(R.id.adView);
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    /** Called before the activity is destroyed. */
    @Override
    public void onDestroy() {
    // Destroy the AdView.
        AdView adView = this.findViewById(R.id.adView);
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * The new selectedDivisions value only takes effect at the next initializeImage. A running
     * game keeps its current grid.
     */
    private void selectGameLevel() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

        // The array order must match the LEVEL_ constants, because the listener receives the
        // clicked index.
        final String[] LEVEL_ITEMS = new String[3];
        LEVEL_ITEMS[LEVEL_3x3] = getString(R.string.level_3x3);
        LEVEL_ITEMS[LEVEL_4x4] = getString(R.string.level_4x4);
        LEVEL_ITEMS[LEVEL_5x5] = getString(R.string.level_5x5);

        // Maps the clicked index to a grid size and closes the dialog. Passing -1 as the checked
        // item means no entry starts selected.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case LEVEL_3x3:
                        selectedDivisions = 3;
                        break;
                    case LEVEL_4x4:
                        selectedDivisions = 4;
                        break;
                    case LEVEL_5x5:
                        selectedDivisions = 5;
                        break;
                }
                levelDialog.dismiss();
            }
        };

        // Set the level choices
        builder.setSingleChoiceItems(LEVEL_ITEMS, -1, clickListener);

        // Create the alert dialog
        levelDialog = builder.create();

        // Show dialog
        levelDialog.show();
    }

    /**
     * Starts a new game from originalBitmap. The blank is painted before the labels, so its number
     * is drawn over black. The tiles are registered before the shuffle tasks swap their values.
     * Without a picture it only shows the error text.
     */
    private void initializeImage() {
        TextView textview = findViewById(R.id.textView1);

        // Check if there is an image
        if (originalBitmap != null) {
            textview.setVisibility(View.INVISIBLE);

            ImageView imageView = findViewById(R.id.imageView1);
            ProgressBar progressBar = findViewById(R.id.progressBar1);
            progressBar.setVisibility(View.VISIBLE);

            // Blocks the menu until the final shuffle task finishes.
            isImageInitializing = true;

            // Must come before initMovableTile and labelTiles, which derive every tile position
            // from divisions.
            divisions = selectedDivisions;

            // Set bitmap of new image
            mutableBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            // Get canvas
            canvas = new Canvas(mutableBitmap);

            // Initialize movable tile
            initMovableTile();

            // Label the tiles
            labelTiles();

            // Ten tasks each make divisions squared random blank moves: 9 each and 90 in total for
            // 3x3. Each task gets its index, so only the one started with 10 restores the view.
            InitializeImageTask task;
            for (int i = 1; i <= 10; i++) {
                // Execute swapping
                task = new InitializeImageTask(imageView, mutableBitmap);
                task.execute(i);
            }

            // Initialize time
            time = System.currentTimeMillis();
            // Initialize moves
            userMoves = 0;

            // Swipes are accepted from here, while shuffle tasks may still run. The lock on
            // mutableBitmap keeps a swipe's swap from interleaving with a shuffle move.
            playing = true;
        } else {
            textview.setText(R.string.no_img_error);
        }
    }

    /**
     * Places the blank at the bottom-right tile and paints it black. The fill runs to the bitmap
     * edges, so it covers any remainder pixels. On a 400x600 bitmap with 3 divisions it starts at
     * (266, 400) and blackens 134 by 200 pixels.
     */
    private void initMovableTile() {
        // Row and column of the last tile
        int tileRow = divisions - 1;
        int tileCol = divisions - 1;

        // Update position values
        movementTile.setX(mutableBitmap.getWidth() * tileCol / divisions);
        movementTile.setY(mutableBitmap.getHeight() * tileRow / divisions);

        // Mark square tile with black pixels
        for (int i = mutableBitmap.getWidth() * tileCol / divisions; i < mutableBitmap.getWidth(); i++) {
            for (int j = mutableBitmap.getHeight() * tileRow / divisions; j < mutableBitmap.getHeight(); j++) {
                mutableBitmap.setPixel(i, j, Color.BLACK);
            }
        }
    }

    /**
     * Registers each tile with TilesManager in row-major order, 0 to divisions squared minus 1,
     * and draws its 1-based number in red. Once all tiles are added it calls
     * generateOrderedString. For 3x3 on 400x600, order 4 is the tile at (133, 200), labelled 5,
     * with the text baseline starting at (199, 300).
     */
    private void labelTiles() {
        int order = 0;
        final Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        paint.setTextSize(20);

        Point p;
        int tilewidth = mutableBitmap.getWidth() / divisions;
        int tileheight = mutableBitmap.getHeight() / divisions;

        // Loop through all divisions and save their location
        for (int row = 0; row < divisions; row++) {
            for(int col = 0; col < divisions; col++) {
                p = new Point();
                p.setX(mutableBitmap.getWidth() * col / divisions);
                p.setY(mutableBitmap.getHeight() * row / divisions);

                // Save tile
                Tile tile = new Tile(p, order);
                tileManager.addTile(tile, order);

                // Write text
                canvas.drawText(String.format("%s", (order + 1)),
                        p.getX() + tilewidth / 2,
                        p.getY() + tileheight / 2,
                        paint);

                order++;
            }
        }

        // Generate ordered values
        tileManager.generateOrderedString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // While a shuffle runs every menu item is swallowed, so no new game, level or picture can
        // start over it.
        if (isImageInitializing) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.set_game_level_action:
                selectGameLevel();
                break;

            case R.id.shuffle_image_action:
                initializeImage();
                break;

            case R.id.load_from_gallery_action:
                loadImage();
                break;

            case R.id.load_from_camera_action:
                loadImageFromCamera();
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Opens the image picker on external media. The chosen Uri returns to onActivityResult under
     * RESULT_LOAD_IMAGE.
     */
    private void loadImage() {
        Intent i = new Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(i, RESULT_LOAD_IMAGE);
    }

    private void loadImageFromCamera() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "New Picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
        // Inserts an empty MediaStore image row first, so the camera has a Uri to write the full
        // picture to through EXTRA_OUTPUT. onActivityResult reads that Uri back from imageUri.
        imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, RESULT_LOAD_IMAGE_FROM_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check if it is resulting from picture being selected
        String picturePath;
        // A gallery pick is first resolved to a file path. If the provider has none, only Photos
        // and Picasa Uris are read as streams, and any other Uri leaves the current picture in
        // place.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {

            // Get the Image from data
            Uri selectedImage = data.getData();

            // Find file path
            picturePath = findPicturePath(selectedImage);
            // File belongs to the gallery
            if (picturePath != null) {
                // Load image
                loadImageFromGalleryOrCameraIntoView(picturePath);
            } else if (selectedImage != null) {
                // Get Uri
                picturePath = selectedImage.toString();
    
                // For Photos or Picasa
                if (picturePath.startsWith(GOOGLE_PHOTOS) || picturePath.startsWith(PICASA)) {
                    // From picasa or photos via selectedImage.getPath();
                    picturePath = selectedImage.getPath();
    
                    // Options are null because ScaleNonGalleryBitmapTask builds its own from the
                    // stream. The Uri path is no file: the task reads the EXIF from the stream too.
                    ScaleNonGalleryBitmapTask task =
                        new ScaleNonGalleryBitmapTask(picturePath, null, selectedImage);
                    task.execute("");
                }
            }
        } else if (requestCode == RESULT_LOAD_IMAGE_FROM_CAMERA && resultCode == RESULT_OK) {
            // The camera wrote to imageUri, so the path is looked up from it rather than from
            // data.
            picturePath = findPicturePath(imageUri);
            if (picturePath != null) {
                loadImageFromGalleryOrCameraIntoView(picturePath);
            }
            // The current game stops as soon as the camera returns, before the new picture
            // finishes decoding.
            playing = false;
            TextView textview = findViewById(R.id.textView1);
            textview.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns null for a null Uri, or when the query gives no row.
     */
    private String findPicturePath(Uri imageUri) {

        String picturePath = null;

        if (imageUri != null) {
            // Get the path of selected image
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            // Get the cursor
            Cursor cursor = getContentResolver().query(
                    imageUri, filePathColumn, null, null, null);

            // Move to first row
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Reads the DATA column of the first row, which holds the file path of the
                    // image.
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    picturePath = cursor.getString(columnIndex);
                }
                cursor.close();
            }
        }

        return picturePath;
    }

    /**
     * Decodes in two passes. The first pass reads only the image bounds, which
     * calculateInSampleSize uses with the ImageView size to pick a subsampling factor.
     * ScaleBitmapTask then decodes the full picture with that factor in the background.
     */
    private void loadImageFromGalleryOrCameraIntoView(String picturePath) {

        ImageView imageView = findViewById(R.id.imageView1);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picturePath, options);

        // Calculate inSampleSize
        options.inSampleSize = BitmapOperations.calculateInSampleSize(options,
                imageView.getWidth(), imageView.getHeight());

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        ScaleBitmapTask task = new ScaleBitmapTask(picturePath, options);
        task.execute("");
    }

    /**
     * Loads a picture file into originalBitmap in the background and shows it, without starting a
     * game. The player starts play with the shuffle action.
     */
    private class ScaleBitmapTask extends AsyncTask<String, Integer, String> {
        protected String filePath;
        protected BitmapFactory.Options options;

        public ScaleBitmapTask(String picturePath, BitmapFactory.Options op) {
            filePath = picturePath;
            options = op;
        }

        @Override
        protected void onPreExecute() {
            TextView textview = findViewById(R.id.textView1);
            textview.setVisibility(View.INVISIBLE);

            ProgressBar progressBar = findViewById(R.id.progressBar1);
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Any exception is swallowed and leaves originalBitmap as it was, so onPostExecute shows
         * the previous picture again. The orientation defaults to 0 when the file has no EXIF tag.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                // Get exif information from file to fix rotation problem
                ExifInterface exif = new ExifInterface(filePath);
                int orientation =
                    exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

                // Rotates before scaling, so the 400x600 target applies to the upright picture.
                originalBitmap = BitmapOperations.scaleBitmap(
                        BitmapOperations.rotateBitmap(
                            BitmapFactory.decodeFile(filePath, options),
                            orientation),
                        SCALED_WIDTH, SCALED_HEIGHT);
            } catch (Exception ex) {
            }
            return "";
        }

        /**
         * Runs on the UI thread after the decode, whether it succeeded or not.
         */
        @Override
        protected void onPostExecute(String s) {
            // Stop progress bar
            ProgressBar progressBar = findViewById(R.id.progressBar1);
            progressBar.setVisibility(View.INVISIBLE);

            ImageView imageView = findViewById(R.id.imageView1);
            TextView textview = findViewById(R.id.textView1);

            // Set image of picture selected
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageBitmap(originalBitmap);

            textview.setVisibility(View.INVISIBLE);

            // Stop playing
            playing = false;
        }
    }

    /**
     * Reads a content Uri that has no file path. Only the background step changes; onPreExecute
     * and onPostExecute come from ScaleBitmapTask.
     */
    private class ScaleNonGalleryBitmapTask extends ScaleBitmapTask {

        private Uri uri;

        public ScaleNonGalleryBitmapTask(String picturePath,
                BitmapFactory.Options op, Uri u) {
            super(picturePath, op);

            uri = u;
        }

        /**
         * Opens the Uri three times because each decode or EXIF read consumes its stream: once for
         * the bounds, once for the pixels and once for the orientation.
         */
        @Override
        protected String doInBackground(String... params) {
            // The view size feeds only the sample size calculation.
            ImageView imageView = findViewById(R.id.imageView1);

            try {
                InputStream is =
                    getContentResolver().openInputStream(uri);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, options);
                is.close();

                // Calculate inSampleSize
                options.inSampleSize = BitmapOperations.calculateInSampleSize(options,
                        imageView.getWidth(), imageView.getHeight());

                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;

                // Must recreate the stream or it will return null
                is = getContentResolver().openInputStream(uri);

                // The Uri has no file, so the exif information comes from a third stream
                InputStream exifStream = getContentResolver().openInputStream(uri);
                ExifInterface exif = new ExifInterface(exifStream);
                exifStream.close();
                int orientation =
                    exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

                // As in ScaleBitmapTask, a failure anywhere in this block keeps the previous
                // originalBitmap.
                originalBitmap = BitmapOperations.scaleBitmap(
                    BitmapOperations.rotateBitmap(
                        BitmapFactory.decodeStream(is, null, options),
                        orientation),
                    SCALED_WIDTH, SCALED_HEIGHT);
                is.close();
            } catch (Exception ex) {
            }

            return "";
        }
    }

    /**
     * Performs one player move: it trades the blank with a neighbouring tile, then redraws and
     * checks for a win on the UI thread.
     */
    private class SwapTilesTask extends AsyncTask<String, Integer, String> {
        private int width;
        private int height;
        private int xStart;
        private int yStart;
        private int xSwap;
        private int ySwap;
        /**
         * Weak references let the view and bitmap be released while a task is pending.
         * onPostExecute skips the redraw when either one is gone.
         */
        private final WeakReference<ImageView> imageViewReference;
        private final WeakReference<Bitmap> bitmapReference;

        public SwapTilesTask(Bitmap bitmap, ImageView iv,
                int xStr, int yStr, int xSwp, int ySwp,
                boolean updateUI) {
            xStart = xStr;
            yStart = yStr;
            xSwap = xSwp;
            ySwap = ySwp;

            imageViewReference = new WeakReference<ImageView>(iv);
            bitmapReference = new WeakReference<Bitmap>(bitmap);
        }

        /**
         * Tile size is read here, on the UI thread, from divisions at the time the task starts.
         */
        @Override
        protected void onPreExecute() {
            Bitmap bitmap = bitmapReference.get();
            if (bitmap != null) {
                // Cache height and width of bitmap
                width = bitmap.getWidth() / divisions;
                height = bitmap.getHeight() / divisions;
            }
        }

        @Override
        protected String doInBackground(String... params) {
            Bitmap bitmap = bitmapReference.get();

            // The lock on the bitmap serializes this swap with other swipes and with shuffle
            // moves. Each move is checked against the blank's current position, and the pixel
            // swap, tile value swap and blank update happen together.
            synchronized(bitmap) {
                Point start = new Point(xStart, yStart);
                Point swap = new Point(xSwap, ySwap);

                // A swipe made before earlier swaps ran may name two tiles that no longer touch
                // the blank. It is dropped.
                if (bitmap != null && (movementTile.equals(start) || movementTile.equals(swap))) {
                    // Swap pixel values between two images
                    BitmapOperations.swapPixels(bitmap,
                            width, height, xStart, yStart, xSwap, ySwap);

                    // The tile values are swapped with the pixels, under the same lock.
                    tileManager.swapTileValues(start, swap);

                    // Only moves made are counted. A swipe against an edge is ignored.
                    userMoves++;

                    // If movableTile was swapped, record it
                    if (movementTile.equals(start)) {
                        // A swipe left passes the blank as start, so the blank takes the position
                        // of the tile on its right.
                        movementTile.setX(xSwap);
                        movementTile.setY(ySwap);
                    } else if (movementTile.equals(swap)) {
                        // On a 3x3 400x600 board with the blank at (266, 400), a swipe down passes
                        // start (266, 200) and swap (266, 400), so the blank moves up to (266,
                        // 200).
                        movementTile.setX(xStart);
                        movementTile.setY(yStart);
                    }
                }
            }
            return "";
        }

        /**
         * Runs on the UI thread after every swap, accepted or dropped.
         */
        @Override
        protected void onPostExecute(String str) {
            final ImageView imageView  = imageViewReference.get();
            final Bitmap  bitmap = bitmapReference.get();

            if (imageView != null && bitmap != null)
            {
                imageView.setImageBitmap(bitmap);
            }

            // Check if the image is ordered
            if (tileManager.areTilesOrdered()) {
                // Get the total time
                long t = System.currentTimeMillis() - time;

                // The dialog gets the move count and the milliseconds elapsed since
                // initializeImage.
                FragmentManager fm = getFragmentManager();
                PuzzleCompleteDialog dialog = new PuzzleCompleteDialog(userMoves, t);
                dialog.show(fm, "WON");

                // Show original image
                imageView.setImageBitmap(originalBitmap);

                // Stops swipes, so the solved board can no longer change.
                playing = false;
            }
        }

    }


    /**
     * Shuffles the board by random legal moves of the blank. Each shuffled arrangement is reached
     * by slides, so it can be solved by slides.
     */
    private class InitializeImageTask extends AsyncTask<Integer, Integer, Integer> {
        private int width;
        private int height;
        /**
         * At most four neighbours exist, so four slots suffice. possibleMovesSize counts how many
         * the last search filled.
         */
        private Point[] possibleMoves = new Point[4];
        private final WeakReference<ImageView> imageViewReference;
        private final WeakReference<Bitmap> bitmapReference;
        private int possibleMovesSize;

        public InitializeImageTask(ImageView iv, Bitmap bitmap) {
            imageViewReference = new WeakReference<ImageView>(iv);
            bitmapReference = new WeakReference<Bitmap>(bitmap);
            possibleMovesSize = 0;
        }

        @Override
        protected void onPreExecute() {
            Bitmap bitmap = bitmapReference.get();
            if (bitmap != null) {
                // Cache height and width of bitmap
                width = bitmap.getWidth() / divisions;
                height = bitmap.getHeight() / divisions;
            }
        }

        /**
         * Returns its index, so onPostExecute can tell which task was started with 10.
         */
        @Override
        protected Integer doInBackground(Integer... loop) {
            Bitmap bitmap = bitmapReference.get();

            // Make sure the values are random
            Random rnd = new Random(System.currentTimeMillis());
            Point p;

            // Each task makes divisions squared moves, 16 for a 4x4 grid.
            int totalSwaps = divisions * divisions;
            for (int i = 0; i < totalSwaps; i++) {
                // Locking per move means the ten tasks and any swipe interleave only between whole
                // moves.
                synchronized(bitmap) {
                    // Fill array of valid movements
                    findValidMovementsForMovableTile();

                    // Get randomly location for swap
                    p = possibleMoves[rnd.nextInt(possibleMovesSize)];

                    // Swap pixels randomly
                    BitmapOperations.swapPixels(bitmap,
                            width, height, p.getX(), p.getY(),
                            movementTile.getX(), movementTile.getY());

                    // The tile values move with the pixels, so TilesManager keeps matching what is
                    // drawn.
                    tileManager.swapTileValues(new Point(p.getX(), p.getY()),
                            new Point(movementTile.getX(), movementTile.getY()));

                    // Update movable tile
                    movementTile.setX(p.getX());
                    movementTile.setY(p.getY());
                }
            }
            return loop[0];
        }

        /**
         * Collects the in-bounds neighbours of the blank: 2 in a corner, 3 on an edge and 4
         * inside. The bounds checks match the swipe handlers, including the 10-pixel margin.
         */
        private void findValidMovementsForMovableTile() {

            possibleMovesSize = 0;

            // Check if left move is valid
            int xStart = movementTile.getX()
                    - mutableBitmap.getWidth() / divisions;
            if (xStart >= 0) {
                possibleMoves[possibleMovesSize++] =
                        new Point(xStart, movementTile.getY());
            }

            // Check if right move is valid
            xStart = movementTile.getX()
                    + mutableBitmap.getWidth() / divisions;
            if (xStart < mutableBitmap.getWidth() - 10) {
                possibleMoves[possibleMovesSize++] =
                        new Point(xStart, movementTile.getY());
            }

            // Check if upper move is valid
            int yStart = movementTile.getY()
                    + mutableBitmap.getHeight() / divisions;
            // Adds one tile height, which is the neighbour below on screen, since bitmap y grows
            // downward.
            if (yStart < mutableBitmap.getHeight() - 10) {
                possibleMoves[possibleMovesSize++] =
                        new Point(movementTile.getX(), yStart);
            }

            // Check if down move is valid
            yStart = movementTile.getY()
                    - mutableBitmap.getHeight() / divisions;
            // Subtracts one tile height, which is the neighbour above on screen.
            if (yStart >= 0) {
                possibleMoves[possibleMovesSize++] =
                        new Point(movementTile.getX(), yStart);
            }
        }

        @Override
        protected void onPostExecute(Integer loop) {
            final ImageView imageView  = imageViewReference.get();
            final Bitmap  bitmap = bitmapReference.get();

            // Only the task started with 10 redraws the view, hides the progress bar and unblocks
            // the menu. The other tasks change nothing here.
            if (imageView != null && bitmap != null && loop == 10)
            {
                imageView.setImageBitmap(bitmap);

                // Stop progress bar
                ProgressBar progressBar = findViewById(R.id.progressBar1);
                progressBar.setVisibility(View.INVISIBLE);

                isImageInitializing = false;
            }
        }
    }
}
