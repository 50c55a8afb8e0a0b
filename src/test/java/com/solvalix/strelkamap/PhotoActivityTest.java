package com.solvalix.strelkamap;

import static com.solvalix.strelkamap.MapTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

	static void picture(File f, Bitmap.CompressFormat format) throws Exception {
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(format, 90, out);
		out.close();
	}

	static byte[] head(File f) throws Exception {
		FileInputStream in = new FileInputStream(f);
		byte[] b = new byte[2];
		in.read(b);
		in.close();
		return b;
	}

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
		assertEquals(2001, camera.requestCode);

		a.findViewById(R.id.buttonFile).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(4000, pick.requestCode);
		File folder = new File(root, "pics");
		picture(new File(folder, "a.png"), Bitmap.CompressFormat.PNG);
		new File(folder, "b.txt").createNewFile();
		new File(folder, "sub").mkdirs();
		FileDialog dialog = Robolectric.buildActivity(FileDialog.class, pick.intent).setup().get();
		assertEquals(root.getPath(), ((TextView) dialog.findViewById(R.id.path)).getText().toString());
		int pics = rows(dialog).indexOf("pics");
		shadowOf(dialog.getListView()).performItemClick(pics);
		assertEquals("[.., sub, a.png]", rows(dialog).toString());
		shadowOf(dialog.getListView()).performItemClick(0);
		assertTrue(rows(dialog).contains("pics"));
		shadowOf(dialog.getListView()).performItemClick(rows(dialog).indexOf("pics"));
		shadowOf(dialog.getListView()).performItemClick(2);
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		Intent picked = shadowOf(dialog).getResultIntent();
		assertEquals(new File(folder, "a.png").getPath(), picked.getStringExtra("RESULT_PATH"));

		new FileOutputStream(output).close();
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, picked);
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, head(output));
		assertEquals(40, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.image)).getDrawable()).getBitmap().getWidth());

		picture(output, Bitmap.CompressFormat.PNG);
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, head(output));
		assertTrue(a.isFinishing());
	}
}
