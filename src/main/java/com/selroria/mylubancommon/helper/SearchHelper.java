/*
 * Keeps a per-type history of search keywords in the KeywordSearch table through the DAO from
 * DaoManager. saveKeyword inserts a new keyword or raises the count and timestamp of an existing
 * one. It also trims that type's history once the table reaches 200 rows. searchKeywords and
 * queryKeywordRecords return up to 8 of a type's most recently searched keywords that start with a
 * prefix. Database errors are logged, not thrown.
 */
package com.selroria.mylubancommon.helper;

import com.selroria.lubanmobile.util.Logger;
import com.selroria.lubanmobile.util.TimeUtil;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.KeywordSearchDao;
import com.selroria.mylubancommon.database.KeywordSearch;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索工具类
 */
public class SearchHelper {

    /**
     * Returns an empty list, never null, when the query fails or nothing matches.
     */
    public static List<String> searchKeywords(String query, int type) {
        List<String> list = new ArrayList<>();
        List<KeywordSearch> records = queryKeywordRecords(query, type);
        if(null != records) {
            for(KeywordSearch record : records) {
                list.add(record.getKeyword());
            }
        }
        return list;
    }

    /**
     * Returns null on a database error. Matching is by prefix only: "ab" matches "abc" but not
     * "cab". A % or _ inside the keyword acts as a LIKE wildcard.
     */
    public static List<KeywordSearch> queryKeywordRecords(String keyword, int type){
        List<KeywordSearch> results = null;
        try {
            // 关键字作为参数绑定，做前缀匹配
            String sql = String.format("where %s=%d and %s like ? order by %s DESC limit %d;",
                    KeywordSearchDao.Properties.searchType.columnName, type,
                    KeywordSearchDao.Properties.keyword.columnName,
                    KeywordSearchDao.Properties.lastSearchTime.columnName, 8);

            results = DaoManager.getInstance().getKeywordSearchDao()
                    .queryRaw(sql, keyword + "%");
        } catch (Exception e) {
            Logger.log("SearchMgr", Logger.getStackTraceString(e));
        }

        return results;
    }

    /**
     * Null or empty keywords are ignored. A record is identified by keyword and type together, so
     * the same word under two types gives two rows.
     */
    public static void saveKeyword(String keyword, int type) {
        if (keyword != null && !keyword.isEmpty()) {
            try {
                KeywordSearchDao dao = DaoManager.getInstance().getKeywordSearchDao();
                KeywordSearch record = dao.queryBuilder().where(
                        KeywordSearchDao.Properties.keyword.eq(keyword),
                        KeywordSearchDao.Properties.searchType.eq(type)).unique();

                if (null == record) {
                    record = new KeywordSearch();
                    record.setKeyword(keyword); // 关键字
                    record.setSearchCount(1); // 搜索次数
                    record.setSearchType(type); // 搜索类型
                    record.setLastSearchTime(TimeUtil.getCurrentDateTime()); // 最后搜索时间，排序使用
                    dao.insert(record);

                    // 清理多余的历史内容
                    if (dao.count() >= 200) {
                        // Runs when the whole table, counting all types, has at least 200 rows. It
                        // keeps only the 8 most recently searched rows of this type. For example,
                        // with 200 rows of which 150 have type 1, type 1 shrinks to 8 and the
                        // other types are untouched.
                        String delete = String.format("delete from %s where %s = ? and %s not in (" +
                                        "select %s from %s where %s = %d order by %s DESC limit %d)",
                                "KEYWORD_SEARCH", KeywordSearchDao.Properties.searchType.columnName,
                                KeywordSearchDao.Properties.id.columnName,
                                KeywordSearchDao.Properties.id.columnName, "KEYWORD_SEARCH",
                                KeywordSearchDao.Properties.searchType.columnName, type,
                                KeywordSearchDao.Properties.lastSearchTime.columnName, 8);
                        dao.getDatabase().execSQL(delete, new Object[]{type});
                    }
                } else {
                    // A repeat search increments the count and refreshes the time, so the keyword
                    // sorts first in later prefix queries.
                    record.setSearchCount(record.getSearchCount() + 1);
                    record.setLastSearchTime(TimeUtil.getCurrentDateTime()); // 更新最后搜索时间

                    dao.update(record);
                }
            } catch (Exception e) {
                Logger.log("SearchMgr", Logger.getStackTraceString(e));
            }
        }
    }

    /**
     * Deletes the history of every type, not just one.
     */
    public static void clearKeywordHistory() {
        try {
            KeywordSearchDao dao = DaoManager.getInstance().getKeywordSearchDao();
            dao.deleteAll();
        } catch (Exception e) {
            Logger.log("SearchMgr", Logger.getStackTraceString(e));
        }
    }
}
