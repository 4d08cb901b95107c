/*
 * Draws a source bitmap scaled and centred into a new bitmap of a given size, after filling that
 * bitmap with a strip colour. FIT keeps the whole source visible, while FILL covers the whole
 * target and may cut the edges. With onlyShrink, a source that already fits keeps its own size.
 * The createThumbnail overloads take either a plain size or a rectangle with an inset margin, and
 * use calcFitRect or calcFillRect to choose where the source lands; the calc*Scale methods give
 * the matching factor from Point sizes.
 */
package jp.or.tellalia.gcsporderapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

public class ThumbnailFactory {

	private static final String TAG = ThumbnailFactory.class.getSimpleName();

	public static Bitmap createThumbnail(Bitmap src, int destWidth,
			int destHeight, LayoutType layout, boolean onlyShrink,
			int stripColor) {
		int w = destWidth;
		int h = destHeight;

		// ARGB_8888 is tried first, and RGB_565 is used when the result reports a non-positive
		// width.
		Bitmap dest = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Log.d(TAG, String.format("ARGB_8888:%d", dest.getWidth()));
		if ((dest != null) && (dest.getWidth() <= 0)) {
			dest = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			Log.d(TAG, String.format("RGB_565:%d", dest.getWidth()));
		}

		Rect srcRect = new Rect(0, 0, src.getWidth(), src.getHeight());
		Rect destRect = new Rect(0, 0, w, h);

		Rect drawRect;
		switch (layout) {
		case FILL:
			drawRect = calcFillRect(srcRect, destRect, onlyShrink);
			break;
		// Any layout other than FILL, FIT included, takes the fit path.
		default:
			drawRect = calcFitRect(srcRect, destRect, onlyShrink);
			break;
		}

		Canvas canvas = new Canvas(dest);
		// The strip colour shows wherever the scaled source doesn't cover the target, such as the
		// bars beside a fitted image.
		canvas.drawColor(stripColor);
		// Drawing into drawRect scales the whole source to that rectangle; any part outside the
		// bitmap is clipped.
		canvas.drawBitmap(src, srcRect, drawRect, null);

		return dest;
	}
	
	public static Bitmap createThumbnail(Bitmap src, Rect destRect,
			int insetX, int insetY, LayoutType layout, boolean onlyShrink,
			int stripColor) {
		// Only the rectangle's size sets the output bitmap; its position is used solely for
		// layout.
		int w = destRect.width();
		int h = destRect.height();

		Bitmap dest = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Log.d(TAG, String.format("ARGB_8888:%d", dest.getWidth()));
		if ((dest != null) && (dest.getWidth() <= 0)) {
			dest = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			Log.d(TAG, String.format("RGB_565:%d", dest.getWidth()));
		}

		Rect srcRect = new Rect(0, 0, src.getWidth(), src.getHeight());
		Rect dstRect = new Rect(destRect);
		// The margin shrinks only the area the source is laid into, not the output. For example, a
		// 90×100 rect with insets 5,5 lays the source into (5,5)-(85,95), an 80×90 area.
		dstRect.inset(insetX, insetY);

		Rect drawRect;
		switch (layout) {
		case FILL:
			drawRect = calcFillRect(srcRect, dstRect, onlyShrink);
			break;
		default:
			drawRect = calcFitRect(srcRect, dstRect, onlyShrink);
			break;
		}

		Canvas canvas = new Canvas(dest);
		canvas.drawColor(stripColor);
		canvas.drawBitmap(src, srcRect, drawRect, null);

		return dest;
	}

	public static float calcFitScale(Point srcSize, Point destSize, boolean onlyShrink) {
		float srcWidth = srcSize.x;
		float srcHeight = srcSize.y;

		// With onlyShrink, a source no larger than the target on either side keeps scale 1.
		if (onlyShrink) {
			if (!((srcWidth > destSize.x) || (srcHeight > destSize.y))) {
				return 1.0f;
			}
		}
		float scaleW = srcWidth / destSize.x;
		float scaleH = srcHeight / destSize.y;

		// The larger ratio marks the limiting side; for example, 200×100 into 100×100 gives ratios
		// 2 and 1, so the scale is 0.5.
		if (scaleW > scaleH) {
			return 1.0f / scaleW;
		}

		return 1.0f / scaleH;
	}

	public static Rect calcFitRect(Rect srcRect, Rect destRect,
			boolean onlyShrink) {
		float width = srcRect.width();
		float height = srcRect.height();

		float dstW = destRect.width();
		float dstH = destRect.height();

		// onlyShrinkがfalseなら常にスケーリング対象である。
		if (!onlyShrink || (width > dstW) || (height > dstH)) {
			float scaleW = width / dstW;
			float scaleH = height / dstH;

			// For example, 200×100 into 80×90 gives ratios 2.5 and about 1.11, so the width fills
			// 80, the height becomes 40, and centring yields (0,25)-(80,65).
			if (scaleW > scaleH) {
				// 縦方向を合わせる。
				height = height / scaleW;
				width = dstW;
			} else {
				// 横方向を合わせる。
				width = width / scaleH;
				height = dstH;
			}
		}

		// 中心を求める。
		float x = (dstW - width) / 2f + destRect.left;
		float y = (dstH - height) / 2f + destRect.top;

		// Coordinates are truncated to int, so an odd leftover shifts the image by up to a pixel
		// toward the top-left.
		return new Rect((int) x, (int) y, (int) (x + width), (int) (y + height));
	}

	public static float calcFillScale(Point srcSize, Point destSize, boolean onlyShrink) {
		float srcWidth = srcSize.x;
		float srcHeight = srcSize.y;
		float destWidth = destSize.x;
		float destHeight = destSize.y;

		if (onlyShrink) {
			if (!((srcWidth > destWidth) || (srcHeight > destHeight))) {
				return 1.0f;
			}
		}
		float scaleW = srcWidth / destWidth;
		float scaleH = srcHeight / destHeight;

		// The smaller ratio wins, so both sides cover the target; for example, 200×100 into
		// 100×100 gives ratios 2 and 1, so the scale is 1.0.
		if (scaleW < scaleH) {
			return 1.0f / scaleW;
		}

		return 1.0f / scaleH;
	}

	public static Rect calcFillRect(Rect srcRect, Rect destRect,
			boolean onlyShrink) {
		float width = srcRect.width();
		float height = srcRect.height();

		if (!onlyShrink
				|| ((srcRect.width() > destRect.width()) || (srcRect.height() > destRect
						.height()))) {
			float scaleW = (float) srcRect.width() / (float) destRect.width();
			float scaleH = (float) srcRect.height() / (float) destRect.height();

			// For example, 200×100 into 100×100 gives ratios 2 and 1, so the height fills 100, the
			// width stays 200, and centring yields (-50,0)-(150,100); the overhang is clipped when
			// drawn.
			if (scaleW < scaleH) {
				// 横方向を合わせる。
				width = destRect.width();
				height = srcRect.height() / scaleW;
			} else {
				// 縦方向を合わせる。
				width = srcRect.width() / scaleH;
				height = destRect.height();
			}
		}

		// 中心を求める。
		float x = (destRect.width() - width) / 2f + destRect.left;
		float y = (destRect.height() - height) / 2f + destRect.top;

		return new Rect((int) x, (int) y, (int) (x + width), (int) (y + height));
	}

	public static enum LayoutType {
		// フィットレイアウト。元画像の縦横比を保ったまま、結果画像の中央に配置する。
		// 元画像のどちらかの辺が結果画像のサイズ枠に接する。
		FIT,
		// フィルレイアウト。元画像の縦横比を保ったまま、矩形領域が結果画像を完全に覆う。配置は中央。
		FILL,
	};
}
