/*
 * Pairs a media file with a selection flag that starts false and changes only through setSelected.
 */
package ufo.module.thumbnail.model;

import java.io.File;

public class ThumbnailItem {
	private final File file;
	private boolean selected;

	public ThumbnailItem(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
