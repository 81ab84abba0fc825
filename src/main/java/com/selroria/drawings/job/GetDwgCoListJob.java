/*
 * Loads the collaborations linked to one drawing document and tags each one with a marker color
 * for display. queryCoList fetches the DwgRelevanceCo for param.docId from the bimco service. On
 * success it fetches the cooperation marker table through GetCooperationIdentifyJob and copies it
 * into a local map keyed by markerId. Each non-null list entry then takes its color from that map,
 * in the field chosen by param.type, with a fixed fallback when its marker is not in the map.
 */
package com.selroria.drawings.job;

import com.selroria.drawings.jobparam.DwgRelevanceCoEvent.DwgCoInfo;
import com.selroria.drawings.jobparam.DwgRelevanceCoEvent.DwgRelevanceCo;
import com.selroria.drawings.jobparam.DwgRelevanceCoEvent.GetDwgCoListParam;
import com.selroria.drawings.jobparam.DwgRelevanceCoEvent.GetDwgCoListResult;
import com.selroria.drawings.storage.DrawingUtils;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.GetCooperationIdentifyEvent;
import com.selroria.mylubancommon.jobs.GetCooperationIdentifyJob;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class GetDwgCoListJob extends ParamJob {
    public GetDwgCoListJob(Object lParam) {
        super(lParam);
    }

    @Override
    protected Object doExecute(Object args) throws Throwable {
        return queryCoList(args);
    }

    protected GetDwgCoListResult queryCoList(Object arg) {
        final GetDwgCoListResult event = new GetDwgCoListResult();
        final GetDwgCoListParam param = (GetDwgCoListParam)arg;
        final RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Rest.class,
            RestInvoker.getMethodEx(Rest.class, "getDwgCoList", String.class), param.docId
        );
        event.fill(result);
        if (event.isSucc) {
            // isFirst and isEdited are echoed only on success, so a failed result keeps the
            // defaults of a new GetDwgCoListResult.
            event.isFirst = param.isFirst;
            event.isEdited = param.isEdited;
            // A failed or empty marker fetch is not treated as an error here; it just leaves every
            // entry on the fallback color.
            GetCooperationIdentifyEvent cooEvent = GetCooperationIdentifyJob.fetchCooperationIdentify(false);
            final Map<Integer, GetCooperationIdentifyEvent.PicMarker> makerMap = new HashMap<>();
            if (cooEvent.isSucc && cooEvent.identifyMap != null && !cooEvent.identifyMap.isEmpty()) {
                makerMap.putAll(cooEvent.identifyMap);
            }
            final DwgRelevanceCo dwgRelevanceCo = (DwgRelevanceCo)result.result;
            if (dwgRelevanceCo != null && (dwgRelevanceCo.list != null && !dwgRelevanceCo.list.isEmpty())) {
                for (int i = 0; i < dwgRelevanceCo.list.size(); ++i) {
                    DwgCoInfo info = dwgRelevanceCo.list.get(i);
                    if (info != null) {
                        // Type 1 stores an RGB int array via DrawingUtils.parseColor and type 2
                        // stores the marker's color string as given; any other type leaves both
                        // color fields untouched. The fallback triple 92,88,249 is the same color
                        // as the type 2 fallback #5C58F9.
                        if (param.type == 1) {
                            if(makerMap.isEmpty() || !makerMap.containsKey(info.markerId)) {
                                info.makerColorRgb = new int[] {92,88,249};
                            } else {
                                final GetCooperationIdentifyEvent.PicMarker marker = makerMap.get(info.markerId);
                                info.makerColorRgb = DrawingUtils.parseColor(marker.color);
                            }
                        } else if (param.type == 2) {
                            if(makerMap.isEmpty() || !makerMap.containsKey(info.markerId)) {
                                info.makerColor = "#5C58F9";
                            } else {
                                final GetCooperationIdentifyEvent.PicMarker marker = makerMap.get(info.markerId);
                                info.makerColor = marker.color;
                            }
                        }
                    }
                }
            }
            // The response object is attached even when its list is null or empty, so receivers
            // have to check the list themselves.
            event.dwgRelevanceCo = dwgRelevanceCo;
        }
        return event;
    }

    public interface Rest {
        @ServerName("bimco")
        @GET("rs/co/doc/{docid}")
        Call<DwgRelevanceCo> getDwgCoList(@Path("docid") String arg) throws Exception;
    }
}
