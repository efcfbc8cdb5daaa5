/*
 * Sets up the main screen with a bottom navigation bar that is always shown and linked to the
 * NavController. Each destination change switches the status-bar style and tints the welfare tab
 * again. The bar's original padding is saved once and restored in every window-inset pass. The
 * welfare tint is a single fixed colour applied through the item's whole view tree, and it is
 * deferred with post so it runs after the current call returns.
 */
package com.eldenia.water;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.eldenia.water.databinding.ActivityMainBinding;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainActivity extends BaseActivity {

    private ActivityMainBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This overrides the base default of true, which super.onCreate has just applied. From
        // then on the destination listener sets the style for each page.
        setLightStatusBar(false); // 默认白色状态栏图标
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        BottomNavigationView navView = findViewById(R.id.nav_view);
        keepBottomNavigationVisible(navView);
        
        // 通过 NavHostFragment 的 id 获取 NavController
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_activity_main);
        NavigationUI.setupWithNavController(binding.navView, navController);

        navController.addOnDestinationChangedListener((controller, destination, arguments) -> {
            // 仅福利页使用浅色状态栏（深色图标），其余页面为白色图标
            boolean useWhiteBg = destination.getId() == R.id.navigation_welfare;
            setLightStatusBar(useWhiteBg);
            // 切换 tab 后再次刷新福利项的固定颜色
            navView.post(() -> applyFixedWelfareColor(navView));
        });
        // Tints the welfare tab for the first layout. Later tab switches tint it again from the
        // listener.
        navView.post(() -> applyFixedWelfareColor(navView));
    }

    /**
     * 底部栏不随 Fragment 切换显示/隐藏：inset 回调中恢复原始 padding，保持始终可见。
     */
    private void keepBottomNavigationVisible(BottomNavigationView navView) {
        if (navView == null) { return; }
        // The padding is read once, before any insets arrive. The listener below puts back exactly
        // these values, so any padding an inset pass would add is dropped and the bar keeps the
        // same size.
        int lp = navView.getPaddingLeft(), tp = navView.getPaddingTop(), rp = navView.getPaddingRight(), bp = navView.getPaddingBottom();
        navView.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(lp, tp, rp, bp);
            // The insets are returned unconsumed, so other views still receive them.
            return insets;
        });
        // 底部栏常驻显示
        navView.setVisibility(View.VISIBLE);
        // Starts an inset pass now, so the listener runs at once instead of waiting for the next
        // pass.
        navView.requestApplyInsets();
    }

    private void applyFixedWelfareColor(BottomNavigationView navView) {
        // This returns null if the menu has no welfare item or its view does not exist yet. In
        // that case nothing is tinted.
        View item = navView.findViewById(R.id.navigation_welfare);
        if (item == null) {
            return;
        }
        // valueOf builds a state list with a single colour, so the tab looks the same whether or
        // not it is selected.
        ColorStateList csl = ColorStateList.valueOf(Color.parseColor("#FF6B35"));
        tintWelfareChildren(item, csl);
    }

    /**
     * Walks the tree depth-first. A TextView gets its text colour set, an ImageView gets its tint
     * set, and every ViewGroup passes the call on to each child.
     */
    private void tintWelfareChildren(View root, ColorStateList csl) {
        if (root instanceof TextView) {
            ((TextView) root).setTextColor(csl);
        } else if (root instanceof ImageView) {
            ((ImageView) root).setImageTintList(csl);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                tintWelfareChildren(group.getChildAt(i), csl);
            }
        }
    }
}
