/*
 * Home screen that sets its layout, registers itself as click listener for four image buttons,
 * hides a loading image after two seconds and sets the SDK folder name. Each click goes through
 * onClick, which builds an Intent for the live video screen, the photo or video gallery, or the
 * help screen, then starts it.
 */
package alranix.ufo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.brookstone.hdwifidrone.R;

import alranix.ufo.sdk.DroneSdk;
import ufo.module.help.GDHelpActivity;
import ufo.module.thumbnail.ThumbnailActivity;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView loadingView;
    /**
     * The video flag picks which SDK file list goes under "files": true gives video files, false
     * gives photos. The list is read at click time, after onCreate has set the folder name.
     */
    private Intent createGalleryIntent(boolean video) {
        Intent intent = new Intent(this, ThumbnailActivity.class);
        intent.putExtra("intent_action", Intent.ACTION_VIEW);
        intent.putExtra("files",
            video ? DroneSdk.getInstance().getVideoFiles() : DroneSdk.getInstance().getPhotoFiles());
        intent.putExtra("back_image", R.drawable.selector_back);
        return intent;
    }

    private void initViews() {
        findViewById(R.id.iv_home_photo).setOnClickListener(this);
        findViewById(R.id.iv_home_video).setOnClickListener(this);
        findViewById(R.id.iv_home_help).setOnClickListener(this);
        findViewById(R.id.iv_home_play).setOnClickListener(this);
        loadingView = (ImageView) findViewById(R.id.iv_home_loading);
        // The Runnable runs on the main thread 2000 ms after the layout is set, so the loading
        // image shows briefly at launch.
        loadingView.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
            }
        }, 2000);
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        // Each of the four ids registered in initViews has its own case.
        switch (view.getId()) {
            case R.id.iv_home_play:
                intent = new Intent(this, VideoActivity.class);
                break;
            case R.id.iv_home_photo:
                intent = createGalleryIntent(false);
                break;
            case R.id.iv_home_video:
                intent = createGalleryIntent(true);
                break;
            case R.id.iv_home_help:
                intent = new Intent(this, GDHelpActivity.class);
                // The help screen gets a one-element array of image resources, plus the back
                // button drawable.
                intent.putExtra("images", new int[]{R.drawable.bg_help});
                intent.putExtra("back", R.drawable.btn_back_sel);
                break;
        }
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        // Runs after initViews, but before any click can fetch file lists.
        DroneSdk.getInstance().setFolderName("HDWIFI/");
    }
}
