/*
 * Stand-in for the appcompat library's android.support.v7.app.AppCompatActivity, which no
 * registry here serves. It is r7's FragmentActivity with getSupportActionBar() wrapping the
 * framework action bar of the theme.
 */
package android.support.v7.app;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

public class AppCompatActivity extends FragmentActivity {

    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        // A new wrapper each call; appcompat keeps one.
        return actionBar == null ? null : new ActionBar(actionBar);
    }

    /**
     * The framework sends a layout's fragment tags to its own fragments; they go to r7's
     * FragmentActivity here, as the support library does.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if ("fragment".equals(name)) {
            return onCreateView(name, context, attrs);
        }
        return super.onCreateView(parent, name, context, attrs);
    }
}
