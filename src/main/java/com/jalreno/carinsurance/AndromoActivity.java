package com.jalreno.carinsurance;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the content through the no-argument setContentView()
 * hook, titles the action bar, hands the toolbar colours to onToolbarSwatchReady, offers Up
 * navigation only where a parent screen is reachable, and calls onDelayedAdLoad once the screen
 * is up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers whether a parent screen can be reached: another class listed in the activity's
     * parent class names that the manifest declares.
     */
    public static class ReachabilityHelper {
        public ReachabilityHelper() {
        }

        boolean isReachable(AndromoActivity activity, String style) {
            String prefix = activity.getPackageName() + ".";
            for (String className : activity.getParentClassNamesArray()) {
                String name = prefix + className;
                if (name.equals(activity.getClass().getName())) continue;
                try {
                    activity.getPackageManager().getActivityInfo(
                            new ComponentName(activity, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared, look further
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void onToolbarSwatchReady(int bgColor, int textColor);

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                    ThemeUtils.getActiveColor(ThemeUtils.getToolbarTheme(this, theme)));
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) onDelayedAdLoad();
            }
        });
    }

    public void onDelayedAdLoad() {
    }

    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
