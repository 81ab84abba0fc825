/*
 * Form list result holding two adapter-typed lists, data and result, plus a types list. Arg
 * selects by typeId and suffix.
 */
package com.selroria.bimview4phone.events;

import com.selroria.bimview4phone.ui.adapter.FormListAdapter;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;

import java.util.List;

public class GetFormListEvent extends RestInvoker.RestStatus {
    public List<FormListAdapter.FormItem> data;
    public List<AddAttachBaseAdapter.CoTemplateNode> result;

    /**
     * 预览，只在预览Adapter中
     **/
    public List<GetCooperationTypeEvent.CoTypeVo> types;

    public static class Arg {
        public String typeId;
        public String suffix;
    }
}
