/*
 * Share-link shapes. Arg carries a coid and an int postion, while the event, a
 * RestInvoker.RestStatus, holds its own position field next to a CoShareInfo with url, maker,
 * desc, name and picUrl.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;

public class GetCoShareUrlEvent extends RestInvoker.RestStatus {
    public int position;
    public CoShareInfo result;

    public static class CoShareInfo {
        public String url;
        public String maker;
        public String desc;
        public String name;
        public String picUrl;
    }

    public static class Arg {
        public String coid;
        public int postion;

        public Arg(String coid, int postion) {
            this.coid = coid;
            this.postion = postion;
        }
    }
}
