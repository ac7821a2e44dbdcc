/*
 * Immutable pairs of store details and icon, built by AppListLoader from the JSON asset.
 */
package com.brisania.earphonemodeoffon.ads;

import android.graphics.Bitmap;

/**
 * A promoted app: its store details and its bundled icon.
 */
public class Apps {
    private final Info apps_info;
    private final Icon apps_icon;

    public Apps(Info appsInfo, Icon appsIcon) {
        apps_info = appsInfo;
        apps_icon = appsIcon;
    }

    public Info getApps_info() {
        return apps_info;
    }

    public Icon getApps_icon() {
        return apps_icon;
    }

    /**
     * Filled from the JSON keys app_name, package_name, app_link and app_icon_url, in that order.
     * All four are Strings, so swapped arguments would still compile.
     */
    public static class Info {
        private final String app_name;
        private final String package_name;
        private final String app_link;
        private final String app_icon_url;

        public Info(String appName, String packageName, String appLink, String appIconUrl) {
            app_name = appName;
            package_name = packageName;
            app_link = appLink;
            app_icon_url = appIconUrl;
        }

        public String getApp_name() {
            return app_name;
        }

        public String getPackage_name() {
            return package_name;
        }

        public String getApp_link() {
            return app_link;
        }

        public String getApp_icon_url() {
            return app_icon_url;
        }
    }

    /**
     * The bitmap may be null when AppListLoader couldn't decode the icon asset.
     */
    public static class Icon {
        private final Bitmap icon;

        public Icon(Bitmap icon) {
            this.icon = icon;
        }

        public Bitmap getIcon() {
            return icon;
        }
    }
}
