package ufo.module.thumbnail;

import a.a.a.b.a.g;
import a.a.a.b.c_2;
import a.a.a.b.d_2;
import a.a.a.b.e_2;
import a.a.a.c.e;

import android.content.Context;
import android.content.Intent;
import android.support.v7.a.d;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ufo.module.thumbnail.model.ThumbnailItem;

public class ThumbnailBaseActivity extends d {
	List<ThumbnailItem> items = new ArrayList<ThumbnailItem>();
	String action;
	int backImageRes;

	protected void readIntent() {
		backImageRes = getIntent().getIntExtra("back_image", 0);
		action = getIntent().getStringExtra("intent_action");
		// Falls back to ACTION_VIEW when no "intent_action" extra is given.
		if (action == null)
			action = Intent.ACTION_VIEW;
		// Expects a serializable List<File>. When absent, items stays empty.
		List<File> files = (List<File>) getIntent().getSerializableExtra("files");

		if (files != null) {
			Iterator<File> iterator = files.iterator();
			while (iterator.hasNext()) {
				ThumbnailItem file = new ThumbnailItem(iterator.next());
				items.add(file);
			}
		}

		// Runs at the end of readIntent, so it precedes the adapter that ThumbnailActivity builds
		// in setupViews.
		setupImageLoader();
	}

	private void setupImageLoader() {
		Context context = getApplicationContext();
		// Uses the application context, not the activity.
		File cacheDir = e.a(context);

		c_2 options = new c_2.a_2().a(true).b(true).a();
		// 2 * 1024 * 1024 is 2 MiB and 50 * 1024 * 1024 is 50 MiB.
		e_2 configuration = new e_2.a_2(context)
				.a(120, 160)
				.a()
				.a(120, 160, null)
				.a(3).a(g.FIFO)
				.a()
				.a(new a.a.a.a.b.a.b(2 * 1024 * 1024))
				.b(2 * 1024 * 1024)
				.c(13)
				.a(new a.a.a.a.a.a.b(cacheDir))
				.d(50 * 1024 * 1024)
				.e(100)
				.a(new a.a.a.a.a.b.b())
				.a(new a.a.a.b.d.a_2(context))
				.a(new a.a.a.b.b.a_2(true))
				.a(options)
				.b()
				.c();
		d_2.a().a(configuration);
	}

}
