package com.selroria.libmodulebridge.dynamicstate;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libmodulebridge.events.GetDynamicStateEvent;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.CollaborationEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The unread state shown as badges: the news (unread collaborations and dynamics) of every
 * enterprise of the user, and the unread collaborations of the current enterprise. Listeners are
 * told on the main thread; one object may implement several of the listener interfaces.
 */
public class DynamicStateManager {

    public interface TrendsCountListener {
        /** Unread dynamics of the current enterprise. */
        void onTrendsCountChanged(int count);
    }

    public interface CompanyNewsListener {
        void onCompanyNews(GetDynamicStateEvent.CompanyNewsRes res);
    }

    public interface UnreadListener {
        /** Unread collaborations of the current enterprise. */
        void onCoCountChanged(int coCount);

        void onCoRead(String coId);
    }

    private static DynamicStateManager instance;

    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> unreadCoIds = new HashSet<>();
    private final EventBus eventBus = new EventBus();
    private int currentEnterprise = -1;

    public static synchronized DynamicStateManager getInstance() {
        if (instance == null) {
            instance = new DynamicStateManager();
        }
        return instance;
    }

    private DynamicStateManager() {
        eventBus.register(this);
    }

    public void addListener(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Object listener) {
        listeners.remove(listener);
    }

    /** -1 means no enterprise; a change drops the unread collaborations of the former one. */
    public void setCurrentEnterprise(int enterpriseId) {
        if (enterpriseId != currentEnterprise) {
            currentEnterprise = enterpriseId;
            unreadCoIds.clear();
            notifyCoCount();
        }
    }

    public void requestCompanyNews(GetDynamicStateEvent.CompanyNewsArg arg) {
        CompanyNewsJob job = new CompanyNewsJob(arg);
        job.setEventBus(eventBus);
        AppContext.getJobManager().addJobInBackground(job);
    }

    public void onEventMainThread(GetDynamicStateEvent.CompanyNewsRes res) {
        if (res.isSucc && res.list != null) {
            for (GetDynamicStateEvent.CoEnterpriseInfo info : res.list) {
                if (info.enterpriseId != null && info.enterpriseId == currentEnterprise && info.trendsCount != null) {
                    for (Object l : listeners) {
                        if (l instanceof TrendsCountListener) {
                            ((TrendsCountListener) l).onTrendsCountChanged(info.trendsCount);
                        }
                    }
                }
            }
        }
        for (Object l : listeners) {
            if (l instanceof CompanyNewsListener) {
                ((CompanyNewsListener) l).onCompanyNews(res);
            }
        }
    }

    /** Takes the read state of a loaded page of collaborations. */
    public void updateCoList(List<CollaborationEntity.BVCollaborationInfo> list) {
        if (list == null) {
            return;
        }
        for (CollaborationEntity.BVCollaborationInfo info : list) {
            if (info.isRead) {
                unreadCoIds.remove(info.coid);
            } else {
                unreadCoIds.add(info.coid);
            }
        }
        notifyCoCount();
    }

    public void markCoRead(String coId) {
        unreadCoIds.remove(coId);
        for (Object l : listeners) {
            if (l instanceof UnreadListener) {
                ((UnreadListener) l).onCoRead(coId);
            }
        }
        notifyCoCount();
    }

    /** A deleted collaboration. */
    public void removeCo(String coId) {
        if (unreadCoIds.remove(coId)) {
            notifyCoCount();
        }
    }

    private void notifyCoCount() {
        for (Object l : listeners) {
            if (l instanceof UnreadListener) {
                ((UnreadListener) l).onCoCountChanged(unreadCoIds.size());
            }
        }
    }

    /** The news of the user's enterprises; the result keeps the request and its time. */
    static class CompanyNewsJob extends ParamJob {
        CompanyNewsJob(GetDynamicStateEvent.CompanyNewsArg arg) {
            super(arg);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Object doExecute(Object param) throws Throwable {
            GetDynamicStateEvent.CompanyNewsRes res = new GetDynamicStateEvent.CompanyNewsRes();
            res.reqArg = (GetDynamicStateEvent.CompanyNewsArg) param;
            res.reqTime = System.currentTimeMillis();
            RestInvoker.RestResult rest = LbRestMethodProxy.callMethod(Rest.class,
                    RestInvoker.getMethod(Rest.class, "getCompanyNews", res.reqArg), res.reqArg);
            res.fill(rest);
            if (rest.isSucc) {
                res.list = (List<GetDynamicStateEvent.CoEnterpriseInfo>) rest.result;
            }
            return res;
        }
    }

    public interface Rest {
        /** epid 0 asks for every enterprise of the user; isAll 1 = collaborations, 2 = dynamics, 3 = both. */
        @ServerName("bimco")
        @POST("rs/co/enterpriseNews")
        Call<List<GetDynamicStateEvent.CoEnterpriseInfo>> getCompanyNews(@Body GetDynamicStateEvent.CompanyNewsArg arg) throws Exception;
    }
}
