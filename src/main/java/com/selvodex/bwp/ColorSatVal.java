/*
 * Paints a saturation/value square for one hue by multiplying a vertical white-to-black gradient
 * with a horizontal white-to-hue gradient. A gray-and-white checkerboard is then drawn on top, and
 * it grows more opaque as alpha falls, which previews transparency. mColorType chooses between 17
 * hard-edged bands and smooth gradients. setHue and setAlpha only store values that the next
 * onDraw reads.
 */
package com.selvodex.bwp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class ColorSatVal extends View
{
	/**
	 * HSV triple with saturation and value fixed at 1, so only the hue changes.
	 */
	float[] color = { 1, 1, 1};
	boolean mColorType = true;
	Paint paint;
	/**
	 * Built once and shared by all instances: a 32x32 white tile with two opposite 16x16 quadrants
	 * painted gray, repeated into a checkerboard.
	 */
	static BitmapShader gBs = null;
	int alpha;
	
	public ColorSatVal(Context context)
	{
		this(context, null);
		MakeResource(context);
	}
	
	public ColorSatVal(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
		MakeResource(context);
	}
	
	public ColorSatVal(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		MakeResource(context);
	}
	
	private void MakeResource(Context context)
	{
		if (gBs == null) {
			int gray = 0xffc0c0c0;
			int white = 0xffffffff;
			Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(white);
			for (int y = 0; y < 16; y++) {
				for (int x = 0; x < 16; x++) {
					bitmap.setPixel(y, x + 16, gray);
					bitmap.setPixel(y + 16, x, gray);
				}
			}
			gBs = new BitmapShader(bitmap, BitmapShader.TileMode.REPEAT, BitmapShader.TileMode.REPEAT);
		}
		
		paint = new Paint();
	}
	
	public void SetColorType(boolean _type)
	{
		mColorType = _type;
	}
	
	/**
	 * Blends in steps of 1/256, where _percent 0 gives _color and 256 gives _target, and the
	 * result is always opaque. For example, white toward black at 128 gives (255*128)>>8 = 127 per
	 * channel.
	 */
	private int MakeInterColor(int _color, int _target, int _percent)
	{
		int base = 256 - _percent;
		
		int r = (Color.red(_color) * base + Color.red(_target) * _percent) >> 8;
		int g = (Color.green(_color) * base + Color.green(_target) * _percent) >> 8;
		int b = (Color.blue(_color) * base + Color.blue(_target) * _percent) >> 8;
		
		return Color.rgb(r, g, b);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		LinearGradient topGrad;
		LinearGradient leftGrad;
		
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		
		if (mColorType) {
			// Each of the 17 bands has two stops of the same color, at its start and its end, so
			// the gradient steps instead of fading. percent = i*16 runs from 0 to 256, so the last
			// band is pure black in the vertical gradient and the pure hue in the horizontal one.
			float[] position = new float[34];
			int[] pcolor = new int[34];
			int[] left = new int[34];
			
			int target_color = Color.HSVToColor(color);
			for (int i = 0; i < 17; i++) {
				position[i*2+0] = (float)(i + 0) * (1f / 17f);
				position[i*2+1] = (float)(i + 1) * (1f / 17f);
				int percent = i * 16;
				pcolor[i*2+0] = MakeInterColor(0xffffffff, 0, percent);
				pcolor[i*2+1] = pcolor[i*2+0];
				left[i*2+0] = MakeInterColor(0xffffffff, target_color, percent);
				left[i*2+1] = left[i*2+0];
			}
			
			topGrad = new LinearGradient(0f, 0f, 0f, height, pcolor, position, Shader.TileMode.CLAMP);
			leftGrad = new LinearGradient(0f, 0f, width, 0f, left, position, Shader.TileMode.CLAMP);
		} else {
			topGrad = new LinearGradient(0f, 0f, 0f, height, 0xffffffff, 0xff000000, Shader.TileMode.CLAMP);
			leftGrad = new LinearGradient(0f, 0f, width, 0f, 0xffffffff, Color.HSVToColor(color), Shader.TileMode.CLAMP);
		}
		Shader composer = new ComposeShader(topGrad, leftGrad, PorterDuff.Mode.MULTIPLY);
		
		paint.setShader(composer);
		paint.setAlpha(0xff);
		canvas.drawRect(0, 0, width, height, paint);

		paint.setShader(gBs);
		// The checkerboard alpha is (255-alpha)^2/255: alpha 255 hides it, 128 gives 63, and 0
		// gives 255 and covers the gradient fully.
		paint.setAlpha((255 - alpha) * (255 - alpha) / 255);
		canvas.drawRect(0, 0, width, height, paint);
	}
	
	public void setHue(float _hue)
	{
		color[0] = _hue;
	}

	public void setAlpha(int _alpha)
	{
		alpha = _alpha;
	}
}
