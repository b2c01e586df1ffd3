package de.dorlaza.androlyzer.client.util;

import android.content.Context;

import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.ui.ActivityHome;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Instant;
import org.joda.time.Interval;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Period;
import org.joda.time.Seconds;
import org.joda.time.Weeks;
import org.joda.time.Years;
import org.joda.time.base.BaseSingleFieldPeriod;

/**
 * a tiny class for formatting durations and times
 */
public class SimpleTime
{
	/** fixed start point for turning a duration into a period */
	private static final long PIVOT = 1411464000000L;
	
	/** the context for i18n */
	private Context ctx;
	
	/** a timestamp to use as "now" value */
	private long now;
	
	/**
	 * The constructor rebuilds the shared static word tables from this context, so the most
	 * recently created instance decides the wording for all callers.
	 */
	public SimpleTime(final Context ctx)
	{
		this.ctx = ctx;
		initWords(ctx);
		now = System.currentTimeMillis();
	}
	
	
	
	/**
	 * Every unit passed as the larger unit must have a THRESHOLDS entry, or unboxing the missing
	 * value throws. Seconds has no entry and is only ever used as the smaller unit.
	 */
	private static Map<Class<? extends BaseSingleFieldPeriod>, Integer> THRESHOLDS;
	private static Map<Class<? extends BaseSingleFieldPeriod>, String> SINGULARS;
	private static Map<Class<? extends BaseSingleFieldPeriod>, String> PLURALS;
	private static Map<Class<? extends BaseSingleFieldPeriod>, String> SINGULARS_ARTICLE;
	
	private static void initWords(final Context ctx)
	{
		SINGULARS_ARTICLE = new HashMap<>();
		SINGULARS_ARTICLE.put(Seconds.class, ctx.getString(R.string.time_singular_article_second));
		SINGULARS_ARTICLE.put(Minutes.class, ctx.getString(R.string.time_singular_article_minute));
		SINGULARS_ARTICLE.put(Hours.class, ctx.getString(R.string.time_singular_article_hour));
		SINGULARS_ARTICLE.put(Days.class, ctx.getString(R.string.time_singular_article_day));
		SINGULARS_ARTICLE.put(Weeks.class, ctx.getString(R.string.time_singular_article_week));
		SINGULARS_ARTICLE.put(Months.class, ctx.getString(R.string.time_singular_article_month));
		SINGULARS_ARTICLE.put(Years.class, ctx.getString(R.string.time_singular_article_year));
		
		SINGULARS = new HashMap<>();
		SINGULARS.put(Seconds.class, ctx.getString(R.string.time_singular_second));
		SINGULARS.put(Minutes.class, ctx.getString(R.string.time_singular_minute));
		SINGULARS.put(Hours.class, ctx.getString(R.string.time_singular_hour));
		SINGULARS.put(Days.class, ctx.getString(R.string.time_singular_day));
		SINGULARS.put(Weeks.class, ctx.getString(R.string.time_singular_week));
		SINGULARS.put(Months.class, ctx.getString(R.string.time_singular_month));
		SINGULARS.put(Years.class, ctx.getString(R.string.time_singular_year));
		
		PLURALS = new HashMap<>();
		PLURALS.put(Seconds.class, ctx.getString(R.string.time_plural_second));
		PLURALS.put(Minutes.class, ctx.getString(R.string.time_plural_minute));
		PLURALS.put(Hours.class, ctx.getString(R.string.time_plural_hour));
		PLURALS.put(Days.class, ctx.getString(R.string.time_plural_day));
		PLURALS.put(Weeks.class, ctx.getString(R.string.time_plural_week));
		PLURALS.put(Months.class, ctx.getString(R.string.time_plural_month));
		PLURALS.put(Years.class, ctx.getString(R.string.time_plural_year));
		
		// The smaller unit is added only while the larger value is below its threshold. Two hours
		// and thirty minutes keep the minutes, but three hours and thirty minutes show the hours
		// alone.
		THRESHOLDS = new HashMap<>();
		THRESHOLDS.put(Minutes.class, 5);
		THRESHOLDS.put(Hours.class, 3);
		THRESHOLDS.put(Days.class, 2);
		THRESHOLDS.put(Weeks.class, 2);
		THRESHOLDS.put(Months.class, 2);
		THRESHOLDS.put(Years.class, 2);
	}
	
	
	
	public void setNow(final long now)
	{
		this.now = now;
	}
	


	public String ago(final long timestamp)
	{
		final Instant moment = new Instant(timestamp);
		final Instant now = new Instant(this.now);
		final Interval interval;
		
		// Interval requires start ≤ end, so the two instants are ordered first. An equal timestamp
		// takes the "in " branch.
		if (moment.isBefore(now))
			interval = new Interval(moment, now);
		else
			interval = new Interval(now, moment);
		
		final String span = formatSpan(ctx, interval.toPeriod(), false);
		// A past moment uses the time_ago format string from ActivityHome's context. A future or
		// equal moment gets the literal prefix "in ".
		return (moment.isBefore(now) ? String.format(ActivityHome.getCtx().getString(R.string.time_ago), span) : "in " + span);
	}
	
	
	
	
	/**
	 * takes a duration (given as Joda Time Period) and renders it to a String.
	 * 
	 * @param period	the time period to format
	 * @return				the period as string
	 */
	private static String formatSpan(final Context ctx, final Period period, boolean subMinute)
	{
		int years = period.getYears();
		int months = period.getMonths();
		int weeks = period.getWeeks();
		int days = period.getDays();
		int hours = period.getHours();
		int minutes = period.getMinutes();
		int seconds = period.getSeconds();
		
		// Only the largest non-zero unit is shown, together with at most the next smaller one. In
		// coarse mode, anything under one minute becomes time_a_few_moments and minutes are shown
		// without seconds.
		return
				(years > 0 ?
						quantify(ctx, years, months, Years.class, Months.class) :
					(months > 0 ?
							quantify(ctx, months, weeks, Months.class, Weeks.class) :
						(weeks > 0 ?
								quantify(ctx, weeks, days, Weeks.class, Days.class) :
							(days > 0 ?
									quantify(ctx, days, hours, Days.class, Hours.class) :
								(hours > 0 ?
										(subMinute ?
												quantifyShort(hours, minutes, Hours.class, Minutes.class) :
												quantify(ctx, hours, minutes, Hours.class, Minutes.class)) :
									(minutes > 0 ?
											(subMinute ?
													quantifyShort(minutes, seconds, Minutes.class, Seconds.class) :
													quantify(minutes, Minutes.class)) :
									(subMinute ?
											quantify(seconds, Seconds.class) :
											ctx.getString(R.string.time_a_few_moments))
											)
										)
									)
								)));
	}
	
	
	
	
	/**
	 * quantifies an amount based on a specific unit "class"
	 * and adds an article if it the amount is 1
	 * 
	 * @param v		the value to quantify
	 * @param c		the class for the correct unit ("minute", "month", ..)
	 * @return			the amount as string (quantified)
	 */
	private static String quantify(final int v, final Class<? extends BaseSingleFieldPeriod> c)
	{
		// Any value of 1 or less, including 0 and negative values, yields the
		// singular-with-article form. For example, span(ctx, 0) returns the seconds article form.
		return (v > 1 ? v + " " + PLURALS.get(c) : SINGULARS_ARTICLE.get(c));
	}
	
	
	/**
	 * quantifies an amount based on a specific unit "class"
	 * and a short mode, where the article is omitted
	 * 
	 * @param v		the value to quantify
	 * @param c		the class for the correct unit ("minute", "month", ..)
	 * @return			the amount as string (quantified version)
	 */
	private static String quantifyShort(final int v, final Class<? extends BaseSingleFieldPeriod> c)
	{
		// Unlike quantify, this always shows the number: 1 gives "1 " plus the singular word.
		return (v > 1 ? v + " " + PLURALS.get(c) : v + " " + SINGULARS.get(c));
	}
	
	
	private static String quantifyShort(
			final int first, final int second,
			final Class<? extends BaseSingleFieldPeriod> fClass,
			final Class<? extends BaseSingleFieldPeriod> sClass)
	{
		String res = quantifyShort(first, fClass);
		
		if (second > 0 && first < THRESHOLDS.get(fClass))
			res += " " + quantifyShort(second, sClass);
		
		return res;
	}
	
	
	/**
	 * quantifies two amounts based on specific unit "classes"
	 * into a joint expression (used for higher values, e.g. months and days)
	 * 
	 * @param first		the higher value
	 * @param second		the lower value
	 * @param fClass		class for higher value's unit
	 * @param sClass		class for lower value's unit
	 * @return					the amounts as joint string
	 */
	private static String quantify(final Context ctx,
			final int first, final int second,
			final Class<? extends BaseSingleFieldPeriod> fClass,
			final Class<? extends BaseSingleFieldPeriod> sClass)
	{
		String res = quantify(first, fClass);

		if (second > 0 && first < THRESHOLDS.get(fClass))
			res += ctx.getString(R.string._and_) + quantify(second, sClass);

		return res;
	}


	/**
	 * format a duration (returns a String)
	 * 
	 * @param ctx						the context for i18n
	 * @param durationInMillis			the duration in milliseconds
	 * @return							the String
	 */
	public static String span(final Context ctx, final long durationInMillis)
	{
		initTimeIfNull(ctx);
		
		// Anchoring at a fixed instant makes the same duration always split into the same months,
		// weeks and days, independent of the current date.
		final Period p = new Period(PIVOT, PIVOT + durationInMillis);
		return formatSpan(ctx, p, true);
	}
	
	
	/**
	 * format a coarse-grained duration (returns a String)
	 * 
	 * @param ctx						the context for i18n
	 * @param durationInMillis			the duration in milliseconds
	 * @return							the String
	 */
	public static String approximate(final Context ctx, final long durationInMillis)
	{
		initTimeIfNull(ctx);
		
		final Period p = new Period(PIVOT, PIVOT + durationInMillis);
		return formatSpan(ctx, p, false);
	}


	private static void initTimeIfNull(final Context ctx)
	{
		// All four tables are filled together by initWords, so checking one of them is enough
		// before using the static formatters.
		if (SINGULARS == null)
			initWords(ctx);
	}
}
