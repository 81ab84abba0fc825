/*
 * Process-wide singleton that holds the task filter's option tables and the user's current filter
 * state. The private constructor builds three SparseArray tables that map integer option keys to
 * display labels, and plain lists hold the entered tags and the chosen contacts and departments.
 * getInstance creates the instance lazily with double-checked locking, and clearInstance drops it
 * so that the next call rebuilds the tables and empties the lists.
 */
package com.selroria.libtask.filter;

import android.util.SparseArray;

import com.selroria.mylubancommon.commondata.ContactEntity;
import com.selroria.mylubancommon.helper.CompInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 缓存任务筛选的分组/排序/时间选项
 */
public class TaskCache {
    /**
     * 分组Options
     */
    public SparseArray<String> groupOptions;

    /**
     * Collections.synchronizedList locks each single add or remove call, but iterating over the
     * list still needs a manual lock on the list.
     */
    public List<String> groupIds = Collections.synchronizedList(new ArrayList<String>());

    /**
     * 排序字段Options
     */
    public SparseArray<String> sortOptions;

    public List<String> sortIds = Collections.synchronizedList(new ArrayList<String>());

    /**
     * 创建时间筛选
     */
    public SparseArray<String> timeOptions;

    private String keyword ;

    /**
     * 标签：服务端返回的项目标签（不含本地新建的），本地新建的标签（排在前面）
     */
    public List<String> tagList = new ArrayList<>();
    public List<String> addedTags = new ArrayList<>();

    /**
     * 选人时已选的联系人和部门
     */
    public List<ContactEntity.CoUserInfoItem> selectedContacts = new ArrayList<>();
    public List<CompInfo.CompItem> selectedDepts = new ArrayList<>();

    /**
     * 当前用户头像地址，评论时使用
     */
    private String cachedUserUuid;

    /**
     * The field is volatile so that a thread passing the unlocked null check in getInstance also
     * sees the fully built option tables.
     */
    private static volatile TaskCache instance;

    private TaskCache() {
        initGroupOptions();
        initSortOptions();
        initTimeOptions();
    }

    public static TaskCache getInstance() {
        if (instance == null) {
            synchronized (TaskCache.class) {
                if (instance == null) {
                    instance = new TaskCache();
                }
            }
        }

        return instance;
    }

    /**
     * Callers that still hold the old reference keep using it; only later getInstance calls get a
     * fresh instance.
     */
    public static void clearInstance() {
        if (instance != null) {
            synchronized (TaskCache.class) {
                instance = null;
            }
        }
    }

    /**
     * 初始化分组选项
     */
    private void initGroupOptions() {
        groupOptions = new SparseArray<>();
        // Keys 100, 101 and 102 are the group types that the filter callback in ITaskServiceImpl
        // switches on.
        groupOptions.put(100, "排序");
        groupOptions.put(101, "负责人");
        groupOptions.put(102, "创建时间");
    }

    private void initSortOptions() {
        sortOptions = new SparseArray<>();

        sortOptions.put(1002, "按优先级降序↓");
        sortOptions.put(1004, "按创建时间降序↓");
    }

    private void initTimeOptions() {
        timeOptions = new SparseArray<>();

        timeOptions.put(1021, "全部时间段");
        timeOptions.put(1022, "近10天");
        timeOptions.put(1023, "近30天");
        timeOptions.put(1024, "近60天");
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getCachedUserUuid() {
        return cachedUserUuid;
    }

    public void setCachedUserUuid(String cachedUserUuid) {
        this.cachedUserUuid = cachedUserUuid;
    }
}
