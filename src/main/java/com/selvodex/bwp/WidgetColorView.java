/*
 * Shows an editable preview of a widget, drawn through BI.DrawWidgetCore, on a SurfaceView, and
 * stores the user's color, font and gauge-size choices in the default SharedPreferences. A touch
 * picks the nearest of eight labeled edit spots or six type buttons through FindSpot; releasing on
 * a spot opens a dialog whose OK or apply-all button writes through SetNewData or SetAllData and
 * then redraws. Releasing on a button starts a cross-fade to another widget type, which
 * draw(Canvas) advances one frame per call. Nearly all state is static, so every instance shares
 * layout, animation and label timers. Redrawing is driven by gRunnable on a Handler, which runs
 * only after setAnimation(true).
 */
package com.selvodex.bwp;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public class WidgetColorView extends SurfaceView {
	/**
	 * When false, gRunnable still reschedules itself but no longer steps the type-switch or label
	 * timers; each dialog clears it once shown and restores it from every button and from cancel.
	 */
	static public boolean gAutoDraw = true;
	private Paint gPaint;
	/**
	 * Entry-animation countdown: gRunnable decrements it once per tick and forces a redraw while
	 * it is positive, and DrawWidget uses it to slide the type buttons in from the edges.
	 */
	private static int gIsFirst = 0;
	/**
	 * Index into gSpot of the touched target, or -1 for none; 0–7 are edit spots and 8–13 are the
	 * type buttons.
	 */
	private static int gSpotAction = -1;
	/**
	 * Eight edit spots (SPOTNO) followed by six type buttons (BUTTONNO).
	 */
	private static Point[] gSpot = new Point[14];
	private static int gSpotR = 20, gWidth = 100, gHeight = 100, gBtnSize = 30;
	private static float gWidgetR = 100.0f;
	/**
	 * Type-switch phase: 1–7 while animating, 0 on the last animated frame, -1 when idle;
	 * draw(Canvas) moves it forward.
	 */
	private static int gNextStep = 4; // start at 4. 
	private static int gNextType = 1;
	/**
	 * Stays -1 until the first InitVar loads the saved type, so later instances keep the current
	 * selection.
	 */
	private static int gType     = -1;
	private static int gScreenDirection = -1;  //-1; nothing 0:portrait 1:landscape
	/**
	 * 46 is set on touch-down and is never counted down, so labels stay fully shown while the
	 * finger is held; below 16 the labels fade with alpha gSpotNoti*8.
	 */
	private static int gSpotNoti = 45;  //0:off 1:on(fade off) 2~:showing info time
	public static boolean isAni = true;
	public static boolean isAutoHide = true;
	/**
	 * 64x64 checker tile shared by all instances; DrawWidget repaints it on each frame, and
	 * bitmapShader repeats it over the whole surface.
	 */
	static Bitmap gBm = null;
	BitmapShader bitmapShader;
	/**
	 * Indexed by edit-spot number 0–7; the same index is the key passed to S.GetPrefColorCode and
	 * S.GetPrefColorName, and entries 6 and 7 match FONT_MENU_ID and GAUGE_MENU_ID.
	 */
	final int[] dialogTitle = {
			R.string.pref_color_gauge_begin,
			R.string.pref_color_gauge_end,
			R.string.pref_color_used,
			R.string.pref_color_font,	// 3
			R.string.pref_color_background,
			R.string.pref_color_workboard,
			R.string.pref_color_fontsize,
			R.string.pref_color_gaugesize,
	};
	final static int FONT_MENU_ID = 6;
	final static int GAUGE_MENU_ID = 7;
	final static int SPOTNO = 8;
	final static int BUTTONNO = 6;	// with config change button
	/**
	 * Indexed by widget type, for the action bar title and for the message shown when a type is
	 * refused.
	 */
	final int [] titleId = {
			R.string.pref_title_charging , 
			R.string.pref_title_discharging, 
			R.string.pref_title_warning, 
			R.string.pref_title_danger, 
			R.string.pref_title_full,
            R.string.pref_title_overheat,
	};

	ActionBar mActionBar = null;
	int ppn = 0;
	int pps = 0;
	int ppo = 0;
	/**
	 * The animation fields are static and outlive any single view, so this reloads both switches
	 * and rewinds every timer to its starting value, which replays the entry animation (12 ticks
	 * when animation is on, none otherwise).
	 */
	public void FirstInit(){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences( getContext() );
        isAni = S.GetBooleanPreference(prefs, "UsingAni", true);
        isAutoHide = S.GetBooleanPreference(prefs, "UsingAutoHide", false);

		gIsFirst= isAni? 12 : 0; // start at 0
		gAutoDraw = true;
		gScreenDirection = -1;
		gNextStep = 4; // start at 4. 
		gSpotNoti = 45;  //0:off 1:on(fade off) 2~:showing info time
		gSpotAction = -1;
    }

	/* The XML constructor */
	public WidgetColorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		InitVar(context);
	}

	public WidgetColorView(Context context) {
		super(context);
		InitVar(context);
	}

	public WidgetColorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		InitVar(context);
	}

	/**
	 * Shared by all three constructors: it loads the two display switches, sets up the text paint,
	 * and creates the static tile and saved type only when they do not exist yet.
	 */
	private void InitVar( Context context){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences( context );
        isAni = S.GetBooleanPreference(prefs, "UsingAni", true);
        isAutoHide = S.GetBooleanPreference(prefs, "UsingAutoHide", false);
		gPaint = new Paint( Paint.ANTI_ALIAS_FLAG) ; 
		gPaint.setAntiAlias(true);
		gPaint.setFakeBoldText(true);
		gPaint.setTextAlign(Paint.Align.CENTER);
		gPaint.setStrokeCap(Paint.Cap.ROUND);
		if( null == gBm )
			gBm = Bitmap.createBitmap(64 , 64 , Bitmap.Config.ARGB_8888);
		bitmapShader = new BitmapShader(gBm , Shader.TileMode.REPEAT , Shader.TileMode.REPEAT);
		if( -1 == gType )
			gType = gNextType = BI.GetCType(prefs);	  
	}

	/**
	 * The parameter is written to the static field, so the change affects every instance; with
	 * auto-hide on, gSpotNoti = 1 makes the labels vanish on the next tick.
	 */
	public void ToggleAni(boolean isAni){
		this.isAni = isAni;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences( getContext() );
		S.SetBooleanPreference(prefs, "UsingAni", isAni);
		if( isAutoHide )
			gSpotNoti = 1; // tick by timer 
		else
			gSpotNoti = 45; // show always
	}
	/**
	 * Persists the switch and redraws at once, so the label state changes without waiting for the
	 * timer.
	 */
	public void ToggleAutoHide(boolean isAutoHide){
		this.isAutoHide = isAutoHide;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences( getContext() );
		S.SetBooleanPreference(prefs, "UsingAutoHide", isAutoHide);
		if( isAutoHide )
			gSpotNoti = 1; // 화면 첫실행 후, 바로 사라지게 하기위해... Animation은 화면이 계속적으로 그려지기 때문임.
		else
			gSpotNoti = 45; // show always
		draw();
	}

	/**
	 * Passing null reuses the bar remembered from an earlier call; until one is stored, nothing
	 * happens.
	 */
	public void SetTitle( ActionBar ab ){
		if( null != ab )
			mActionBar = ab;
		if( null != mActionBar )
	        mActionBar.setTitle(titleId[gType]);
	}
	/**
	 * Recomputes the layout only when the orientation or size has changed, since every value here
	 * is static. In portrait, two rows of buttons, each gBtnSize tall, are removed from the
	 * height. Example: 600x1000 portrait gives gBtnSize 200, usable height 600, gWidgetR 300, fr
	 * 236.25 and gSpotR 94.
	 */
	private void InitPaintObject() {
		int width = this.getWidth(), 
		height = this.getHeight();
		int tempDir = (width < height) ? 0 : 1;
		if( (gScreenDirection == tempDir) && 
		(gWidth == width) && (gHeight == height) ) return;
		gScreenDirection = tempDir;
		gWidth = width;
		gHeight = height;
		
		if( 0 == gScreenDirection ){
			gBtnSize = gWidth / 3;
			height -= gBtnSize * 2;
		}
		else {
			gBtnSize = gHeight / 3;
			width -= gBtnSize * 2;
		}
		gWidgetR = 
				((width < height)?  
						width : height) * 0.5f;
		int CX =  gWidth/2;
		int CY = gHeight/2;
		float fr = gWidgetR * 0.9f * 0.875f;
		
		// Spots 0, 1, 2 and 7 lie on a circle of radius fr; an angle of 0° is straight up and
		// angles grow counterclockwise, because both the sine and the cosine are subtracted.
		gSpot[0] = new Point( CX - (int) (fr* Math.sin(15*2.0*Math.PI/360.0)), 
				CY - (int) (fr* Math.cos(15*2.0*Math.PI/360.0)) );
		gSpot[1] = new Point( CX - (int) (fr* Math.sin(237*2.0*Math.PI/360.0)), 
				CY - (int) (fr* Math.cos(237*2.0*Math.PI/360.0)) );
		gSpot[2] = new Point( CX - (int) (fr* Math.sin(306*2.0*Math.PI/360.0)), 
				CY - (int) (fr* Math.cos(306*2.0*Math.PI/360.0)) );
		// Spots 3–6 sit inside the circle at fixed fractions of fr.
		gSpot[3] = new Point( CX + (int) (fr* 0.3f), CY);
		gSpot[4] = new Point( CX, CY + (int) (fr* 0.7f));
		gSpot[5] = new Point( CX - (int) (fr), CY + (int) (fr));
		gSpot[6] = new Point( CX - (int) (fr* 0.3f), CY);
		gSpot[7] = new Point( CX - (int) (fr* Math.sin(75*2.0*Math.PI/360.0)), 
				CY - (int) (fr* Math.cos(75*2.0*Math.PI/360.0)));
		for(int i = 0; i < 6; i ++ ){	// widget type buttons, placed while drawing
			gSpot[8 + i] = new Point( 0, 0); 
		}
		// gSpotR is both the hit radius used by FindSpot and the size unit for drawing the labels.
		gSpotR = (int) (fr*0.4f);
	}
	/**
	 * Paints the checker background and top shadow, then the main preview, then the six type
	 * buttons with their captions, and finally the spot labels while gSpotNoti is positive.
	 */
	private void DrawWidget(Canvas cv , int width , int width2 ){
		final float cx = width * .5f;
		final float cy = width2 * .5f;
		SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences( getContext() );
		// The background color of spot 5 of the current type sets the checker colors.
		int col = S.GetPrefColorCode(prefs, gType, 5);
		{	//draw background
			Canvas ccv = new Canvas(gBm);
			// The top nibble of the stored color is a brightness offset between 0 and 15. Example:
			// 0x30406080 gives offset 3, a dark tile of 0x3D5D7D and a light tile of 0x436383,
			// each channel clamped to 0–255.
			int bm = 0xF & (col >> 28); // for brighter and darken
			int cr = (col >> 16) & 0xFF , 
				cg = (col >> 8) & 0xFF , 
				cb = (col) & 0xFF ; 
			int dr = (bm < cr) ? (cr - bm) : 0;
			int dg = (bm < cg) ? (cg - bm) : 0;
			int db = (bm < cb) ? (cb - bm) : 0;
			gPaint.setColor( 0xFF000000 | (dr << 16) | 
					(dg << 8) | (db));
			// Dark squares on one diagonal and light squares on the other make a 32-pixel
			// checkerboard.
			ccv.drawRect(0, 0, 32, 32, gPaint);
			ccv.drawRect(32, 32, 64, 64, gPaint);
			cr = ((255 - bm) < cr) ? 255 : (cr + bm);
			cg = ((255 - bm) < cg) ? 255 : (cg + bm);
			cb = ((255 - bm) < cb) ? 255 : (cb + bm);
			gPaint.setColor( 0xFF000000 | (cr << 16) | 
					(cg << 8) | (cb));
			ccv.drawRect(32, 0, 64, 32, gPaint);
			ccv.drawRect(0, 32, 32, 64, gPaint);
			gPaint.setShader(bitmapShader);
			cv.drawRect(0, 0, gWidth, gHeight, gPaint);
			// A shadow 3% of the shorter side tall fades from 0x60 black to transparent along the
			// top edge.
			float fr = ((gWidth < gHeight)? 
							gWidth : gHeight) * 
					0.03f;
			gPaint.setColor(0xFFFFFFFF);
			int[] cols = {0x60000000 , 0x00000000 };
			gPaint.setShader(new LinearGradient(0, 0, 
					0 , fr, cols, null, Shader.TileMode.CLAMP ));
			cv.drawRect(0, 0, gWidth, fr, gPaint);
			gPaint.setShader(null);
		}
		
		// During a switch, steps 1–3 show the old type and steps 4–7 the new one, so the swap
		// happens under the brightest overlay frame.
		if( 0 < gNextStep ) 
			BI.DrawWidgetCore(getContext() , prefs, 
					cv, cx, cy, gWidgetR, (gNextStep > 3)? gNextType: gType , 70);
		else
			BI.DrawWidgetCore(getContext() , prefs, 
					cv, cx, cy, gWidgetR, gType, 70);
		int [] otherMenuId = 
			{R.string.pref_color_charging, 
			R.string.pref_color_discharging, 
			R.string.pref_color_warning, 
			R.string.pref_color_danger, 
			R.string.pref_color_full,
				R.string.pref_color_overheat,
			};

		final Resources res = getContext().getResources();
		gPaint.setTextAlign(Paint.Align.CENTER);
		int btnSmallSize = gBtnSize*2/3;
		final float textRatio = 0.075f;
		final int gAniDelay = 3;
		// Maps button slot j to type k: slots 0–2 take types 0, 1 and 4 on the first row or
		// column, and slots 3–5 take types 2, 3 and 5 on the opposite edge.
		int[] widgetPosition = {0, 1, 4, 2, 3, 5};
		for( int j = 0 ; j < BUTTONNO ; j ++ ){
			int k = widgetPosition[j];
			// The selected type is drawn at full size and the others at two thirds.
			int ci = (gType == k)? gBtnSize : btnSmallSize;
			if( 0 < gNextStep ){ // for animation
				if( gType != gNextType ){
					int iii = k;
					if( iii == gType)
						ci = gBtnSize * (12 - gNextStep)/12;
					if( iii == gNextType)
						ci = gBtnSize * (8 + gNextStep)/12;
					if( ci < btnSmallSize) ci = btnSmallSize;
					if( gBtnSize < ci ) ci = gBtnSize;
				}  
			} 
			int fr;
			// fr is how far the button centre sits from its edge. When n = gIsFirst - 3 + column
			// is at most 0, the button rests half a button in; otherwise fr =
			// gBtnSize*(cos(n*π/16) - 0.5), which is -0.5*gBtnSize (off-screen) at n = 8. Column 0
			// lands first and column 2 last.
			if( gIsFirst - gAniDelay + j % 3 <= 0 )
				fr = gBtnSize >> 1;
			else	// drawin animation
				fr = (int) (gBtnSize * ( 
					Math.cos( (gIsFirst - gAniDelay + j % 3 ) * 0.19635 ) - 0.5));
			
			int tX, tY;
			if( gScreenDirection == 0 ){
				tX = (int) ( ( (j % 3) + 0.5f) * gBtnSize + 0.5f);
				tY = j < 3? fr : gHeight - fr;
			}
			else {
				tX = j < 3? fr : gWidth - fr;
				tY = (int) ( ( (j % 3) + 0.5f) * gBtnSize + 0.5f);
			}
			// Buttons that are still off-screen (n >= 8) are not drawn, but their positions are
			// still recorded below.
			if ( gIsFirst - gAniDelay + j % 3 < 8 ){
				BI.DrawWidgetCore(getContext(), prefs, 
						cv, tX, tY, ci *.475f, k, 70);
				// Each caption is drawn twice, first as a translucent white stroke outline and
				// then as a black fill on top.
				gPaint.setTextSize(ci*0.15f);
				int rid = otherMenuId[k];
				final String cstr = (String) res.getText(rid);
				gPaint.setColor(0x80FFFFFF);
				gPaint.setStyle(Paint.Style.STROKE);
				gPaint.setStrokeWidth(ci*0.02f);
				cv.drawText(cstr, tX, tY + ci*textRatio, gPaint);
				gPaint.setStrokeWidth(0.0f);
				gPaint.setColor(0xFF000000);
				gPaint.setStyle(Paint.Style.FILL);
				cv.drawText(cstr, tX, tY + ci*textRatio, gPaint);
			}
			// Recording every button centre keeps FindSpot in step with what was drawn.
			gSpot[8 + k].set(tX, tY);
		}
		// This countdown copies the one in gRunnable. Without animation it stops at 16 and then
		// drops straight to 0, which skips the fade frames.
		if( 0 < gSpotNoti ){
			if( gSpotNoti < (16 + 30) ){
				if( true == isAutoHide ) {
					if( true == isAni )
						-- gSpotNoti;
					else if( 16 < gSpotNoti ) { // for using autohide without animation.
						-- gSpotNoti;
					}else{
						gSpotNoti = 0;	
					}
				}
			}
			if( 0 < gSpotNoti ){
				float r = gSpotR *0.6f;
				gPaint.setStrokeWidth( gSpotR *0.1f);
				gPaint.setTextSize(gSpotR *0.3f);
				for(int i = 0 ; i < SPOTNO;  i ++ ){
					DrawSpotInfo( cv, i, 
							gSpot[i].x, gSpot[i].y, r, gPaint);
				}
				gPaint.setStrokeWidth( 0.0f);
			}
		}
	}
	/**
	 * Draws one edit spot's label: a near-full ring around the spot, a leader line out to a
	 * diagonal corner, and the caption along that line. dir picks left or right and dirH picks up
	 * or down.
	 */
	private void DrawSpotInfo(Canvas cv, int i, 
			float x, float y, float r, Paint p) {
		int [] animationDir = {1, -1, -1, -1, 1, 1, -1, 1};
		int [] animationDirH = {-1, -1, -1, -1, 1, 1, 1, -1};
		int spotName = dialogTitle[i];
		final String cstr = (String) getContext().getText(spotName);
		float tWidth = p.measureText(cstr);
		int dir = animationDir[i]; // left or right
		int dirH = animationDirH[i];	
		final float padding = 0.5f;
		final float linefr = 0.8f;
		// Fully opaque while shown; while fading, for example, gSpotNoti 10 gives alpha 80.
		int a = (gSpotNoti < 16)? gSpotNoti*8 :255; // fade out alpha
		a = a << 24;
		Path p1 = new Path();
		// The ring starts 1° past the direction the leader leaves in and sweeps 359°. Example dir
		// 1, dirH -1: start -44°, with the leader heading up and right.
		p1.addArc(new RectF(x - padding*r, y - padding*r, 
				x + padding*r, y + padding*r), 
				(1-dir)*90 + dir*dirH*45 +1 , 359);
		p1.lineTo(x + dir*r*linefr, y+ dirH*r*linefr);
		p1.lineTo(x + dir*(linefr*r + tWidth), 
				y+ dirH*r*linefr);
		p.setStyle(Paint.Style.STROKE);
		// While fading, the white outline widens as it becomes transparent.
		if( gSpotNoti < 16 )
			p.setStrokeWidth( gSpotR *(0.1f + (16 - gSpotNoti )*0.02f) + 2.0f);
		else
			p.setStrokeWidth(gSpotR *(0.1f) + 2.0f);
		p.setColor(0x00FFFFFF | a);
		cv.drawPath(p1, p);
		// The coloured inner line appears only while labels are fully shown: orange for the
		// touched spot, grey for the others.
		if(  16 <= gSpotNoti ){
			p.setStrokeWidth(gSpotR *0.1f);
			if(gSpotAction == i)
				p.setColor(0x00FF4000 | a);
			else
				p.setColor(0x00808080 | a);
			cv.drawPath(p1, p);
		}
		if( gSpotNoti < 16 )
			p.setStrokeWidth( gSpotR*( 16 - gSpotNoti )*0.02f + 1.5f);
		else
			p.setStrokeWidth(2.0f);
		p.setTextAlign( ( 0 < dir)? Paint.Align.LEFT : Paint.Align.RIGHT);
		p.setColor(0x00FFFFFF | a);
		p.setStyle(Paint.Style.STROKE);
		float yy = y + dirH*r*(linefr) -1.0f; // text base line
		cv.drawText(cstr, x + dir*r*linefr, yy, p);
		// (0x00FFFFFF & 0) is 0, so the caption fill is black at the current label alpha.
		p.setColor(0x00FFFFFF & 0 | a);
		p.setStyle(Paint.Style.FILL);
		cv.drawText(cstr, x + dir*r*linefr, yy, p);
	}

	@Override
	public void draw(Canvas canvas) {
		// Layout must be current before drawing, because DrawWidget relies on gWidth, gHeight and
		// gSpot.
		InitPaintObject();
		
		// With animation off, a pending switch completes at once and draws no overlay frames.
		if( 0 < gNextStep && !isAni) {
			gType = gNextType;
			SetTitle(null);
			gNextStep = 0;
		}
		DrawWidget(canvas, gWidth, gHeight);
		if( 0 < gNextStep){
			Paint invP = new Paint();
			// The white overlay rises and then falls: steps 1–4 give alpha 0x20, 0x40, 0x60 and
			// 0x80, and steps 5–7 give 0x60, 0x40 and 0x20. The initial step 4 therefore starts at
			// the peak and fades out.
			int a = (gNextStep < 4)? gNextStep : 8 -gNextStep;
			a = a << 29;
			invP.setColor(0x00FFFFFF | a);
			canvas.drawRect( 0, 0, gWidth, gHeight, invP);
			if( gNextStep < 7 ) 
				++ gNextStep;
			else{
				gNextStep = 0;
				gType = gNextType; // for animation
				SetTitle(null);
			}
		}else
			gNextStep = -1;
	}
	/**
	 * Draws outside the normal view pass by locking the surface; it returns without drawing if
	 * there is no holder or the canvas cannot be locked.
	 */
	public void draw() {
		final SurfaceHolder surfaceHolder = getHolder();
		if (surfaceHolder == null)
			return ;
		Canvas c = surfaceHolder.lockCanvas();
		if( null == c ) return;
		this.draw(c);	// call custom object's draw method
		surfaceHolder.unlockCanvasAndPost(c);
	}

	final Handler gHandler = new Handler();
	/* Redraw loop: polls quickly while something animates, slowly otherwise. */
	final Runnable gRunnable = new Runnable(){
		@Override
		public void run(){
			boolean b = false;
			if( 0 < gIsFirst ){
				gIsFirst --;
				b = true;
			}
			if( gWidth != getWidth() || gHeight != getHeight() )
				b = true;
			if( gAutoDraw ){
				if ( gNextStep < 0 ) {
					if( 0 < gSpotNoti ) {
						// Redraws only during the fade frames, where each tick looks different;
						// above 16 the counter changes but the picture does not.
						if( gSpotNoti <= 16)
							b = true;
						if( gSpotNoti < 46 && isAutoHide ){
							if( true == isAni ) 
								-- gSpotNoti;
							else if( 16 < gSpotNoti )
								-- gSpotNoti;
							else
								gSpotNoti = 0;	
						}
					}
				}
				else
					b = true;
			}
			if( b )
				draw();
			// Reposts unconditionally, so the loop continues until setAnimation(false) removes it.
			gHandler.postDelayed(gRunnable, 
					b ? 1 : 50); // 1ms or 50ms
		}
	};
	/**
	 * Starts or stops the gRunnable redraw loop; the static gAutoDraw flag is changed as well.
	 */
	public void setAnimation(boolean b){
		gAutoDraw = b;
		if( b ) {
			gHandler.postDelayed( gRunnable , 1); // repeat timer for animation
		}else
			gHandler.removeCallbacks(gRunnable);
	}
	/**
	 * Hides the labels before a dialog opens, but only when auto-hide is on.
	 */
	public void ClearInfoText() {
		if( true == isAutoHide )
			gSpotNoti = 0;
		draw();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch( action ){
		case MotionEvent.ACTION_MOVE:
			if( gSpotNoti == 46 ) // 1:on(fade off) 2~:showing info time
			{
				int valid = FindSpot( (int)(event.getX()) ,(int)(event.getY()));
				if( valid != gSpotAction ){
					gSpotAction = valid;
					draw();
				}
			}
			break;
		case MotionEvent.ACTION_DOWN:
			gSpotAction = FindSpot( (int)(event.getX()) ,(int)(event.getY()));
			gSpotNoti = 46; // 1:on(fade off) 2~:showing info time
			draw();
			break;
		case MotionEvent.ACTION_UP:
			if( gSpotNoti == 46 ) // 1:on(fade off) 2~:showing info time
			{
				gSpotAction = FindSpot( (int)(event.getX()) ,(int)(event.getY()));
				// Targets 8–13 are the type buttons for types 0–5.
				if( 8 <= gSpotAction   ){ // bottom button
					SetWidgetType(gSpotAction - 8 );
					gSpotNoti = 45;
				}
				else if( gSpotAction == FONT_MENU_ID ){
					ClearInfoText();
					SetFontSize();
				}
				else if( gSpotAction == GAUGE_MENU_ID ){
					ClearInfoText();
					SetGaugeSize();
				}
				else if( 0 <= gSpotAction ){
					ClearInfoText();
					SetSpotColor();
				}
				else
					gSpotNoti = 45; // show always
			}
			break;
		}
		return true;
	}
	/**
	 * Last accepted typeface position, used to undo a refused choice in the spinner.
	 */
	int mPrevFontTypeFace;
	/**
	 * Edits a packed font value: bits 0–7 size % (50–150), 8–10 typeface (0–5), 11–13 style (0–3),
	 * bit 14 set means not bold, 15–17 stroke. Example: size 120, typeface 2, style 1, bold,
	 * stroke 3 packs to 120 | 512 | 2048 | 0 | 98304 = 100984.
	 */
	private void SetFontSize() { // gType
		final Resources res = getResources();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getContext() );
		final int col = S.GetPrefColorCode(prefs, gType, gSpotAction);
		int iSize = (col  ) & 0xFF ;
		// Values out of range fall back to defaults, so a corrupt or missing setting still opens a
		// valid dialog.
		if( iSize < 50 || 150 < iSize )
			iSize = 100;
		int iTypeface = (col >> 8) & 0x7;
		if( 5 < iTypeface )
			iTypeface = 0;
		int iStyle = (col >> 11) & 0x7;
		if( 3 < iStyle ) iStyle = 0;
		int iFontNoBold = (col >> 14) & 0x1;
		int iStroke = (col >> 15) & 0x7;
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View layout = inflater.inflate(R.layout.dialog_font, null);

		
		final Spinner font_stroke = (Spinner)layout.findViewById(R.id.font_stroke);
		// Failures in setSelection are ignored, and the spinner keeps its default item.
		try {
			font_stroke.setSelection(iStroke);
		} catch (Exception e) {
		}
		final Spinner font_style = (Spinner)layout.findViewById(R.id.font_style);
		try {
			font_style.setSelection(iStyle);
		} catch (Exception e) {
		}
		// Style is available only for typefaces 0–4.
		font_style.setEnabled((iTypeface < 5));
		final Spinner font_typeface = (Spinner)layout.findViewById(R.id.font_typeface);
		mPrevFontTypeFace = iTypeface;
		try {
			font_typeface.setSelection(iTypeface);
		} catch (Exception e) {
		}
		font_typeface.setOnItemSelectedListener(
		new AdapterView.OnItemSelectedListener(){
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    	// With S.LITE, typeface 5 is refused and the spinner is reset to the previous
		    	// choice.
		    	if( S.LITE  && position == 5){
		    		S.AlearMessage(getContext() , R.string.pref_font_path_title, R.string.msg_plus);
					try {
						font_typeface.setSelection(mPrevFontTypeFace);
					} catch (Exception e) {
					}
		    	}
		    	else {
					font_style.setEnabled((position < 5));
					mPrevFontTypeFace = position;
		    	}
		    }
		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		    }
		});
			final CheckBox font_bold = (CheckBox)layout.findViewById(R.id.font_bold);
		font_bold.setChecked(iFontNoBold == 0);
		
		final TextView text_size = (TextView)layout.findViewById(R.id.text_msg);
		text_size.setText( res.getString( R.string.pref_color_fontsize )+ 
				String.format(" : %d%%", iSize));
		final SeekBar seekbar_size = (SeekBar)layout.findViewById(R.id.seekbar_size);
		// Twenty steps of 5%; 120% maps to progress 14.
		seekbar_size.setMax((150-50)/5);
		seekbar_size.setProgress((iSize-50)/5);
		seekbar_size.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar,
					int progres, boolean fromUser) {
				text_size.setText( res.getString( R.string.pref_color_fontsize ) + 
						String.format(" : %d%%", progres*5 + 50));
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			});

		final AlertDialog.Builder builder = new AlertDialog.Builder( getContext() );
		builder.setTitle(R.string.pref_color_fontsize);
		builder.setView( layout );

		builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
			public void onCancel( DialogInterface dialog ) {
				gAutoDraw = true;
			}
		} );

		builder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int which ) {
				int val = seekbar_size.getProgress()*5 + 50 | 
				(font_typeface.getSelectedItemPosition() << 8) |
				(font_style.getSelectedItemPosition() << 11) |
				((font_bold.isChecked()? 0 : 1) << 14) |
				(font_stroke.getSelectedItemPosition() << 15);
				SetNewData( val );
				gAutoDraw = true;
				draw();
			}
		} );

		builder.setNeutralButton(R.string.apply_all, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog , int which ) {
				int val = seekbar_size.getProgress()*5 + 50 |  
				(font_typeface.getSelectedItemPosition() << 8) |
				(font_style.getSelectedItemPosition() << 11) |
				((font_bold.isChecked()? 0 : 1) << 14) |
				(font_stroke.getSelectedItemPosition() << 15);
				// Writes the same packed value for this spot under each widget type.
				SetAllData(val);
				gAutoDraw = true;
				draw();
			}
		} );

		builder.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int which ) {
				gAutoDraw = true;
			}
		} );
		builder.show();
		// Cleared after show so the redraw loop stops stepping while the dialog is open.
		gAutoDraw = false;
	}
	/**
	 * Edits a plain gauge percentage from 5 to 400 together with the global shape preference.
	 */
	private void SetGaugeSize() {
		final Resources res = getResources();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getContext() );
		final int col = S.GetPrefColorCode(prefs, gType, gSpotAction);
		int iSize = col;
		
		if( iSize < 5 || 400 < iSize ) // Min 5%, Max 400%
			iSize = 100;
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View layout = inflater.inflate(R.layout.dialog_size, null);

		final TextView text_size = (TextView)layout.findViewById(R.id.text_msg);
		text_size.setText( res.getString( R.string.pref_color_gaugesize )+ 
				String.format(" : %d%%", iSize));
		final SeekBar seekbar_size = (SeekBar)layout.findViewById(R.id.seekbar_size);
		// 79 steps of 5 starting at 5: progress 19 means 100% and progress 79 means 400%.
		seekbar_size.setMax((400-5)/5);
		seekbar_size.setProgress((iSize-5)/5);
		seekbar_size.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar,
					int progres, boolean fromUser) {
				text_size.setText( res.getString( R.string.pref_color_gaugesize ) + 
						String.format(" : %d%%", progres*5 + 5));
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			});

		// Maps spinner positions to stored PREF_SHAPE_TYPE values; the default "4" selects
		// position 3, and an unknown stored value leaves the spinner at its default.
		int [] shapeArray = {0,10,5,4,2};
		int shapeType = S.GetStringToIntPreference(prefs, 
				"PREF_SHAPE_TYPE", "4");
		final Spinner gauge_type = (Spinner)layout.findViewById(R.id.shape_type);
		try {
			for(int i = 0 ; i < shapeArray.length ; i ++){
				if( shapeType == shapeArray[i] ){
					gauge_type.setSelection(i);
				}
			}
		} catch (Exception e) {
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder( getContext() );
		builder.setTitle(R.string.pref_color_gaugesize);
		builder.setView( layout );

		builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
			public void onCancel( DialogInterface dialog ) {
				gAutoDraw = true;
			}
		} );

		builder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int which ) {
				int val = seekbar_size.getProgress()*5 + 5;
				SetNewData( val );
    		    int i = gauge_type.getSelectedItemPosition();
    		    // The range check skips the shape write when the spinner reports no selection,
    		    // such as INVALID_POSITION (-1).
    		    if( 0 <= i && i < shapeArray.length )
    		    	S.SetStringPreference(prefs, 
    		    			"PREF_SHAPE_TYPE", String.valueOf(shapeArray[i]));
				gAutoDraw = true;
				draw();
			}
		} );

		builder.setNeutralButton(R.string.apply_all, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog , int which ) {
				int val = seekbar_size.getProgress()*5 + 5;
				SetAllData(val);
			    int i = gauge_type.getSelectedItemPosition();
			    if( 0 <= i && i < shapeArray.length )
			    	S.SetStringPreference(prefs, 
			    			"PREF_SHAPE_TYPE", String.valueOf(shapeArray[i]));
				gAutoDraw = true;
				draw();
			}
		} );

		builder.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int which ) {
				gAutoDraw = true;
			}
		} );
		builder.show();
		gAutoDraw = false;
	 }
	/**
	 * Starts the cross-fade at step 1 toward the chosen type; choosing the current type does
	 * nothing, and with S.LITE types 4 and 5 only show a message.
	 */
	private void SetWidgetType( int type) {
		if( S.LITE && ( type == 4 || type == 5 ))
			S.AlearMessage(getContext() , titleId[type], R.string.msg_plus);
		else if( gType != type){
			gNextType = type;
			gNextStep = 1;
		}
	}
	/**
	 * Returns the index of the nearest recorded target by squared distance, or -1 when even the
	 * nearest lies outside gSpotR. Example: gSpotR 94 allows a squared distance of up to 8836.
	 */
	private int FindSpot(int x, int y) {
		int pos = 0;
		float min = 0;
		for( int i = 0 ; i < gSpot.length ; i ++ ){
			// Entries stay null until InitPaintObject has run.
			if( gSpot[i] == null ) continue;
			float r = (gSpot[i].x - x)*(gSpot[i].x - x) +
			(gSpot[i].y - y)*(gSpot[i].y - y);
			if( i == 0 || r < min ) {
				min = r;
				pos = i;
			}
		}
		if( gSpotR*gSpotR < min )
			pos = -1;
		return pos;
	}
	/**
	 * Opens the color picker for the current spot of the current type, passing false as the last
	 * argument only for spot 5.
	 */
	public void SetSpotColor() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getContext() );
		int color = S.GetPrefColorCode(prefs, gType, gSpotAction);
		
		ColorDialog colorDialog = new ColorDialog(getContext(), color, new ColorDialog.OnColorDialogListener() {
			public void onOk(ColorDialog dialog, int color) {
				SetNewData(color);
				gAutoDraw = true;
				draw();
			}
			public void onAll(ColorDialog dialog, int color) {
				SetAllData(color);
				gAutoDraw = true;
				draw();
			}
			public void onCancel(ColorDialog dialog) {
				gAutoDraw = true;
			}
		}, (5 != gSpotAction));

		colorDialog.setTitle(getContext().getResources().getText(dialogTitle[gSpotAction]));
		colorDialog.show();
		gAutoDraw = false;
	}
	/**
	 * Stores the value as eight uppercase hex digits under the key for the current type and spot;
	 * 100 becomes "00000064".
	 */
	private void SetNewData(int col ){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getContext() );
		S.SetStringPreference(prefs, S.GetPrefColorName(gType, gSpotAction), 
				String.format("%08X", col));
	}
	/**
	 * Writes the value for the current spot under all six types, skipping types 4 and 5 when
	 * S.LITE is set.
	 */
	private void SetAllData(int v) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getContext() );
		final String val = String.format("%08X", v);
		for( int i = 0 ; i < BUTTONNO ; i ++ ){
			if( S.LITE && (i == 4 || i == 5) )
				continue;
			S.SetStringPreference(prefs, S.GetPrefColorName(i, gSpotAction), 
					val);
		}
	}
}
