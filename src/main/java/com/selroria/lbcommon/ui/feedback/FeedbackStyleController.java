/*
 * Chooses the success dialog's theme and background image from the session's login status.
 * FeedbackCommonActivity reads both values when it shows that dialog.
 */
package com.selroria.lbcommon.ui.feedback;

import com.selroria.lbcommon.R;
import com.selroria.lbcommon.manager.SessionManager;

public class FeedbackStyleController {


    public static StyleBean getStyleBean() {
        StyleBean bean;
        // 按登录的产品类型选择弹窗样式
        int key = SessionManager.getInstance().getLoginStatus();
        // Statuses 27 and 28 share one background, and 34 uses another. Any other status falls to
        // the default bean.
        switch (key) {
            case 27:
            case 28:
                bean = new StyleBean(R.style.CornerDialog, R.drawable.dialog_feedback_bg_bv);
                break;
            case 34:
                bean = new StyleBean(R.style.CornerDialog, R.drawable.dialog_feedback_bg_boss);
                break;
            default:
                bean = new StyleBean();
        }
        return bean;
    }

    public static class StyleBean {

        public StyleBean() {

        }

        public StyleBean(int themeRes, int dialogBgRes) {
            this.themeRes = themeRes;
            this.dialogBgRes = dialogBgRes;
        }

        /**
         * -1 is the value both resources keep when the no-argument constructor is used.
         */
        public int themeRes = -1;
        public int dialogBgRes = -1;
    }
}
