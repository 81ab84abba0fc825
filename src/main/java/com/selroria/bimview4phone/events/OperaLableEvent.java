/*
 * Carries one add, delete or edit of a tag: Arg pairs an operaType from ADD_LABLE 1, DELETE_LABLE
 * 2 or EDIT_LABLE 3 with the TagInfo. The event returns the tag list in result, the Arg and
 * addTagId.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.util.ArrayList;
import java.util.List;

/*
* 处理标签的添加删除修改
* */
public class OperaLableEvent extends RestInvoker.RestStatus {
    public static final int ADD_LABLE = 1, DELETE_LABLE = 2, EDIT_LABLE = 3;
    public static class Arg{
        public int operaType; // 表示是添加标签、删除标签、修改标签
        public GetTagListEvent.TagInfo tagInfo;
    }

    public List<GetTagListEvent.TagInfo> result = new ArrayList<>();

    public Arg arg;
    public String addTagId;
}
