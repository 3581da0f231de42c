// Stand-in for Material Components (com.google.android.material:material, not available here):
// declares a tab in layout XML inside a TabLayout; only its android:text is used.
package com.google.android.material.tabs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

public class TabItem extends View {

    final CharSequence text;

    public TabItem(Context context) {
        super(context);
        text = null;
    }

    public TabItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only android:text is read here, unlike Material's TabItem, which also reads the icon and
        // custom layout attributes.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
        text = a.getText(0);
        a.recycle();
    }
}
