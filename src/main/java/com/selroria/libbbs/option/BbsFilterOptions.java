/*
 * Lazily built singleton of forum filter labels: group titles keyed by group type, sort labels and
 * time range labels. release drops the instance so the next getInstance builds a fresh one.
 */
package com.selroria.libbbs.option;

import android.util.SparseArray;

import java.util.ArrayList;

public class BbsFilterOptions {

    /**
     * volatile so the double-checked lock in getInstance never publishes a half-built object.
     */
    private static volatile BbsFilterOptions instance;

    public static BbsFilterOptions getInstance() {
        if (instance == null) {
            synchronized (BbsFilterOptions.class) {
                if (instance == null) {
                    instance = new BbsFilterOptions();
                }
            }
        }
        return instance;
    }

    public static void release() {
        if (instance != null) {
            synchronized (BbsFilterOptions.class) {
                instance = null;
            }
        }
    }

    public SparseArray<String> sortKeys;

    public ArrayList<String> sortOptions;

    public ArrayList<String> timeOptions;

    private BbsFilterOptions() {
        initSortKeys();
        initSortOptions();
        initTimeOptions();
    }

    private void initSortKeys() {
        sortKeys = new SparseArray<>();
        sortKeys.put(100, "排序");
        sortKeys.put(101, "发起人");
        sortKeys.put(102, "发起时间");
    }

    /**
     * Only the descending labels are offered here, and IBBSServiceImpl maps each of them to its
     * sort property.
     */
    private void initSortOptions() {
        sortOptions = new ArrayList<>();
        sortOptions.add("按创建时间降序↓");
        sortOptions.add("按回复数量降序↓");
    }

    private void initTimeOptions() {
        timeOptions = new ArrayList<>();
        timeOptions.add("全部时间段");
        timeOptions.add("近30天");
        timeOptions.add("近60天");
        timeOptions.add("近90天");
    }
}
