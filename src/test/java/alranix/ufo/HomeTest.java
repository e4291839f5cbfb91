/*
 * These tests drive the home activity's buttons and check the ThumbnailActivity galleries those
 * buttons open. Each gallery test first creates its media files under a photo or video folder,
 * then opens the gallery, and then checks the grid's count and items against those files. The
 * private helpers find the grid by R.id.gl_files and read its adapter items; they also simulate
 * taps on cells and clicks on buttons. Images are checked through Robolectric shadows, which
 * report the drawable resource id a view was created from. The home activity and the mediaFile,
 * open, idleFor and waitFor helpers come from AppTest.
 */
package alranix.ufo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brookstone.hdwifidrone.R;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

import ufo.module.help.GDHelpActivity;
import ufo.module.thumbnail.ThumbnailActivity;
import ufo.module.thumbnail.adapter.ThumbnailAdapter;
import ufo.module.thumbnail.model.ThumbnailItem;

/** The home screen (H1 to H5) and the galleries that it opens (G1 to G5). */
public class HomeTest extends AppTest {

	private static GridView grid(ThumbnailActivity gallery) {
		return gallery.findViewById(R.id.gl_files);
	}

	/**
	 * The cast throws ClassCastException if the adapter hands back anything other than a
	 * ThumbnailItem.
	 */
	private static ThumbnailItem item(ThumbnailActivity gallery, int position) {
		return (ThumbnailItem) grid(gallery).getAdapter().getItem(position);
	}

	private static void tap(ThumbnailActivity gallery, int position) {
		// getChildAt indexes laid-out children, not adapter positions. This matches only while the
		// grid's first visible cell is item 0, which holds for the two-item grids used here. The
		// position doubles as the item id.
		grid(gallery).performItemClick(grid(gallery).getChildAt(position), position, position);
	}

	private static void click(ThumbnailActivity gallery, int id) {
		gallery.findViewById(id).performClick();
	}

	private static int imageOf(ThumbnailActivity gallery, int id) {
		// Resolves the button's current image to the resource id it was created from, so tests can
		// compare it with R.drawable constants.
		return shadowOf(((ImageView) gallery.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void opensThenHidesLoadingAfterTwoSecondsWithFolderSet() throws Exception {
		File photo = mediaFile("photo/a.png");
		// At 1900 ms the loading view must still show, and after 100 more ms, 2000 in all, it must
		// be gone. This pins the delay to between 1900 and 2000 ms.
		idleFor(1900);
		assertEquals(View.VISIBLE, home.loadingView.getVisibility());
		idleFor(100);
		assertEquals(View.GONE, home.loadingView.getVisibility());
		// The SDK's photo list must hold exactly the one file created in photo/, so the folder it
		// reads is that same folder.
		assertEquals(Arrays.asList(photo), alranix.ufo.sdk.DroneSdk.getInstance().getPhotoFiles());
	}

	@Test
	public void photoButtonShowsPhotosOnly() throws Exception {
		File photo = mediaFile("photo/a.png");
		// A video is created only to prove that the photo gallery leaves it out, giving a count of
		// 1.
		mediaFile("video/b.avi");
		ThumbnailActivity gallery = open(home, R.id.iv_home_photo, ThumbnailActivity.class);
		assertEquals(1, grid(gallery).getCount());
		assertEquals(photo, item(gallery, 0).getFile());
		assertEquals(R.drawable.selector_back, imageOf(gallery, R.id.iv_back));
	}

	@Test
	public void videoButtonShowsVideosWithoutTheirPreviews() throws Exception {
		File video = mediaFile("video/b.avi");
		// b.png in the video folder is the video's preview image and must not be listed, so the
		// video gallery shows only b.avi.
		mediaFile("video/b.png");
		mediaFile("photo/a.png");
		ThumbnailActivity gallery = open(home, R.id.iv_home_video, ThumbnailActivity.class);
		assertEquals(1, grid(gallery).getCount());
		assertEquals(video, item(gallery, 0).getFile());
	}

	@Test
	public void helpButtonShowsHelpImageAndBackCloses() {
		GDHelpActivity help = open(home, R.id.iv_home_help, GDHelpActivity.class);
		ImageView image = help.findViewById(R.id.iv_help);
		assertEquals(R.drawable.bg_help, shadowOf(image.getDrawable()).getCreatedFromResId());
		help.findViewById(R.id.back).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void playButtonOpensFlightScreen() {
		VideoActivity flight = open(home, R.id.iv_home_play, VideoActivity.class);
		// A non-null glView shows the flight screen got through creation; the back click below
		// passes as long as it does not throw.
		assertNotNull(flight.glView);
		flight.findViewById(R.id.iv_back).performClick();
	}

	@Test
	public void gridShowsNameThumbnailAndVideoFlag() throws Exception {
		mediaFile("video/b.avi");
		mediaFile("video/b.png");
		ThumbnailActivity gallery = open(home, R.id.iv_home_video, ThumbnailActivity.class);
		// Cell 0 is b.avi, the only file listed, since its preview b.png is skipped.
		View cell = grid(gallery).getChildAt(0);
		assertEquals("b.avi", ((TextView) cell.findViewById(R.id.tv_name)).getText().toString());
		assertEquals(View.VISIBLE, cell.findViewById(R.id.iv_video_flag).getVisibility());
		ImageView thumbnail = cell.findViewById(R.id.iv_image);
		// The thumbnail is set some time after the cell is built, so the test polls until a
		// drawable appears.
		waitFor(() -> thumbnail.getDrawable() != null);
		// The video's cell, recycled for a photo, drops the video flag.
		ThumbnailItem photo = new ThumbnailItem(mediaFile("photo/a.png"));
		// Passing the video's cell as the convertView makes the adapter reuse it for position 1,
		// the photo, instead of inflating a new one.
		new ThumbnailAdapter(gallery, Arrays.asList(item(gallery, 0), photo)).getView(1, cell, grid(gallery));
		assertEquals(View.GONE, cell.findViewById(R.id.iv_video_flag).getVisibility());
	}

	@Test
	public void tapOpensChooserWithTheFilesType() throws Exception {
		mediaFile("photo/a.png");
		mediaFile("video/b.avi");
		String[] types = {"image/*", "video/*"};
		int[] buttons = {R.id.iv_home_photo, R.id.iv_home_video};
		for (int i = 0; i < 2; i++) {
			ThumbnailActivity gallery = open(home, buttons[i], ThumbnailActivity.class);
			tap(gallery, 0);
			// Takes the intent the tap started from the shadow's queue of started activities. The
			// tap must wrap an ACTION_VIEW intent inside a chooser, held under EXTRA_INTENT.
			Intent chooser = shadowOf(gallery).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(types[i], view.getType());
			// The view intent's URI path must name the same file as the tapped item.
			assertEquals(item(gallery, 0).getFile(), new File(view.getData().getPath()));
		}
	}

	@Test
	public void selectModeTogglesFilesAndLeavingClearsAll() throws Exception {
		mediaFile("photo/a.png");
		mediaFile("photo/c.png");
		ThumbnailActivity gallery = open(home, R.id.iv_home_photo, ThumbnailActivity.class);
		click(gallery, R.id.iv_select);
		// Entering select mode swaps the select button's image to btn_select_sel.
		assertEquals(R.drawable.btn_select_sel, imageOf(gallery, R.id.iv_select));
		// The check icon is taken from cell 0 before the taps, so the same view is watched as each
		// tap toggles it on and then off.
		View icon = grid(gallery).getChildAt(0).findViewById(R.id.iv_select);
		tap(gallery, 0);
		assertEquals(View.VISIBLE, icon.getVisibility());
		tap(gallery, 0);
		assertEquals(View.GONE, icon.getVisibility());
		tap(gallery, 0);
		tap(gallery, 1);
		// Both items are selected before select mode is left, so the check proves that leaving
		// clears every selection, not just one.
		click(gallery, R.id.iv_select);
		assertFalse(item(gallery, 0).isSelected() || item(gallery, 1).isSelected());
		assertEquals(R.drawable.btn_select, imageOf(gallery, R.id.iv_select));
	}

	@Test
	public void deleteRemovesSelectedVideoWithItsPreview() throws Exception {
		File video = mediaFile("video/b.avi");
		File preview = mediaFile("video/b.png");
		File other = mediaFile("video/c.avi");
		ThumbnailActivity gallery = open(home, R.id.iv_home_video, ThumbnailActivity.class);
		click(gallery, R.id.iv_select);
		// Position 0 is expected to be b.avi, ahead of c.avi, so only b.avi is selected.
		tap(gallery, 0);
		click(gallery, R.id.iv_delete);
		// Deleting a video also deletes its preview of the same base name, b.png, while the
		// unselected c.avi stays.
		assertFalse(video.exists() || preview.exists());
		assertTrue(other.exists());
		assertEquals(1, grid(gallery).getCount());
		// After a delete the gallery is back out of select mode, shown by the plain btn_select
		// image.
		assertEquals(R.drawable.btn_select, imageOf(gallery, R.id.iv_select));
	}

	@Test
	public void backClosesGallery() {
		ThumbnailActivity gallery = open(home, R.id.iv_home_photo, ThumbnailActivity.class);
		click(gallery, R.id.iv_back);
		assertTrue(gallery.isFinishing());
	}
}
