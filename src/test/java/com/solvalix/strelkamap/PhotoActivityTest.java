/*
 * Tests the photo screen, which keeps one picture in the file named by the "output" extra. It
 * shows that file on start and asks the camera or the file dialog for a new picture through a
 * result request. When a result comes back, the output file is found written as JPEG. The file
 * dialog is driven through its list of folders and files. A second test serves a media store row
 * through a content provider and checks that a picture with a rotation is shown turned. Native
 * graphics mode makes bitmaps really encode and decode.
 */
package com.solvalix.strelkamap;

import static com.solvalix.strelkamap.MapTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoActivityTest {

	/**
	 * Writes a solid red bitmap 40 wide and 30 high in the given format, creating parent folders
	 * first; the unequal sides make a rotation visible in the shown size.
	 */
	static void picture(File f, Bitmap.CompressFormat format) throws Exception {
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(format, 90, out);
		out.close();
	}

	/**
	 * Reads the first two bytes; JPEG files start with 0xFF 0xD8, which the asserts use to tell
	 * that the output is a JPEG.
	 */
	static byte[] head(File f) throws Exception {
		FileInputStream in = new FileInputStream(f);
		byte[] b = new byte[2];
		in.read(b);
		in.close();
		return b;
	}

	/**
	 * Names the dialog shows, taken from the "text" key of each adapter row map.
	 */
	static List<String> rows(FileDialog d) {
		ListView list = d.getListView();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(String.valueOf(((java.util.Map<?, ?>) list.getAdapter().getItem(i)).get("text")));
		return names;
	}

	@Test
	public void cameraAndFilePicturesAreWrittenAsJpegIntoTheOutputFile() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		File output = new File(root, "StrelkaMap/uuid-1.jpg");
		picture(output, Bitmap.CompressFormat.JPEG);
		Intent start = new Intent(app(), PhotoActivity.class).putExtra("output", Uri.fromFile(output)).putExtra("photoid", 1);
		PhotoActivity a = Robolectric.buildActivity(PhotoActivity.class, start).setup().get();
		assertNotNull(((BitmapDrawable) ((ImageView) a.findViewById(R.id.image)).getDrawable()).getBitmap());

		a.findViewById(R.id.buttonPhoto).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(Uri.fromFile(output), camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// Request code 2001 is the one whose result is later delivered with no data.
		assertEquals(2001, camera.requestCode);

		a.findViewById(R.id.buttonFile).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(4000, pick.requestCode);
		File folder = new File(root, "pics");
		picture(new File(folder, "a.png"), Bitmap.CompressFormat.PNG);
		new File(folder, "b.txt").createNewFile();
		new File(folder, "sub").mkdirs();
		// The dialog gets the exact intent the photo screen sent, and it opens at the external
		// storage root.
		FileDialog dialog = Robolectric.buildActivity(FileDialog.class, pick.intent).setup().get();
		assertEquals(root.getPath(), ((TextView) dialog.findViewById(R.id.path)).getText().toString());
		int pics = rows(dialog).indexOf("pics");
		shadowOf(dialog.getListView()).performItemClick(pics);
		// Inside pics the text file is left out, the parent entry comes first and the folder comes
		// before the picture.
		assertEquals("[.., sub, a.png]", rows(dialog).toString());
		// Row 0 goes back up to the root, where pics is listed again.
		shadowOf(dialog.getListView()).performItemClick(0);
		assertTrue(rows(dialog).contains("pics"));
		shadowOf(dialog.getListView()).performItemClick(rows(dialog).indexOf("pics"));
		// After re-entering pics, row 2 is a.png; choosing it ends the dialog with RESULT_OK and
		// that file's path.
		shadowOf(dialog.getListView()).performItemClick(2);
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		Intent picked = shadowOf(dialog).getResultIntent();
		assertEquals(new File(folder, "a.png").getPath(), picked.getStringExtra("RESULT_PATH"));

		File broken = new File(folder, "broken.jpg");
		FileOutputStream junk = new FileOutputStream(broken);
		junk.write(new byte[] { 1, 2, 3 });
		junk.close();
		// A three-byte file that is not a picture; the output still starts as a JPEG afterwards.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", broken.getPath()));
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, head(output));

		// Emptying the output first shows that the next result writes it anew.
		new FileOutputStream(output).close();
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, picked);
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, head(output));
		// The PNG was stored as JPEG, and the shown picture is the 40-pixel-wide one.
		assertEquals(40, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.image)).getDrawable()).getBitmap().getWidth());

		picture(output, Bitmap.CompressFormat.PNG);
		// The output now holds a PNG; the camera result with null data leaves it as a JPEG and
		// finishes the screen.
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, head(output));
		assertTrue(a.isFinishing());
	}

	/** The media store's images as the photo screen asks for them: one row, the given one. */
	public static class MediaStoreRow extends ContentProvider {
		/**
		 * Values for the single row, in the order of the projection the screen asks for;
		 * MatrixCursor.addRow throws if their count differs from the projection's column count.
		 */
		static Object[] row;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(row);
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void aPhotoTheMediaStoreGivesAsTurnedIsShownUpright() throws Exception {
		File output = new File(Environment.getExternalStorageDirectory(), "StrelkaMap/uuid-2.jpg");
		picture(output, Bitmap.CompressFormat.JPEG);
		// The row gives a rotation of 90 and the length of this output file.
		MediaStoreRow.row = new Object[] { 90, output.length() };
		// Registered under the "media" authority, which MediaStore content URIs use.
		Robolectric.buildContentProvider(MediaStoreRow.class).create("media");
		Intent start = new Intent(app(), PhotoActivity.class).putExtra("output", Uri.fromFile(output)).putExtra("photoid", 2);
		PhotoActivity a = Robolectric.buildActivity(PhotoActivity.class, start).setup().get();
		Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.image)).getDrawable()).getBitmap();
		// The 40 × 30 picture is shown 30 wide and 40 high, turned by the 90 from the row.
		assertEquals(30, shown.getWidth());
		assertEquals(40, shown.getHeight());
	}
}
