package com.cyrebex.adapters;

/**
 * One entry of the side menu: its title and icon (a drawable resource id); hidden rows collapse.
 */
public class CustomMenuItem {
    private final String title;
    private final int url;
    private boolean hidden;

    public CustomMenuItem(String title, int url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public int getUrl() {
        return url;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden() {
        hidden = true;
    }
}
