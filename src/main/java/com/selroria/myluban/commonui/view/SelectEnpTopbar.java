/*
 * Top bar titled with the current enterprise name from SessionManager. When the user belongs to
 * more than one company, a title tap opens a company picker. setupViews runs from every
 * constructor and builds the popup once, from the company list at that moment. A pick is forwarded
 * to the OnSelectListener only when its enterprise id differs from the current one; the bar never
 * changes its own title and leaves the switch to the listener.
 */
package com.selroria.myluban.commonui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.selroria.lbcommon.business.login.LoginEvent;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.myluban.R;
import com.selroria.myluban.useroplog.HomePageLogAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class SelectEnpTopbar extends HomeTopbar {

    public SelectEnpTopbar(Context context) {
        super(context);
        setupViews(context);
    }

    public SelectEnpTopbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    public SelectEnpTopbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context);
    }

    public void setOnSelectListener(OnSelectListener listener) {
        selectListener = listener;
    }

    private OnSelectListener selectListener;

    public interface OnSelectListener {
        void onCompanySelected(LoginEvent.CompanyInfo companyInfo);
    }

    private void setupViews(final Context context) {
        updateUi(-1, R.drawable.topbar_scan_selector_r, R.drawable.topbar_search_selector_c,
                SessionManager.getInstance().getCurrentCompany().enterpriseName, R.drawable.topbar_bg2);
        // With one company or none there is nothing to switch to, so the title tap listener is
        // removed. With two or more, the popup, the title listener and the collapsed arrow are set
        // up.
        if (SessionManager.getInstance().getCompanyList().size() <= 1) {
            setArrowDrawable(-1);
            setOnTitleClickListener(null);
        } else {
            final Activity activity = AppContext.getActivityStack().getCurrentActivity();
            // Built once here from the list read now. Companies added to the session later do not
            // appear until a new bar is created.
            final SelectPopupWindow popupWindow =
                    new SelectPopupWindow(activity, 1, SessionManager.getInstance().getCompanyList(), new SelectPopupWindow.CompanySelectListener() {
                        @Override
                        public void onSelect(LoginEvent.CompanyInfo item) {
                            if (SessionManager.getInstance().getCurrentEnterpriseId() != item.enterpriseId) {
                                if (null != selectListener) {
                                    selectListener.onCompanySelected(item);
                                }
                            }
                        }

                        @Override
                        public void onShow() {
                            setArrowState(true, context);
                            if (popShowListener != null) {
                                popShowListener.onPopShowChanged(true);
                            }
                        }

                        @Override
                        public void onDismiss() {
                            setArrowState(false, context);
                            if (popShowListener != null) {
                                popShowListener.onPopShowChanged(false);
                            }
                        }
                    });

            setOnTitleClickListener(new TitleClickListener() {
                @Override
                public void onTitleClick() {
                    // Logging runs before the popup is shown, so every title tap is recorded
                    // whether or not a company is then chosen.
                    collectLog();
                    popupWindow.show(SelectEnpTopbar.this);
                }
            });

            setArrowState(false, context);
        }
    }

    private void setArrowState(boolean expanded, Context context) {
        // Driven by the popup's onShow and onDismiss callbacks, and set to collapsed once during
        // setup.
        setArrowDrawable(expanded ? R.drawable.common_arrow_up_r : R.drawable.common_arrow_down_r);
    }

    private static JoinPoint.StaticPart staticPart = null;

    static {
        initJoinPoints();
    }

    /**
     * Builds, once at class load, the static join point describing the execution of collectLog,
     * which every collectLog call reuses.
     */
    private static void initJoinPoints() {
        Factory factory =
                new Factory("SelectEnpTopbar.java", SelectEnpTopbar.class);
        staticPart =
                factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectLog", "com.selroria.myluban.commonui.view.SelectEnpTopbar", "", "", "", "void"), 93);
    }

    private void collectLog() {
        JoinPoint joinPoint = Factory.makeJP(SelectEnpTopbar.staticPart, this, this);

        HomePageLogAspect.getInstance().logSelectEnterprise(joinPoint);
    }

}
