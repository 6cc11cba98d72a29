/*
 * Draws a custom Android view that plots logged voltage, percent, CPU and temperature samples from
 * the static BI arrays. It shows them either as a horizontal time chart or as a circular 24-hour
 * chart, chosen by mGraphType, with up to four coloured status bars or rings decoded from
 * BI.gLogEtc. Every onDraw first lets InitPaintObject rebuild paints and font sizes when the size
 * or orientation changed, then draws the sample window gLogIdx1..gLogIdx2, an age range that
 * TimeToString treats as minutes. Touches move that window: drags and pinches go through
 * SetLogIdx, which scales from the snapshot taken at touch-down and clamps through FitLogIdx,
 * while corner presses and edge glows are animated by gRunnable re-posting itself every 50 ms. The
 * menu rectangle computed while drawing is the touch target that switches chart type, and the
 * display flags are read from SharedPreferences at construction and written back by
 * SaveLogGraphInfoPref.
 */
package com.selvodex.bwp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.Calendar;
import java.util.TimeZone;

public class LogView extends View
{
	/**
	 * Copied from getWidth and getHeight by InitPaintObject; touch handling divides by gWidth,
	 * which is why onTouchEvent waits until gScreenDirection has been set.
	 */
	private int gWidth, gHeight;							// 그래프 영역 사이즈
	private final int gGraphMask = 0x02;
	/**
	 * Set in InitPaintObject: gTopFontSize comes from the width, and gMisFontSize is 85% of it
	 * once it reaches 12 px. Nearly every layout offset in both charts is a multiple of
	 * gTopFontSize.
	 */
	private float gTopFontSize, gMisFontSize;				// 글자폰트 크기
	private Paint gPaintTopFont, gPaintLine;				// 글자, 라인 그리는 페인트
	private Paint gPaintLineFont, gPaintBar, gPaintBmp;		// 선 글자, 막대, 비트맵 그리는 페인트
	/**
	 * -1 means onDraw has not run yet, so the first InitPaintObject call always rebuilds the
	 * paints and onTouchEvent ignores events until then.
	 */
	private int gScreenDirection = -1;						// 화면모드
	/**
	 * Window of sample ages shown. gLogIdx1 is the newest and lands at the right edge of the
	 * rectangular chart; gLogIdx2 is the oldest and lands at the left edge. The rectangular chart
	 * shows only the no-data text when gLogIdx2 <= gLogIdx1.
	 */
	private int gLogIdx1, gLogIdx2;							// 화면에 표현할 LOG 인텍스
	String mStringDay, mStringHour, mStringMin;				// DAY, HOUR, MIN 문자열
	String mStringNodata;									// nodata 문자열(로그 없음)
	private Resources mRes;									// 리소스 전역변수
	private SharedPreferences mPrefs;
	String[] gListStr;										// 그래프 제목
	/**
	 * Static, so the three bitmaps are decoded once and shared by every LogView in the process;
	 * InitView decodes only those still null.
	 */
	private static Bitmap gRectBmp, gCircleBmp, gBootBmp;	// 메뉴버튼, 재부팅 마크 비트맵
	/**
	 * Set while drawing to the menu button bounds grown by 9 dp on each side; ACTION_DOWN is
	 * tested against it, so it stays empty until the first draw.
	 */
	private Rect gRCBmpRect;								// 메뉴버튼 위치(터치 영역)
	/**
	 * Eight flags for the rectangular chart. Entries 0-3 enable the voltage, percent, CPU and
	 * temperature lines and their axis labels; entries 4-7 enable the four status bars under the
	 * graph. They are persisted as PREF_LOG_GRAPH0..7.
	 */
	boolean[] graphShowR = { true, true, true, true, true, true, true, true };		// 그래픽 보여주는 유무설정
	/**
	 * Same layout as graphShowR, used by the circular chart and persisted as PREF_LOG_CIRCLE0..7.
	 */
	boolean[] graphShowC = { false, true, true, false, true, true, false, false };	// 그래픽 보여주는 유무설정
	/**
	 * Persisted as PREF_LOG_SET0..4. Index 0 only affects vertical drag zoom in onTouchEvent;
	 * index 2 changes both tick placement and the text from TimeToString.
	 */
	boolean[] mSetting = { false, true, true, false, false };						// 0:logarithm(로그스케일보기) 1:fillcolor(겹보기), 2:systemTime(X축 시스템시간), 3:moving average(이동평균), 4:thick(굵게)
	/**
	 * Applied as translucent area fills before the lines are stroked, so the lines stay visible on
	 * top.
	 */
	int[] mLG = { 0x4000FF00, 0x40808080, 0x806060FF, 0x40FF0000, 0x40C0C000 };		// 0:전압 1:가용량 2:CPU 3:온도
	public int mGraphType = 0;								// 원형그래프인가 사각그래프인가 판단
	Float mDensity = 1.0f;
	/**
	 * Written by onTouchEvent and read by gRunnable. Values 1 and 2 come from pressing the
	 * bottom-left or bottom-right corner and page the window on every tick; 5 is a one-finger drag
	 * and 6 a two-finger pinch. gRunnable also zooms for 3 and 4.
	 */
	int gMoveMode = 0;										// 움직음 상태(0:안움직임, 1:좌 마우스, 2:우 마우스, 3:뺌, 4:끔, 5:화면모드, 6:2터치 모드)
	int posX1, posX2, posY1, posY2;							// 과거 터치 화면 좌표
	/**
	 * Snapshot of the window and of the age under the finger at touch-down. SetLogIdx always
	 * scales from this snapshot, so repeated MOVE events do not compound the zoom.
	 */
	int tLogIdx1, tLogIdx2, tClickIdx;						// 터치 시작 시점 인텍스
	/**
	 * Glow strength for the edge arcs in onDraw. gRunnable raises it by 4 per tick while the
	 * matching edge flag is set (0, 4, 8, 12) and lowers it by 1 per tick otherwise, so a full
	 * glow fades over 12 ticks.
	 */
	int gEdigeRightIdx = 0, gEdigeLeftIdx = 0;				// 좌우 끝값 반짝임 변수..
	/**
	 * Set by FitLogIdx when the requested window had to be pushed back inside the data.
	 * gEdigeRight means it ran past age 0 on the right; gEdigeLeft means it ran past the oldest
	 * allowed age.
	 */
	boolean gEdigeRight, gEdigeLeft;						// 좌우 끝값 확인
	int gTimerSet;
	/**
	 * True while gRunnable is scheduled; SetLogIdx and ACTION_DOWN check it so only one chain of
	 * 50 ms callbacks runs at a time.
	 */
	boolean gTimerFunction = false;							// 화살표 누르기 타이머 설정
	/**
	 * Built without a Looper argument, so gRunnable is posted to the thread that created the view.
	 */
	Handler gHandler = new Handler();						// 핸들러

	/**
	 * Every constructor ends in InitView, so preferences, strings and bitmaps are ready before the
	 * first measure or draw.
	 */
	public LogView(Context context)
	{
		super(context);
		InitView(context);
	}

	public LogView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		InitView(context);
	}

	public LogView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		InitView(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// An UNSPECIFIED spec gets 200 px, and EXACTLY or AT_MOST specs get their full size, so
		// wrap_content fills the space offered.
		setMeasuredDimension(measure(widthMeasureSpec), measure(heightMeasureSpec));
	}

	private int measure(int measureSpec)
	{
		if(MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED)
		{
			return 200;
		}
		else
		{
			return MeasureSpec.getSize(measureSpec);
		}
	}

	/**
	 * Writes the three flag arrays under the same keys InitView reads back. commit blocks until
	 * the write finishes, and its result is not checked.
	 */
	public void SaveLogGraphInfoPref()
	{
		SharedPreferences.Editor ed = mPrefs.edit();
		for(int ii = 0; ii < graphShowR.length; ii++)
		{
			ed.putBoolean("PREF_LOG_GRAPH" + ii, graphShowR[ii]);
		}
		for(int ii = 0; ii < graphShowC.length; ii++)
		{
			ed.putBoolean("PREF_LOG_CIRCLE" + ii, graphShowC[ii]);
		}
		for(int ii = 0; ii < mSetting.length; ii++)
		{
			ed.putBoolean("PREF_LOG_SET" + ii, mSetting[ii]);
		}
		ed.commit();
	}

	/**
	 * Order matters: mPrefs must exist before the loops read the flags, and mRes before strings
	 * and bitmaps are loaded. Size-dependent paints are left to InitPaintObject because the view
	 * size is not known yet.
	 */
	protected void InitView(Context context)
	{
		setFocusable(true);
		gLogIdx1 = 0;
		// The first window starts at the newest sample and spans the logged count, at least
		// BI.MINSIZE and capped at 1440. For example, a gLogNum of 3000 gives 0..1440.
		gLogIdx2 = ((BI.gLogNum >= BI.MINSIZE) ? BI.gLogNum : BI.MINSIZE);
		if(1440 < gLogIdx2) gLogIdx2 = 1440;

		mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Each stored value falls back to the current array entry, so the field initialisers act
		// as defaults on first run.
		mGraphType = S.GetIntPreference(mPrefs, "PREF_LOG_GRAPH_TYPE", 0);
		for(int i = 0; i < graphShowR.length; i++)
		{
			graphShowR[i] = S.GetBooleanPreference(mPrefs, "PREF_LOG_GRAPH" + i, graphShowR[i]);
		}
		for(int i = 0; i < graphShowC.length; i++)
		{
			graphShowC[i] = S.GetBooleanPreference(mPrefs, "PREF_LOG_CIRCLE" + i, graphShowC[i]);
		}
		for(int i = 0; i < mSetting.length; i++)
		{
			mSetting[i] = S.GetBooleanPreference(mPrefs, "PREF_LOG_SET" + i, mSetting[i]);
		}

		mRes = getResources();
		mStringNodata = mRes.getString(R.string.log_nodata);
		mStringMin = mRes.getString(R.string.log_min);
		mStringHour = mRes.getString(R.string.log_hour);
		mStringDay = mRes.getString(R.string.log_day);
		gListStr = mRes.getStringArray(R.array.pref_log_graph_list);

		gPaintBmp = new Paint(Paint.FILTER_BITMAP_FLAG);
		gPaintBmp.setAlpha(128);
		gRCBmpRect = new Rect(0, 0, 0, 0);
		// By the drawing code, gRectBmp is drawn as the button in the circular chart and
		// gCircleBmp in the rectangular one; each switches to the other chart type.
		if(gRectBmp == null) gRectBmp = BitmapFactory.decodeResource(mRes, R.drawable.menu_br);		// 사각그래프 메뉴버튼(드로아블)
		if(gCircleBmp == null) gCircleBmp = BitmapFactory.decodeResource(mRes, R.drawable.menu_bc);	// 원그래프 메뉴버튼
		if(gBootBmp == null) gBootBmp = BitmapFactory.decodeResource(mRes, R.drawable.boot);		// 재부팅 마크

		// Density below 1 is raised to 1, so the 36 dp button, the 9 dp touch margin and the line
		// widths never shrink below their pixel values.
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		mDensity = dm.density;
		if(mDensity < 1) mDensity = 1.0f;
	}

	private void InitPaintObject()
	{
		int newDir;
		// Portrait is decided simply by width < height.
		if(getWidth() < getHeight())
			newDir = 0;		// 세로돌림모드...
		else
			newDir = 1;		// 가로돌림모드...

		// Paints and sizes are rebuilt only when orientation or size changes.
		if(newDir == gScreenDirection && gWidth == getWidth() && gHeight == getHeight()) return;
		gScreenDirection = newDir;
		gWidth = getWidth();
		gHeight = getHeight();
		// The font scales with the width: width/30 in portrait and width/50 in landscape. For
		// example, 1080 px in portrait gives 36 px header text and 30.6 px axis text; below 12 px
		// both sizes are the same.
		if(gScreenDirection == 0)
			gTopFontSize = gWidth / 30.0f;
		else
			gTopFontSize = gWidth / 50.0f;

		if(gTopFontSize < 12)
			gMisFontSize = gTopFontSize;
		else
			gMisFontSize = gTopFontSize * 0.85f;

		// Paints are only recreated when the layout changes, so each drawing method sets the
		// alignment and colour it needs instead of relying on these initial values.
		gPaintTopFont = new Paint(Paint.ANTI_ALIAS_FLAG);
		gPaintTopFont.setTextSize(gTopFontSize);
		gPaintTopFont.setColor(0xFFFFFFFF);

		gPaintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
		gPaintLine.setColor(0x80808080);
		gPaintLine.setStrokeWidth(0);

		gPaintLineFont = new Paint(Paint.ANTI_ALIAS_FLAG);
		gPaintLineFont.setColor(0x80FFFFFF);
		gPaintLineFont.setTextSize(gMisFontSize);

		gPaintBar = new Paint(Paint.ANTI_ALIAS_FLAG);
		gPaintBar.setStrokeWidth(0);
	}

	// 로그 스트링만들기
	private String TimeToString(int t)
	{
		int m, h, d;
		// In clock mode the age is subtracted from BI.gNowTic, read as minutes and shown as local
		// day of month, hour and minute; the day of month is at least 1, so the day part always
		// appears. Otherwise the age itself is split: 1505 gives 1 day, 1 hour, 5 min. Only
		// trailing zero parts are dropped: 1440 gives just the day and 1500 gives day and hour,
		// but 1445 keeps the zero hour.
		if(mSetting[2])
		{
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis((long)(BI.gNowTic - t) * 60000);
			m = c.get(Calendar.MINUTE);
			h = c.get(Calendar.HOUR_OF_DAY);
			d = c.get(Calendar.DAY_OF_MONTH);
		}
		else
		{
			m = t % 60;
			h = (t / 60) % 24;
			d = t / 1440;
		}
		String minStr = String.valueOf(m) + mStringMin;
		String hourStr = String.valueOf(h) + mStringHour;
		String dayStr = String.valueOf(d) + mStringDay;
		String str;
		if(d > 0)
		{
			if(m > 0)
				str = dayStr + " " + hourStr + " " + minStr;
			else if(h > 0)
				str = dayStr + " " + hourStr;
			else
				str = dayStr;
		}
		else
		{
			if(h > 0)
			{
				if(m > 0)
					str = hourStr + " " + minStr;
				else
					str = hourStr;
			}
			else
			{
				str = minStr;
			}
		}
		return str;
	}

	// 텍스트 표시하기
	private void DrawBoldText(Canvas c, String s, float x, float y, Paint p, int color, int w)
	{
		// Draws the text twice: first stroked w px wide in black with only the alpha of color,
		// then filled in color on top, giving a dark outline over the graph. It leaves p in FILL
		// style with stroke width 0 and color set.
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(w);
		p.setColor(0xFF000000 & color);
		c.drawText(s, x, y, p);

		p.setStrokeWidth(0);
		p.setStyle(Paint.Style.FILL);
		p.setColor(color);
		c.drawText(s, x, y, p);
	}

	// 사각그래프 그리기
	private void DrawTVGraph(Canvas canvas, int lx, int ty, int rx, int by)
	{
		// No samples or an empty window: the centred no-data text is the only output, and the menu
		// rectangle keeps whatever bounds it had before.
		if(BI.gLogNum < 1 || gLogIdx2 <= gLogIdx1)
		{
			gPaintTopFont.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(mStringNodata, (lx + rx) / 2, (ty + by + gTopFontSize) / 2, gPaintTopFont);
			return;
		}

		// A unit value of 2 hides the voltage or temperature line and its labels. A degree unit of
		// 1 transforms the bounds here and every averaged sample later with ×1.8 + 320.
		int degUnit = S.GetStringToIntPreference(mPrefs, "PREF_UNIT_DEGREES", "0");
		int volUnit = S.GetStringToIntPreference(mPrefs, "PREF_UNIT_VOLTAGE", "0");
		// Per status bar: the colour of the run being built (-1 before the first run) and the x
		// where that run began. Runs grow leftward, so lastPosX is the right end.
		int[] lastColor = { -1, -1, -1, -1 };				// 이전 색상 그레프색
		int[] lastPosX = { 0, 0, 0, 0 };					// 이전 위치 기록
		// showList mirrors the bar flags graphShowR[4..7], with bars 2 and 3 also requiring S.LITE
		// to be false. It drives both the bar drawing and how many text rows are reserved.
		boolean[] showList = new boolean[4];				// 나타내건 아니건 보여줄 버퍼
		showList[0] = graphShowR[4];
		showList[1] = graphShowR[5];
		showList[2] = (graphShowR[6] && !S.LITE);
		showList[3] = (graphShowR[7] && !S.LITE);

		int minTemperature = BI.gTemperatureMin;
		int maxTemperature = BI.gTemperatureMax;
		int minVoltage = BI.gVoltageMin;
		int maxVoltage = BI.gVoltageMax;

		if(degUnit == 1)
		{
			minTemperature = (int)((float)minTemperature * 1.8f) + 320;
			maxTemperature = (int)((float)maxTemperature * 1.8f) + 320;
		}
		// The axis span snaps up to the next of 10, 20, 50, 100, 200 or 500, then to whole
		// thousands with extra headroom. For example, bounds 250..380 differ by 130, which gives a
		// range of 200 and an interval of 20.
		int temperatureRange = maxTemperature - minTemperature;
		if(temperatureRange < 9)
			temperatureRange = 10;
		else if(temperatureRange < 18)
			temperatureRange = 20;
		else if(temperatureRange < 45)
			temperatureRange = 50;
		else if(temperatureRange < 90)
			temperatureRange = 100;
		else if(temperatureRange < 180)
			temperatureRange = 200;
		else if(temperatureRange < 450)
			temperatureRange = 500;
		else
			temperatureRange = (temperatureRange + 1099) / 1000 * 1000;

		int temperatureInterval = temperatureRange / 10;
		// The lower bound is the centred start rounded to an interval multiple, then stepped down
		// until it lies strictly below the smallest value. Continuing the example: (380 + 250 -
		// 200) / 2 = 215, rounded to 200, so the axis runs 200..400.
		int minTemperatureInt = (maxTemperature + minTemperature - temperatureRange) / 2 / temperatureInterval * temperatureInterval;
		for(; minTemperature <= minTemperatureInt; minTemperatureInt -= temperatureInterval);
		int maxTemperatureInt = minTemperatureInt + temperatureRange;

		// Voltage uses the same scheme with a minimum span of 100. For 3700..4200 the difference
		// of 500 becomes (500 + 1099) / 1000 * 1000 = 1000, the interval is 100, and the start
		// (3700 + 4200 - 1000) / 2 = 3450 rounds to 3400, giving an axis of 3400..4400.
		int voltageRange = maxVoltage - minVoltage;
		if(voltageRange < 90)
			voltageRange = 100;
		else if(voltageRange < 180)
			voltageRange = 200;
		else if(voltageRange < 450)
			voltageRange = 500;
		else
			voltageRange = (voltageRange + 1099) / 1000 * 1000;

		int voltageInterval = voltageRange / 10;
		int minVoltageInt = (minVoltage + maxVoltage - voltageRange) / 2 / voltageInterval * voltageInterval;
		for(; minVoltage <= minVoltageInt; minVoltageInt -= voltageInterval);
		// Clamping the start to 0 keeps the full range, so the top moves up with it.
		if(minVoltageInt < 0) minVoltageInt = 0;
		int maxVoltageInt = minVoltageInt + voltageRange;

		// These flags decide which axis labels appear. The percent labels serve both the percent
		// line and the CPU line; the CPU line also needs S.LITE false and an SDK level below 26.
		boolean drawVoltage = (graphShowR[0] && volUnit != 2);
		boolean drawPercent = (graphShowR[1] || (graphShowR[2] && !S.LITE && Build.VERSION.SDK_INT < 26));
		boolean drawTemperature = (graphShowR[3] && degUnit != 2);

		// Vertical layout from the top: header baseline gy0, graph top half a font lower, graph
		// bottom gy2, then the status bars, then the time labels at gy1.
		int gy0 = ty + (int)(gTopFontSize * 1.2f);				// 글씨쓸 맨위 Y 위치
		if(drawVoltage)
		{
			gPaintTopFont.setColor(0xFF60FF60);
			gPaintTopFont.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(gListStr[0], lx, gy0, gPaintTopFont);
		}
		float cx = (lx + rx) / 2;
		if(graphShowR[1] && graphShowR[2] && !S.LITE && Build.VERSION.SDK_INT < 26)
		{
			gPaintTopFont.setColor(0xFFFFFFFF);
			gPaintTopFont.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(gListStr[1], cx - 2, gy0, gPaintTopFont);
			gPaintTopFont.setColor(0xFF8080FF);
			gPaintTopFont.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(gListStr[2], cx + 2, gy0, gPaintTopFont);
		}
		else if(graphShowR[1])
		{
			gPaintTopFont.setColor(0xFFFFFFFF);
			gPaintTopFont.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(gListStr[1], cx, gy0, gPaintTopFont);
		}
		else if(graphShowR[2] && !S.LITE && Build.VERSION.SDK_INT < 26)
		{
			gPaintTopFont.setColor(0xFF8080FF);
			gPaintTopFont.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(gListStr[2], cx, gy0, gPaintTopFont);
		}
		if(drawTemperature)
		{
			gPaintTopFont.setColor(0xFFFF6060);
			gPaintTopFont.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(gListStr[3], rx, gy0, gPaintTopFont);
		}

		gy0 += (int)(gTopFontSize * 0.5f);						// 그래프 맨위 Y 위치
		int gy1 = (int)(by - gTopFontSize * 0.3f);				// 시간 글씨쓸 Y 위치

		// Reserves 1.2 lines plus one per shown status bar between the graph and the time labels.
		// With a 36 px font and two bars that is 3.2 lines, so gy2 sits 115 px above gy1.
		float textLines = 1.2f;									// 그래프 아래 글줄 수
		for(int ii = 0; ii < 4; ii++)
		{
			if(showList[ii]) textLines += 1.0f;
		}
		int gy2 = (int)(gy1 - gTopFontSize * textLines);		// 그래프 맨아래 Y 위치

		// The plain paths carry the stroked lines. The s paths trace the same points but drop to
		// the graph bottom at every gap, so they enclose areas for the translucent fill.
		Path pathV = new Path();
		Path pathP = new Path();
		Path pathC = new Path();
		Path pathT = new Path();
		Path pathVs = new Path();
		Path pathPs = new Path();
		Path pathCs = new Path();
		Path pathTs = new Path();

		// Plotting stops at the window end or at the oldest stored sample, whichever comes first.
		int logStartIdx = gLogIdx1;
		int logEndIdx = BI.gLogNum - 1;
		if(logEndIdx > gLogIdx2) logEndIdx = gLogIdx2;

		// Bar colour tables indexed by the per-column state: bars 0 and 1 take 0 or 1, bars 2 and
		// 3 a two-bit value 0..3.
		int[] bb00GraphColor = { 0xFF606000, 0xFFC0C000 };
		int[] bb01GraphColor = { 0xFF606060, 0xFFC0C0C0 };
		int[] bb02GraphColor = { 0xFF000080, 0xFF4040FF, 0xFFC0C0FF, 0xFFC0C0FF };
		int[] bb03GraphColor = { 0xFF000080, 0xFF4040FF, 0xFFC0C0FF, 0xFFC0C0FF };
		int Semi, ii, idx, etc, logBuffIdx;
		int tmpColor, canvasPosY, drawColor;
		int logSpan = (gLogIdx2 - gLogIdx1);
		int graphHeight = gy2 - gy0;
		// Pixels per unit. Percent and CPU share a fixed 0..100 scale.
		float scaleV = (float)graphHeight / (maxVoltageInt - minVoltageInt);
		float scaleP = (float)graphHeight / 100.0f;
		float scaleT = (float)graphHeight / (maxTemperatureInt - minTemperatureInt);
		// At most 32 reboot markers are kept; any later ones in the window are not drawn.
		int[] bootPosX = new int[32];							// 재부팅 위치
		int bootCount = 0;
		// With moving average on, each sample averages Semi samples on either side. Semi is five
		// samples per pixel and never below 5: a span of 1440 over 1080 px gives Semi 6, a
		// 13-sample window.
		if(mSetting[3])
		{
			Semi = logSpan * 5 / (rx - lx);
			if(Semi < 5) Semi = 5;
		}
		else
		{
			Semi = 0;
		}
		// Status bars start one pixel under the graph; each row is gsize2 (0.7 font) tall, and
		// rows are one full font apart.
		int barTop = gy2 + 1;									// 박스는 별도
		int gsize2 = (int)(gTopFontSize * 0.7f);				// 막대 높이
		int gy3 = barTop + (int)(gTopFontSize * 0.3f);

		// Walks from the newest age at rx toward the left. The inner loop gathers every sample
		// that maps to the same x, so a long window draws one averaged point per distinct x
		// instead of one per sample.
		int oldX = rx, nowX;
		int lastX = rx;
		int oldFlag = 1, nowFlag;								// 이전 설정스테이트
		logBuffIdx = logStartIdx;
		while(logBuffIdx <= logEndIdx)
		{
			float fVoltage = 0, fPercent = 0, fCpu = 0, fTemperature = 0;
			int cnt = 0;										// 증가수
			int stateBB00 = 0, stateBB01 = 0, stateBB02 = 0, stateBB03 = 0;
			nowX = oldX;
			nowFlag = 0;

			while(logBuffIdx <= logEndIdx)
			{
				// The log is a ring of 8192 slots addressed by age, newest first. The LOGSIZE term
				// is -1 modulo 8192, so age 0 reads slot gLogIdx - 1 and the mask wraps negatives.
				// For example, gLogIdx 5 and age 10 give (5 - 10 + 8191) & 8191 = 8186.
				idx = (BI.gLogIdx - logBuffIdx + BI.LOGSIZE) & BI.LOGSIZE;
				// cnt counts every value added, so in averaging mode a column's result is the mean
				// over all windows of all its samples.
				if(mSetting[3])
				{
					for(ii = -Semi; ii <= Semi; ii++)
					{
						// Neighbours outside 0..gLogNum-1 are skipped, so the windows at the ends
						// are shorter rather than padded.
						if(logBuffIdx + ii < 0 || BI.gLogNum <= logBuffIdx + ii) continue;
						int avgIdx = (BI.gLogIdx - (logBuffIdx + ii) + BI.LOGSIZE) & BI.LOGSIZE;
						fVoltage += BI.gLogVoltage[avgIdx];
						fPercent += BI.gLogPercent[avgIdx];
						fCpu += BI.gLogCpu[avgIdx];
						fTemperature += BI.gLogTemperature[avgIdx];
						cnt++;
					}
				}
				else
				{
					fVoltage += BI.gLogVoltage[idx];
					fPercent += BI.gLogPercent[idx];
					fCpu += BI.gLogCpu[idx];
					fTemperature += BI.gLogTemperature[idx];
					cnt++;
				}
				// Bits of BI.gLogEtc are folded per column. Bits 0-1 and bit 2 are ORed into bars
				// 0 and 1; the two-bit fields at bits 3-4 and 7-8 keep their maximum for bars 2
				// and 3; bit 6 sets nowFlag to 2 if any sample in the column has it.
				etc = BI.gLogEtc[idx];
				stateBB00 |= ((etc >> 1) & 1) | (etc & 1);
				stateBB01 |= (etc >> 2) & 1;
				if(stateBB02 < ((etc >> 3) & 3)) stateBB02 = (etc >> 3) & 3;
				nowFlag |= (etc >> 5) & 2;
				if(stateBB03 < ((etc >> 7) & 3)) stateBB03 = (etc >> 7) & 3;
				logBuffIdx++;
				// nowX is the position of the next sample. The column just gathered is drawn at
				// oldX, and a change of x ends the column.
				nowX = rx - (logBuffIdx - gLogIdx1) * (rx - lx) / logSpan;
				if(oldX != nowX) break;
			}

			// Columns holding a single value skip the division.
			if(1 < cnt)
			{
				float fDiv = 1.0f / cnt;
				fVoltage *= fDiv;
				fPercent *= fDiv;
				fCpu *= fDiv;
				fTemperature *= fDiv;
			}

			if(degUnit == 1)
			{
				fTemperature = fTemperature * 1.8f + 320.0f;
			}

			float fTop = gy0;
			float fBottom = gy2;
			// The axis maximum maps to fTop and values grow downward from there. For example, 4000
			// on a 3400..4400 axis with a 500 px graph gives a scale of 0.5 and y = fTop + 200.
			// Each result then passes through S.MinMaxF with fTop and fBottom.
			float yVolt = S.MinMaxF((maxVoltageInt - fVoltage) * scaleV + fTop, fTop, fBottom);
			float yPercent = S.MinMaxF(fTop + (100.0f - fPercent) * scaleP, fTop, fBottom);
			float yCpu = S.MinMaxF(fTop + (100.0f - fCpu) * scaleP, fTop, fBottom);
			float yTemp = S.MinMaxF((maxTemperatureInt - fTemperature) * scaleT + fTop, fTop, fBottom);

			// Columns with nowFlag set form gaps. Entering a gap ends the line at oldX and drops
			// the fill paths to the bottom, columns inside a gap add nothing, and leaving a gap
			// starts new subpaths with the fill rising from the bottom. oldFlag starts at 1, so
			// the first column opens with moveTo.
			if(nowFlag > 0)
			{
				if(oldFlag == 0)
				{
					pathV.lineTo(oldX, yVolt);
					pathP.lineTo(oldX, yPercent);
					pathC.lineTo(oldX, yCpu);
					pathT.lineTo(oldX, yTemp);
					pathVs.lineTo(oldX, yVolt);
					pathPs.lineTo(oldX, yPercent);
					pathCs.lineTo(oldX, yCpu);
					pathTs.lineTo(oldX, yTemp);
					pathVs.lineTo(oldX, fBottom);
					pathPs.lineTo(oldX, fBottom);
					pathCs.lineTo(oldX, fBottom);
					pathTs.lineTo(oldX, fBottom);
				}
			}
			else if(oldFlag > 0)
			{
				pathV.moveTo(oldX, yVolt);
				pathP.moveTo(oldX, yPercent);
				pathC.moveTo(oldX, yCpu);
				pathT.moveTo(oldX, yTemp);
				pathVs.moveTo(oldX, fBottom);
				pathPs.moveTo(oldX, fBottom);
				pathCs.moveTo(oldX, fBottom);
				pathTs.moveTo(oldX, fBottom);
				pathVs.lineTo(oldX, yVolt);
				pathPs.lineTo(oldX, yPercent);
				pathCs.lineTo(oldX, yCpu);
				pathTs.lineTo(oldX, yTemp);
			}
			else
			{
				pathV.lineTo(oldX, yVolt);
				pathP.lineTo(oldX, yPercent);
				pathC.lineTo(oldX, yCpu);
				pathT.lineTo(oldX, yTemp);
				pathVs.lineTo(oldX, yVolt);
				pathPs.lineTo(oldX, yPercent);
				pathCs.lineTo(oldX, yCpu);
				pathTs.lineTo(oldX, yTemp);
			}

			// Status bars are drawn as runs: a rectangle from oldX to lastPosX is painted only
			// when the colour changes or a gap begins, so neighbouring columns of equal colour
			// merge into one rectangle. Gap columns get no bar.
			canvasPosY = gy3;
			for(ii = 0; ii < 4; ii++)
			{
				if(!showList[ii]) continue;
				if(nowFlag > 0)
				{
					if(oldFlag == 0)
					{
						gPaintBar.setColor(lastColor[ii]);
						canvas.drawRect(oldX, canvasPosY, lastPosX[ii], canvasPosY + gsize2, gPaintBar);
					}
				}
				else
				{
					switch(ii)
					{
					case 0:
						drawColor = bb00GraphColor[stateBB00];
						break;
					case 1:
						drawColor = bb01GraphColor[stateBB01];
						break;
					case 2:
						drawColor = bb02GraphColor[stateBB02];
						break;
					default:
						drawColor = bb03GraphColor[stateBB03];
						break;
					}

					if(oldFlag > 0)
					{
						lastPosX[ii] = oldX;
					}
					else if(drawColor != lastColor[ii])
					{
						gPaintBar.setColor(lastColor[ii]);
						canvas.drawRect(oldX, canvasPosY, lastPosX[ii], canvasPosY + gsize2, gPaintBar);
						lastPosX[ii] = oldX;
					}
					lastColor[ii] = drawColor;
				}
				canvasPosY += gTopFontSize;
			}

			// A reboot marker goes at the first flagged column after data. A flagged run at the
			// very start gets none, because oldFlag begins at 1.
			if((nowFlag & 0x02) == 0x02 && oldFlag == 0)
			{
				if(bootCount < 32)
				{
					bootPosX[bootCount] = oldX;
					bootCount++;
				}
			}

			lastX = oldX;
			oldFlag = nowFlag;
			oldX = nowX;
		}
		// If the oldest column held data, the fill paths are closed and every open bar run is
		// painted up to lastX.
		if(oldFlag == 0)
		{
			pathVs.lineTo(lastX, gy2);
			pathPs.lineTo(lastX, gy2);
			pathCs.lineTo(lastX, gy2);
			pathTs.lineTo(lastX, gy2);

			canvasPosY = gy3;
			for(ii = 0; ii < 4; ii++)
			{
				if(!showList[ii]) continue;
				gPaintBar.setColor(lastColor[ii]);
				canvas.drawRect(lastX, canvasPosY, lastPosX[ii], canvasPosY + gsize2, gPaintBar);
				canvasPosY += gTopFontSize;
			}
		}

		// Fills come first and lines after, so the lines lie over the translucent areas; voltage
		// is stroked last and ends on top.
		if(gLogIdx1 <= logEndIdx)
		{
			// 체크버튼에 따른 그라데이션 적용
			if(mSetting[1])
			{
				if(graphShowR[0] && volUnit != 2)
				{
					gPaintBar.setColor(mLG[0]);
					canvas.drawPath(pathVs, gPaintBar);
				}
				if(graphShowR[1])
				{
					gPaintBar.setColor(mLG[1]);
					canvas.drawPath(pathPs, gPaintBar);
				}
				if(graphShowR[2] && !S.LITE && Build.VERSION.SDK_INT < 26)
				{
					gPaintBar.setColor(mLG[2]);
					canvas.drawPath(pathCs, gPaintBar);
				}
				if(graphShowR[3] && degUnit != 2)
				{
					gPaintBar.setColor(mLG[3]);
					canvas.drawPath(pathTs, gPaintBar);
				}
			}

			// 체크버튼에 따른 그라프 적용
			gPaintBar.setStyle(Paint.Style.STROKE);
			gPaintBar.setStrokeJoin(Paint.Join.ROUND);
			gPaintBar.setStrokeCap(Paint.Cap.ROUND);
			float fw = (mSetting[4]) ? mDensity * 3.0f : mDensity;
			gPaintBar.setStrokeWidth(fw);

			if(graphShowR[1])
			{
				gPaintBar.setColor(0xC0FFFFFF);
				canvas.drawPath(pathP, gPaintBar);
			}
			if(graphShowR[2] && !S.LITE && Build.VERSION.SDK_INT < 26)
			{
				gPaintBar.setColor(0xC06060FF);
				canvas.drawPath(pathC, gPaintBar);
			}
			if(graphShowR[3] && degUnit != 2)
			{
				gPaintBar.setColor(0xC0FF0000);
				canvas.drawPath(pathT, gPaintBar);
			}
			if(graphShowR[0] && volUnit != 2)
			{
				gPaintBar.setColor(0xC000FF00);
				canvas.drawPath(pathV, gPaintBar);
			}
			gPaintBar.setStyle(Paint.Style.FILL);
			gPaintBar.setStrokeWidth(0);
		}

		// Tick spacing grows with the span so labels do not crowd. For example, a span of 1440 is
		// under 1800, giving a tick every 360.
		int interval = 0;
		int tTmp = gLogIdx2 - gLogIdx1;
		if(tTmp < 20)
			interval = 5;
		else if(tTmp < 40)
			interval = 10;
		else if(tTmp < 80)
			interval = 20;
		else if(tTmp < 120)
			interval = 30;
		else if(tTmp < 300)
			interval = 60;
		else if(tTmp < 600)
			interval = 120;
		else if(tTmp < 900)
			interval = 180;
		else if(tTmp < 1800)
			interval = 360;
		else if(tTmp < 3600)
			interval = 720;
		else if(tTmp < 3600 * 4)
			interval = 1440;
		else
			interval = 1440 * 7;

		TimeZone tZone = TimeZone.getDefault();
		// The time-zone offset in minutes at the current tick aligns clock-mode ticks to local
		// time.
		int tGMTOffset = tZone.getOffset((long)BI.gNowTic * 60000) / 60000;

		int startTimeTic, endTimeTic;
		// Clock mode places ticks at ages whose local minute count is a multiple of interval, and
		// the range may reach one step past each window end, where x falls outside lx..rx. With
		// gNowTic plus offset 1000, window 0..120 and interval 60, the ages are -20, 40, 100 and
		// 160. Otherwise ticks are interval multiples inside the window: 10..130 gives 60 and 120.
		if(mSetting[2])
		{
			startTimeTic = BI.gNowTic + tGMTOffset;
			startTimeTic -= (startTimeTic - gLogIdx1 + interval - 1) / interval * interval;
			endTimeTic = BI.gNowTic + tGMTOffset;
			endTimeTic -= (endTimeTic - gLogIdx2) / interval * interval;
		}
		else
		{
			startTimeTic = (gLogIdx1 + interval - 1) / interval * interval;
			endTimeTic = gLogIdx2 / interval * interval;
		}
		int xPos;
		gPaintTopFont.setTextAlign(Paint.Align.CENTER);
		gPaintTopFont.setColor(0xFFFFFFFF);
		for(ii = startTimeTic; ii <= endTimeTic; ii += interval)
		{
			// Same age-to-x mapping as the data: gLogIdx1 at rx and gLogIdx2 at lx.
			xPos = rx - (ii - gLogIdx1) * (rx - lx) / (gLogIdx2 - gLogIdx1);
			canvas.drawLine(xPos, gy0, xPos, gy2, gPaintLine);
			canvas.drawText(TimeToString(ii), xPos, gy1, gPaintTopFont);
		}

		// Black squares in both bottom corners blank out any tick label behind the page arrows.
		gPaintBar.setColor(0xFF000000);
		canvas.drawRect(new Rect(lx, gy1 - (int)gTopFontSize, lx + (int)gTopFontSize, gy1 + 2), gPaintBar);
		canvas.drawRect(new Rect(rx - (int)gTopFontSize, gy1 - (int)gTopFontSize, rx, gy1 + 2), gPaintBar);

		// The right arrow points toward newer data and is yellow only when gLogIdx1 > 0, meaning
		// newer samples exist; otherwise it is grey. The triangle is 0.693 font wide and 0.8 font
		// tall.
		Path pPath = new Path();
		oldFlag = 0;
		if(gLogIdx1 > 0) oldFlag = 1;
		pPath.moveTo((float)rx, gy1 - gTopFontSize * 0.4f);
		pPath.lineTo((float)rx - gTopFontSize * 0.693f, gy1);
		pPath.lineTo((float)rx - gTopFontSize * 0.693f, gy1 - gTopFontSize * 0.8f);
		pPath.lineTo((float)rx, gy1 - gTopFontSize * 0.4f);
		gPaintBar.setColor((oldFlag > 0) ? 0xFFFFFF00 : 0xFF303030);
		canvas.drawPath(pPath, gPaintBar);
		gPaintBar.setStyle(Paint.Style.STROKE);
		gPaintBar.setColor((oldFlag > 0) ? 0xFFFFFF80 : 0xFF606060);
		canvas.drawPath(pPath, gPaintBar);
		gPaintBar.setStyle(Paint.Style.FILL);

		pPath.reset();
		oldFlag = 0;
		// The left arrow is lit while older samples remain, bounded by both gLogNum - 1 and
		// BI.VIEWSIZE as in FitLogIdx.
		if(gLogIdx2 < (BI.gLogNum - 1) && gLogIdx2 < BI.VIEWSIZE) oldFlag = 1;
		pPath.moveTo((float)lx, gy1 - gTopFontSize * 0.4f);
		pPath.lineTo((float)lx + gTopFontSize * 0.693f, gy1);
		pPath.lineTo((float)lx + gTopFontSize * 0.693f, gy1 - gTopFontSize * 0.8f);
		pPath.lineTo((float)lx, gy1 - gTopFontSize * 0.4f);
		gPaintBar.setColor((oldFlag > 0) ? 0xFFFFFF00 : 0xFF303030);
		canvas.drawPath(pPath, gPaintBar);
		gPaintBar.setStyle(Paint.Style.STROKE);
		gPaintBar.setColor((oldFlag > 0) ? 0xFFFFFF80 : 0xFF606060);
		canvas.drawPath(pPath, gPaintBar);
		gPaintBar.setStyle(Paint.Style.FILL);

		// Horizontal grid every 10% of the height, or every 20% when the graph is at most 12
		// axis-font lines tall. Interior lines get interpolated labels: voltage on the left,
		// percent centred, temperature on the right. For example, 30% on a 3400..4400 axis gives
		// (70 × 3400 + 30 × 4400) / 100 = 3700.
		int gScale = 10;
		if(graphHeight <= gMisFontSize * 12) gScale = 20;
		for(ii = 0; ii <= 100; ii += gScale)
		{
			float newY = gy2 - (graphHeight + 1) * ii / 100;
			canvas.drawLine(lx, newY, rx, newY, gPaintLine);

			int gy = (int)(newY - gMisFontSize * 0.1f);
			if(0 < ii && ii < 100)
			{
				String str;
				if(drawVoltage)
				{
					str = S.GetVoltageUnits(mRes, volUnit, ((100 - ii) * minVoltageInt + maxVoltageInt * ii) / 100);
					gPaintLineFont.setTextAlign(Paint.Align.LEFT);
					DrawBoldText(canvas, str, lx, gy, gPaintLineFont, 0xFF60FF60, 2);
				}
				if(drawPercent)
				{
					str = ii + "%";
					// The percent label colour follows what the axis serves: white (-1) for the
					// percent line alone, blue for CPU alone, pale blue for both.
					tmpColor = -1;
					if(!graphShowR[1])
					{
						tmpColor = 0xFF8080FF;
					}
					else if(graphShowR[2] && !S.LITE && Build.VERSION.SDK_INT < 26)
					{
						tmpColor = 0xFFC0C0FF;
					}
					gPaintLineFont.setTextAlign(Paint.Align.CENTER);
					DrawBoldText(canvas, str, cx, gy, gPaintLineFont, tmpColor, 2);
				}
				if(drawTemperature)
				{
					str = S.FixedString((minTemperatureInt * (100 - ii) + maxTemperatureInt * ii) / 100, 1) + S.GetDegreesUnits(degUnit);
					gPaintLineFont.setTextAlign(Paint.Align.RIGHT);
					DrawBoldText(canvas, str, rx, gy, gPaintLineFont, 0xFFFF6060, 2);
				}
			}
		}

		gPaintLineFont.setTextAlign(Paint.Align.LEFT);

		// Bar names are written left-aligned over their rows, one font apart, starting just under
		// the graph.
		int labelY = barTop + (int)(gTopFontSize * 0.1f + gMisFontSize);
		if(graphShowR[4])
		{
			DrawBoldText(canvas, gListStr[4], lx, labelY, gPaintLineFont, 0xFFFFFF00, 3);
			labelY += (int)gTopFontSize;
		}
		if(graphShowR[5])
		{
			DrawBoldText(canvas, gListStr[5], lx, labelY, gPaintLineFont, 0xFFFFFFFF, 3);
			labelY += (int)gTopFontSize;
		}
		if(graphShowR[6] && !S.LITE)
		{
			DrawBoldText(canvas, gListStr[6], lx, labelY, gPaintLineFont, 0xFFC0C0FF, 3);
			labelY += (int)gTopFontSize;
		}
		if(graphShowR[7] && !S.LITE)
		{
			DrawBoldText(canvas, gListStr[7], lx, labelY, gPaintLineFont, 0xFFC0C0FF, 3);
		}

		// 메뉴버튼
		int menuX = (int)(gTopFontSize * ((graphShowR[0] && volUnit != 2) ? 3 : 1));
		int menuY = (int)(gHeight - gTopFontSize * (textLines + 1.5f));
		int menuInset = (int)(mDensity * 9.0f);
		gRCBmpRect.set(menuX, menuY - (int)(mDensity.floatValue() * 36.0f), (int)(mDensity.floatValue() * 36.0f) + menuX, menuY);
		canvas.drawBitmap(gCircleBmp, null, gRCBmpRect, gPaintBmp);
		gRCBmpRect.inset(-menuInset, -menuInset);

		// 재부팅 표시하기...
		int bootW = (int)(mDensity * 36.0f);
		// Reboot markers are 36 × 22 dp, centred on the recorded x and resting on top of the
		// reserved text rows.
		int bootH = (int)(mDensity * 22.0f);
		int bootY = (int)(gHeight - gTopFontSize * textLines) - bootH;
		for(ii = 0; ii < bootCount; ii++)
		{
			int bootX = bootPosX[ii] - bootW / 2;
			Rect rcArg = new Rect(bootX, bootY, bootX + bootW, bootY + bootH);
			canvas.drawBitmap(gBootBmp, null, rcArg, gPaintBmp);
		}
	}

	// 원형그래프 그리기
	private void DrawCircleGraph(Canvas canvas, int lx, int ty, int rx, int by)
	{
		// Only an empty log is rejected here; an empty window is not checked, unlike in the
		// rectangular chart.
		if(BI.gLogNum < 1)
		{
			gPaintTopFont.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(mStringNodata, (lx + rx) / 2, (ty + by + gTopFontSize) / 2, gPaintTopFont);
			return;
		}

		int[] lastColor = { -1, -1, -1, -1 };				// 이전 색상 그레프색
		int[] lastPosX = { 0, 0, 0, 0 };					// 이전 위치 기록
		// showList mirrors graphShowC[4..7], with rings 2 and 3 also requiring S.LITE to be false.
		boolean[] showList = new boolean[4];				// 나타내건 아니건 보여줄 버퍼
		showList[0] = graphShowC[4];
		showList[1] = graphShowC[5];
		showList[2] = (graphShowC[6] && !S.LITE);
		showList[3] = (graphShowC[7] && !S.LITE);

		// startTimeTic is an angle in minutes: 1440 per turn, 0 at three o'clock, increasing
		// clockwise. Clock mode uses the local clock time of gLogIdx1 minus 360, so midnight sits
		// at the top. Otherwise age 0 lands at the top and older ages run counter-clockwise.
		int startTimeTic;
		if(mSetting[2])
		{
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis((long)(BI.gNowTic - gLogIdx1) * 60000);		// 시스템 상의 인텍스 검색...
			startTimeTic = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) - 360;
		}
		else
		{
			startTimeTic = -360 - gLogIdx1;
		}
		// Normalising to at least -720 keeps the angle small: gLogIdx1 600 without clock mode
		// gives -960, which becomes 480.
		while(startTimeTic < -720)
			startTimeTic += 1440;

		int degUnit = S.GetStringToIntPreference(mPrefs, "PREF_UNIT_DEGREES", "0");
		int volUnit = S.GetStringToIntPreference(mPrefs, "PREF_UNIT_VOLTAGE", "0");

		int minTemperature = BI.gTemperatureMin;
		int maxTemperature = BI.gTemperatureMax;
		int minVoltage = BI.gVoltageMin;
		int maxVoltage = BI.gVoltageMax;

		if(degUnit == 1)
		{
			minTemperature = (int)((float)minTemperature * 1.8f) + 320;
			maxTemperature = (int)((float)maxTemperature * 1.8f) + 320;
		}
		// Same axis rounding as the rectangular chart, applied here to radii.
		int temperatureRange = maxTemperature - minTemperature;
		if(temperatureRange < 9)
			temperatureRange = 10;
		else if(temperatureRange < 18)
			temperatureRange = 20;
		else if(temperatureRange < 45)
			temperatureRange = 50;
		else if(temperatureRange < 90)
			temperatureRange = 100;
		else if(temperatureRange < 180)
			temperatureRange = 200;
		else if(temperatureRange < 450)
			temperatureRange = 500;
		else
			temperatureRange = (temperatureRange + 1099) / 1000 * 1000;

		int temperatureInterval = temperatureRange / 10;
		int minTemperatureInt = (maxTemperature + minTemperature - temperatureRange) / 2 / temperatureInterval * temperatureInterval;
		for(; minTemperature <= minTemperatureInt; minTemperatureInt -= temperatureInterval);
		int maxTemperatureInt = minTemperatureInt + temperatureRange;

		int voltageRange = maxVoltage - minVoltage;
		if(voltageRange < 90)
			voltageRange = 100;
		else if(voltageRange < 180)
			voltageRange = 200;
		else if(voltageRange < 450)
			voltageRange = 500;
		else
			voltageRange = (voltageRange + 1099) / 1000 * 1000;

		int voltageInterval = voltageRange / 10;
		int minVoltageInt = (minVoltage + maxVoltage - voltageRange) / 2 / voltageInterval * voltageInterval;
		for(; minVoltage <= minVoltageInt; minVoltageInt -= voltageInterval);
		if(minVoltageInt < 0) minVoltageInt = 0;
		int maxVoltageInt = minVoltageInt + voltageRange;

		boolean drawVoltage = (graphShowC[0] && volUnit != 2);
		boolean drawPercent = (graphShowC[1] || (graphShowC[2] && !S.LITE && Build.VERSION.SDK_INT < 26));
		boolean drawTemperature = (graphShowC[3] && degUnit != 2);
		// The centre leaves 1.2 font of header height. The radius is 90% of the smaller
		// half-extent, then shrunk by 0.2 plus one font per shown ring so the status rings fit
		// outside the plot.
		float cx = 0.5f * (lx + rx);
		float cy = 0.5f * (ty + by - gTopFontSize * 1.2f);		// 원 중심 높이
		float fR = cx - lx;
		if(cy - ty < fR) fR = cy - ty;
		fR *= 0.9f;

		int gsize2 = ty + (int)(gTopFontSize * 1.2f);
		gPaintTopFont.setTextAlign(Paint.Align.LEFT);
		gPaintTopFont.setColor(0xFFFFFFFF);
		// The header shows the window as oldest ~ newest, then one legend line per shown series in
		// its line colour.
		canvas.drawText(TimeToString(gLogIdx2) + " ~ " + TimeToString(gLogIdx1), lx, gsize2, gPaintTopFont);

		if(drawTemperature)
		{
			gsize2 += (int)(gTopFontSize * 1.2f);
			gPaintTopFont.setColor(0xFFFF6060);
			canvas.drawText(gListStr[3], lx, gsize2, gPaintTopFont);
		}
		if(drawVoltage)
		{
			gsize2 += (int)(gTopFontSize * 1.2f);
			gPaintTopFont.setColor(0xFF60FF60);
			canvas.drawText(gListStr[0], lx, gsize2, gPaintTopFont);
		}
		if(graphShowC[1])
		{
			gsize2 += (int)(gTopFontSize * 1.2f);
			gPaintTopFont.setColor(0xFFFFFFFF);
			canvas.drawText(gListStr[1], lx, gsize2, gPaintTopFont);
		}
		if(graphShowC[2] && !S.LITE && Build.VERSION.SDK_INT < 26)
		{
			gsize2 += (int)(gTopFontSize * 1.2f);
			gPaintTopFont.setColor(0xFF8080FF);
			canvas.drawText(gListStr[2], lx, gsize2, gPaintTopFont);
		}

		// gy1 is the baseline of the tick labels at the bottom; gy2, one font higher, places the
		// menu button.
		int gy1 = (int)(by - gTopFontSize * 0.3f);				// 글씨쓸 맨아래 Y 위치
		int gy2 = (int)(gy1 - gTopFontSize * 1.0f);
		float fgytextup = 0.2f;
		for(int ii = 0; ii < 4; ii++)
		{
			if(showList[ii]) fgytextup += 1.0f;
		}
		fR -= gTopFontSize * fgytextup;

		Path pathV = new Path();
		Path pathP = new Path();
		Path pathC = new Path();
		Path pathT = new Path();
		Path pathVs = new Path();
		Path pathPs = new Path();
		Path pathCs = new Path();
		Path pathTs = new Path();

		int logStartIdx = gLogIdx1;
		int logEndIdx = BI.gLogNum - 1;
		if(logEndIdx > gLogIdx2) logEndIdx = gLogIdx2;

		int[] bb00GraphColor = { 0xFF606000, 0xFFC0C000 };
		int[] bb01GraphColor = { 0xFF606060, 0xFFC0C0C0 };
		int[] bb02GraphColor = { 0xFF000080, 0xFF4040FF, 0xFFC0C0FF, 0xFFC0C0FF };
		int[] bb03GraphColor = { 0xFF000080, 0xFF4040FF, 0xFFC0C0FF, 0xFFC0C0FF };
		int Semi, ii, idx, etc, logBuffIdx, drawColor;
		// Radial scales: the axis minimum (or 0%) sits at the centre and the maximum at fR.
		float scaleV = fR / (maxVoltageInt - minVoltageInt);
		float scaleP = fR / 100.0f;
		float scaleT = fR / (maxTemperatureInt - minTemperatureInt);
		if(mSetting[3])
		{
			Semi = (gLogIdx2 - gLogIdx1) * 5 / (rx - lx);
			if(Semi < 5) Semi = 5;
		}
		else
		{
			Semi = 0;
		}

		// Ring arcs are stroked 0.7 font wide with butt caps, so neighbouring runs meet end to
		// end.
		gPaintBar.setStrokeWidth(gTopFontSize * 0.7f);
		gPaintBar.setStrokeJoin(Paint.Join.ROUND);
		gPaintBar.setStrokeCap(Paint.Cap.BUTT);
		gPaintBar.setStyle(Paint.Style.STROKE);
		RectF canvasRect = new RectF(0, 0, 0, 0);

		// Positions count down from 1440 by one per sample, so the inner loop always ends after a
		// single sample and a window of 1440 ages fills exactly one turn.
		int oldPos = 1440, nowPos;								// 이전, 현재 Pos 값
		int lastPos = 0;
		int oldFlag = 1, nowFlag;								// 이전 설정스테이트
		logBuffIdx = logStartIdx;
		while(logBuffIdx <= logEndIdx)
		{
			float fVoltage = 0, fPercent = 0, fCpu = 0, fTemperature = 0;
			int cnt = 0;										// 증가수
			int stateBB00 = 0, stateBB01 = 0, stateBB02 = 0, stateBB03 = 0;
			nowPos = oldPos;
			// nowFlag starts at 3 and is ANDed with bit 6 shifted to 2, so it ends as 2 when the
			// sample has that bit and 0 otherwise.
			nowFlag = 3;

			while(logBuffIdx <= logEndIdx)
			{
				idx = (BI.gLogIdx - logBuffIdx + BI.LOGSIZE) & BI.LOGSIZE;
				if(mSetting[3])
				{
					for(ii = -Semi; ii <= Semi; ii++)
					{
						if(logBuffIdx + ii < 0 || BI.gLogNum <= logBuffIdx + ii) continue;
						int avgIdx = (BI.gLogIdx - (logBuffIdx + ii) + BI.LOGSIZE) & BI.LOGSIZE;
						fVoltage += BI.gLogVoltage[avgIdx];
						fPercent += BI.gLogPercent[avgIdx];
						fCpu += BI.gLogCpu[avgIdx];
						fTemperature += BI.gLogTemperature[avgIdx];
						cnt++;
					}
				}
				else
				{
					fVoltage += BI.gLogVoltage[idx];
					fPercent += BI.gLogPercent[idx];
					fCpu += BI.gLogCpu[idx];
					fTemperature += BI.gLogTemperature[idx];
					cnt++;
				}
				etc = BI.gLogEtc[idx];
				// Same bit fields as the rectangular bars, written with masks.
				stateBB00 |= ((etc & 0x03) != 0) ? 1 : 0;
				stateBB01 |= ((etc & 0x04) != 0) ? 1 : 0;
				if(stateBB02 < ((etc >> 3) & 3)) stateBB02 = (etc >> 3) & 3;
				if(stateBB03 < ((etc >> 7) & 3)) stateBB03 = (etc >> 7) & 3;
				nowFlag &= (etc >> 5) & 2;
				logBuffIdx++;
				nowPos = 1440 - (logBuffIdx - gLogIdx1);
				if(oldPos != nowPos) break;
			}

			if(1 < cnt)
			{
				float fCnt = cnt;
				fVoltage /= fCnt;
				fPercent /= fCnt;
				fCpu /= fCnt;
				fTemperature /= fCnt;
			}

			if(degUnit == 1)
			{
				fTemperature = fTemperature * 1.8f + 320.0f;
			}

			// The radius grows with the value above the axis minimum; each result passes through
			// S.MinMaxF with 0 and fR.
			float rVolt = S.MinMaxF((fVoltage - minVoltageInt) * scaleV, 0.0f, fR);
			float rPercent = S.MinMaxF(fPercent * scaleP, 0.0f, fR);
			float rCpu = S.MinMaxF(fCpu * scaleP, 0.0f, fR);
			float rTemp = S.MinMaxF((fTemperature - minTemperatureInt) * scaleT, 0.0f, fR);

			// Minutes become radians at π/720 per minute, so 1440 minutes make one turn.
			double fT = (startTimeTic + oldPos) * Math.PI / 720.0;
			float fcos = (float)Math.cos(fT);
			float fsin = (float)Math.sin(fT);
			lastPos = oldPos;
			// Same gap handling as the rectangular chart, except that the fill paths close to the
			// centre rather than the bottom and, after a gap, restart at the data point.
			if(nowFlag > 0)
			{
				if(oldFlag == 0)
				{
					pathV.lineTo(cx + fcos * rVolt, cy + fsin * rVolt);
					pathP.lineTo(cx + fcos * rPercent, cy + fsin * rPercent);
					pathC.lineTo(cx + fcos * rCpu, cy + fsin * rCpu);
					pathT.lineTo(cx + fcos * rTemp, cy + fsin * rTemp);

					pathVs.lineTo(cx + fcos * rVolt, cy + fsin * rVolt);
					pathPs.lineTo(cx + fcos * rPercent, cy + fsin * rPercent);
					pathCs.lineTo(cx + fcos * rCpu, cy + fsin * rCpu);
					pathTs.lineTo(cx + fcos * rTemp, cy + fsin * rTemp);

					pathVs.lineTo(cx, cy);
					pathPs.lineTo(cx, cy);
					pathCs.lineTo(cx, cy);
					pathTs.lineTo(cx, cy);
				}
			}
			else if(oldFlag > 0)
			{
				pathV.moveTo(cx + fcos * rVolt, cy + fsin * rVolt);
				pathP.moveTo(cx + fcos * rPercent, cy + fsin * rPercent);
				pathC.moveTo(cx + fcos * rCpu, cy + fsin * rCpu);
				pathT.moveTo(cx + fcos * rTemp, cy + fsin * rTemp);
				pathVs.moveTo(cx + fcos * rVolt, cy + fsin * rVolt);
				pathPs.moveTo(cx + fcos * rPercent, cy + fsin * rPercent);
				pathCs.moveTo(cx + fcos * rCpu, cy + fsin * rCpu);
				pathTs.moveTo(cx + fcos * rTemp, cy + fsin * rTemp);
			}
			else
			{
				pathV.lineTo(cx + fcos * rVolt, cy + fsin * rVolt);
				pathP.lineTo(cx + fcos * rPercent, cy + fsin * rPercent);
				pathC.lineTo(cx + fcos * rCpu, cy + fsin * rCpu);
				pathT.lineTo(cx + fcos * rTemp, cy + fsin * rTemp);
				pathVs.lineTo(cx + fcos * rVolt, cy + fsin * rVolt);
				pathPs.lineTo(cx + fcos * rPercent, cy + fsin * rPercent);
				pathCs.lineTo(cx + fcos * rCpu, cy + fsin * rCpu);
				pathTs.lineTo(cx + fcos * rTemp, cy + fsin * rTemp);
			}

			// The first ring sits just outside the plot radius plus 0.6 font; each following ring
			// is one font further out.
			float fy2 = fR + 1;
			fy2 += gTopFontSize * 0.6f;

			for(int jj = 0; jj < 4; jj++)
			{
				if(!showList[jj]) continue;

				switch(jj)
				{
				case 0:
					drawColor = bb00GraphColor[stateBB00];
					break;
				case 1:
					drawColor = bb01GraphColor[stateBB01];
					break;
				case 2:
					drawColor = bb02GraphColor[stateBB02];
					break;
				default:
					drawColor = bb03GraphColor[stateBB03];
					break;
				}
				// A ring run is drawn only when the colour changes after a sample that followed
				// data. The sweep lastPos - lastPosX is negative, because positions count down.
				if(oldFlag == 0 && drawColor != lastColor[jj])
				{
					if(lastColor[jj] != -1)
					{
						gPaintBar.setColor(lastColor[jj]);
						canvasRect.set(cx - fy2, cy - fy2, cx + fy2, cy + fy2);
						// 분 단위 위치를 각도로 변환 (1440분 = 360도)
						canvas.drawArc(canvasRect, (startTimeTic + lastPosX[jj]) * 0.25f, (lastPos - lastPosX[jj]) * 0.25f, false, gPaintBar);
					}
					lastColor[jj] = drawColor;
					lastPosX[jj] = lastPos;
				}
				fy2 += gTopFontSize;
			}

			oldFlag = nowFlag;
			oldPos = nowPos;
		}
		// Closes the fill paths to the centre if the oldest sample held data.
		if(oldFlag == 0)
		{
			pathVs.lineTo(cx, cy);
			pathPs.lineTo(cx, cy);
			pathCs.lineTo(cx, cy);
			pathTs.lineTo(cx, cy);
		}
		// Draws the run still open on each ring, from its start to the last position.
		float fRing = fR + 1;
		float fy2 = gTopFontSize * 0.6f + fRing;
		for(int jj = 0; jj < 4; jj++)
		{
			if(!showList[jj]) continue;
			if(lastColor[jj] != -1)
			{
				gPaintBar.setColor(lastColor[jj]);
				canvasRect.set(cx - fy2, cy - fy2, cx + fy2, cy + fy2);
				canvas.drawArc(canvasRect, (startTimeTic + lastPosX[jj]) * 0.25f, (lastPos - lastPosX[jj]) * 0.25f, false, gPaintBar);
			}
			fy2 += gTopFontSize;
		}
		gPaintBar.setStyle(Paint.Style.FILL);
		gPaintBar.setStrokeWidth(0);

		// Fills come before lines, and voltage is stroked last, as in the rectangular chart.
		if(gLogIdx1 <= logEndIdx)
		{
			// 체크버튼에 따른 그라데이션 적용
			if(mSetting[1])
			{
				if(graphShowC[0] && volUnit != 2)
				{
					gPaintBar.setColor(mLG[0]);
					canvas.drawPath(pathVs, gPaintBar);
				}
				if(graphShowC[1])
				{
					gPaintBar.setColor(mLG[1]);
					canvas.drawPath(pathPs, gPaintBar);
				}
				if(graphShowC[2] && !S.LITE && Build.VERSION.SDK_INT < 26)
				{
					gPaintBar.setColor(mLG[2]);
					canvas.drawPath(pathCs, gPaintBar);
				}
				if(graphShowC[3] && degUnit != 2)
				{
					gPaintBar.setColor(mLG[3]);
					canvas.drawPath(pathTs, gPaintBar);
				}
			}

			// 체크버튼에 따른 그라프 적용
			gPaintBar.setStyle(Paint.Style.STROKE);
			gPaintBar.setStrokeJoin(Paint.Join.ROUND);
			gPaintBar.setStrokeCap(Paint.Cap.BUTT);
			gPaintBar.setStrokeWidth(mSetting[4] ? mDensity * 3 : mDensity);
			if(graphShowC[1])
			{
				gPaintBar.setColor(0xC0FFFFFF);
				canvas.drawPath(pathP, gPaintBar);
			}
			if(graphShowC[2] && !S.LITE && Build.VERSION.SDK_INT < 26)
			{
				gPaintBar.setColor(0xC06060FF);
				canvas.drawPath(pathC, gPaintBar);
			}
			if(graphShowC[3] && degUnit != 2)
			{
				gPaintBar.setColor(0xC0FF0000);
				canvas.drawPath(pathT, gPaintBar);
			}
			if(graphShowC[0] && volUnit != 2)
			{
				gPaintBar.setColor(0xC000FF00);
				canvas.drawPath(pathV, gPaintBar);
			}
			gPaintBar.setStyle(Paint.Style.FILL);
			gPaintBar.setStrokeWidth(0);
		}

		// Time labels every 360 are laid out along the bottom with the rectangular chart's
		// age-to-x mapping and its clock or relative alignment.
		int interval = 360;
		TimeZone tZone = TimeZone.getDefault();
		int tGMTOffset = tZone.getOffset((long)BI.gNowTic * 60000) / 60000;

		int tickStart, tickEnd;
		if(mSetting[2])
		{
			tickStart = BI.gNowTic + tGMTOffset;
			tickStart -= (tickStart - gLogIdx1 + interval - 1) / interval * interval;
			tickEnd = BI.gNowTic + tGMTOffset;
			tickEnd -= (tickEnd - gLogIdx2) / interval * interval;
		}
		else
		{
			tickStart = (gLogIdx1 + interval - 1) / interval * interval;
			tickEnd = gLogIdx2 / interval * interval;
		}
		gPaintTopFont.setTextAlign(Paint.Align.CENTER);
		gPaintTopFont.setColor(0xFFFFFFFF);
		for(ii = tickStart; ii <= tickEnd; ii += interval)
		{
			int xPos = rx - (ii - gLogIdx1) * (rx - lx) / (gLogIdx2 - gLogIdx1);
			canvas.drawText(TimeToString(ii), xPos, gy1, gPaintTopFont);
		}

		// The corner squares and page arrows match the rectangular chart, including the same lit
		// conditions.
		gPaintBar.setColor(0xFF000000);
		canvas.drawRect(new Rect(lx, gy1 - (int)gTopFontSize, lx + (int)gTopFontSize, gy1 + 2), gPaintBar);
		canvas.drawRect(new Rect(rx - (int)gTopFontSize, gy1 - (int)gTopFontSize, rx, gy1 + 2), gPaintBar);

		Path pPath = new Path();
		oldFlag = 0;
		if(gLogIdx1 > 0) oldFlag = 1;
		pPath.moveTo((float)rx, gy1 - gTopFontSize * 0.4f);
		pPath.lineTo((float)rx - gTopFontSize * 0.693f, gy1);
		pPath.lineTo((float)rx - gTopFontSize * 0.693f, gy1 - gTopFontSize * 0.8f);
		pPath.lineTo((float)rx, gy1 - gTopFontSize * 0.4f);
		gPaintBar.setColor((oldFlag > 0) ? 0xFFFFFF00 : 0xFF303030);
		canvas.drawPath(pPath, gPaintBar);
		gPaintBar.setStyle(Paint.Style.STROKE);
		gPaintBar.setColor((oldFlag > 0) ? 0xFFFFFF80 : 0xFF606060);
		canvas.drawPath(pPath, gPaintBar);
		gPaintBar.setStyle(Paint.Style.FILL);

		pPath.reset();
		oldFlag = 0;
		if(gLogIdx2 < (BI.gLogNum - 1) && gLogIdx2 < BI.VIEWSIZE) oldFlag = 1;
		pPath.moveTo((float)lx, gy1 - gTopFontSize * 0.4f);
		pPath.lineTo((float)lx + gTopFontSize * 0.693f, gy1);
		pPath.lineTo((float)lx + gTopFontSize * 0.693f, gy1 - gTopFontSize * 0.8f);
		pPath.lineTo((float)lx, gy1 - gTopFontSize * 0.4f);
		gPaintBar.setColor((oldFlag > 0) ? 0xFFFFFF00 : 0xFF303030);
		canvas.drawPath(pPath, gPaintBar);
		gPaintBar.setStyle(Paint.Style.STROKE);
		gPaintBar.setColor((oldFlag > 0) ? 0xFFFFFF80 : 0xFF606060);
		canvas.drawPath(pPath, gPaintBar);
		gPaintBar.setStyle(Paint.Style.FILL);

		gPaintTopFont.setTextAlign(Paint.Align.CENTER);
		gPaintTopFont.setColor(0xFFFFFFFF);
		// Draws 24 hour spokes, with their labels outside the rings at fR plus the ring allowance
		// plus 0.6 font.
		for(ii = 0; ii < 24; ii++)
		{
			double fT = ii * Math.PI / 12.0;
			float fcos = (float)Math.sin(fT);			// 0시가 12시 방향에 오도록 sin, cos을 바꿔 사용
			float fsin = -(float)Math.cos(fT);
			canvas.drawLine(cx, cy, cx + fcos * fR, cy + fsin * fR, gPaintLine);
			float fx2 = fR + gTopFontSize * (fgytextup + 0.6f);
			canvas.drawText(String.valueOf(ii), cx + fcos * fx2, cy + fsin * fx2 + gTopFontSize * 0.5f, gPaintTopFont);
		}
		// The needle points at angle startTimeTic, which is where gLogIdx1, the newest sample
		// shown, is plotted; it uses the white text paint.
		float fx2 = fR + gTopFontSize * (fgytextup - 0.2f);
		double fT = startTimeTic * Math.PI / 720.0;
		canvas.drawLine(cx, cy, cx + (float)Math.cos(fT) * fx2, cy + (float)Math.sin(fT) * fx2, gPaintTopFont);

		gPaintLine.setStyle(Paint.Style.STROKE);
		// Scale circles every 10% of fR, or every 20% when fR is at most 13.857 axis-font heights;
		// the outer 100% circle gets no labels.
		int gScale = 10;
		if(fR <= gMisFontSize * 13.857f) gScale = 20;
		for(ii = gScale; ii <= 100; ii += gScale)
		{
			float fY1 = fR * ii;
			float fY2 = fY1 * 0.01f;
			canvas.drawCircle(cx, cy, fY2, gPaintLine);
			if(ii == 100) break;
			String str;
			// Labels sit on each circle via scaled unit vectors: voltage at (-0.5, 0.866), 120°
			// down-left; temperature at (0.5, 0.866), 60° down-right; percent straight above the
			// centre.
			if(drawVoltage)
			{
				str = S.GetVoltageUnits(mRes, volUnit, ((100 - ii) * minVoltageInt + maxVoltageInt * ii) / 100);
				gPaintLineFont.setTextAlign(Paint.Align.RIGHT);
				DrawBoldText(canvas, str, (int)(cx - 0.005f * fY1 - gMisFontSize * 0.1f), (int)(cy + 0.00866f * fY1 - gMisFontSize * 0.1f), gPaintLineFont, 0xFF60FF60, 2);
			}
			if(drawPercent)
			{
				str = ii + "%";
				int tmpColor = -1;
				if(!graphShowC[1])
				{
					tmpColor = 0xFF8080FF;
				}
				else if(graphShowC[2] && !S.LITE && Build.VERSION.SDK_INT < 26)
				{
					tmpColor = 0xFFC0C0FF;
				}
				int newY = (int)(cy - fY2 - gMisFontSize * 0.1f);
				gPaintLineFont.setTextAlign(Paint.Align.CENTER);
				DrawBoldText(canvas, str, cx, newY, gPaintLineFont, tmpColor, 2);
			}
			if(drawTemperature)
			{
				str = S.FixedString((minTemperatureInt * (100 - ii) + maxTemperatureInt * ii) / 100, 1) + S.GetDegreesUnits(degUnit);
				gPaintLineFont.setTextAlign(Paint.Align.LEFT);
				DrawBoldText(canvas, str, (int)(cx + 0.005f * fY1 - gMisFontSize * 0.1f), (int)(cy + fY1 * 0.00866f - gMisFontSize * 0.1f), gPaintLineFont, 0xFFFF6060, 2);
			}
		}
		gPaintLine.setStyle(Paint.Style.FILL_AND_STROKE);

		// Ring names stack upward above the centre, the first placed on the first ring's band and
		// each next one a font further out, matching the ring spacing.
		gPaintLineFont.setTextAlign(Paint.Align.CENTER);
		float fY1 = fRing + gTopFontSize * 0.3f;
		if(graphShowC[4])
		{
			DrawBoldText(canvas, gListStr[4], cx, cy - fY1, gPaintLineFont, 0xFFFFFF00, 3);
			fY1 += gTopFontSize;
		}
		if(graphShowC[5])
		{
			DrawBoldText(canvas, gListStr[5], cx, cy - fY1, gPaintLineFont, 0xFFFFFFFF, 3);
			fY1 += gTopFontSize;
		}
		if(graphShowC[6] && !S.LITE)
		{
			DrawBoldText(canvas, gListStr[6], cx, cy - fY1, gPaintLineFont, 0xFFC0C0FF, 3);
			fY1 += gTopFontSize;
		}
		if(graphShowC[7] && !S.LITE)
		{
			DrawBoldText(canvas, gListStr[7], cx, cy - fY1, gPaintLineFont, 0xFFC0C0FF, 3);
		}

		// 메뉴버튼
		int gsx = (int)gTopFontSize;
		int gsy = (int)(gy2 - gTopFontSize * 2.0f);
		int menuInset = (int)(mDensity * 9.0f);
		gRCBmpRect.set(gsx, gsy - (int)(mDensity.floatValue() * 36.0f), (int)(mDensity.floatValue() * 36.0f) + gsx, gsy);
		canvas.drawBitmap(gRectBmp, null, gRCBmpRect, gPaintBmp);
		gRCBmpRect.inset(-menuInset, -menuInset);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The paints must be refreshed before either chart draws, since both read the font sizes
		// and paints.
		InitPaintObject();
		if(mGraphType == 0)
			DrawTVGraph(canvas, 0, 0, gWidth, gHeight);
		else
			DrawCircleGraph(canvas, 0, 0, gWidth, gHeight);

		// 좌우 끝에 도달하면 가장자리에 반원 표시
		int gWidth2 = gWidth;
		// Glow size uses the larger dimension: alpha grows 6 per step and radius by that side /
		// 128 per step. At full glow 12, a 1920 px side gives radius 180 and alpha 0x48.
		if(gWidth2 < gHeight) gWidth2 = gHeight;
		if(gEdigeLeftIdx > 0)
		{
			int ggColor = 0xFFFFFF + 0x06000000 * gEdigeLeftIdx;
			gPaintBar.setColor(ggColor);

			int arcR = (gWidth2 * gEdigeLeftIdx) >> 7;
			// The left glow is the right half of an ellipse centred on the left edge; the right
			// glow mirrors it.
			canvas.drawArc(new RectF(-arcR, -arcR, arcR, gHeight + arcR), 270, 180, false, gPaintBar);
		}
		if(gEdigeRightIdx > 0)
		{
			int ggColor = 0xFFFFFF + 0x06000000 * gEdigeRightIdx;
			gPaintBar.setColor(ggColor);

			int arcR = (gWidth2 * gEdigeRightIdx) >> 7;
			canvas.drawArc(new RectF(gWidth - arcR, -arcR, gWidth + arcR, gHeight + arcR), 90, 180, false, gPaintBar);
		}
	}

	private void FitLogIdx()
	{
		// maxLogNum is the oldest usable age, capped by VIEWSIZE and never below MINSIZE.
		int maxLogNum = ((BI.gLogNum - 1 >= BI.VIEWSIZE) ? BI.VIEWSIZE : (BI.gLogNum - 1));
		if(maxLogNum < BI.MINSIZE) maxLogNum = BI.MINSIZE;

		// The window is shifted back inside 0..maxLogNum keeping its span, and the edge it hit is
		// recorded. For example, maxLogNum 2000 with window 1900..2100 becomes 1800..2000 with
		// gEdigeLeft set.
		gEdigeRight = (gLogIdx1 < 0);
		gEdigeLeft = (maxLogNum < gLogIdx2);
		if(gLogIdx1 < 0)
		{
			gLogIdx2 -= gLogIdx1;
			gLogIdx1 = 0;
		}
		if(maxLogNum < gLogIdx2)
		{
			gLogIdx1 -= gLogIdx2 - maxLogNum;
			gLogIdx2 = maxLogNum;
		}
		// If the span exceeds maxLogNum, the newest end is pinned at 0 and the window shrinks.
		if(gLogIdx1 < 0) gLogIdx1 = 0;
	}

	private void SetLogIdx(float scale, float posXT)
	{
		// The new span is the touch-down span times scale, at least MINSIZE, and age tClickIdx is
		// placed under screen x posXT. With a snapshot of 0..1440 on 1080 px, a touch at 540 gives
		// tClickIdx 720; dragging to 640 with scale 1 yields 133..1573, so a rightward drag
		// reveals older data.
		float temp = (tLogIdx2 - tLogIdx1) * scale;
		if(temp < BI.MINSIZE) temp = BI.MINSIZE;
		gLogIdx1 = tClickIdx - (int)((gWidth - posXT) * temp / gWidth + 0.5f);
		gLogIdx2 = gLogIdx1 + (int)(temp + 0.5f);
		FitLogIdx();

		// While the timer runs it repaints on its own. Otherwise an edge hit starts it so the glow
		// can animate, and a plain change just invalidates.
		if(!gTimerFunction)
		{
			if(gEdigeRight || gEdigeLeft)
			{
				gTimerFunction = true;
				gHandler.postDelayed(gRunnable, 50);
			}
			else
			{
				invalidate();
			}
		}
	}

	private void InitMove()
	{
		// Cancels any pending tick and clears paging and glow state; called before switching chart
		// type.
		gHandler.removeCallbacks(gRunnable);
		gEdigeLeft = false;
		gEdigeRight = false;
		gMoveMode = 0;
		gEdigeRightIdx = 0;
		gEdigeLeftIdx = 0;
		gTimerFunction = false;
	}

	Runnable gRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			int ii;
			// With no gesture active the edge flags clear, so the glows decay.
			if(gMoveMode == 0)
			{
				gEdigeLeft = false;
				gEdigeRight = false;
			}
			if(gMoveMode == 1 || gMoveMode == 2)
			{
				// Corner paging moves half a span per tick: mode 1 (left corner) adds and moves
				// toward older data, mode 2 subtracts. A span of 1440 moves 720 per tick until
				// FitLogIdx stops it.
				ii = ((gLogIdx2 - gLogIdx1) / 2) * (3 - gMoveMode * 2);
				gLogIdx2 += ii;
				gLogIdx1 += ii;
				FitLogIdx();
			}
			else if(gMoveMode == 3 || gMoveMode == 4)
			{
				// Modes 3 and 4 scale the span around its centre by 2.0 and 0.5 respectively.
				float temp = (float)(gLogIdx2 - gLogIdx1) * (6.5f - gMoveMode * 1.5f);
				if(temp < BI.MINSIZE) temp = BI.MINSIZE;
				gLogIdx1 = (int)((gLogIdx2 + gLogIdx1 - temp) * 0.5f + 0.5f);
				gLogIdx2 = gLogIdx1 + (int)(temp + 0.5f);
				FitLogIdx();
			}

			if(gEdigeRight)
			{
				// The glow ramps up 4 per tick to 12 and fades 1 per tick.
				if(gEdigeRightIdx < 12)
				{
					gEdigeRightIdx += 4;
				}
			}
			else
			{
				if(gEdigeRightIdx > 0) gEdigeRightIdx--;
			}

			if(gEdigeLeft)
			{
				if(gEdigeLeftIdx < 12)
				{
					gEdigeLeftIdx += 4;
				}
			}
			else
			{
				if(gEdigeLeftIdx > 0) gEdigeLeftIdx--;
			}

			postInvalidate();
			// Keeps ticking while a glow is visible or a paging mode holds; otherwise clears
			// gTimerFunction so the next edge hit can restart the chain.
			if(gEdigeLeftIdx > 0 || gEdigeRightIdx > 0 || (gMoveMode >= 1 && gMoveMode <= 4))
			{
				gHandler.postDelayed(gRunnable, 50);
			}
			else
			{
				gTimerFunction = false;
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		// Touches are ignored until the first draw sets the sizes, because the index arithmetic
		// divides by gWidth.
		if(gScreenDirection < 0) return true;

		int xPos, yPos, iPosX, iPosY;
		switch(action & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			posX1 = (int)event.getX();
			posY1 = (int)event.getY();
			tLogIdx1 = gLogIdx1;
			tLogIdx2 = gLogIdx2;
			// Age under the finger, from the inverse of the drawing's age-to-x mapping.
			tClickIdx = tLogIdx2 - (tLogIdx2 - tLogIdx1) * posX1 / gWidth;

			gMoveMode = 0;
			if(mGraphType == 0)
			{
				// The paging hot zones are squares in the bottom corners, one eighth of the
				// smaller side.
				xPos = (gWidth < gHeight) ? gWidth : gHeight;
				xPos >>= 3;

				// A menu hit switches to the circular chart, stores the choice and sets the window
				// to 1440 ages from gLogIdx1, pulled back when samples run out. For example,
				// gLogNum 1000 with gLogIdx1 200 gives 1000, then -440, so finally 0..1440.
				if(gRCBmpRect.contains(posX1, posY1))
				{
					InitMove();
					mGraphType = 1;
					S.SetIntPreference(mPrefs, "PREF_LOG_GRAPH_TYPE", mGraphType);
					gLogIdx2 = gLogIdx1 + (24 * 60);
					if(BI.gLogNum < gLogIdx2)
					{
						gLogIdx2 = BI.gLogNum;
						gLogIdx1 = gLogIdx2 - (24 * 60);
						if(gLogIdx1 < 0)
						{
							gLogIdx1 = 0;
							gLogIdx2 = (24 * 60);
						}
					}
					tLogIdx1 = gLogIdx1;
					tLogIdx2 = gLogIdx2;
					invalidate();
					return true;
				}
				else if(gHeight - xPos < posY1)
				{
					if(posX1 < xPos)
						gMoveMode = 1;
					else if(gWidth - xPos < posX1) gMoveMode = 2;
				}
			}
			else
			{
				xPos = (gWidth < gHeight) ? gWidth : gHeight;
				xPos >>= 3;
				if(gRCBmpRect.contains(posX1, posY1))
				{
					InitMove();
					mGraphType = 0;
					S.SetIntPreference(mPrefs, "PREF_LOG_GRAPH_TYPE", mGraphType);
					// Switching back re-clamps the window, which the circular chart may have left
					// past the data.
					FitLogIdx();
					invalidate();
					return true;
				}
				else if(gHeight - xPos < posY1)
				{
					if(posX1 < xPos)
						gMoveMode = 1;
					else if(gWidth - xPos < posX1) gMoveMode = 2;
				}
			}
			// A corner press starts the tick chain if it is not already running; any other touch
			// becomes a drag (mode 5).
			if(gMoveMode > 0)
			{
				if(!gTimerFunction)
				{
					gTimerFunction = true;
					gHandler.postDelayed(gRunnable, 50);
				}
			}
			else
			{
				gMoveMode = 5;
			}
			break;
		case MotionEvent.ACTION_UP:
		// Lifting any finger ends the gesture; a remaining finger does nothing until a new
		// ACTION_DOWN.
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			gMoveMode = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			// The circular chart only pans, always with scale 1, and never enters a pinch because
			// ACTION_POINTER_DOWN returns early in that mode.
			if(mGraphType != 0)
			{
				if(gMoveMode == 5) SetLogIdx(1.0f, event.getX());
				return true;
			}
			if(gMoveMode == 5)
			{
				posX2 = (int)event.getX();
				posY2 = (int)event.getY();
				float scale = 1.0f;
				// With mSetting[0] on, vertical distance zooms exponentially with scale = 10^(dy /
				// height): dragging down a full height widens the span tenfold, and dragging up
				// narrows it tenfold.
				if(mSetting[0])
				{
					double ttmp = (double)(posY2 - posY1) / gHeight;
					scale = (float)Math.pow(10, ttmp);
				}
				SetLogIdx(scale, posX2);
				return true;
			}
			else if(gMoveMode == 6)
			{
				if(2 > event.getPointerCount()) return true;
				try
				{
					double scale;
					xPos = (int)event.getX(0);
					yPos = (int)event.getY(0);
					iPosX = (int)event.getX(1);
					iPosY = (int)event.getY(1);
					// Pinch scale is the start distance over the current distance, each at least
					// 16 px. Spreading the fingers from 200 to 400 px gives 0.5 and halves the
					// span, anchored at the fingers' midpoint.
					scale = Math.sqrt((posX1 - posX2) * (posX1 - posX2) + (posY1 - posY2) * (posY1 - posY2));
					if(scale < 16) scale = 16;
					int diffX = xPos - iPosX;
					int diffY = yPos - iPosY;
					double gETmp = Math.sqrt(diffX * diffX + diffY * diffY);
					if(gETmp < 16) gETmp = 16;
					scale /= gETmp;
					SetLogIdx((float)scale, (xPos + iPosX) * 0.5f);
				}
				catch(Exception e)
				{
					// 포인터 인덱스 오류는 무시
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if(mGraphType != 0) return true;
			try
			{
				posX1 = (int)event.getX(0);
				posY1 = (int)event.getY(0);
				posX2 = (int)event.getX(1);
				posY2 = (int)event.getY(1);
				tLogIdx1 = gLogIdx1;
				tLogIdx2 = gLogIdx2;
				// The anchor age is the one under the midpoint of the two fingers.
				tClickIdx = tLogIdx2 - (tLogIdx2 - tLogIdx1) * (posX1 + posX2) / (gWidth * 2);
				gMoveMode = 6;
			}
			catch(Exception e)
			{
				// 포인터 인덱스 오류는 무시
			}
			break;
		}
		return true;
	}
}
