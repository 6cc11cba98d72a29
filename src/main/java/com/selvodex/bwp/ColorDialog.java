/*
 * Builds a color-picker dialog around an AlertDialog with a saturation/value square, a hue strip,
 * an alpha strip and two swatches. The current color lives in currentColorHsv plus
 * currentColorAlpha. Touch handlers, the hex text field, the paste button and the old-color swatch
 * all write that state. Then they reposition the three cursor images and call ShowNewColor to
 * refresh the new-color swatch and the hex text. A stepped mode snaps every channel to a 17-level
 * grid, and a continuous mode does not; the chosen mode is stored in the default SharedPreferences
 * when the dialog closes.
 */
package com.selvodex.bwp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ColorDialog
{
	/**
	 * Receives the result; onCancel is used both for the negative button and for a dialog
	 * cancelled without a button, and each callback is skipped when the listener is null.
	 */
	public interface OnColorDialogListener
	{
		void onOk(ColorDialog dialog, int color);
		void onAll(ColorDialog dialog, int color);
		void onCancel(ColorDialog dialog);
	};

	final AlertDialog dialog;
	final ColorSatVal viewSatVal;
	final ImageView viewHue;
	final ImageView viewAlpha;
	final ImageView viewSatValCursor;
	final ImageView viewHueCursor;
	final ImageView viewAlphaCursor;
	final ImageView viewIcon;
	final View viewOldColor;
	final View viewNewColor;
	final EditText textNewColor;
	final Button buttonCopy;
	final Button buttonPaste;
	final OnColorDialogListener listener;
	/**
	 * Hue in degrees at index 0, saturation at index 1 and value at index 2, each in 0..1;
	 * together with currentColorAlpha this is the single source that getColor and the cursor
	 * methods read.
	 */
	final float[] currentColorHsv = new float[3];

	SharedPreferences mPrefs;
	/**
	 * True selects the stepped 17-level mode and false the continuous mode; it is read from the
	 * preference and flipped by the icon.
	 */
	boolean mColorType = true;
	/**
	 * Mode as loaded, so SaveColorType writes the preference only when the user changed it.
	 */
	boolean mOldColorType;
	/**
	 * Set just before ShowNewColor rewrites the text, so the TextWatcher swallows that one
	 * programmatic change instead of parsing it back.
	 */
	boolean mSkipKeyEvent;
	int currentColorAlpha;
	/**
	 * Last seen root size; the layout listener moves the cursors only when this changes.
	 */
	int gW = 0;
	int gH = 0;
	float mDensity;
	int mOldColor;
	/**
	 * Ring buffer of the last eight touch samples with timestamps, indexed with & 7; mMouseIdx
	 * always points at the slot to be overwritten next, i.e. the oldest.
	 */
	private float[] mMouseXm = new float[8];
	private float[] mMouseYm = new float[8];
	private long[] mMouseMs = new long[8];
	private int mMouseIdx = 0;

	/**
	 * 
	 * @param context
	 * @param color	: initial color
	 * @param listener	: OnColorDialogListener callback
	 * @param applyAll	: If true, an "apply all" button is shown.
	 */
	public ColorDialog(final Context context, int color, OnColorDialogListener listener, boolean applyAll)
	{
		this.listener = listener;

		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		try
		{
			// Falls back to stepped mode if the preference is missing or unreadable.
			mColorType = mPrefs.getBoolean("PREF_COLOR_TYPE", true);
		}
		catch (Exception e)
		{
			mColorType = true;
		}
		mOldColorType = mColorType;

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		mDensity = metrics.density;
		// Guards against a zero or bogus density, which would make the continuous-mode cursors
		// zero-sized.
		if(mDensity < 0.1f)
			mDensity = 1.0f;

		// mOldColor keeps the caller's exact color, while color becomes the snapped version when
		// stepped mode is on.
		mOldColor = color;
		color = InitColor(mOldColor);

		final View view = LayoutInflater.from(context).inflate(R.layout.dialog_color, null);

		viewSatVal = (ColorSatVal) view.findViewById(R.id.color_sat_val_view);
		viewSatVal.SetColorType(mColorType);
		viewHue = (ImageView) view.findViewById(R.id.color_hue_view);
		viewAlpha = (ImageView) view.findViewById(R.id.color_alpha_view);
		viewSatValCursor = (ImageView) view.findViewById(R.id.color_sat_val_cursor);
		viewHueCursor = (ImageView) view.findViewById(R.id.color_hue_cursor);
		viewAlphaCursor = (ImageView) view.findViewById(R.id.color_alpha_cursor);
		viewIcon =(ImageView)view.findViewById(R.id.color_icon);
		// Toggles the mode; switching to stepped snaps the current color to the grid, while
		// switching to continuous keeps the already snapped values unchanged.
		viewIcon.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				mColorType = !mColorType;
				viewSatVal.SetColorType(mColorType);
				SetImageResources();
				if(mColorType)
				{
					ModifyColorValues();
					viewSatVal.setHue(getHue());
					viewSatVal.setAlpha(currentColorAlpha);
					ShowNewColor(getColor());
				}
				viewSatVal.invalidate();
				moveSatValCursor();
				moveHueCursor();
				moveAlphaCursor();
			}
		});
		viewOldColor = view.findViewById(R.id.color_old_box);
		viewOldColor.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				// Restores the initial color, re-snapping it if the current mode is stepped.
				int oldColor = InitColor(mOldColor);
				viewSatVal.setHue(getHue());
				viewSatVal.setAlpha(currentColorAlpha);
				viewSatVal.invalidate();
				moveSatValCursor();
				moveHueCursor();
				moveAlphaCursor();
				ShowNewColor(oldColor);
			}
		});
		viewNewColor = view.findViewById(R.id.color_new_box);
		textNewColor = (EditText) view.findViewById(R.id.color_text);
		
		buttonCopy = (Button) view.findViewById(R.id.color_copy);
		buttonCopy.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
				if(clipboard != null)
				{
					clipboard.setText(textNewColor.getText().toString());
					Toast.makeText(context, android.R.string.copy, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		buttonPaste = (Button) view.findViewById(R.id.color_paste);
		buttonPaste.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
				if(clipboard != null)
				{
					String str = null;
					try
					{
						str = (String) clipboard.getText();
					}
					catch (Exception e)
					{
						str = null;
					}
					// At most eight characters are accepted, which is the most that fits the
					// 32-bit ARGB value HexToInt builds.
					if(str != null && str.length() <= 8)
					{
						OnTextNewColor(str, true);
						Toast.makeText(context, android.R.string.paste, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		mSkipKeyEvent = false;
		SetImageResources();

		viewSatVal.setHue(getHue());
		viewSatVal.setAlpha(currentColorAlpha);
		viewSatVal.invalidate();

		viewSatVal.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				int action = event.getAction();
				// Other actions such as cancel are not consumed; returning true for down keeps the
				// rest of the gesture coming to this view.
				if(action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP)
					return false;
				
				final int SZ = viewSatVal.getMeasuredWidth();
				final int SZ_MAX = viewSatVal.getMeasuredHeight();
				
				float x = event.getX();
				float y = event.getY();

				// Down starts a fresh sample history; on up the lift position is replaced by the
				// sample MouseGetX picks, which ignores small jitter while the finger leaves.
				if(action == MotionEvent.ACTION_DOWN)
					MouseInit();
				MousePush(x, y);
				if(action == MotionEvent.ACTION_UP)
				{
					x = MouseGetX(SZ_MAX);
					y = MouseGetY();
				}
				if(x < 0)
					x = 0;
				if(SZ < x)
					x = SZ;
				
				if(y < 0)
					y = 0;
				if(SZ_MAX < y)
					y = SZ_MAX;
				
				float px;
				float py;
				
				if(mColorType)
				{
					// Maps to one of 17 columns, e.g. SZ=340, x=170 gives (int)8.495=8, so
					// px=0.5-1/512; the offset matches ModifyColorValues so both paths give
					// identical saturations.
					px = (int)(x * 16.99f / (float)SZ) / 16.0f - (1.0f / 512.0f);
					if(px < 0.0f)
						px = 0.0f;
					// Rows count up from the bottom: y=0 gives (int)16.99=16, value 1.0; y=SZ_MAX
					// gives 0.
					py = (int)((SZ_MAX - y) * 16.99f / (float)SZ_MAX) / 16.0f;
				}
				else
				{
					// Linear mapping: the top edge is value 1 and the right edge is saturation 1.
					py = 1.0f - (1.0f / (float)SZ_MAX) * y;
					px = (1.0f / (float)SZ) * x;
				}
				
				currentColorHsv[1] = px;
				currentColorHsv[2] = py;
				moveSatValCursor();
				ShowNewColor(getColor());
				return true;
			}
			
		});
		
		viewHue.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				int action = event.getAction();
				if(action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP)
					return false;

				float y;
				float hue;

				final int SZ_MAX = viewHue.getMeasuredHeight();
				
				float x = event.getX();
				y = event.getY();

				if(action == MotionEvent.ACTION_DOWN)
					MouseInit();
				MousePush(x, y);
				if(action == MotionEvent.ACTION_UP)
				{
					x = MouseGetX(SZ_MAX);
					y = MouseGetY();
				}
				
				if(y < 0)
					y = 0;
				// Keeps y strictly below the height so the stepped index stays at most 16.
				if(SZ_MAX - 0.001f < y)
					y = SZ_MAX - 0.001f;
				
				if(mColorType)
				{
					// 21.176 is one seventeenth of 360; y=0 gives 360 (red) and the bottom row
					// gives 360-16*21.176=21.184.
					hue = 360.0f - (int)(y * 17.0f / (float)SZ_MAX) * 21.176f;
				}
				else
				{
					hue = 360.0f - (360.0f / (float)SZ_MAX) * y;
				}
				
				currentColorHsv[0] = hue;
				viewSatVal.setHue(getHue());
				viewSatVal.invalidate();
				moveHueCursor();
				ShowNewColor(getColor());
				return true;
			}
			
		});
		
		viewAlpha.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				int action = event.getAction();
				if(action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP)
					return false;
				
				final int SZ_MAX = viewAlpha.getMeasuredHeight();
				
				float x = event.getX();
				float y = event.getY();

				if(action == MotionEvent.ACTION_DOWN)
					MouseInit();
				MousePush(x, y);
				if(action == MotionEvent.ACTION_UP)
				{
					x = MouseGetX(SZ_MAX);
					y = MouseGetY();
				}
				if(y < 0)
					y = 0;
				if(SZ_MAX - 0.001f < y)
					y = SZ_MAX - 0.001f;
				
				if(mColorType)
				{
					// The top row gives 16*16=256, clamped to 255; the bottom row gives 0, so
					// alpha steps by 16.
					int alpha = (16 - (int)(y * 17.0f / (float)SZ_MAX)) * 16;
					currentColorAlpha = 255 < alpha ? 255 : alpha;
				}
				else
				{
					// 255.99 lets the top edge truncate to 255 and the bottom to 0.
					currentColorAlpha = (int)((255.99f - (255.99f / (float)viewAlpha.getMeasuredHeight()) * y));
				}
				viewSatVal.setAlpha(currentColorAlpha);
				viewSatVal.invalidate();
				moveAlphaCursor();
				ShowNewColor(getColor());
				return true;
			}
			
		});

		// The swatches are forced opaque, so alpha shows only in the hex text and the square.
		viewOldColor.setBackgroundColor(0xff000000 | color);
		ShowNewColor(color);
		// The watcher is attached below, so no echo of that setText comes to skip.
		mSkipKeyEvent = false;

		// The field cannot take focus until it is touched, so it does not grab focus and raise the
		// keyboard when the dialog opens; returning false lets the EditText handle that touch
		// normally.
		textNewColor.setFocusable(false);
		textNewColor.setFocusableInTouchMode(false);
		textNewColor.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				textNewColor.setFocusable(true);
				textNewColor.setFocusableInTouchMode(true);
				return false;
			}
		});
		textNewColor.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event)
			{
				// A finished edit is parsed as complete, which also reformats the text to eight
				// uppercase digits.
				OnTextNewColor(textNewColor.getText().toString(), true);
				return false;
			}
		});
		textNewColor.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
				// Typed text is parsed as incomplete, so only the swatch and cursors follow and
				// the user's text is left as typed.
				if(mSkipKeyEvent)
					mSkipKeyEvent = false;
				else
					OnTextNewColor(textNewColor.getText().toString(), false);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Every exit path saves the mode before notifying the listener.
				SaveColorType();
				if(listener != null)
					listener.onOk(ColorDialog.this, getColor());
			}
		});
		if(applyAll)
			builder.setNeutralButton(R.string.apply_all, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					SaveColorType();
					if(listener != null)
						listener.onAll(ColorDialog.this, getColor());
				}
			});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				SaveColorType();
				if(listener != null)
					listener.onCancel(ColorDialog.this);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				SaveColorType();
				if(listener != null)
					listener.onCancel(ColorDialog.this);
			}
		});
		dialog = builder.create();
		dialog.setView(view, 0, 0, 0, 0);

		final ViewTreeObserver vto = view.getViewTreeObserver();

		// Cursor positions use measured sizes and getLeft/getTop, which are zero until layout, so
		// the cursors are first placed here and re-placed when the root size changes.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			public void onGlobalLayout()
			{
				int currentWidth = view.getWidth();
				int currentHeight = view.getHeight();

				if(gW != currentWidth || gH != currentHeight)
				{
					gW = currentWidth;
					gH = currentHeight;
					moveSatValCursor();
					moveHueCursor();
					moveAlphaCursor();
				}
			}
		});
	}

	/**
	 * Loads color into the shared HSV and alpha state and returns the color to display, snapped to
	 * the grid in stepped mode.
	 */
	private int InitColor(int color)
	{
		Color.colorToHSV(color, currentColorHsv);
		// The arithmetic shift sign-extends, so the mask is needed to keep alpha in 0..255.
		currentColorAlpha = (color >> 24) & 0xff;
		if(mColorType)
		{
			ModifyColorValues();
			color = getColor();
		}
		return color;
	}

	private void SetImageResources()
	{
		if(mColorType)
		{
			viewHue.setImageResource(R.drawable.color_hue_d);
			viewHue.getDrawable().setFilterBitmap(false);
			viewAlpha.setImageResource(R.drawable.color_alpha_d);
			viewAlpha.getDrawable().setFilterBitmap(false);
			viewSatValCursor.setImageResource(R.drawable.color_cursor);
			viewHueCursor.setImageResource(R.drawable.color_cursor);
			viewAlphaCursor.setImageResource(R.drawable.color_cursor);
			viewIcon.setImageResource(R.drawable.color_icon_d);
		}
		else
		{
			viewHue.setImageResource(R.drawable.color_hue_a);
			viewHue.getDrawable().setFilterBitmap(true);
			viewAlpha.setImageResource(R.drawable.color_alpha_a);
			viewAlpha.getDrawable().setFilterBitmap(true);
			viewSatValCursor.setImageResource(R.drawable.color_sat_val_cursor);
			viewHueCursor.setImageResource(R.drawable.color_hue_alpha_cursor);
			viewAlphaCursor.setImageResource(R.drawable.color_hue_alpha_cursor);
			viewIcon.setImageResource(R.drawable.color_icon_a);
		}
	}

	/**
	 * Only timestamps are cleared; zero marks an empty slot for MouseGetX, and stale coordinates
	 * stay behind.
	 */
	private void MouseInit()
	{
		for(int i = 0; i < 8; i++)
		{
			mMouseMs[i] = 0;
		}
		mMouseIdx = 0;
	}

	private void MousePush(float x, float y)
	{
		mMouseMs[mMouseIdx] = System.currentTimeMillis();
		mMouseXm[mMouseIdx] = x;
		mMouseYm[mMouseIdx] = y;
		mMouseIdx = (mMouseIdx + 1) & 7;
	}

	/**
	 * Picks the newest sample taken at least 100 ms ago; if none qualifies, it keeps the oldest
	 * recorded one. That sample is compared with the newest; the newest wins only if it lies
	 * farther than SZ_MAX/16 pixels away. The chosen slot is left in mMouseIdx for MouseGetY.
	 */
	private float MouseGetX(int SZ_MAX)
	{
		long ms = System.currentTimeMillis();
		ms -= 100;
		long msMax = 0;
		int idx = 0;
		for(int i = 0; i < 8; i++)
		{
			int bakedIdx = (mMouseIdx + i) & 7;
			if(msMax < mMouseMs[bakedIdx])
			{
				// The first non-empty slot is taken regardless of age, so there is always a
				// fallback.
				if(msMax == 0)
				{
					msMax = mMouseMs[bakedIdx];
					idx = bakedIdx;
				}
				else if(mMouseMs[bakedIdx] < ms)
				{
					msMax = mMouseMs[bakedIdx];
					idx = bakedIdx;
				}
			}
		}

		// Slot of the most recent push.
		int idx2 = (mMouseIdx + (7)) & 7;
		int dx = (int)(mMouseXm[idx2] - mMouseXm[idx]);
		int dy = (int)(mMouseYm[idx2] - mMouseYm[idx]);
		int distance = (SZ_MAX >> 4) * (SZ_MAX >> 4);
		// E.g. SZ_MAX=320 gives a threshold of 20 pixels, i.e. 400 squared; a 10-pixel drift in
		// the last 100 ms is dropped and a 30-pixel swipe is kept.
		mMouseIdx = (distance < ((dx * dx) + (dy * dy))) ? idx2 : idx;
		return mMouseXm[mMouseIdx];
	}

	/**
	 * Must be called after MouseGetX, which leaves the chosen slot in mMouseIdx.
	 */
	private float MouseGetY()
	{
		return mMouseYm[mMouseIdx];
	}

	/**
	 * Parses hex digits until the first other character and returns the value of the digits before
	 * it, e.g. "FF00zz" gives 0xFF00; an empty string gives 0, and beyond eight digits the high
	 * ones are shifted out.
	 */
	private int HexToInt(String value)
	{
		int num = value.length();
		int retval = 0;
		for(int i = 0; i < num; i++)
		{
			retval <<= 4;
			int ch = value.charAt(i);
			if('0' <= ch && ch <= '9')
			{
				ch -= '0';
			}
			else if('a' <= ch && ch <= 'f')
			{
				ch -= 'a';
				ch += 10;
			}
			else if('A' <= ch && ch <= 'F')
			{
				ch -= 'A';
				ch += 10;
			}
			else
			{
				// The shift at the top of the loop already made room for a digit that turned out
				// invalid, so it is undone.
				return retval >>> 4;
			}
			retval |= ch;
		}
		return retval;
	}

	private void SaveColorType()
	{
		if(mOldColorType != mColorType)
		{
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean("PREF_COLOR_TYPE", mColorType);
			// commit writes synchronously before the listener runs.
			editor.commit();
		}
	}

	/**
	 * Applies a hex string to the state without snapping, even in stepped mode; complete decides
	 * whether the text is rewritten.
	 */
	private void OnTextNewColor(String value, boolean complete)
	{
		int color = HexToInt(value);
		Color.colorToHSV(color, currentColorHsv);
		currentColorAlpha = (color >> 24) & 0xff;
		viewSatVal.setHue(getHue());
		viewSatVal.setAlpha(currentColorAlpha);
		viewSatVal.invalidate();
		moveSatValCursor();
		moveHueCursor();
		moveAlphaCursor();

		if(complete)
		{
			ShowNewColor(color);
		}
		else
		{
			// Only the swatch changes, with no setText, so no watcher echo arises while typing.
			viewNewColor.setBackgroundColor(0xff000000 | color);
		}
	}

	public void setTitle(CharSequence title)
	{
		dialog.setTitle(title);
	}

	/**
	 * In stepped mode the cursor frames one grid cell, with 3 pixels of overhang on each side; in
	 * continuous mode it is a 20dp square centered on the point.
	 */
	protected void moveSatValCursor()
	{
		final int SZ = viewSatVal.getMeasuredWidth();
		final int SZ_MAX = viewSatVal.getMeasuredHeight();

		RelativeLayout.LayoutParams params;
		int x;
		int y;
		params = (RelativeLayout.LayoutParams) viewSatValCursor.getLayoutParams();
		if(mColorType)
		{
			float fw = SZ;
			float fw2 = fw / 17.0f;
			float fh = SZ_MAX;
			float fh2 = fh / 17.0f;
			// The column is scaled over width minus one cell, e.g. sat 0.5-1/512 with SZ=340 gives
			// column 8 and x=(int)(8*320/16)=160.
			x = (int)((int)(getSat() * 16.999f) * (fw - fw2) / 16.0f);
			y = (int)((int)((1.0f - getVal()) * 16.999f) * (fh - fh2) / 16.0f);
			params.leftMargin = viewSatVal.getLeft() + x - 3;
			params.topMargin = viewSatVal.getTop() + y - 3;
			params.width = (int)(fw2 + 6.5f);
			params.height = (int)(fh2 + 6.5f);
		}
		else
		{
			float sat = getSat();
			float val = 1.0f - getVal();
			int SZ2 = (int)(20.0f * mDensity + 0.5f);
			x = (int)(sat * (SZ - 1));
			y = (int)(val * (SZ_MAX - 1));
			params.leftMargin = viewSatVal.getLeft() + x - (SZ2 >> 1);
			params.topMargin = viewSatVal.getTop() + y - (SZ2 >> 1);
			params.width = SZ2;
			params.height = SZ2;
		}
		viewSatValCursor.setLayoutParams(params);
	}

	/**
	 * Places the hue cursor; in stepped mode it frames one of 17 rows, and in continuous mode it
	 * is a 10dp square centered on the strip's left edge.
	 */
	protected void moveHueCursor()
	{
		final float hue = getHue();
		
		final int SZ = viewHue.getMeasuredWidth();
		final int SZ_MAX = viewHue.getMeasuredHeight();
		RelativeLayout.LayoutParams params;
		int y;

		params = (RelativeLayout.LayoutParams) viewHueCursor.getLayoutParams();
		if(mColorType)
		{
			float fw = SZ;
			float fh = SZ_MAX;
			float fh2 = fh / 17.0f;
			
			int hueRotation;
			if(hue < 10.589f)
				hueRotation = -1;
			else if(hue == 10.589f)
				hueRotation = 0;
			else
				hueRotation = 1;
			// Rounds hue to a row with 0 at the top: 360 gives 17-17=0, and 0 gives 17, which
			// wraps to 0, so both forms of red land on the top row; 21.184 gives 16, the bottom.
			y = 17 - (int)((hue + 10.589f) / 21.176f);
			if(16 < y)
				y -= 17;
			if(y < 0)
				y += 17;
			y = (int)(((float)y) * (fh - fh2) / 16.0f);
			params.leftMargin = viewHue.getLeft() + 0 - 3;
			params.topMargin = viewHue.getTop() + y - 3;
			params.width = (int)(fw + 6.5f);
			params.height = (int)(fh2 + 6.5f);
		}
		else
		{
			// Hue 0 is drawn at the top, like 360; e.g. hue 180 with SZ_MAX=300 gives y=150.
			y = hue == 0.0f ? 0 : SZ_MAX - (int)(hue * ((float)SZ_MAX) / 360.0f);
			int SZ2 = (int)(10.0f * mDensity + 0.5f);
			params.leftMargin = viewHue.getLeft() - (SZ2 >> 1);
			params.topMargin = viewHue.getTop() + y - (SZ2 >> 1);
			params.width = SZ2;
			params.height = SZ2;
		}
		viewHueCursor.setLayoutParams(params);
	}

	protected void moveAlphaCursor()
	{
		int currentAlpha = currentColorAlpha;
		final int SZ = viewAlpha.getMeasuredWidth();
		final int SZ_MAX = viewAlpha.getMeasuredHeight();
		RelativeLayout.LayoutParams params;
		int y;

		params = (RelativeLayout.LayoutParams) viewAlphaCursor.getLayoutParams();
		if(mColorType)
		{
			float fw = SZ;
			float fh = SZ_MAX;
			float fh2 = fh / 17.0f;
			
			// Rounds alpha to a row, e.g. 255 gives 16, which is row 0 at the top, and 0 gives the
			// bottom row.
			y = (currentAlpha + 8) / 16;
			y = (int)((16 - y) * (fh - fh2) / 16.0f);
			params.leftMargin = viewAlpha.getLeft() + 0 - 3;
			params.topMargin = viewAlpha.getTop() + y - 3;
			params.width = (int)(fw + 6.5f);
			params.height = (int)(fh2 + 6.5f);
		}
		else
		{
			// Alpha 255 is the top and 0 the bottom, matching the touch mapping.
			y = (SZ_MAX - (int)(currentAlpha * SZ_MAX / 255.0f));
			int SZ2 = (int)(10.0f * mDensity + 0.5f);
			params.leftMargin = viewAlpha.getLeft() - (SZ2 >> 1);
			params.topMargin = viewAlpha.getTop() + y - (SZ2 >> 1);
			params.width = SZ2;
			params.height = SZ2;
		}
		viewAlphaCursor.setLayoutParams(params);
	}

	/**
	 * HSVToColor yields an opaque color, so its alpha byte is masked off and replaced by
	 * currentColorAlpha.
	 */
	private int getColor()
	{
		return (Color.HSVToColor(currentColorHsv) & 0xffffff) | (currentColorAlpha << 24);
	}

	private float getSat()
	{
		return currentColorHsv[1];
	}

	private float getVal()
	{
		return currentColorHsv[2];
	}

	private float getHue()
	{
		return currentColorHsv[0];
	}

	/**
	 * Snaps the current state to the stepped grid that the touch handlers produce, so colors from
	 * outside the grid line up with the cursors.
	 */
	private void ModifyColorValues()
	{
		// HSV
		float sat = (int)((currentColorHsv[1] + (1.0f / 32.0f)) * 16.0f) / 16.0f - (1.0f / 512.0f);
		if(sat < 0.0f)
			sat = 0.0f;
		// Saturation is rounded to the nearest sixteenth, then offset like the touch handler, e.g.
		// 0.47 gives (int)8.02=8, so 0.5-1/512.
		currentColorHsv[1] = sat;
		// Value is rounded to the nearest sixteenth, so 1.0 stays 1.0.
		currentColorHsv[2] = (int)((currentColorHsv[2] + (1.0f / 32.0f)) * 16.0f) / 16.0f;

		// Hue
		float hue = currentColorHsv[0];
		// Hues below 10.589 count as 360 so near-red snaps to the top row, e.g. hue 100 gives
		// 17-5=12 and 360-12*21.176=105.888.
		int iHue = 17 - (int)(((hue < 10.589f ? 360.0f : hue) + 10.589f) / 21.176f);
		currentColorHsv[0] = 360.0f - iHue * 21.176f;

		// Alpha
		int alpha = ((currentColorAlpha + 8) / 16) * 16;
		// Alpha is rounded to a multiple of 16, e.g. 200 gives 208, and 255 gives 256, which is
		// clamped back to 255.
		currentColorAlpha = (255 < alpha) ? 255 : alpha;
	}

	private void ShowNewColor(int color)
	{
		viewNewColor.setBackgroundColor(0xff000000 | color);
		mSkipKeyEvent = true;
		// The flag is set before setText because the watcher fires synchronously inside it.
		textNewColor.setText(String.format("%08X", color));
	}

	public void show()
	{
		dialog.show();
	}

	public AlertDialog getDialog()
	{
		return dialog;
	}
}
