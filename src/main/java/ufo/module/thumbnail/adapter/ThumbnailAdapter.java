/*
 * Binds each ThumbnailItem to a grid cell that shows its file name, a selected icon and an image
 * loaded asynchronously through the shared ImageLoader. Items whose URI lacks .png are flagged as
 * videos and show the .png file beside them instead. The list belongs to the caller, so removals
 * made there appear after notifyDataSetChanged.
 */
package ufo.module.thumbnail.adapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ufo.module.thumbnail.R;
import ufo.module.thumbnail.model.ThumbnailItem;

public class ThumbnailAdapter extends BaseAdapter {
	Context context;
	List<ThumbnailItem> items;
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Each load waits 200 ms and decodes as RGB_565, which uses two bytes per pixel instead of
	 * four.
	 */
	DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().delayBeforeLoading(200).bitmapConfig(Bitmap.Config.RGB_565).build();

	public ThumbnailAdapter(Context context, List<ThumbnailItem> items) {
		this.context = context;
		this.items = items;
	}

	/**
	 * Rebinds one cell in place by passing its existing view as convertView, so the holder is
	 * reused and no view is inflated.
	 */
	public void refreshItem(int pos, View convertView, ViewGroup parent) {
		getView(pos, convertView, parent);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id, so an item's id shifts when earlier items are deleted.
		return i;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A view is inflated only when the grid has none to recycle. The ViewHolder tag spares
		// later findViewById lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_layout_thumbnail, null);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.iv_image);
			holder.selectIcon = (ImageView) convertView.findViewById(R.id.iv_select);
			holder.videoFlag = (ImageView) convertView.findViewById(R.id.iv_video_flag);
			holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ThumbnailItem item = items.get(i);
		holder.selectIcon.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
		holder.nameText.setText(item.getFile().getName());
		String uri = Uri.fromFile(item.getFile()).toString();
		// Videos are shown through their .png preview next to them
		if (!uri.contains(".png")) {
			holder.videoFlag.setVisibility(View.VISIBLE);
			uri = uri.substring(0, uri.length() - 4) + ".png";
		} else {
			holder.videoFlag.setVisibility(View.GONE);
		}
		imageLoader.displayImage(uri, holder.thumbnail, displayOptions);
		return convertView;
	}

	private static class ViewHolder {
		public ImageView thumbnail;
		public ImageView selectIcon;
		public ImageView videoFlag;
		TextView nameText;
	}
}
