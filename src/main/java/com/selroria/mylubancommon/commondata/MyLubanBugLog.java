/*
 * Namespace class for bug-log records and their exception types. Three record classes hold the
 * details of a service live period, a patch upgrade attempt and a drawing opened with missing
 * fonts. PNServiceLiveRecord wraps a list of live items. The exceptions form a small hierarchy
 * under MyLubanBugLogException, so a caller can catch all three kinds at once or each one
 * separately. Every record constructor copies its arguments into public fields without checks.
 */
package com.selroria.mylubancommon.commondata;

import java.util.List;

public class MyLubanBugLog {

    public static class PNServiceLiveItem {
        public String startTime;
        /**
         * Minute count stored as given, with no range check; startTime is kept as a plain string.
         */
        public int liveMinutes;

        public PNServiceLiveItem(String startTime, int liveMinutes) {
            this.startTime = startTime;
            this.liveMinutes = liveMinutes;
        }
    }

    public static class PNServiceLiveRecord {
        /**
         * No constructor sets this list, so it stays null until a caller assigns it.
         */
        public List<PNServiceLiveItem> liveRecords;
    }

    public static class PatchUpgradeRecord {
        public String curVer;
        public String targetVer;
        public String action;

        /**
         * Success flag of the attempt, with describe holding free text about it.
         */
        public boolean succState;
        public String describe;

        public PatchUpgradeRecord(String curVer, String targetVer, String action, boolean succState, String describe) {
            this.curVer = curVer;
            this.targetVer = targetVer;
            this.action = action;
            this.succState = succState;
            this.describe = describe;
        }
    }

    public static class DwgMissFontBugRecord {
        public String userName; // 用户名, 该次打开图纸的用户
        public int epId; // 企业ID
        public String docId; // 图纸uuid
        public String fileName; // 目录路径

        public String missFontNames; // 缺失的字体名称

        public DwgMissFontBugRecord(String userName, int epId, String docId, String fileName, String missFontNames) {
            this.userName = userName;
            this.epId = epId;
            this.docId = docId;
            this.fileName = fileName;
            this.missFontNames = missFontNames;
        }
    }

    /**
     * Extends Exception rather than RuntimeException, so it is checked: methods that throw it or
     * its subclasses must declare them.
     */
    public static class MyLubanBugLogException extends Exception {
        public MyLubanBugLogException(String detailMessage) {
            super(detailMessage);
        }
    }

    public static class DwgMissFontException extends MyLubanBugLogException {
        public DwgMissFontException(String detailMessage) {
            super(detailMessage);
        }

    }

    public static class PNServiceLiveException extends MyLubanBugLogException {
        public PNServiceLiveException(String detailMessage) {
            super(detailMessage);
        }
    }

    public static class PatchUpgradeException extends MyLubanBugLogException {
        public PatchUpgradeException(String detailMessage) {
            super(detailMessage);
        }
    }
}
