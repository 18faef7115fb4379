/*
 * Stand-in for the support library's android.support.v4.widget.DrawerLayout, which the served
 * r7 predates: the first child is the content; a child with layout_gravity start or left is the
 * drawer, drawn over the content while open. A tap beside the open drawer closes it.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View drawer = findDrawer();
        if (drawer != null) {
            drawer.setVisibility(GONE);
        }
    }

    public boolean isDrawerOpen(View drawer) {
        return drawer.getVisibility() == VISIBLE;
    }

    /**
     * Any view opens here; the support library throws IllegalArgumentException for a view that is
     * not a sliding drawer.
     */
    public void openDrawer(View drawer) {
        drawer.setVisibility(VISIBLE);
        drawer.bringToFront();
    }

    public void closeDrawer(View drawer) {
        drawer.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        View drawer = findDrawer();
        if (drawer != null && isDrawerOpen(drawer) && event.getAction() == MotionEvent.ACTION_DOWN
                && event.getX() > drawer.getRight()) {
            closeDrawer(drawer);
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    private View findDrawer() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
            int horizontal = Gravity.getAbsoluteGravity(gravity, getLayoutDirection())
                    & Gravity.HORIZONTAL_GRAVITY_MASK;
            if (gravity != -1 && horizontal == Gravity.LEFT) {
                return child;
            }
        }
        return null;
    }
}
