/*
 * Draws a one-month calendar grid with a weekday header, day numbers, highlighted today and
 * selected cells, and dots for days that have events, and reports tapped days to a listener. All
 * drawing happens in unit coordinates: onDraw scales the canvas to the view size, so the fractions
 * in COLS, ROWS, DAYS and WEEKS place the grid lines, text and dots. A MonthDisplayHelper holds
 * the shown month, with zero-based month numbers, and maps between day numbers and the six-week
 * grid. The events array holds one flag per day of that month and is rebuilt whenever the month
 * changes. Taps go through a GestureDetector to onSingleTapUp, which turns the tap into a grid
 * cell, a date and a new selection.
 */
package net.dorrilin.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.MonthDisplayHelper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.NY19000966.schoolwires.mobile.R;

import org.joda.time.DateTime;

public class MonthView extends View implements GestureDetector.OnGestureListener {

	private static final float LEFT = 0.01f;
	private static final float RIGHT = 0.99f;
	private static final float TOP = 0.0f;
	private static final float BOTTOM = 1.0f;
	/**
	 * Eight vertical edges that bound seven day columns, as fractions of the view width; column i
	 * spans COLS[i] to COLS[i+1].
	 */
	private static final float[] COLS = new float[] { LEFT, 0.143f, 0.286f, 0.428f, 0.571f, 0.714f, 0.847f, RIGHT };
	/**
	 * Seven horizontal edges, as fractions of the height: the weekday header lies above ROWS[0],
	 * and week w spans ROWS[w] to ROWS[w+1], which gives six week rows.
	 */
	private static final float[] ROWS = new float[] { 0.07f, 0.225f, 0.38f, 0.535f, 0.69f, 0.845f, 1.0f };
	/**
	 * Horizontal text centre for each of the seven columns; the text paints use centred alignment.
	 */
	private static final float[] DAYS = new float[] { 0.0714f, 0.214f, 0.357f, 0.500f, 0.643f, 0.786f, 0.918f };
	/**
	 * Text baseline for each week row, a little above that row's bottom edge, e.g. 0.167 for the
	 * row spanning 0.07 to 0.225.
	 */
	private static final float[] WEEKS = new float[] { 0.167f, 0.322f, 0.477f, 0.632f, 0.787f, 0.942f };
	
	private Paint paintDaysOfTheWeek;
	private Paint paintDays;
	private Paint paintOutOfRange;
	private Paint paintMediumBlack;
	private Paint paintThinBlack;
	private Paint paintGray;
	private Paint paintToday;
	private Paint paintSelectedText;
	private Paint paintTodayBackground;
	private Paint paintSelectedBackground;
	private Paint paintEvent;
	
	
	private GestureDetector gestureDetector;
	private DateTime today;
	private MonthDisplayHelper helper;
	/**
	 * Day of the month picked by a tap or by setSelectedDay, or null for none; setMonth resets it.
	 */
	private Integer selected;
	/**
	 * One flag per day of the shown month, indexed by day - 1.
	 */
	private boolean events[];
	
	
	private Bitmap ic_today;
	private Matrix mtx_today;
	private float ic_today_scale;
	
	private DaySelectionListener listener;
	
	public MonthView(Context context) {
		this(context, null);
	}
	
	public MonthView(Context context, AttributeSet attrs) {
		super(context, attrs);
	    gestureDetector = new GestureDetector(getContext(), this);
        // Today at midnight; it sets the initial month, the today highlight and getCurrentMonth.
        today = DateTime.now().withTimeAtStartOfDay();
        
        this.ic_today = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.calendar_widget_today);
        this.mtx_today = new Matrix();       			
		
		// Joda months run 1-12 while MonthDisplayHelper takes 0-11, hence the - 1; the
		// two-argument helper starts weeks on Sunday, which matches the header.
		helper = new MonthDisplayHelper(today.getYear(), today.getMonthOfYear() - 1);
		events = new boolean[helper.getNumberOfDaysInMonth()];
		initDrawingTools();
	}
	
	/**
	 * Built from today, not from the month in helper, so it still returns today's month after
	 * setMonth shows another one.
	 */
	public DateTime getCurrentMonth(){
		return today.withDayOfMonth(1); 
	}

	public static interface DaySelectionListener{
		void onDaySelected(int year, int month, int day);
	}
	
	public void setListener(DaySelectionListener listener){
		this.listener = listener;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		//draw in unit coordinates scaled to the view size
		canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null);
		// After this scale, (1, 1) is the bottom-right corner; the stroke widths and text sizes in
		// initDrawingTools use the same units.
		canvas.scale(getWidth(), getHeight());
		// Later calls paint over earlier ones, so the today and selected cell backgrounds end up
		// under the day numbers and event dots.
		drawGrid(canvas);
		drawHeader(canvas);
		drawToday(canvas);
		drawSelected(canvas);
		drawDays(canvas);
		drawEventIndicators(canvas);
		canvas.restore();

	}
	
	private void drawEventIndicators(Canvas canvas) {
        for (int week = 0; week < 6; week++) {
            int[] digits = helper.getDigitsForRow(week);
            for (int i = 0; i < digits.length; i++) {
                // Days from neighbouring months are skipped, so only in-month digits index events
                // and digits[i] - 1 stays within the array.
                if (helper.isWithinCurrentMonth(week, i)){
                	if (events[digits[i]-1]) {
                		float pointX = DAYS[i];
                		float radius = 0.0075f;
                		// The dot sits 0.03 units below the number's baseline, centred in the
                		// column.
                		float pointY = WEEKS[week] + .03f;
                		canvas.drawCircle(pointX, pointY, radius, paintEvent);
                	}
                }
                	
                
            }
        }
	}

	private void drawSelected(Canvas canvas) {
		if (selected != null) {
			// Finds the cell of the selected day number in the shown month; it is drawn after the
			// today fill, so it covers it when both are the same day.
			int week = helper.getRowOf(selected);
			int day = helper.getColumnOf(selected);
			canvas.drawRect(new RectF(COLS[day], ROWS[week], COLS[day + 1],
					ROWS[week + 1]), paintSelectedBackground);
		}
	}

	private void drawToday(Canvas canvas) {
		// Today is highlighted only when the shown month and year are today's; helper months are
		// zero-based.
		if (helper.getYear() == today.getYear() && helper.getMonth() == today.getMonthOfYear() - 1) {
			int week = helper.getRowOf(today.getDayOfMonth());
			int day = helper.getColumnOf(today.getDayOfMonth());
			canvas.drawRect(new RectF(COLS[day], ROWS[week], COLS[day + 1],
					ROWS[week + 1]), paintTodayBackground);
		}
	}

	private void drawDays(Canvas canvas) {
		// Text sizes are tiny fractions in unit space, so the canvas is shrunk a further 1000
		// times and the sizes and positions are multiplied by 1000; the text lands at the same
		// unit positions.
		final float SCALE = 1000.0f;
        float oldSize = paintDays.getTextSize();
        float outOfRangeSize = paintOutOfRange.getTextSize();
        float selectedSize = paintSelectedText.getTextSize();
        canvas.save();
        canvas.scale(.001f, .001f);
        
        paintDays.setTextSize(SCALE * oldSize);
        paintOutOfRange.setTextSize(SCALE * outOfRangeSize);
        paintSelectedText.setTextSize(SCALE * selectedSize);

        // Computed for every month, but used only when the month and year checks below also match.
        int todayRow = helper.getRowOf(today.getDayOfMonth());
        int todayColumn = helper.getColumnOf(today.getDayOfMonth());
        for (int week = 0; week < 6; week++) {
            int[] digits = helper.getDigitsForRow(week);
            for (int i = 0; i < digits.length; i++) {
               
                Paint brush = paintDays;
                
                // Days outside the month get gray text; the selected day and today share the white
                // text that sits on their coloured cell backgrounds.
                if (!helper.isWithinCurrentMonth(week, i)){
                	brush = paintOutOfRange;
                }else if((selected != null && digits[i] == selected) ||
                   ( todayRow == week && todayColumn == i && 
                     helper.getMonth() == today.getMonthOfYear() - 1 && 
                     helper.getYear() == today.getYear()) )
                {
                	brush = paintSelectedText;
                }
                
                canvas.drawText(String.valueOf(digits[i]),
                                DAYS[i] * SCALE,
                                WEEKS[week] * SCALE,
                                brush);
                
            }
        }
        canvas.restore();
        // Restores the unit-space sizes so the next frame starts from the original values instead
        // of multiplying them again.
        paintDays.setTextSize(oldSize);
        paintOutOfRange.setTextSize(outOfRangeSize);
        paintSelectedText.setTextSize(selectedSize);
	}

	private void drawHeader(Canvas canvas) {
		final float SCALE = 1000.0f;
		float oldSize = paintDaysOfTheWeek.getTextSize();
		canvas.save();
		canvas.scale(.001f, .001f);
        paintDaysOfTheWeek.setTextSize(SCALE * oldSize);
		// A y of 50 in this thousandth space is 0.05 in unit space, inside the header band above
		// ROWS[0] = 0.07.
		canvas.drawText("Sun", DAYS[0]*SCALE, 50, paintDaysOfTheWeek);
		canvas.drawText("Mon", DAYS[1]*SCALE, 50, paintDaysOfTheWeek);
		canvas.drawText("Tues", DAYS[2]*SCALE, 50, paintDaysOfTheWeek);
		canvas.drawText("Wed", DAYS[3]*SCALE, 50, paintDaysOfTheWeek);
		canvas.drawText("Thur", DAYS[4]*SCALE, 50, paintDaysOfTheWeek);
		canvas.drawText("Fri", DAYS[5]*SCALE, 50, paintDaysOfTheWeek);
		canvas.drawText("Sat", DAYS[6]*SCALE, 50, paintDaysOfTheWeek);
        canvas.restore();
        paintDaysOfTheWeek.setTextSize(oldSize);

		// Thicker lines at the top and at the header's bottom edge frame the weekday row.
		canvas.drawLine(LEFT, TOP, RIGHT, TOP, paintMediumBlack);
		canvas.drawLine(LEFT, ROWS[0], RIGHT, ROWS[0], paintMediumBlack);
	}

	private void drawGrid(Canvas canvas){
		// All eight column edges run the full height, through the header as well.
		canvas.drawLine(COLS[0], TOP, COLS[0], BOTTOM, paintThinBlack);
		canvas.drawLine(COLS[1], TOP, COLS[1], BOTTOM, paintThinBlack);
		canvas.drawLine(COLS[2], TOP, COLS[2], BOTTOM, paintThinBlack);
		canvas.drawLine(COLS[3], TOP, COLS[3], BOTTOM, paintThinBlack);
		canvas.drawLine(COLS[4], TOP, COLS[4], BOTTOM, paintThinBlack);
		canvas.drawLine(COLS[5], TOP, COLS[5], BOTTOM, paintThinBlack);
		canvas.drawLine(COLS[6], TOP, COLS[6], BOTTOM, paintThinBlack);
		canvas.drawLine(COLS[7], TOP, COLS[7], BOTTOM, paintThinBlack);
		


		// Row lines start at ROWS[1] because drawHeader draws ROWS[0] thicker; the BOTTOM line
		// closes the grid.
		canvas.drawLine(LEFT, ROWS[1], RIGHT, ROWS[1], paintThinBlack);
		canvas.drawLine(LEFT, ROWS[2], RIGHT, ROWS[2], paintThinBlack);
		canvas.drawLine(LEFT, ROWS[3], RIGHT, ROWS[3], paintThinBlack);
		canvas.drawLine(LEFT, ROWS[4], RIGHT, ROWS[4], paintThinBlack);
		canvas.drawLine(LEFT, ROWS[5], RIGHT, ROWS[5], paintThinBlack);
		canvas.drawLine(LEFT,  BOTTOM, RIGHT, BOTTOM,paintThinBlack);
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector's result is returned, so the view keeps getting a gesture's events only
		// while the detector consumes them.
		return gestureDetector.onTouchEvent(event);
	}


	@Override
	public boolean onDown(MotionEvent event) {
		// Returning true consumes the down event; otherwise the view would get no further events
		// of the gesture and onSingleTapUp would never run.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent start, MotionEvent finish, float velocityX, float velocityY) {
		
		// Flings and scrolls are consumed and do nothing.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		
	}

	@Override
	public boolean onScroll(MotionEvent start, MotionEvent finish, float distanceX, float distanceY) {
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		// Tap position as fractions of the view, in the same units as COLS and ROWS.
		float pctX = event.getX() / getWidth();
        float pctY = event.getY() / getHeight();
        
        // Taps in the header band or in the left and right margins select nothing.
        if (pctY < ROWS[0] || pctY > BOTTOM || pctX < LEFT || pctX > RIGHT )
        	return false;
        
        // The first edge above the tap gives row = index - 1. A tap exactly on BOTTOM or RIGHT
        // finds no larger edge and keeps the last row or column.
        int selectedWeek = ROWS.length - 2;
        int selectedDay = COLS.length - 2;
        // Example: pctY 0.3 is not below 0.07 or 0.225 but is below ROWS[2] = 0.38, so the week is
        // 1; pctX 0.2 first falls below COLS[2] = 0.286, so the column is 1.
        for (int week = 0; week < ROWS.length; week++) {
        	if (pctY < ROWS[week]) {
        		selectedWeek = week - 1;
        		break;
        	}
        }
        
        for (int day = 0; day < COLS.length; day++) {
        	if (pctX < COLS[day]) {
        		selectedDay = day -1;
        		break;
        	}
        }
        
        
        // For a cell outside the month, this is the day number of the neighbouring month shown
        // there.
        int dayOfMonth = helper.getDayAt(selectedWeek, selectedDay);

        int month = helper.getMonth();
        int year = helper.getYear();
        // A gray cell in the first row belongs to the previous month and any other gray cell to
        // the next; the helper steps there to read that month and year and then steps back, so the
        // shown month does not change.
        if (!helper.isWithinCurrentMonth(selectedWeek, selectedDay)){
        	if (selectedWeek == 0){
        		helper.previousMonth();
        		month = helper.getMonth();
        		year = helper.getYear();
        		helper.nextMonth();
        	}else{
        		helper.nextMonth();
        		month = helper.getMonth();
        		year = helper.getYear();
        		helper.previousMonth();      		
        	}
    		invalidate();
        }
        
        
        
        // The helper's month is zero-based, so listeners get 1-12.
        if (listener != null)
        	listener.onDaySelected(year, month + 1 , dayOfMonth);
        
        // Stored as a bare day number; drawing looks it up among the shown month's days.
        selected = dayOfMonth;	
        invalidate();
		return true;
	}

	@Override
	public void onShowPress(MotionEvent event) {
		
	}

	
	void initDrawingTools()
	{
		// Template paint that the text paints copy; the text size is in unit coordinates, like
		// every size here.
		Paint base = new Paint();
        base.setColor(Color.BLACK); 
        base.setAntiAlias(true); 
        base.setTypeface(Typeface.DEFAULT_BOLD);
        base.setTextAlign(Paint.Align.CENTER);
        base.setTextSize(.06f);		
        base.setTextScaleX(.8f);
        
		// Each text paint copies the one before and changes only a few settings: the weekday
		// header, then the day numbers, then the gray out-of-month numbers.
		paintDaysOfTheWeek = new Paint(base);
		paintDaysOfTheWeek.setAntiAlias(true);
        paintDaysOfTheWeek.setTextAlign(Paint.Align.CENTER);
        paintDaysOfTheWeek.setColor(Color.rgb(102, 102, 102));
		paintDaysOfTheWeek.setTextSize(.04f);
		paintDaysOfTheWeek.setLinearText(true);
		paintDays = new Paint(paintDaysOfTheWeek);
		paintDays.setTextSize(.05f);
		paintDays.setLinearText(true);
		paintOutOfRange = new Paint(paintDays);
		paintOutOfRange.setColor(Color.rgb(170, 170, 170));
		paintOutOfRange.setLinearText(true);
		
        paintMediumBlack = new Paint();
        paintMediumBlack.setColor(Color.BLACK); 
        paintMediumBlack.setAntiAlias(true); 
        // Stroke widths are fractions of the view because onDraw scales the canvas before these
        // paints are used.
        paintMediumBlack.setStrokeWidth(.006f);
        paintMediumBlack.setStyle(Paint.Style.STROKE);
        paintMediumBlack.setStrokeCap(Paint.Cap.BUTT);
        paintThinBlack = new Paint(paintMediumBlack);
        paintThinBlack.setStrokeWidth(.003f);
        
        paintGray = new Paint();
        paintGray.setAntiAlias(true); 
        paintGray.setColor(Color.argb(0x44, 0x88, 0x88, 0x88));
        paintGray.setStyle(Paint.Style.FILL);
        
        paintToday = new Paint();
        paintToday.setAntiAlias(true); 
        paintToday.setFilterBitmap(true);
		// Scale that maps the today bitmap to 0.2 units wide.
		ic_today_scale = (1.0f / ic_today.getWidth())  * .2f;
		mtx_today.setScale(ic_today_scale, ic_today_scale);
		
		// White day numbers for today and the selected day.
		paintSelectedText = new Paint(paintDays);
		paintSelectedText.setColor(Color.WHITE);
		
		// The cell fills copy paintGray's fill style and change only the colour.
		paintTodayBackground = new Paint(paintGray);
		paintTodayBackground.setColor(getResources().getColor(android.R.color.holo_blue_light));
		
		paintSelectedBackground = new Paint(paintGray);
		paintSelectedBackground.setColor(getResources().getColor(R.color.LightDarkerGrey));
		
		paintEvent = new Paint();
		paintEvent.setColor(Color.argb(0x88, 0x44, 0x44, 0x44));
		paintEvent.setStyle(Paint.Style.FILL_AND_STROKE);
		paintEvent.setAntiAlias(true);
	}

	public void addEventToDay(int day){
		// Days above the month length are ignored; unlike clearEvents, this requests no redraw.
		if (day <= helper.getNumberOfDaysInMonth())
			events[day-1] = true;
	}
	
	public void clearEvents(){
		for (int i = 0; i < events.length; i++) {
			events[i] = false;
		}
		invalidate();
	}

	public void setMonth(int year, int month) {
		// The month is zero-based, as MonthDisplayHelper expects; the old selection and event
		// flags are dropped, so events must be added again for the new month.
		helper = new MonthDisplayHelper(year, month);
		selected = null;
		events = new boolean[helper.getNumberOfDaysInMonth()];
		invalidate();
	}

	public String getMonthAndYear() {
		// Long month name from the zero-based month, followed by the year.
		return String.format("%1$s %2$s", DateUtils.getMonthString(helper.getMonth(), DateUtils.LENGTH_LONG), helper.getYear());
	}

	public void setSelectedDay(int day) {
		// No range check is made; the value is matched against the shown month's day numbers when
		// drawing.
		selected = day;
		invalidate();
	}
}
