/*
 * Turns a past timestamp in milliseconds into a short Chinese label. Times since today's midnight
 * read as "刚刚", minutes ago or hours ago, and yesterday or the day before within this month read
 * as "昨天" or "前天" with hour and minute. Anything older shows as "yyyy-MM-dd HH:mm", and zero or
 * negative input gives an empty string.
 */
package cn.valtafen.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class TimeUtils {
	private final static String resultModelLabel = "%s %d:%02d";
	private static final String MZ_BEFOREYESTODAY = "前天";
	private static final String MZ_YESTODAY = "昨天";
	private static final String MZ_JUSTNOW = "刚刚";
	private static final String MZ_MINUTES = "分钟前";
	private static final String MZ_HOURS = "小时前";
	
	private static final String MZ_TIME_SPLITER2 = "yyyy-MM-dd HH:mm";
	private static final SimpleDateFormat format_2 = new SimpleDateFormat(
			MZ_TIME_SPLITER2);
	
	public static String format(long time){
		String result = "";
		if (time > 0) {
			final Date today = new Date();

			final Calendar calendar = Calendar.getInstance();
			calendar.setTime(today);

			long nowTime = time;
			// 清理当天时间参数
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// 当天时间毫秒数
			long todayZeroTime = calendar.getTimeInMillis();
			// 英吧时间，早于当天
			if (nowTime < todayZeroTime) {
				// 则，回到本月初
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				// 英吧包出的时间
				final Calendar askCal = Calendar.getInstance();
				askCal.setTimeInMillis(nowTime);
				
				// 如果英吧包出时间在本月初之前
				if (askCal.before(calendar)) {
					// 显示详细时间
					result = format_2.format(askCal.getTime());
				}
				// 英吧包出的时间在本月初和当日之间
				else {
					// Calendar is reset to now because it was moved to the month's first day for
					// the check above; both dates lie in this month, so subtracting day-of-month
					// works: today the 10th and a time on the 8th give 2, shown as "前天".
					calendar.setTime(today);
					// 天数差
					final int dayDiff = Math.abs(calendar.get(Calendar.DATE)
							- askCal.get(Calendar.DATE));
					// 昨天
					if (dayDiff == 1) {
						// Minutes are zero-padded, so 9:05 renders as "昨天 9:05".
						result = String.format(resultModelLabel, MZ_YESTODAY,
								askCal.get(Calendar.HOUR_OF_DAY),
								askCal.get(Calendar.MINUTE));
					}
					// 前天
					else if (dayDiff == 2) {
						result = String.format(resultModelLabel,
								MZ_BEFOREYESTODAY,
								askCal.get(Calendar.HOUR_OF_DAY),
								askCal.get(Calendar.MINUTE)
								);
					}
					// 详细时间显示
					else {
						result = format_2.format(askCal.getTime());
					}
				}
			}
			// 英吧时间，晚于当天
			else {
				// Seconds elapsed since the timestamp; a future time gives a negative value and
				// lands in the "刚刚" case. 150 s gives 150 / 60 = 2, shown as "2分钟前", and exactly
				// 3600 s still reads as 60 minutes because that bound is inclusive.
				long nowTimeSeconds = (today.getTime() - nowTime) / 1000;
				long min = 60; // 一分钟的秒数
				long hour = min * 60; // 一小时的秒数
				long day = hour * 24;
				// 提问时间根现在的时间一分钟内
				if (nowTimeSeconds < min) {
					// 显示“刚刚”
					result = MZ_JUSTNOW;
				}
				// 提问时间根现在的时间一小时内
				else if (nowTimeSeconds <= hour) {
					// 显示提问的时间与现在时间的分钟差 + “分钟前”
					result = (nowTimeSeconds / min) + MZ_MINUTES;
				}
				// 提问时间根现在的时间一天内
				else if (nowTimeSeconds <= day) {
					// 显示提问的时间与现在时间的小时差 + “小时前”
					result = (nowTimeSeconds / hour) + MZ_HOURS;
				}
			}
		}
		return result ;
	}
}
