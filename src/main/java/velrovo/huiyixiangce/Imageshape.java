package velrovo.huiyixiangce;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Shapes the album's pictures: rounded corners for the gallery thumbnails, feathered edges for the
 * photo shown in the image switcher.
 */
public class Imageshape {

	// 圆角：圆角矩形以外的部分透明
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(),
				bitmap.getHeight()), pixels, pixels, paint);
		// Only the pixels inside the rounded rectangle take the picture.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	// 羽化：四边渐变为透明
	public static Bitmap Feather(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int edge = Math.max(1, Math.min(w, h) / 8);
		Bitmap output = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		// Each side's gradient runs from transparent at the edge to opaque one edge width in;
		// DST_IN multiplies the picture's alpha by it, so the corners fade twice.
		float[][] sides = { { 0, 0, edge, 0 }, { w, 0, w - edge, 0 },
				{ 0, 0, 0, edge }, { 0, h, 0, h - edge } };
		for (float[] s : sides) {
			paint.setShader(new LinearGradient(s[0], s[1], s[2], s[3],
					Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
			canvas.drawRect(0, 0, w, h, paint);
		}
		return output;
	}
}
