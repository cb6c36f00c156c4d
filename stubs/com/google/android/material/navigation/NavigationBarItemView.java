// Stand-in for Material's NavigationBarItemView (served only as an AAR): a plain FrameLayout.
package com.google.android.material.navigation;

import android.content.Context;
import android.widget.FrameLayout;

public class NavigationBarItemView extends FrameLayout {
    public NavigationBarItemView(Context context) {
        super(context);
    }
}
