/*
 * Loads daily water totals for the week, month or year that contains an anchor date, and pushes
 * them into the trend dashboard together with goals, labels, a drink count and the previous
 * period's total. It can also build a plain-text summary of the period and offer it through a
 * share chooser. The dashboard's listener callbacks drive both reloading and sharing, and onResume
 * reloads using the dashboard's current anchor and period. The binding and repository are created
 * in onCreateView and the binding is cleared in onDestroyView, so loads only work while the view
 * exists.
 */
package com.eldenia.water.ui.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.eldenia.water.data.WaterRepository;
import com.eldenia.water.databinding.FragmentNotificationsBinding;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class NotificationsFragment extends Fragment {

    /**
     * Non-null only between onCreateView and onDestroyView, which is why onResume checks it before
     * loading.
     */
    private FragmentNotificationsBinding binding;
    private WaterRepository repository;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentNotificationsBinding.inflate(inflater, container, false);
        repository = new WaterRepository(requireContext());
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onWeekChanged and onShareRequested receive only an anchor, so they read the current
        // period back from the dashboard. onPeriodChanged uses the period it is given.
        binding.trendDashboard.setOnTrendActionListener(new TrendDashboardView.OnTrendActionListener() {
            @Override
            public void onWeekChanged(Calendar anchor) {
                loadPeriod(anchor, binding.trendDashboard.getPeriod());
            }

            @Override
            public void onPeriodChanged(TrendDashboardView.Period period, Calendar anchor) {
                loadPeriod(anchor, period);
            }

            @Override
            public void onShareRequested(Calendar anchor) {
                sharePeriod(anchor, binding.trendDashboard.getPeriod());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (binding != null) {
            loadPeriod(binding.trendDashboard.getWeekAnchor(), binding.trendDashboard.getPeriod());
        }
    }

    /**
     * Builds the chart series for one period and queries the repository once per day. The day
     * count is 7 for a week, the month's length for a month (29 for February 2024), and 365 or 366
     * for a year. daily always holds per-day totals for the whole period, and drinkCount is summed
     * over all of those days. In year mode the chart values are rebuilt as 12 monthly sums, which
     * queries every day a second time.
     */
    private void loadPeriod(Calendar anchor, TrendDashboardView.Period period) {
        Calendar start = periodStart(anchor, period);
        int days = period == TrendDashboardView.Period.WEEK
                ? 7
                : period == TrendDashboardView.Period.MONTH
                ? start.getActualMaximum(Calendar.DAY_OF_MONTH)
                : start.getActualMaximum(Calendar.DAY_OF_YEAR);
        int dailyGoal = repository.getDailyGoal();
        int[] daily = new int[days];
        int drinkCount = 0;
        for (int i = 0; i < days; i++) {
            // Cloning keeps start unchanged, and adding DAY_OF_MONTH rolls over into the next
            // month or year, so one loop covers a full year.
            Calendar day = (Calendar) start.clone();
            day.add(Calendar.DAY_OF_MONTH, i);
            daily[i] = repository.getTotal(day);
            drinkCount += repository.getDrinkCount(day);
        }

        int[] values;
        int[] goals;
        String[] labels;
        // Each month's goal is the daily goal times the month's length, so a goal of 2000 in a
        // 31-day month gives 62000.
        if (period == TrendDashboardView.Period.YEAR) {
            values = new int[12];
            goals = new int[12];
            labels = new String[12];
            for (int month = 0; month < 12; month++) {
                Calendar monthStart = (Calendar) start.clone();
                // start is January 1, so setting MONTH gives the first day of each month and
                // getActualMaximum returns that month's length.
                monthStart.set(Calendar.MONTH, month);
                int monthDays = monthStart.getActualMaximum(Calendar.DAY_OF_MONTH);
                goals[month] = dailyGoal * monthDays;
                labels[month] = (month + 1) + "月";
                for (int d = 0; d < monthDays; d++) {
                    Calendar day = (Calendar) monthStart.clone();
                    day.add(Calendar.DAY_OF_MONTH, d);
                    values[month] += repository.getTotal(day);
                }
            }
        } else {
            values = daily.clone();
            goals = new int[days];
            labels = new String[days];
            for (int i = 0; i < days; i++) {
                goals[i] = dailyGoal;
                if (period == TrendDashboardView.Period.WEEK) {
                    // The index is safe because a week always has 7 days. The labels begin on
                    // Sunday because periodStart aligns weeks to Sunday.
                    labels[i] = new String[]{"周日", "周一", "周二", "周三", "周四", "周五", "周六"}[i];
                } else {
                    int day = i + 1;
                    // Only the first day, the last day and multiples of 5 are labelled. A 31-day
                    // month gives 1, 5, 10, 15, 20, 25, 30 and 31, and every other day gets an
                    // empty label.
                    labels[i] = day == 1 || day == days || day % 5 == 0 ? day + "日" : "";
                }
            }
        }

        // Steps back one whole period from the current start. The previous month's length comes
        // from its own start, so a March start sums February.
        Calendar previousStart = (Calendar) start.clone();
        if (period == TrendDashboardView.Period.WEEK) {
            previousStart.add(Calendar.DAY_OF_MONTH, -7);
        } else if (period == TrendDashboardView.Period.MONTH) {
            previousStart.add(Calendar.MONTH, -1);
        } else {
            previousStart.add(Calendar.YEAR, -1);
        }
        int previousDays = period == TrendDashboardView.Period.WEEK
                ? 7
                : period == TrendDashboardView.Period.MONTH
                ? previousStart.getActualMaximum(Calendar.DAY_OF_MONTH)
                : previousStart.getActualMaximum(Calendar.DAY_OF_YEAR);
        int previousTotal = 0;
        for (int i = 0; i < previousDays; i++) {
            Calendar day = (Calendar) previousStart.clone();
            day.add(Calendar.DAY_OF_MONTH, i);
            previousTotal += repository.getTotal(day);
        }

        binding.trendDashboard.setPeriodData(anchor, period, values, goals, labels,
                daily, drinkCount, previousTotal, dailyGoal);
    }

    /**
     * Fills seven Sunday-based daily totals and drink counts, then sums the seven days before the
     * week's start by walking backwards from day -1 to day -7.
     */
    private void loadWeek(Calendar anchor) {
        Calendar weekStart = startOfWeek(anchor);
        int[] weekData = new int[7];
        int[] dailyCounts = new int[7];
        for (int i = 0; i < 7; i++) {
            Calendar day = (Calendar) weekStart.clone();
            day.add(Calendar.DAY_OF_MONTH, i);
            weekData[i] = repository.getTotal(day);
            dailyCounts[i] = repository.getDrinkCount(day);
        }

        int previousTotal = 0;
        for (int i = 1; i <= 7; i++) {
            Calendar day = (Calendar) weekStart.clone();
            day.add(Calendar.DAY_OF_MONTH, -i);
            previousTotal += repository.getTotal(day);
        }

        binding.trendDashboard.setWeekData(anchor, weekData, dailyCounts,
                previousTotal, repository.getDailyGoal());
    }

    /**
     * DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so a Wednesday (4) moves back 3 days. The
     * time of day from the anchor is kept.
     */
    private Calendar startOfWeek(Calendar anchor) {
        Calendar start = (Calendar) anchor.clone();
        int daysFromSunday = start.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        start.add(Calendar.DAY_OF_MONTH, -daysFromSunday);
        return start;
    }

    /**
     * A month starts at its first day and a year at day 1 of the year. Only WEEK uses Sunday
     * alignment, and any period that is not WEEK or MONTH is treated as a year.
     */
    private Calendar periodStart(Calendar anchor, TrendDashboardView.Period period) {
        if (period == TrendDashboardView.Period.WEEK) {
            return startOfWeek(anchor);
        }
        Calendar start = (Calendar) anchor.clone();
        if (period == TrendDashboardView.Period.MONTH) {
            start.set(Calendar.DAY_OF_MONTH, 1);
        } else {
            start.set(Calendar.DAY_OF_YEAR, 1);
        }
        return start;
    }

    /**
     * Sums Sunday through Saturday. The daily average uses integer division by 7, so a total of
     * 10500 shows 1500 and a total of 10506 also shows 1500.
     */
    private void shareWeek(Calendar anchor) {
        Calendar weekStart = startOfWeek(anchor);
        Calendar weekEnd = (Calendar) weekStart.clone();
        weekEnd.add(Calendar.DAY_OF_MONTH, 6);
        int total = 0;
        for (int i = 0; i < 7; i++) {
            Calendar day = (Calendar) weekStart.clone();
            day.add(Calendar.DAY_OF_MONTH, i);
            total += repository.getTotal(day);
        }
        SimpleDateFormat format = new SimpleDateFormat("M月d日", Locale.CHINA);
        String summary = format.format(weekStart.getTime()) + "–" + format.format(weekEnd.getTime())
                + "共饮水 " + total + " 毫升，日均 " + (total / 7) + " 毫升。";
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, summary);
        startActivity(Intent.createChooser(share, "分享饮水趋势"));
    }

    /**
     * Month and year summaries are titled with the formatted start date. The day count and summing
     * match loadPeriod, while weeks are handed off to shareWeek.
     */
    private void sharePeriod(Calendar anchor, TrendDashboardView.Period period) {
        if (period == TrendDashboardView.Period.WEEK) {
            shareWeek(anchor);
            return;
        }
        Calendar start = periodStart(anchor, period);
        int days = period == TrendDashboardView.Period.MONTH
                ? start.getActualMaximum(Calendar.DAY_OF_MONTH)
                : start.getActualMaximum(Calendar.DAY_OF_YEAR);
        int total = 0;
        for (int i = 0; i < days; i++) {
            Calendar day = (Calendar) start.clone();
            day.add(Calendar.DAY_OF_MONTH, i);
            total += repository.getTotal(day);
        }
        String title = period == TrendDashboardView.Period.MONTH
                ? new SimpleDateFormat("yyyy年M月", Locale.CHINA).format(start.getTime())
                : new SimpleDateFormat("yyyy年", Locale.CHINA).format(start.getTime());
        String summary = title + "共饮水 " + total + " 毫升，日均 "
                + (total / Math.max(1, days)) + " 毫升。";
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, summary);
        startActivity(Intent.createChooser(share, "分享饮水趋势"));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }
}
