/*
 * Moves a LinearLayout in step with the AppBarLayout in the same CoordinatorLayout, but in the
 * opposite direction. The app bar's top at the first change is kept as a baseline, and each later
 * change translates the child by how far that top has moved since.
 */
package com.galridex.reader.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class BottomBarBehavior extends CoordinatorLayout.Behavior<LinearLayout> {

    private int defaultDependencyTop = -1;

    public BottomBarBehavior(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, LinearLayout child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, LinearLayout child, View dependency) {
        if (defaultDependencyTop == -1) {
            defaultDependencyTop = dependency.getTop();
        }
        // For example, a baseline of 0 and a current top of -120 give a translationY of 120.
        child.setTranslationY(-dependency.getTop() + defaultDependencyTop);
        return true;
    }
}
