/*
 * Holds one shared set of three parsed colours. init builds it from a semicolon-separated string,
 * and getInstance returns it, or null before init has run.
 */
package com.cyrebex.objects;

import android.graphics.Color;

public class CompanyColor {

    private int appTheme;
    private int appThemeDark;
    private int appThemeDisabled;

    private static CompanyColor companyColor = null;

    public static CompanyColor getInstance() {
        return companyColor;
    }

    /**
     * Fewer than three entries throws an index exception. An unparsable entry throws after the new
     * instance is already shared, which leaves the later colours at zero.
     */
    public static void init(String colors) {
        String[] colorArray = colors.split(";");
        companyColor = new CompanyColor();
        companyColor.appTheme = Color.parseColor(colorArray[0]);
        companyColor.appThemeDark = Color.parseColor(colorArray[1]);
        companyColor.appThemeDisabled = Color.parseColor(colorArray[2]);
    }

    public int getAppTheme() {
        return appTheme;
    }

    public int getAppThemeDark() {
        return appThemeDark;
    }

    public int getAppThemeDisabled() {
        return appThemeDisabled;
    }

}
