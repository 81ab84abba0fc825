/*
 * Asks two helper singletons to show guides: FeaturePermission's fragment guide once the activity
 * has been created, and HighLightGuide's home guide each time onHiddenChanged reports the fragment
 * shown again. Fragments toggled with show and hide therefore re-run the home guide.
 */
package com.selroria.mylubancommon.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.selroria.lbcommon.click.ClickConfig;
import com.selroria.mobileui.fragment.LbBaseFragment;
import com.selroria.mylubancommon.helper.FeaturePermission;
import com.selroria.mylubancommon.helper.HighLightGuide;

public class BVBaseFragment extends LbBaseFragment {

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            HighLightGuide.getInstance().showHomeGuide(this);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FeaturePermission.getInstance().showFragmentGuide(this, new ClickConfig.ClickConfigBuilder());
    }
}
