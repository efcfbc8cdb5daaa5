/*
 * Keeps the system-bar look in step with one stored flag. It calls ImmersiveModeUtil.apply with
 * that flag on create, on resume, when the window regains focus, and when a subclass changes the
 * flag through setLightStatusBar.
 */
package com.eldenia.water;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.eldenia.water.utils.ImmersiveModeUtil;

public class BaseActivity extends AppCompatActivity {

    private boolean lightStatusBar = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is read from the override once, here. After that, only setLightStatusBar
        // changes it, and that method also reapplies it right away.
        lightStatusBar = useLightStatusBar();
        ImmersiveModeUtil.apply(this, lightStatusBar);
    }

    protected final void setLightStatusBar(boolean lightStatusBar) {
        this.lightStatusBar = lightStatusBar;
        ImmersiveModeUtil.apply(this, lightStatusBar);
    }

    protected boolean useLightStatusBar() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ImmersiveModeUtil.apply(this, lightStatusBar);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The look is reapplied only when focus is gained, for example after a dialog or the
        // system shade closes.
        if (hasFocus) {
            ImmersiveModeUtil.apply(this, lightStatusBar);
        }
    }
}
