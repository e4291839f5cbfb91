/*
 * Shows the files from the intent in a grid of thumbnails. Tapping an item opens it through a
 * chooser, as a video unless its path contains .png. In select mode, taps toggle each item's
 * selected flag instead. The select button switches the mode and clears all selections on leaving
 * it. The delete button removes the selected files from disk and from the shared items list that
 * the adapter reads.
 */
package ufo.module.thumbnail;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.Iterator;

import ufo.module.thumbnail.adapter.ThumbnailAdapter;
import ufo.module.thumbnail.model.ThumbnailItem;

public class ThumbnailActivity extends ThumbnailBaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	boolean selectMode;
	GridView gridView;
	ThumbnailAdapter adapter;

	ImageView deleteButton;
	ImageView backButton;
	ImageView selectButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_thumbnail);
		readIntent();
		setupViews();
	}

	private void setupViews() {
		backButton = (ImageView) findViewById(R.id.iv_back);
		deleteButton = (ImageView) findViewById(R.id.iv_delete);
		selectButton = (ImageView) findViewById(R.id.iv_select);
		backButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		selectButton.setOnClickListener(this);
		// A zero or missing back_image leaves the layout's own image on the back button.
		if (backImageRes > 0)
			backButton.setImageResource(backImageRes);

		gridView = (GridView) findViewById(R.id.gl_files);
		gridView.setOnItemClickListener(this);
		adapter = new ThumbnailAdapter(this, items);
		gridView.setAdapter(adapter);
	}

	// Deletes the selected files (and the .png preview of a video) and leaves select mode
	private void deleteSelected() {
		if (selectMode) {
			Iterator<ThumbnailItem> iterator = items.iterator();
			boolean deleted = false;
			while (iterator.hasNext()) {
				ThumbnailItem item = iterator.next();
				if (item.isSelected()) {
					deleted = true;

					File file = item.getFile();
					String path = file.getAbsolutePath();
					// A path without .png is treated as a video whose preview sits beside it. Its
					// last four characters are replaced by .png, so clip.mp4 becomes clip.png.
					if (!path.contains(".png")) {
						path = path.substring(0, path.length() - 4) + ".png";
						File png = new File(path);
						png.delete();
					}
					file.delete();
					// Removing through the iterator keeps the loop valid while items shrinks. The
					// adapter holds this same list.
					iterator.remove();
				}
			}
			// Select mode ends even when nothing was selected. The adapter refreshes only if
			// something was removed.
			selectMode = false;
			selectButton.setImageResource(R.drawable.btn_select);
			if (deleted)
				adapter.notifyDataSetChanged();
		}
	}

	private void toggleSelectMode() {
		selectMode = !selectMode;
		// Leaving select mode clears every selection, so the select icons hide when the grid
		// redraws.
		if (!selectMode) {
			Iterator<ThumbnailItem> iterator = items.iterator();
			while (iterator.hasNext()) {
				iterator.next().setSelected(false);
			}
			adapter.notifyDataSetChanged();
		}
		selectButton.setImageResource(selectMode ? R.drawable.btn_select_sel : R.drawable.btn_select);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.iv_select) {
			toggleSelectMode();
		} else if (id == R.id.iv_delete) {
			deleteSelected();
		} else {
			// The only other view given this listener is the back button.
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ThumbnailItem item = items.get(position);
		if (selectMode) {
			item.setSelected(!item.isSelected());
			// Redraws just the tapped cell by rebinding its existing view, instead of refreshing
			// the whole grid.
			adapter.refreshItem(position, view, parent);
		} else {
			// action is ACTION_VIEW unless the launching intent named another.
			Intent intent = new Intent(action);
			if (!Uri.fromFile(item.getFile()).toString().contains(".png")) {
				intent.setDataAndType(Uri.fromFile(item.getFile()), "video/*");
			} else {
				intent.setDataAndType(Uri.fromFile(item.getFile()), "image/*");
			}
			startActivity(Intent.createChooser(intent, "Choose to Open File"));
		}
	}
}
