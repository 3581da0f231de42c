// Stand-in for Material Components (com.google.android.material:material, not available here): a
// horizontal row of tabs, one per TabItem child in the layout XML, each shown as a TextView (the
// TabLayout's children in order). The first tab is selected from the start; tapping a tab selects
// it and tells the listeners.
package com.google.android.material.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub extends LinearLayout, so tabs share the width equally and never scroll, unlike
 * Material's TabLayout, which is a HorizontalScrollView.
 */
public class TabLayout extends LinearLayout {

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    public static class Tab {
        private final int position;
        private final TextView view;

        Tab(int position, TextView view) {
            this.position = position;
            this.view = view;
        }

        public int getPosition() {
            return position;
        }
    }

    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private Tab selected;

    public TabLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** A TabItem (from the layout XML) becomes a tab; other views are added as they are. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof TabItem) {
            addTab(((TabItem) child).text);
        } else {
            // Other views are added here as plain children, unlike Material, which throws
            // IllegalArgumentException for any child that is not a TabItem.
            super.addView(child, index, params);
        }
    }

    private void addTab(CharSequence text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        final Tab tab = new Tab(tabs.size(), view);
        view.setOnClickListener(v -> select(tab));
        tabs.add(tab);
        super.addView(view, -1, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        // The first tab is selected here without telling any listener, unlike Material, which
        // selects it through the normal path and notifies listeners already added.
        if (selected == null) {
            selected = tab;
            view.setSelected(true);
        }
    }

    private void select(Tab tab) {
        if (tab == selected) {
            for (OnTabSelectedListener listener : new ArrayList<>(listeners)) {
                listener.onTabReselected(tab);
            }
            return;
        }
        Tab previous = selected;
        selected = tab;
        if (previous != null) {
            previous.view.setSelected(false);
        }
        tab.view.setSelected(true);
        if (previous != null) {
            for (OnTabSelectedListener listener : new ArrayList<>(listeners)) {
                listener.onTabUnselected(previous);
            }
        }
        for (OnTabSelectedListener listener : new ArrayList<>(listeners)) {
            listener.onTabSelected(tab);
        }
    }
}
