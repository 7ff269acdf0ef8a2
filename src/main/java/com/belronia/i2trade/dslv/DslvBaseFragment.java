/*
 * Holds no logic. The public fields start at 0 and false, and a subclass reads them when it builds
 * its list, so they must be set before that happens.
 */
package com.belronia.i2trade.dslv;

import androidx.fragment.app.Fragment;

/**
 * The settings of a drag-sort list: whether items can be dragged to a new place and removed, and
 * how (drag mode 1: drag by the whole row; remove mode 1: fling the row sideways), and whether the
 * items are kept sorted.
 */
public class DslvBaseFragment extends Fragment {
    public int dragMode;
    public int removeMode;
    public boolean dragEnabled;
    public boolean removeEnabled;
    public boolean sortEnabled;
}
