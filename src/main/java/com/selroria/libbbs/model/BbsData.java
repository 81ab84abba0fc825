/*
 * Serializable topic row data: titles, approval count, id, and top, can-top and can-delete flags.
 */
package com.selroria.libbbs.model;

import java.io.Serializable;

public class BbsData implements Serializable {
    public String title;// 标题
    public String subtitle;
    public int approveCount;
    public int topicId; // 标识

    public boolean top;
    public boolean canTop;
    public boolean canDelete;
}
