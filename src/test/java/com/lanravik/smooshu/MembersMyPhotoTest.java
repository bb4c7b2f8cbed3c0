package com.lanravik.smooshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MembersMyPhotoTest extends AppTestSupport {

	/**
	 * Uses the "media" authority, so it resolves to MediaStandIn once registerMedia has run; query
	 * ignores the URI, so the trailing 1 selects nothing.
	 */
	private static final Uri GALLERY_ITEM = Uri.parse("content://media/external/images/media/1");

	/** Stands in for the device's media provider: the camera intent's file scan, and the gallery's DATA column. */
	public static class MediaStandIn extends ContentProvider {
		/**
		 * Static, so it keeps its value between tests; each gallery step sets it to the absolute
		 * path of a freshly written JPEG before choosing, and query hands that path back as the
		 * picked file.
		 */
		static String galleryFile;

		@Override public boolean onCreate() { return true; }
		/**
		 * Ignores the URI, projection, selection and sort order: every query yields a one-row
		 * cursor with only the DATA column, holding galleryFile, or null if no test has set it
		 * yet.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			cursor.addRow(new Object[] { galleryFile });
			return cursor;
		}
		/**
		 * Answers any method name with a Bundle whose EXTRA_STREAM is the media item 2 URI; arg
		 * and extras are ignored.
		 */
		@Override public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/2"));
			return out;
		}
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		/**
		 * Writes are not backed: insert returns null, and delete and update report zero rows
		 * changed.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void registerMedia() {
		Robolectric.buildContentProvider(MediaStandIn.class).create("media");
	}

	/** A real JPEG of w x h as a camera or gallery leaves it, with the EXIF orientation given. */
	private static File jpeg(File file, int w, int h, int orientation) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// A solid fill gives the encoder real pixels; only the dimensions and the EXIF tag matter
		// to the assertions.
		bitmap.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The stream is closed before ExifInterface opens the file, so the JPEG is complete when
		// saveAttributes rewrites it with the orientation tag.
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		return file;
	}

	/** Taps Select photo, then the item given (0 camera, 1 library), and returns the intent sent to that app. */
	private static Intent choose(Activity a, int item) {
		a.findViewById(R.id.selectPhotoButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// getNextStartedActivityForResult takes the entry off the shadow's queue, so each call
		// returns the intent of the latest tap; callers hand that same intent to receiveResult so
		// the result is matched to its request.
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	/** "w x h" of the member's photo as the stub serves it at the URL it returned, or "" with none. */
	private String storedPhoto(String username) throws Exception {
		// Asks the stub's profile endpoint by username over HTTP, outside the app, so the check
		// reflects what the server stored.
		Scanner in = new Scanner(new URL(stub.baseUrl() + "/api/profile/getuserprofile/" + username).openStream(), "UTF-8");
		// The "\\A" delimiter matches only at the start of input, so next() returns the whole
		// response body as one token for JSONObject.
		String url = new JSONObject(in.useDelimiter("\\A").next()).getString("MyPhotoLargeImageName");
		in.close();
		// An empty MyPhotoLargeImageName means no photo is stored.
		if (url.isEmpty()) {
			return "";
		}
		// Strips "_400" before ".jpg" in the returned name and reads that image with ImageIO;
		// after the camera step below the result is "200x400".
		BufferedImage image = ImageIO.read(new URL(url.replace("_400.jpg", ".jpg")));
		return image.getWidth() + "x" + image.getHeight();
	}

	private static String shown(Activity a) {
		ImageView image = (ImageView) a.findViewById(R.id.profileImage);
		// getCreatedFromResId reports the resource a drawable was made from; any drawable not made
		// from either placeholder reads as "photo".
		int placeholder = shadowOf(image.getDrawable()).getCreatedFromResId();
		// Builds one string such as "photo remove pending": the image word, then a word for each
		// of the select button, remove button and pending label that is VISIBLE, in that order, so
		// one assertEquals checks all four views.
		return (placeholder == R.drawable.placeholdermalelarge ? "male" : placeholder == R.drawable.placeholderfemalelarge ? "female" : "photo")
				+ (a.findViewById(R.id.selectPhotoButton).getVisibility() == View.VISIBLE ? " select" : "")
				+ (a.findViewById(R.id.removePhotoButton).getVisibility() == View.VISIBLE ? " remove" : "")
				+ (a.findViewById(R.id.pendingApprovalLabel).getVisibility() == View.VISIBLE ? " pending" : "");
	}

	@Test
	public void memberTakesChoosesAndDeletesAPhoto() throws Exception {
		logIn("bob_jones", "bobpass1");
		Activity home = open(MembersHomeActivity.class);
		// Before any upload the home screen shows the upload-photo notification; the end of this
		// test checks it is gone once a photo is stored.
		assertEquals(View.VISIBLE, home.findViewById(R.id.uploadPhotoNotification).getVisibility());
		home.findViewById(R.id.myPhotoButton).performClick();
		Activity a = open(MembersMyPhotoActivity.class, nextStarted(home));
		assertEquals("male select", shown(a));

		Intent camera = choose(a, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Writes the file a camera would leave at the temporary path before the result arrives:
		// 600x300, stored sideways with ROTATE_90.
		jpeg(new File(Environment.getExternalStorageDirectory(), "tempsmooshu.jpg"), 600, 300, ExifInterface.ORIENTATION_ROTATE_90);
		// Delivers RESULT_OK with no data intent, so only the file written above carries the
		// photo.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		idle();
		// After upload the photo shows, remove is offered and approval is pending; for the size
		// below, 600x300 rotated 90 degrees is 300x600, and scaling 600 down to 400 gives 200x400.
		assertEquals("photo remove pending", shown(a));
		assertEquals("200x400", storedPhoto("bob_jones")); // turned upright, then 400 px on the long side

		// Removal asks for confirmation first; tapping the dialog's btn_OK starts the delete, and
		// idle lets it finish before the placeholder and select button return.
		a.findViewById(R.id.removePhotoButton).performClick();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.confirmdeletePhoto_Message), alertMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_OK).performClick();
		idle();
		assertEquals("male select", shown(a));
		assertEquals("", storedPhoto("bob_jones"));

		// Set before the gallery result so the provider's DATA column points at this upright
		// 1000x500 file when GALLERY_ITEM is looked up.
		MediaStandIn.galleryFile = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg"), 1000, 500,
				ExifInterface.ORIENTATION_NORMAL).getAbsolutePath();
		Intent gallery = choose(a, 1);
		// The library choice sends a wrapper intent whose EXTRA_INTENT is the ACTION_PICK request.
		assertEquals(Intent.ACTION_PICK, ((Intent) gallery.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(GALLERY_ITEM));
		idle();
		assertEquals("photo remove pending", shown(a));
		// No rotation here: 1000x500 scaled so its long side is 400 gives 400x200.
		assertEquals("400x200", storedPhoto("bob_jones"));

		// The action bar's home item leads back to the members' home screen, which now hides the
		// upload notification.
		shadowOf(a).clickMenuItem(android.R.id.home);
		Activity homeAgain = open(MembersHomeActivity.class, nextStarted(a));
		assertEquals(View.GONE, homeAgain.findViewById(R.id.uploadPhotoNotification).getVisibility());
	}

	@Test
	public void cancelledCameraSendsNothingAndARefusedUploadShowsTheError() throws Exception {
		logIn("carol_white", "carolpass1");
		Activity a = open(MembersMyPhotoActivity.class);
		assertEquals("female select", shown(a));
		// A cancelled camera result with no data must produce neither an alert nor an upload.
		shadowOf(a).receiveResult(choose(a, 0), Activity.RESULT_CANCELED, null);
		idle();
		assertNull(alertMessage());
		assertEquals("", storedPhoto("carol_white"));

		// Replacing the stored token makes the upload that follows be refused; the screen then
		// shows uploadPhotoError and keeps the female placeholder with only select offered.
		RuntimeEnvironment.getApplication().getSharedPreferences("SmooshuData", 0).edit().putString("Token", "stale").commit();
		MediaStandIn.galleryFile = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "cat.jpg"), 300, 300,
				ExifInterface.ORIENTATION_NORMAL).getAbsolutePath();
		shadowOf(a).receiveResult(choose(a, 1), Activity.RESULT_OK, new Intent().setData(GALLERY_ITEM));
		idle();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.uploadPhotoError), alertMessage());
		assertEquals("female select", shown(a));
		assertEquals("", storedPhoto("carol_white"));
	}

	@Test
	public void storedPhotoOffersRemoveOnlyAndAFailedLoadShowsTheError() throws Exception {
		logIn("alice_smith", "alicepass1");
		// alice_smith starts with an approved photo: only remove is offered and no pending label
		// shows.
		Activity withPhoto = open(MembersMyPhotoActivity.class);
		assertEquals(View.GONE, withPhoto.findViewById(R.id.selectPhotoButton).getVisibility());
		assertEquals(View.VISIBLE, withPhoto.findViewById(R.id.removePhotoButton).getVisibility());
		assertEquals(View.GONE, withPhoto.findViewById(R.id.pendingApprovalLabel).getVisibility());
		// Pointing the stored username at a member the stub does not know makes the profile load
		// fail, and select stays hidden after the error.
		RuntimeEnvironment.getApplication().getSharedPreferences("SmooshuData", 0).edit().putString("Username", "nobody_here").commit();
		Activity a = open(MembersMyPhotoActivity.class);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.loadMyPhotoError), alertMessage());
		assertEquals(View.GONE, a.findViewById(R.id.selectPhotoButton).getVisibility());
		// A second failure path: the same load error must appear when the stub cannot be reached
		// at all.
		pointAtAStoppedStub();
		open(MembersMyPhotoActivity.class);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.loadMyPhotoError), alertMessage());
	}
}
