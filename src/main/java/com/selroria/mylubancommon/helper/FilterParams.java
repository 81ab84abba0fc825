/*
 * Plain data for one filter group: its options, an integer and string pair, and the selected
 * option; each option tracks selection, expansion and a label.
 */
package com.selroria.mylubancommon.helper;

import android.util.Pair;

import java.util.List;

public class FilterParams {

    public List<FilterOption> options;
    public Pair<Integer, String> groupPair;
    public FilterOption selectedOption;

    public static class FilterOption {
        public boolean selected;
        public Pair<String, String> itemPair;
        public Pair<String, String> childPair;
        public boolean expandable = false ;
        public boolean expanded = false ;
        public String label = "全部";
    }
}
