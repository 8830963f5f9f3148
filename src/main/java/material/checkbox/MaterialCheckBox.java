/*
 * Keeps a flag read from the styled attribute l_2.k3. When the flag is set, the view and a cached
 * four-state ColorStateList are passed to d_2.c; when it is cleared, null is passed instead. The
 * constructor reads the attributes first. onAttachedToWindow applies the list again when the flag
 * is on and d_2.b(this) returns null.
 */
package material.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.g_2;
import androidx.core.widget.d_2;

import com.google.android.material.internal.j_2;

import k1.c_2;

import v0.b_2;
import v0.k_2;
import v0.l_2;

/**
 * A checkbox whose button can be tinted with colours taken from the Material theme.
 */
public class MaterialCheckBox extends g_2 {
    /**
     * The same default style resource is used to wrap the context and to read the attributes in
     * the constructor.
     */
    private static final int defStyleRes = k_2.q;

    /**
     * Each row matches the colour at the same index below. ColorStateList takes the first row
     * whose states all match, so this order decides each state's colour. A negative id requires
     * that state to be absent.
     */
    private static final int[][] checkBoxStates =
            new int[][]{
                    new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
                    new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}
            };
    /**
     * Built on the first request and reused by every later call.
     */
    private ColorStateList tintList;
    private boolean useMaterialThemeColors;

    public MaterialCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, b_2.e);
    }

    public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(p1.a_2.c(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);

        // The superclass got the context wrapped by p1.a_2.c, so getContext() is read back and
        // attributes resolve against it.
        context = getContext();
        TypedArray attributes = j_2.h(context, attrs, l_2.i3, defStyleAttr, defStyleRes);

        // Applied only when present, so a missing attribute leaves the value the superclass set.
        if (attributes.hasValue(l_2.j3)) {
            d_2.c(
                    this,
                    c_2.a(context, attributes, l_2.j3));
        }

        // False when the attribute is absent.
        useMaterialThemeColors = attributes.getBoolean(l_2.k3, false);

        attributes.recycle();
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A non-null result from d_2.b(this) is left in place.
        if (useMaterialThemeColors && d_2.b(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    /**
     * Sets the checkbox to use the Material theme colors or not.
     */
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            d_2.c(this, getMaterialThemeColorsTintList());
        } else {
            d_2.c(this, null);
        }
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if (tintList == null) {
            int[] checkBoxColorsList = new int[checkBoxStates.length];
            int colorControlActivated = c1.a_2.c(this, b_2.h);
            int colorSurface = c1.a_2.c(this, b_2.m);
            int colorOnSurface = c1.a_2.c(this, b_2.j);

            checkBoxColorsList[0] =
                    c1.a_2.f(colorSurface, colorControlActivated, 1.0f);
            checkBoxColorsList[1] =
                    c1.a_2.f(colorSurface, colorOnSurface, 0.54f);
            // Both disabled rows get the same 0.38f call, so checked and unchecked share one
            // colour when disabled.
            checkBoxColorsList[2] =
                    c1.a_2.f(colorSurface, colorOnSurface, 0.38f);
            checkBoxColorsList[3] =
                    c1.a_2.f(colorSurface, colorOnSurface, 0.38f);
            tintList = new ColorStateList(checkBoxStates, checkBoxColorsList);
        }
        return tintList;
    }


}
