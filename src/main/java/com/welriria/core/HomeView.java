package com.welriria.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import model.ConfigDictionary;

import com.welriria.apis.HomeViewController;
import com.welriria.cells.BaseCell;

/**
 * The home page's tile grid. Headers take a whole row at their own height. Tiles fill rows from
 * left to right, each as wide as its "relWidth" share of the row (the whole row by default), and as
 * high as the configuration's cellHeight, or relHeight times the row width, at most maxHeight (all
 * in dp). heightScale stretches the tiles when the page is shorter than its scroll view.
 */
public class HomeView extends ViewGroup {
    public int defaultLineSpacing = 16;
    public float heightScale = 1f;
    float insets = 8, cellHeight = 90, relHeight, maxHeight, itemSpacing = 8, itemSeparation = 8;

    public HomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Reads the layout values of the Home configuration; a missing one keeps its default. */
    public void setViews(ConfigDictionary config) {
        insets = valueOr(config, HomeViewController.kHomeInsets, insets);
        cellHeight = valueOr(config, HomeViewController.kHomeCellHeight, cellHeight);
        relHeight = valueOr(config, HomeViewController.kHomeCellRelHeight, relHeight);
        maxHeight = valueOr(config, HomeViewController.kHomeCellMaxHeight, maxHeight);
        itemSpacing = valueOr(config, HomeViewController.kHomeItemSpacing, itemSpacing);
        itemSeparation = valueOr(config, HomeViewController.kHomeItemSeparation, itemSeparation);
        defaultLineSpacing = (int) valueOr(config, HomeViewController.kHomeLineSpacing, defaultLineSpacing);
        heightScale = 1f;
    }

    private static float valueOr(ConfigDictionary config, String key, float value) {
        return config.getString(key) != null ? config.getFloat(key) : value;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        float density = getResources().getDisplayMetrics().density;
        int inset = Math.round(insets * density);
        int spacing = Math.round(itemSpacing * density);
        int separation = Math.round(itemSeparation * density);
        int rowWidth = width - 2 * inset;
        int x = inset, y = inset, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            if (child instanceof BaseCell) {
                ConfigDictionary cellDict = ((BaseCell) child).dictionary;
                float share = cellDict.getFloat("relWidth");
                if (share <= 0 || share > 1)
                    share = 1;
                int w = Math.round((rowWidth + spacing) * share) - spacing;
                int h = Math.round((relHeight > 0 ? rowWidth * relHeight : cellHeight * density));
                if (maxHeight > 0)
                    h = Math.min(h, Math.round(maxHeight * density));
                h = Math.round(h * heightScale);
                // a tile that does not fit the rest of the row starts the next one
                if (x > inset && x + w > inset + rowWidth + 1) {
                    y += rowHeight + separation;
                    x = inset;
                    rowHeight = 0;
                }
                child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                lp.leftMargin = x;
                lp.topMargin = y;
                x += w + spacing;
                rowHeight = Math.max(rowHeight, h);
            } else {
                if (x > inset) {
                    y += rowHeight + separation;
                    x = inset;
                    rowHeight = 0;
                }
                child.measure(MeasureSpec.makeMeasureSpec(rowWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                lp.leftMargin = inset;
                lp.topMargin = y;
                y += child.getMeasuredHeight();
            }
        }
        if (x > inset)
            y += rowHeight;
        setMeasuredDimension(width, y + inset);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            child.layout(lp.leftMargin, lp.topMargin, lp.leftMargin + child.getMeasuredWidth(), lp.topMargin + child.getMeasuredHeight());
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }
}
