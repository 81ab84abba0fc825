/*
 * Defines the row models for the rich list. Each model reports a view type code that RichAdapter
 * and RichRecyclerView switch on to pick a binder and a layout.
 */
package com.selroria.mylubancommon.ui.view.rich;

import com.chad.library.a.a.c.c;
import com.selroria.lubanmobile.recorder.entity.RecordEntity;
import com.selroria.mylubancommon.events.CollaborationEntity;

import java.util.ArrayList;

/**
 * 列表 Item 实体列表
 */

public class RichItems {

  public static class GroupNameItem implements c {

    public String title;

    public GroupNameItem(String title) {
      this.title = title;
    }

    @Override
    public int getItemType() {
      return 0;
    }
  }

  /**
   * Returns -1, which matches no case in the adapter or the layout builder, so a plain RichItem
   * gets no layout. customLayout and customEditLayout choose the layouts for the read-only and
   * editable codes, and 0 means the built-in default.
   */
  public static class RichItem implements c {

    public String title;
    public boolean editable;
    public Object tag;

    public int customLayout;
    public int customEditLayout;

    @Override
    public int getItemType() {
      return -1;
    }
  }

  public static class SingleTextItem extends RichItem implements c {

    public String value = "";
    public String hint;
    public int maxLength;

    @Override
    public int getItemType() {
      // editable selects 11 over 10, and with it the edit layout and edit binder.
      return !editable ? 10 : 11;
    }
  }

  public static class MultipleTextItem extends RichItem implements c {

    /**
     * Starts empty rather than null, so the edit binder's length counter begins at 0.
     */
    public String value = "";
    public String hint;
    public int maxLength;

    @Override
    public int getItemType() {
      return !editable ? 20 : 21;
    }
  }

  public static class SelectListItem extends RichItem implements c {

    public Object value;

    @Override
    public int getItemType() {
      return !editable ? 30 : 31;
    }
  }

  public static class RelationItem extends RichItem implements c {

    public String value;
    public ArrayList<CollaborationEntity.CoBind> coBinds;
    public CollaborationEntity.DwgBind dwgBind;
    public int bindType;
    public int ppid;

    @Override
    public int getItemType() {
      return !editable ? 40 : 41;
    }
  }

  public static class RecordItem extends RichItem implements c {

    public String recordId;
    public RecordEntity entity;

    @Override
    public int getItemType() {
      return !editable ? 50 : 51;
    }
  }

}
