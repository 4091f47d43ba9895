/*
 * Stand-in for the SlidingMenu library's SlidingMenu (the library is not served): a layout that
 * holds the menu behind the content and shows or hides it, with only the members the app calls.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_NONE = 2;

    private View mMenu;
    private View mContent;
    private boolean mMenuShowing;
    private boolean mSlidingEnabled = true;
    private int mBehindOffset;

    public SlidingMenu(Context context) {
        super(context);
    }

    /** The menu, behind the content. */
    public void setMenu(View menu) {
        if (mMenu != null) removeView(mMenu);
        mMenu = menu;
        addView(menu, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        update();
    }

    /** The content, above the menu. */
    public void setContent(View content) {
        if (mContent != null) removeView(mContent);
        mContent = content;
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        update();
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void showMenu() {
        if (mSlidingEnabled) {
            mMenuShowing = true;
            update();
        }
    }

    public void showContent() {
        mMenuShowing = false;
        update();
    }

    public void toggle() {
        if (mMenuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    /** The menu is always on the left here. */
    public void setMode(int mode) {
    }

    public void setBehindOffset(int offsetPx) {
        mBehindOffset = offsetPx;
        update();
    }

    public void setBehindOffsetRes(int resId) {
        setBehindOffset(getResources().getDimensionPixelSize(resId));
    }

    /** No fading and no selector here: the menu shows or hides at once. */
    public void setFadeDegree(float degree) {
    }

    public void setSelectorEnabled(boolean enabled) {
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    /** The content is never dragged here, as with TOUCHMODE_NONE. */
    public void setTouchModeAbove(int touchMode) {
    }

    /** The menu shows on the left, the content slid right to leave the behind offset of it. */
    private void update() {
        if (mMenu != null) mMenu.setVisibility(mMenuShowing ? VISIBLE : GONE);
        if (mContent != null) {
            int width = getResources().getDisplayMetrics().widthPixels;
            mContent.setTranslationX(mMenuShowing ? Math.max(width - mBehindOffset, 0) : 0);
        }
    }
}
