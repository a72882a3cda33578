/*
 * Robolectric tests of the image note editor, with native graphics so bitmaps are really encoded
 * and decoded. Each test writes a solid PNG into the app's files directory with image, then starts
 * the editor on that path with open. It then clicks the tool buttons and checks button selection,
 * the toasts, the share chooser's stream and whether the activity is finishing. The last two tests
 * cover an editor that was never fully started and an image file that does not exist.
 */
package com.alvoro.newsace.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alvoro.newsace.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoteDrawImageViewActivityTest {

	/** opens the note editor on an image, as the image menu does */
	private static NoteDrawImageViewActivity open(String imagePath) {
		// Every open passes the same page URL and feed date; only the image path differs between
		// tests.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteDrawImageViewActivity.class);
		intent.putExtra(NoteDrawImageViewActivity.ORIGINAL_URL, "http://127.0.0.1:18765/feeds/pages/world-1.html");
		intent.putExtra(NoteDrawImageViewActivity.FEED_DATE, 1765778400000000L);
		intent.putExtra(NoteDrawImageViewActivity.IMAGE_FILE_NAME, imagePath);
		// setup() takes the activity through the whole start lifecycle. Idling the main looper
		// afterwards runs work posted during startup, so a failed load has already shown its toast
		// and finished when open returns, which the last test relies on.
		NoteDrawImageViewActivity a = Robolectric.buildActivity(NoteDrawImageViewActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** a plain blue picture in the app's files */
	private static String image(String name) throws Exception {
		File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		// The image is 200 by 150, ARGB_8888, erased to blue. PNG is lossless, so the quality
		// argument of 100 has no effect on the output.
		Bitmap b = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(image);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// This path is what open puts in the IMAGE_FILE_NAME extra.
		return image.getPath();
	}

	@Test
	public void anImageIsNotedWithPenAndEraserAndSaved() throws Exception {
		NoteDrawImageViewActivity a = open(image("photo.png"));
		// Pen and eraser act as a pair: selecting the eraser deselects the pen, and clicking the
		// pen selects it again.
		a.findViewById(R.id.note_draw_image_eraser).performClick();
		assertTrue(a.findViewById(R.id.note_draw_image_eraser).isSelected());
		assertFalse(a.findViewById(R.id.note_draw_image_pen).isSelected());
		a.findViewById(R.id.note_draw_image_pen).performClick();
		assertTrue(a.findViewById(R.id.note_draw_image_pen).isSelected());

		// Saving reports through a toast of the form "Saved as NewsAce_..." whose tail is the file
		// name; the next test strips the prefix to get that name.
		a.findViewById(R.id.note_draw_image_save).performClick();
		String shown = ShadowToast.getTextOfLatestToast();
		assertTrue(shown, shown.startsWith("Saved as NewsAce_"));

		a.findViewById(R.id.note_draw_image_cancel).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void aStrokeDrawnAfterASaveIsSharedInANewFile() throws Exception {
		NoteDrawImageViewActivity a = open(image("photo2.png"));
		a.findViewById(R.id.note_draw_image_save).performClick();
		// saved is the bare file name that the first save wrote.
		String saved = ShadowToast.getTextOfLatestToast().replace("Saved as ", "");

		// a finger stroke on the canvas (no S Pen here, so the finger draws)
		View canvas = a.findViewById(R.id.note_draw_image_scanvas_container);
		// The three events share the down time t, with event times 10 ms apart and meta state 0,
		// making one stroke from (40,40) to (90,90).
		long t = SystemClock.uptimeMillis();
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 90, 90, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 90, 0));

		// Share starts a chooser whose EXTRA_INTENT carries the real send intent and its
		// EXTRA_STREAM. A path that does not end with the earlier name shows that a stroke made
		// after saving gets a new file rather than the stale one.
		a.findViewById(R.id.note_draw_image_share).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertFalse(shared.toString(), shared.getPath().endsWith(saved));
	}

	@Test
	public void toolButtonsBeforeTheCanvasIsBuiltDoNothingButCancel() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteDrawImageViewActivity.class);
		// Only create() runs and no image extra is given, so the canvas is never built. Each tool
		// must then be a harmless click.
		NoteDrawImageViewActivity a = Robolectric.buildActivity(NoteDrawImageViewActivity.class, intent).create().get();
		int[] tools = { R.id.note_draw_image_pen, R.id.note_draw_image_eraser, R.id.note_draw_image_undo,
				R.id.note_draw_image_redo, R.id.note_draw_image_save, R.id.note_draw_image_share };
		for (int id : tools) {
			a.findViewById(id).performClick();
		}
		// None of the six tools finished the activity; only cancel does, below.
		assertFalse(a.isFinishing());
		a.findViewById(R.id.note_draw_image_cancel).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void anImageThatCannotBeReadClosesTheEditor() {
		// This file is never written, so the image cannot be read; open's looper idle lets the
		// error toast and the finish take place.
		NoteDrawImageViewActivity a = open(new File(RuntimeEnvironment.getApplication().getFilesDir(), "missing.png").getPath());
		assertEquals(a.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}
}
