/*
 * Supplies home-screen items and their images. A fixed map from icon names to drawable resources
 * turns names into ids. getIconForItem tries that map first and falls back to the installed icon
 * of the item's package. getDefaultItems builds the two built-in entries, while getAvailableItems
 * turns each app gathered by getInstalledApps into an item with its label and package name.
 */
package com.calrorex.sensor.view.home;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.calrorex.sensor.R;
import com.calrorex.sensor.model.HomeItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HomeItemsFactory {

    /**
     * Filled only by the private constructor, so every lookup reads the same four name-to-resource
     * pairs.
     */
    private Map<String, Integer> iconsMap = new HashMap<>();

    private HomeItemsFactory(){
        iconsMap.put("calrorex_parking_icon", R.drawable.icon_calrorex);
        iconsMap.put("bg_new", R.drawable.main_bg_new);
        iconsMap.put("calrorex_parking", R.drawable.calrorex_parking);
        iconsMap.put("calrorex_camera", R.drawable.calrorex_camera);
    }

    /**
     * A name found in the map gives its drawable. Any other icon name falls back to the package's
     * own icon, which is null when the package cannot be found.
     */
    public static Drawable getIconForItem(Context context, HomeItem homeItem) {
        int iconId = getIDForIconName(homeItem.getIconName());
        if(iconId < 0){
            return getDrawableForPackage(context, homeItem.getPackageName());
        }

        return context.getDrawable(iconId);

    }

    /**
     * Returns -1 for any unknown name, and callers test for this to choose a fallback. For
     * example, "bg_new" gives R.drawable.main_bg_new while "other" gives -1. Each call builds a
     * fresh instance only to read its map.
     */
    public static int getIDForIconName(String iconName) {
        Map<String, Integer> iconsMap = new HomeItemsFactory().iconsMap;

        if(!iconsMap.containsKey(iconName)){
            return -1;
        }

        return iconsMap.get(iconName);
    }

    /**
     * Returns null when the package is not installed, after printing the exception.
     */
    private static Drawable getDrawableForPackage(Context context, String packageName){
        PackageManager manager = context.getPackageManager();

        try {
            return manager.getPackageInfo(packageName,  PackageManager.GET_META_DATA).applicationInfo.loadIcon(manager);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Items follow the order of the list gathered by getInstalledApps, and an empty list yields no
     * items.
     */
    public static List<HomeItem> getAvailableItems(Context context) {
        List<HomeItem> homeItems = new ArrayList<>();

        for (PInfo pInfo : getPackages(context)) {
            homeItems.add(new HomeItem()
                    .setName(pInfo.appname)
                    .setPackageName(pInfo.pname)
            );
        }

        return homeItems;
    }

    /**
     * Both entries share the same icon and background names. Their item names are also keys of the
     * icon map, so the view holders draw the matching drawable as the title.
     */
    public static List<HomeItem> getDefaultItems(Context context){
        List<HomeItem> homeItems = new ArrayList<>();

        homeItems.add(new HomeItem()
                .setIconName("calrorex_parking_icon")
                .setName("calrorex_parking")
                .setPageId(R.id.navigation_parking)
                .setBackgroundName("bg_new")
        );

        homeItems.add(new HomeItem()
                .setIconName("calrorex_parking_icon")
                .setName("calrorex_camera")
                .setPageId(R.id.navigation_camera)
                .setBackgroundName("bg_new")
        );

        return homeItems;
    }


    private static class PInfo {
        private String appname = "";
        private String pname = "";
        private String versionName = "";
        private int versionCode = 0;
        private Drawable icon;
    }
    /**
     * True when the FLAG_SYSTEM bit is set in the application flags.
     */
    private static boolean isSystemPackage(PackageInfo pInfo){
        return ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    private static ArrayList<PInfo> getPackages(Context context) {

        return getInstalledApps(context);
    }

    // Installed non-system apps, excluding this app's own packages
    private static ArrayList<PInfo> getInstalledApps(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        ArrayList<PInfo> res = new ArrayList<>();
        List<PackageInfo> packs = packageManager.getInstalledPackages(0);
        for(int i=0;i<packs.size();i++) {
            PackageInfo p = packs.get(i);
            // Skips packages without a version name, system packages, and any package whose name
            // contains "calrorex", which covers this app.
            if ((p.versionName == null) || isSystemPackage(p) || p.packageName.contains("calrorex")) {
                continue ;
            }
            PInfo newInfo = new PInfo();
            newInfo.appname = p.applicationInfo.loadLabel(packageManager).toString();
            newInfo.pname = p.packageName;
            newInfo.versionName = p.versionName;
            newInfo.versionCode = p.versionCode;
            newInfo.icon = p.applicationInfo.loadIcon(packageManager);
            res.add(newInfo);
        }
        return res;
    }
}
