package com.NY19000966.schoolwires.mobile;

/**
 * The web calendar or web cafeteria menu screen that CALENDAR and CAFETERIA buttons open while
 * the integrated view is not the default (CalendarDefaultViewNativeV), and that Calendar switches
 * to: CalendarWeb's page of the selected web calendar, a PDF shown through the document viewer
 * (extras "calendarCategory", "title").
 */
public class CalendarPDF extends CalendarWeb {
}
