package ru.talrolor.kino.hd;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.fedorvlasov.lazylist.ImageLoader;

/**
 * Shows one image full screen, taken from the "uri" extra.
 */
public class FUllImage extends AppCompatActivity {

	ImageView img;
	ImageLoader iml;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		if (ru.talrolor.kino.hd.Helpers.Settings.Theme.GetTheme(this).contains("White")) setTheme(R.style.AppTheme);
		else if (ru.talrolor.kino.hd.Helpers.Settings.Theme.GetTheme(this).contains("Dark")) setTheme(R.style.AppDarkTheme_actionBar);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_image);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		iml = new ImageLoader(this);
		img = (ImageView) findViewById(R.id.imageView);
		// Removing "thumbs/" turns a thumbnail address into the full-size one, e.g.
		// ".../thumbs/a.jpg" becomes ".../a.jpg". Every occurrence is removed.
		String id = getIntent().getExtras().getString("uri").replace("thumbs/", "");
		iml.DisplayImage(id, img);

	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}
}
