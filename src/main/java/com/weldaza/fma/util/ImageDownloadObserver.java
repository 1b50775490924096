package com.weldaza.fma.util;

import android.graphics.Bitmap;
import android.util.Pair;
import android.widget.ImageView;

import java.util.Observable;
import java.util.Observer;

/**
 * Puts a downloaded image into its view, unless the view has since been given another url as its
 * tag (a recycled view).
 */
public class ImageDownloadObserver implements Observer {

	private final String url;
	private final ImageView imageView;

	public ImageDownloadObserver(String url, ImageView imageView) {
		this.url = url;
		this.imageView = imageView;
	}

	@Override
	public void update(Observable observable, Object data) {
		if (!(data instanceof Pair)) {
			return;
		}
		Pair<?, ?> result = (Pair<?, ?>) data;
		if (url.equals(result.first) && result.second instanceof Bitmap && url.equals(imageView.getTag())) {
			imageView.setImageBitmap((Bitmap) result.second);
		}
	}
}
