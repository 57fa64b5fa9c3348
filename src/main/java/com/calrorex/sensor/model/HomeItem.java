/*
 * Describes one entry on a home screen: display name, icon, package, background and page number.
 * Each setter returns the same object, so an item can be built in one chain.
 */
package com.calrorex.sensor.model;

public class HomeItem {
    private String name;
    private String iconName;
    private String packageName;
    private String backgroundName;
    /**
     * Stays -1 until setPageId is called.
     */
    private int pageId = -1;

    public String getName() {
        return name;
    }

    /**
     * Returns this, so calls chain, e.g. new HomeItem().setName("Camera").setPageId(2).
     */
    public HomeItem setName(String name) {
        this.name = name;
        return this;
    }

    public String getPackageName() {
        return packageName;
    }

    public HomeItem setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public String getIconName() {
        return iconName;
    }

    public HomeItem setIconName(String iconName) {
        this.iconName = iconName;
        return this;
    }

    public String getBackgroundName() {
        return backgroundName;
    }

    public HomeItem setBackgroundName(String backgroundName) {
        this.backgroundName = backgroundName;
        return this;
    }

    public int getPageId() {
        return pageId;
    }

    public HomeItem setPageId(int pageId) {
        this.pageId = pageId;
        return this;
    }
}
