package bingo.touch.core;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * The full-screen start picture: the given image, else the placeholder drawable splash.
 */
public class SplashDialog extends Dialog {

	private Bitmap image;

	public SplashDialog(Context context, String title, Bitmap image) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		setTitle(title);
		this.image = image;
	}

	public void showSplashScreen() {
		ImageView view = new ImageView(getContext());
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		if (image != null) {
			view.setImageBitmap(image);
		} else {
			view.setImageResource(R.drawable.splash);
		}
		setContentView(view);
		setCancelable(false);
		show();
	}
}
