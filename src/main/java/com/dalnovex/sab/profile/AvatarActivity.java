/*
 * Lets the user pick an avatar from a gallery picker or from CameraActivity, shows it in a preview
 * and returns it to the caller as JPEG bytes. The "type" extra picks the source in showDialog,
 * which runs at creation and again from onCancel. The picked image comes back through
 * onActivityResult, which decodes it into imagePreview. onSave reads the bitmap back from that
 * view's drawable and hands it out under the "avatar" extra, so imagePreview is the state that
 * links the result handler to onSave.
 */
package com.dalnovex.sab.profile;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnovex.sab.BaseActivity;
import com.dalnovex.sab.R;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class AvatarActivity extends BaseActivity {
	/**
	 * Holds the "type" extra; only "gallery" and "photo" start a picker, and any other value
	 * starts nothing.
	 */
	private String getType;
	private ImageView imagePreview;

	/**
	 * Request codes that onActivityResult uses to tell which picker a result came from.
	 */
	private final static int PHOTO_REQUEST = 125;
	private final static int GALLERY_REQUEST = 126;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getType = getIntent().getStringExtra("type");

		// The picker's answer reaches onActivityResult only after onCreate has returned, so
		// imagePreview is assigned by the time a result is handled.
		showDialog();

		setContentView(R.layout.avatar);

		// Title
		TextView nameTextView = (TextView) this.findViewById(R.id.name);
		nameTextView.setTypeface(FONT_CAVIAR_DREAMS);
		nameTextView.setText(this.getString(R.string.avatar));

		// Image
		imagePreview = (ImageView) this.findViewById(R.id.imagePreview);
		

		// Btn navigate
		TextView cancel = (TextView) this.findViewById(R.id.cencelText);
		TextView save = (TextView) this.findViewById(R.id.saveText);

		cancel.setTypeface(FONT_CAVIAR_DREAMS);
		save.setTypeface(FONT_CAVIAR_DREAMS);

	}

	private void showDialog() {
		if (getType.equals("gallery")) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);

			startActivityForResult(Intent.createChooser(intent, "Complete action using"), GALLERY_REQUEST);
		}

		else if (getType.equals("photo")) {
			// CameraActivity is expected to return the encoded image bytes under the "photo"
			// extra, which is how onActivityResult reads them.
			Intent intent = new Intent(context, CameraActivity.class);
			startActivityForResult(intent, PHOTO_REQUEST);
		}
	}

	/**
	 * Looks up the file path in the MediaStore DATA column. Returns null when the query yields no
	 * cursor, no DATA column or no row.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String result = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		// managedQuery leaves the cursor to the activity's lifecycle, which is why it is not
		// closed here.
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index >= 0 && cursor.moveToFirst())
				result = cursor.getString(column_index);
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestcode, int resultcode, Intent imagereturnintent) {
		super.onActivityResult(requestcode, resultcode, imagereturnintent);

		// Results that are not RESULT_OK are ignored, so the preview keeps whatever it showed
		// before.
		if (resultcode == RESULT_OK) {
			switch (requestcode) {
						
			
				case PHOTO_REQUEST:
					// Camera bytes are decoded as they are, with no EXIF rotation, unlike the
					// gallery branch below.
					byte[] byteArray = (byte[]) imagereturnintent.getSerializableExtra("photo");
					Bitmap origBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
					imagePreview.setImageBitmap(origBitmap);
					
					break;

				case GALLERY_REQUEST:
					Uri selectedImage = imagereturnintent.getData();
					// The path comes from the MediaStore DATA column first; if that gives null,
					// the URI's own path is used, so for a file URI that is the filesystem path.
					String imgPath = this.getRealPathFromURI(selectedImage);
					if (imgPath == null) {
						imgPath = selectedImage.getPath();
					}
					
					

					if (imgPath != null) {
						Bitmap origBitmap_gal = BitmapFactory.decodeFile(imgPath);
						// A path that is no readable image leaves the preview unchanged.
						if (origBitmap_gal == null)
							break;
						
						
						
						// rotate stays 0 when the EXIF tag is normal, is any value other than the
						// three rotations, or cannot be read, so the bitmap is shown as decoded.
						int rotate = 0;
						try {
							File imageFile = new File(imgPath);
				            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
				            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

				            switch (orientation) {
				            case ExifInterface.ORIENTATION_ROTATE_270:
				                rotate = 270;
				                break;
				            case ExifInterface.ORIENTATION_ROTATE_180:
				                rotate = 180;
				                break;
				            case ExifInterface.ORIENTATION_ROTATE_90:
				                rotate = 90;
				                break;
				            }

				            
				        } catch (Exception e) {
				            // An unreadable EXIF block is only logged, and the image is then shown
				            // without rotation.
				            e.printStackTrace();
				        }
						
						// For example, ORIENTATION_ROTATE_90 turns a 4000x3000 bitmap into a
						// 3000x4000 copy at the same scale, and the last argument asks for
						// filtered sampling.
						Matrix matrix = new Matrix();
						matrix.postRotate(rotate);
						Bitmap scaledBitmap = Bitmap.createBitmap(origBitmap_gal, 0, 0, origBitmap_gal.getWidth(),
								origBitmap_gal.getHeight(), matrix, true);
						imagePreview.setImageBitmap(scaledBitmap);
					}
					
					break;
				}
		}
	}
	

	/**
	 * Cancel reopens the same picker instead of closing the screen.
	 */
	public void onCancel(View view) {
		showDialog();
	}

	public void onSave(View view) {

		// The cast expects the drawable that setImageBitmap installs, which wraps the bitmap in a
		// BitmapDrawable.
		BitmapDrawable bitmapDrawable = (BitmapDrawable) imagePreview.getDrawable();
		Bitmap bitmap = bitmapDrawable.getBitmap();

		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		// Quality 100 keeps JPEG loss as low as the format allows; any alpha channel is dropped by
		// JPEG.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);
		byte[] ba = bao.toByteArray();

		Bundle b = new Bundle();
		b.putSerializable("avatar", ba);

		Intent intent = new Intent();
		intent.putExtras(b);

		// The caller that started this activity for a result gets the bytes under "avatar" when
		// finish returns control to it.
		setResult(RESULT_OK, intent);
		finish();
	}

}
