package com.belronia.i2trade.DroidExtra;

/**
 * The attribute sets the custom views read with obtainStyledAttributes, each in the index order
 * the view reads (the attribute ids ascend in that order).
 */
public class StyleableIds {
    // CustomListView: showTitle, title.
    public static final int[] attrIdSet050 = new int[]{R.attr.customListShowTitle, R.attr.customListTitle};
    // CustomWebView: orientation mode, orientation on the dialog, screen orientation.
    public static final int[] attrIdSet052 = new int[]{R.attr.webOrientationMode, R.attr.webOrientationOnDialog, R.attr.webScreenOrientation};
    // MenuItemView: image, showImage, showTitle, text.
    public static final int[] attrIdSet106 = new int[]{R.attr.menuItemImage, R.attr.menuItemShowImage, R.attr.menuItemShowTitle, R.attr.menuItemText};
    // MyListMenuListView: title.
    public static final int[] attrIdSet114 = new int[]{R.attr.myListTitle};
    // NewsView: news type, showPicture, showSearchBar.
    public static final int[] attrIdSet124 = new int[]{R.attr.newsFeedType, R.attr.newsShowPicture, R.attr.newsShowSearchBar};
}
