/*
 * Formats the current time, converts date strings from one fixed pattern to another, lists every
 * calendar day in a range, and checks or compares timestamps. The shared patterns are kept in
 * ThreadLocal SimpleDateFormat instances because SimpleDateFormat holds mutable parse state, so
 * each thread gets its own copy. Each conversion method parses with one shared pattern, formats
 * with another, and rethrows ParseException as IllegalArgumentException. Methods that take their
 * pattern, or a pattern not in the shared set, build a new formatter on each call, and no method
 * depends on another being called first.
 */
package com.telvirel.license.common.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TimeUtil {
    //例如：TIME=2008-04-30 11:15:55
    public static final ThreadLocal<SimpleDateFormat> TIME_FORMAT = ThreadLocal.withInitial(()->new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));//精确到秒
    //例如：TIME=20080430111555
    public static final ThreadLocal<SimpleDateFormat> TIME_FORMAT_TYPE = ThreadLocal.withInitial(()->new SimpleDateFormat("yyyyMMddHHmmss"));//精确到秒
    //例如：TIME=200804301115
    public static final ThreadLocal<SimpleDateFormat> TIME_FORMAT_MINUTE_TYPE = ThreadLocal.withInitial(()->new SimpleDateFormat("yyyyMMddHHmm"));//精确到分
    //例如：DATE=2008-04-30
    public static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = ThreadLocal.withInitial(()->new SimpleDateFormat("yyyy-MM-dd"));
    //例如：DATE=2020年10月01日
    public static final ThreadLocal<SimpleDateFormat> DATE_FORMAT_Z = ThreadLocal.withInitial(()->new SimpleDateFormat("yyyy年MM月dd日"));
    //例如：DATE=2020.10.01
    public static final ThreadLocal<SimpleDateFormat> DATE_FORMAT_D = ThreadLocal.withInitial(()->new SimpleDateFormat("yyyy.MM.dd"));

    /**
     * Like every formatter here, this uses the JVM default time zone and locale.
     */
    public static String getDate(){
        return DATE_FORMAT.get().format(new Date());
    }

    public static String getTime(){
        return TIME_FORMAT.get().format(new Date());
    }

    public static String getTime2(){
        return TIME_FORMAT_TYPE.get().format(new Date());
    }

    public static String getTime3(){
        return TIME_FORMAT_MINUTE_TYPE.get().format(new Date());
    }

    /**
     * Despite its name, this moves the current date back one month and returns it as yyyyMMdd.
     * Calendar clamps the day to the target month's length, so a run on 2021-03-31 gives 20210228.
     */
    public static String add(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date dt = new Date();
        Calendar rightNow = Calendar.getInstance();
        rightNow.setTime(dt);
        //向前退一个月
        rightNow.add(Calendar.MONTH, -1);
        Date dt1 = rightNow.getTime();
        String reStr = sdf.format(dt1);
        return reStr;
    }

    /**
     * Moves the current date back two months, clamped the same way, so a run on 2021-04-30 gives
     * 20210228.
     */
    public static String minus(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date dt = new Date();
        Calendar rightNow = Calendar.getInstance();
        rightNow.setTime(dt);
        //向前退两个月
        rightNow.add(Calendar.MONTH, -2);
        Date dt1 = rightNow.getTime();
        String reStr = sdf.format(dt1);
        return reStr;
    }

    /**
     * Turns 2020-10-01 into 2020年10月01日. Parsing is lenient and ignores trailing text. An
     * unparseable input throws IllegalArgumentException.
     */
    public static String strDate(String date){
        Date parse = null;
        try {
            //例如：DATE=2008-04-30
            parse = DATE_FORMAT.get().parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期格式化失败"+e.getMessage(), e);
        }
        return DATE_FORMAT_Z.get().format(parse);
    }

    /**
     * Reads the same lenient yyyy-MM-dd input as strDate but writes dotted output, so 2020-10-01
     * becomes 2020.10.01 and an out-of-range 2020-13-01 rolls over to 2021.01.01.
     */
    public static String strDated(String date){
        Date parse = null;
        try {
            //例如：DATE=2008-04-30
            parse = DATE_FORMAT.get().parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期格式化失败"+e.getMessage(), e);
        }
        return DATE_FORMAT_D.get().format(parse);
    }

    //yyyy-MM-dd -> yyyy-MM-dd
    public static String strDate1(String date){
        Date parse = null;
        try {
            //例如：DATE=2008-04-30
            parse = DATE_FORMAT.get().parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期格式化失败"+e.getMessage(), e);
        }
        // Parsing and reformatting with the same pattern normalises the input: 2020-1-5 becomes
        // 2020-01-05 and 2020-02-30 rolls over to 2020-03-01.
        return DATE_FORMAT.get().format(parse);
    }

    //yyyyMMddHHmmss -> yyyy-MM-dd HH:mm:ss
    public static String strDate2(String date){
        Date parse = null;
        try {
            //例如：TIME=20080430111555
            parse = TIME_FORMAT_TYPE.get().parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期格式化失败"+e.getMessage(), e);
        }
        // The fourteen digits are split by the pattern's field widths, so 20080430111555 becomes
        // 2008-04-30 11:15:55.
        return TIME_FORMAT.get().format(parse);
    }

    //yyyy-MM-dd HH:mm:ss -> yyyyMMddHHmmss
    public static String strDate3(String date){
        Date parse = null;
        try {
            //例如：TIME=2008-04-30 11:15:55
            parse = TIME_FORMAT.get().parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期格式化失败"+e.getMessage(), e);
        }
        // The reverse of strDate2: 2008-04-30 11:15:55 becomes 20080430111555.
        return TIME_FORMAT_TYPE.get().format(parse);
    }

    //yyyy-MM-dd HH:mm:ss -> yyyy-MM-dd
    //例如：DATE=2008-04-30
    public static String strDate4(String date){
        Date parse = null;
        try {
            //例如：TIME=2008-04-30 11:15:55
            parse = TIME_FORMAT.get().parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期格式化失败"+e.getMessage(), e);
        }
        // The time of day is parsed but then dropped, so 2008-04-30 11:15:55 gives 2008-04-30.
        return DATE_FORMAT.get().format(parse);
    }

    /**
     * Needs strict ISO yyyy-MM-dd, or LocalDate.parse throws. An end before the start gives an
     * empty list.
     */
    public static List<String> collectLocalDates(String timeStart, String timeEnd) {
        // Both ends are included, so 2020-10-01 to 2020-10-03 yields three strings.
        return collectLocalDates(LocalDate.parse(timeStart), LocalDate.parse(timeEnd));
    }

    /*** 开始时间和结束时间 ***/
    private static List<String> collectLocalDates(LocalDate start, LocalDate end){
        // The day count is the gap plus one, and Math.max keeps it from going negative because
        // Stream.limit throws on a negative size. For example, a start of 2020-10-03 and an end of
        // 2020-10-01 give -2 + 1 = -1, which becomes 0.
        return Stream.iterate(start, localDate -> localDate.plusDays(1L)).limit(Math.max(0L, ChronoUnit.DAYS.between(start, end) + 1L)).map(LocalDate::toString).collect(Collectors.toList());
    }

    /**
     * Returns false for null or any length other than 19. It then requires that formatting the
     * parsed value reproduces the input exactly, which rejects lenient rollovers such as
     * 2020-02-30 00:00:00, since that formats as 2020-03-01.
     */
    public static boolean isLegalDate(String sDate) {
        int legalLen = 19;
        if ((sDate == null) || (sDate.length() != legalLen)) {
            return false;
        }
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = formatter.parse(sDate);
            return sDate.equals(formatter.format(date));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true only when dateOne is strictly later than dateTwo under the given pattern. Equal
     * times give false, and so does a parse failure, after its stack trace is printed.
     */
    public static boolean compareTime(String dateOne, String dateTwo, String dateFormatType) {
        boolean result = false;
        DateFormat df = new SimpleDateFormat(dateFormatType);
        try {
            Date one = df.parse(dateOne);
            Date two = df.parse(dateTwo);
            if (one.after(two)) {
                result = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }
}
