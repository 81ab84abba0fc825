/*
 * Wraps OverviewCompData as a SectionEntity item so one list can mix header rows and data rows;
 * flag starts at 1.
 */
package com.selroria.libboss.events;

import com.chad.library.adapter.base.entity.SectionEntity;

public class OverviewAdapterData extends SectionEntity<OverviewDataParam.OverviewCompData> {

  public int flag = 1;

  public OverviewAdapterData(boolean isHeader, String header) {
    super(isHeader, header);
  }

  public OverviewAdapterData(OverviewDataParam.OverviewCompData data) {
    super(data);
  }
}
