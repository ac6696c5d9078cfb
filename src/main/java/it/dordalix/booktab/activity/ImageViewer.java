/*
 * Opens a zoomable view of one image file whose path arrives in the "uri" extra and is decoded to
 * a bitmap by ImageUtil in onCreate.
 */
package it.dordalix.booktab.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.github.chrisbanes.photoview.PhotoView;

import it.dordalix.booktab.R;
import it.dordalix.booktab.util.ImageUtil;

public class ImageViewer extends AppCompatActivity {

	Context mContext = null;
	protected static final String EXTRA_URI = "uri";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.imageviewactivitylayout);
		setTitle(R.string.app_name);

		Intent i = getIntent();

		String uri = i.getStringExtra(EXTRA_URI);

		PhotoView photoView = findViewById(R.id.photo_view);

		photoView.setImageBitmap(ImageUtil.getBitmapFromFile(uri));

	}



	/**
	 * Callers pass a file path, since onCreate decodes the extra as a file rather than as a
	 * content URI.
	 */
	public static Intent getActionHandler(Context ctx, String uri) {
		Intent ih = new Intent(ctx, ImageViewer.class);
		ih.putExtra(EXTRA_URI, uri);
		return ih;
	}
}
