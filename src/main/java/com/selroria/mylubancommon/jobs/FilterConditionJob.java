/*
 * Abstract base for filter jobs. doExecute passes the job argument to doFilter, which by default
 * calls the subclass's filter, so subclasses supply the logic and may override doFilter to wrap
 * it.
 */
package com.selroria.mylubancommon.jobs;

import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.mylubancommon.events.FilterConditionEvent;

public abstract class FilterConditionJob extends ParamJob {

    public FilterConditionJob(Object param) {
        super(param);
    }

    protected abstract FilterConditionEvent.FilterResult filter(Object param) throws Throwable;

    protected FilterConditionEvent.FilterResult doFilter(Object param) throws Throwable {
        return filter(param);
    }

    @Override
    protected Object doExecute(Object eventArg) throws Throwable {
        return doFilter(eventArg);
    }
}
