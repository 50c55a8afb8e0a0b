/*
 * Lets the user fill one of two photo slots, either by camera capture or by picking a .jpg or .png
 * file. The result is rewritten as a downscaled, upright JPEG at the output URI from the launching
 * intent. onCreate reads that URI and the slot id from the intent or the saved state, shows the
 * current image and wires both buttons. onActivityResult passes the captured or chosen file
 * through decodeFile and compresses it into the output file. It finishes only after a camera
 * capture. mUri and photoid survive recreation through onSaveInstanceState.
 */
package com.solvalix.strelkamap;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class PhotoActivity extends Activity {
	
    Button buttonPhoto, buttonFile;

	Uri mUri = null;
	int photoid=1;
	ImageView photo=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.photoactivity);
        setTitle(getString(R.string.atitle)+" - "+getString(R.string.phototitle));
        Thread.currentThread().setUncaughtExceptionHandler(new myLog(Thread.currentThread().getUncaughtExceptionHandler()));
        Intent intt = getIntent();
        // Every result is written to this output URI, and without one no buttons are wired.
        if (intt != null && intt.hasExtra("output")) mUri=intt.getParcelableExtra("output");
        if (intt != null && intt.hasExtra("photoid")) {
        	photoid = intt.getIntExtra("photoid", photoid);
        }
        // The saved URI is used only when the intent gave none. A saved photoid always overrides
        // the intent's value and is then clamped below.
        if (savedInstanceState!=null && mUri==null) mUri=savedInstanceState.getParcelable("output");
        if (savedInstanceState!=null) photoid=savedInstanceState.getInt("photoid");
        if (mUri!=null) {
        	// Clamping keeps the camera request code at 2001 or 2002, the only camera codes
        	// onActivityResult accepts.
        	if (photoid<1) photoid=1;
        	if (photoid>2) photoid=2;
        	photo = (ImageView)findViewById(R.id.image);
        	if (photo!=null) {
        		// Shows a preview decoded at about 300 pixels. A missing file yields null, which
        		// leaves the view empty.
        		photo.setImageBitmap(decodeFile(mUri.getPath(),300));
        	}
        
        	
            buttonPhoto = (Button)findViewById(R.id.buttonPhoto);
            buttonPhoto.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                	if (mUri==null) myLog.myToast(PhotoActivity.this,R.drawable.erricon, PhotoActivity.this.getString(R.string.st_Error), PhotoActivity.this.getString(R.string.st_SDCardError), 1);
                	else {	
                		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                		intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
                		// The request code carries the slot: 2000 + photoid.
                		startActivityForResult(intent, 2000+photoid);
                	}
                }
            });
            buttonFile = (Button)findViewById(R.id.buttonFile);
        	
        	buttonFile.setOnClickListener(new View.OnClickListener()
        	{
        		public void onClick(View v)
        		{
                	Intent intent = new Intent(PhotoActivity.this,FileDialog.class);
                	intent.putExtra("ext", new String[]{".jpg",".png"});
			        intent.putExtra("SELECTION_MODE", 1);
			        // Request code 4000 marks a file pick, and the chosen path comes back in
			        // RESULT_PATH.
			        startActivityForResult(intent, 4000);
        		}
    	    });
        }
        
	}
	
	/**
	 * Decodes at a power-of-two sample size no smaller than requiredSize on both sides, then
	 * rotates the image upright. It returns null for a missing file or for any exception.
	 */
	private Bitmap decodeFile(String fpath,int requiredSize) {
	    try {
	    	Bitmap b=null;
	    	File f = new File(fpath);
	    	if (!f.exists()) return null;
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        FileInputStream in = new FileInputStream(f);
	        BitmapFactory.decodeStream(in,null,o);
	        in.close();
	        //Find the correct scale value. It should be the power of 2.
	        int scale=1;
	        // Example with a 4000x3000 image and requiredSize 300: the scale doubles 1→2→4→8, then
	        // stops because 4000/8/2=250 is below 300. The decode is therefore 500x375.
	        while(o.outWidth/scale/2>=requiredSize && o.outHeight/scale/2>=requiredSize) {
	            scale*=2;
	        }
	        //Decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize=scale;
	        in = new FileInputStream(f);
	        b = BitmapFactory.decodeStream(in,null,o2);
	        in.close();
	        // look up the orientation of a just-taken image with the same size in the media store
	        int orientation= -1;
	        long current_time = System.currentTimeMillis();
	        long file_size = new File(fpath).length();
	        // Looks for images added since one second before now, newest first. The first one
	        // whose byte size equals this file's size supplies the orientation, in degrees.
	        Cursor cursor = getContentResolver().query(
	                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	                new String[]{
	                    MediaStore.Images.ImageColumns.ORIENTATION,
	                    MediaStore.Images.ImageColumns.SIZE
	                },
	                "date_added>=?",
	                new String[]{String.valueOf( current_time / 1000 - 1)},
	                "date_added desc");
	        if ( cursor != null && current_time != 0 && cursor.getCount() != 0 ) {
	            while( cursor.moveToNext() ) {
	                if ( cursor.getLong( 1 ) == file_size ) {
	                    orientation = cursor.getInt( 0 );
	                    break;
	                }
	            }
	        }
	        if ( cursor != null ) cursor.close();
	        if ( orientation == -1 ) {
	            // read exif data only if the media store gave no orientation
	        	ExifInterface exif = new ExifInterface(fpath);
	        	// An EXIF default of 1 means normal orientation, so the switch returns the bitmap
	        	// unrotated.
	        	orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
	        }
	        int rotate;
	        // The media store gives degrees, EXIF gives its own codes.
	        switch (orientation) {
	        	case 90:
	        	case ExifInterface.ORIENTATION_ROTATE_90:
	        		rotate = 90;
	        		break;
	        	case 180:
	        	case ExifInterface.ORIENTATION_ROTATE_180:
	        		rotate = 180;
	        		break;
	        	case 270:
	        	case ExifInterface.ORIENTATION_ROTATE_270:
	        		rotate = 270;
	        		break;
	        	default:
	        		return b;
	        }
	        int width = b.getWidth();
	        int height= b.getHeight();
	        Matrix matrix = new Matrix();
	        matrix.postRotate(rotate);
	        b = Bitmap.createBitmap(b, 0, 0, width, height, matrix, true);
	        return b;
	    } catch (Exception e) {myLog.elog(e);}
	    return null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("output", mUri);
	    outState.putInt("photoid", photoid);
		super.onSaveInstanceState(outState);
	}
	
 	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful camera captures for either slot and file picks are handled. Other
		// results are ignored.
		if (resultCode == RESULT_OK && (requestCode==2001 || requestCode==2002 || requestCode ==4000)) {
            try {
            	String filename="";
            	
            	// A file pick is read from the path it returns. A camera capture was already
            	// written to mUri, so it is re-read from there.
            	if (requestCode==4000 && data!=null) filename = data.getStringExtra("RESULT_PATH");
            	else filename = mUri.getPath();
            	if (filename!=null && filename.length()>0) {
            			Bitmap bmp = decodeFile(filename, 750);
            			File imgfile = new File(mUri.getPath());
            			// A picture that does not decode leaves the output file as it was.
            			if (bmp != null) {
	            			OutputStream fOut = new FileOutputStream(imgfile);
	            			try {
	            				// Overwrites the output file, even for a camera shot read from
	            				// that same file, with a JPEG at quality 61 from the 750-pixel
	            				// decode.
	            				bmp.compress(Bitmap.CompressFormat.JPEG, 61, fOut);
	            				fOut.flush();
	            			} finally {
	            				fOut.close();
	            			}
	            		}
            			// Only a file pick refreshes the preview, because a camera result closes
            			// the activity just after.
            			if (requestCode==4000 && bmp!=null) {
            				photo.setImageBitmap(bmp);
            				photo.invalidate();
            			}
            	}
            } catch (Exception e) {myLog.elog(e);}
            
			if (requestCode==2001 || requestCode==2002) finish();
		}
	}
	
}
