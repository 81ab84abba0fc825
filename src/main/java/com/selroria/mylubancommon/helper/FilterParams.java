package com.selroria.mylubancommon.helper;

import android.util.Pair;

import java.util.List;

public class FilterParams {

    public List<FilterOption> options;
    public Pair<Integer, String> groupPair;
    public FilterOption selectedOption;

    public static class FilterOption {
        public boolean selected;
        public Pair<String, String> startPair;
        public Pair<String, String> endPair;
        public boolean hasStart = false ;//时间控件是否有开始时间
        public boolean hasEnd = false ;//时间控件是否有结束时间
        /**
         * Defaults to 全部 (all) until the option gets its own label.
         */
        public String label = "全部";
    }
}
