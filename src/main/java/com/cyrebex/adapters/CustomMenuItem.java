package com.cyrebex.adapters;

/**
 * One entry of the side menu: its title and icon (a drawable resource id); hidden rows collapse.
 */
public class CustomMenuItem {
    private final String title;
    private final int icon;
    private boolean hidden;

    public CustomMenuItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden() {
        hidden = true;
    }
}
