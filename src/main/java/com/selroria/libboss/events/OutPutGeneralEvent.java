/*
 * Defines the REST result types for the output-value overview: a pair of total targets, and
 * department location data for a map. GetAllDeptLocationInfoResult returns the departments plus
 * map markers grouped under Integer keys; each OutPutMapMarkerInfo carries a coordinate, label
 * text and the departments it covers.
 */
package com.selroria.libboss.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class OutPutGeneralEvent {

  public static class GetOutPutGeneralDataResult extends RestInvoker.RestStatus {
    public OutPutGeneralInfo outPutGeneralInfo;
  }

  public static class GetAllDeptLocationInfoResult extends RestInvoker.RestStatus {
    public List<DeptLocationInfo> infoList;
    public Map<Integer, List<OutPutMapMarkerInfo>> markers;
  }

  public static class OutPutGeneralInfo {
    public double allPlanMoney;//计划产值项目部总目标
    public double allFaceMoney; //产值项目部总目标
  }

  public static class DeptLocationInfo implements Serializable {

    public String id; //项目部ID
    public Integer epid;
    public String name; //项目部名称
    public String parentId; //父项目部ID
    public Integer contractType; //合同模式
    public Long startDate; //开工日期
    public Long endDate; //竣工日期
    public Integer status; //项目部状态
    public String statusName; //项目部状态名称
    public String logo; //项目部logo
    public String logoUrl; //项目部logoUrl
    public String mileage; //里程
    public Double area; //面积
    public String location; //地点描述
    public String cityCoordinate; //城市坐标
    public String countyCoordinate; //地区坐标
    public String proviceCoordinate; //所属省份坐标
    public Integer provinceId; //省份区ID
    public String provinceName; //省份名称
    public Integer cityId; //地级市ID
    public String cityName; //地级市名称
    public Integer countyId; //县级市ID
    public String countyName; //县级市名称
    public String managerName; //项目经理
    public String mobile; //项目经理电话
    public String remarks;
    public String startDateStr; //开工日期
    public String endDateStr; //竣工日期
  }

  public static class OutPutMapMarkerInfo {

    public double longitude; //横坐标 经度
    public double latitude; //纵坐标 纬度
    public String text; //文本信息
    public List<DeptLocationInfo> deptInfoList;

    /**
     * Parameters come latitude first, the reverse of the field order, e.g. (31.2, 121.5, text)
     * sets latitude 31.2 and longitude 121.5.
     */
    public OutPutMapMarkerInfo(double latitude, double longitude, String text) {
      this.latitude = latitude;
      this.longitude = longitude;
      this.text = text;
    }

    /**
     * No-argument form leaves both coordinates at 0.0 and text and deptInfoList null.
     */
    public OutPutMapMarkerInfo() {
    }
  }
}
