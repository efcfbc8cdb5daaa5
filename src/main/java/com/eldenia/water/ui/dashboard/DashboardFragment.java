/*
 * Ties the Today dashboard view to the repository. The view reports calendar, share, backfill and
 * date-change requests through one listener, and each data path ends in loadDay, which pushes that
 * day's total, count and goal back into the view. The selected date lives in the view, not here,
 * so onResume reads it back from there. dashboard is cleared in onDestroyView, so dialog callbacks
 * that can outlive the view check it for null first.
 */
package com.eldenia.water.ui.dashboard;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.eldenia.water.R;
import com.eldenia.water.data.WaterRepository;
import com.eldenia.water.databinding.DialogAmountBinding;
import com.eldenia.water.utils.ImmersiveModeUtil;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Today tab: the selected day's total, drink count and goal, with calendar, backfill and share.
 * Data is reloaded on every resume so drinks logged elsewhere appear on return.
 */
public class DashboardFragment extends Fragment {

    /**
     * Set in onCreateView and null after onDestroyView; the date picker and backfill callbacks
     * test it before touching the view.
     */
    private TodayDashboardView dashboard;
    private WaterRepository repository;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dashboard, container, false);
        dashboard = root.findViewById(R.id.today_dashboard);
        repository = new WaterRepository(requireContext());
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        dashboard.setOnTodayActionListener(new TodayDashboardView.OnTodayActionListener() {
            @Override
            public void onCalendarRequested(Calendar selectedDate) {
                showDatePicker(selectedDate);
            }

            @Override
            public void onShareRequested(Calendar selectedDate) {
                shareDay(selectedDate);
            }

            @Override
            public void onBackfillRequested(Calendar selectedDate) {
                showBackfillDialog(selectedDate);
            }

            @Override
            public void onDateChanged(Calendar selectedDate) {
                loadDay(selectedDate);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (dashboard != null) loadDay(dashboard.getSelectedDate());
    }

    private void loadDay(Calendar day) {
        // getDailyGoal takes no day, so a past day is shown against the current goal setting.
        dashboard.setDayData(repository.getTotal(day), repository.getDrinkCount(day),
                repository.getDailyGoal());
    }

    private void showDatePicker(Calendar selectedDate) {
        DatePickerDialog dialog = new DatePickerDialog(requireContext(), (picker, year, month, dayOfMonth) -> {
            if (dashboard == null) return;
            // Cloned so the listener's Calendar is not changed in place. set replaces only year,
            // month and day, and keeps the time of day and time zone. The picker's month is
            // zero-based like Calendar's, so no conversion is needed.
            Calendar day = (Calendar) selectedDate.clone();
            day.set(year, month, dayOfMonth);
            dashboard.setSelectedDate(day);
            loadDay(day);
        }, selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH),
                selectedDate.get(Calendar.DAY_OF_MONTH));
        ImmersiveModeUtil.showDialog(dialog, requireActivity(), false);
    }

    private void showBackfillDialog(Calendar selectedDate) {
        DialogAmountBinding amountBinding = DialogAmountBinding.inflate(getLayoutInflater());
        // Locale.CHINA fixes the pattern whatever the device language; for example, 3 March gives
        // "3月3日 补录饮水".
        String title = new SimpleDateFormat("M月d日", Locale.CHINA).format(selectedDate.getTime()) + " 补录饮水";
        AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(title)
                .setView(amountBinding.getRoot())
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, null)
                .create();
        // Rebound after showing so invalid input keeps the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            int amount;
            try {
                // Blank, non-numeric or too-large text all throw here. Each becomes 0, so it fails
                // the same check as zero or negative input.
                amount = Integer.parseInt(amountBinding.inputAmount.getText().toString().trim());
            } catch (NumberFormatException e) {
                amount = 0;
            }
            if (amount <= 0) {
                amountBinding.inputAmount.setError("请输入大于 0 的整数毫升数");
                return;
            }
            // The drink is stored against the selected day, not today, and the view reloads that
            // day only if it still exists.
            repository.addDrink(selectedDate, amount);
            if (dashboard != null) loadDay(selectedDate);
            dialog.dismiss();
        }));
        ImmersiveModeUtil.showDialog(dialog, requireActivity(), false);
    }

    private void shareDay(Calendar day) {
        // Reads the repository again rather than the view, so the text matches stored data. For
        // example, 1500 ml over 6 drinks with a 2000 goal gives "…饮水 1500 毫升，共 6 次，目标 2000 毫升。".
        String summary = new SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(day.getTime())
                + "饮水 " + repository.getTotal(day) + " 毫升，共 " + repository.getDrinkCount(day)
                + " 次，目标 " + repository.getDailyGoal() + " 毫升。";
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, summary);
        // The chooser asks the user to pick the receiving app each time.
        startActivity(Intent.createChooser(share, "分享饮水记录"));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment keeps no view after teardown; the callbacks that may still arrive test this
        // field for null.
        dashboard = null;
    }
}
