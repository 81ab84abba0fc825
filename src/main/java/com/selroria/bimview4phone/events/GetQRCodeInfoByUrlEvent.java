/*
 * Looks up QR code contents by an id and an int type passed in GetQRCodeInfoByUrlArg.
 * GetQRCodeInfoByUrlResult returns the id and type with the data both as a key-value map and as a
 * list of QRCodeInfo pairs. GetDeptInfoByQrcodeResult returns a single QrCodeInfo in beqrCode.
 */
package com.selroria.bimview4phone.events;

import com.selroria.bimview4phone.ui.qrcode.QrCodeInfo;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetQRCodeInfoByUrlEvent {

    public static class GetQRCodeInfoByUrlArg {
        public String id;
        public int type;

        public GetQRCodeInfoByUrlArg(String id, int type) {
            this.id = id;
            this.type = type;
        }
    }

    public static final class QRCodeInfo {
        public String key;
        public String value;
    }

    public static final class GetQRCodeInfoByUrlResult extends RestInvoker.RestStatus {
        public String id;
        public int type;
        public Map<String, String> qrCodeMaps = new HashMap<>();
        public List<QRCodeInfo> qrCodeInfos;
    }

    public static class GetDeptInfoByQrcodeResult extends RestInvoker.RestStatus {
        public QrCodeInfo beqrCode;
    }
}
