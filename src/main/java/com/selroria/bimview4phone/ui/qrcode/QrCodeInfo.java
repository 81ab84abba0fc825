package com.selroria.bimview4phone.ui.qrcode;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;

import java.io.Serializable;
import java.util.Map;

/**
 * What a scanned code points at: a component of a project (type "1") or a material (type "3").
 * The fields come from the key/value pairs the server resolves a share code to, or from a
 * component code that holds those pairs itself as a JSON object.
 */
public class QrCodeInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String type;
    public String ppid;
    public String projType;
    public String projDucId;
    public String compType;
    public String floor;
    public String handle;
    public String compName;
    public String catalog;
    public String major;
    public String spec;
    public String deptId;
    public String deptName;
    public String materialsId;
    public String materialsName;

    /** A component code (JSON object with at least ppid and handle), else null. */
    public static QrCodeInfo parse(String content) {
        Map<String, String> map;
        try {
            map = new Gson().fromJson(content, new TypeToken<Map<String, String>>() {}.getType());
        } catch (RuntimeException e) {
            return null;
        }
        if (map == null || map.get("ppid") == null || map.get("handle") == null) {
            return null;
        }
        return fromMap(map, "1");
    }

    public static QrCodeInfo fromMap(Map<String, String> map, String type) {
        QrCodeInfo info = new QrCodeInfo();
        info.type = type;
        info.ppid = map.get("ppid");
        info.projType = map.get("projtype");
        info.projDucId = map.get("projducid");
        info.compType = map.get("comptype");
        info.floor = map.get("floor");
        info.handle = map.get("handle");
        info.compName = map.get("compname");
        info.catalog = map.get("catalog");
        info.major = map.get("major");
        info.spec = map.get("spec");
        info.deptId = map.get("deptid");
        info.deptName = map.get("deptname");
        return info;
    }

    public static QrCodeInfo fromMaterialsMap(Map<String, String> map, String type) {
        QrCodeInfo info = new QrCodeInfo();
        info.type = type;
        info.materialsId = map.get("materialsid");
        info.materialsName = map.get("materialsname");
        return info;
    }

    /** The project of the component; ppid must be an int string. */
    public CreateCollaborationEvent.ProjInfo getProjInfo() {
        CreateCollaborationEvent.ProjInfo projInfo = new CreateCollaborationEvent.ProjInfo();
        projInfo.ppid = Integer.parseInt(ppid);
        projInfo.deptId = deptId;
        projInfo.deptName = deptName;
        return projInfo;
    }
}
