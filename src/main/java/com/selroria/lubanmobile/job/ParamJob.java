/*
 * Runs doExecute with the object given at construction and posts a non-null result to an EventBus:
 * the one set with setEventBus, or else the default bus. Each instance is high priority and tagged
 * with a fresh random UUID, so cancelling by tag, including the base class's force-cancel timer,
 * reaches only this job.
 */
package com.selroria.lubanmobile.job;

import com.selroria.lubanmobile.entity.JobPriority;
import com.selroria.lubanmobile.util.Logger;

import de.greenrobot.event.EventBus;

import java.util.Set;
import java.util.UUID;

public abstract class ParamJob<Result> extends AsyncJob<Result> {
    private Object param;
    private EventBus eventBus;

    public ParamJob(final Object param) {
        super(JobPriority.HIGH, UUID.randomUUID().toString());
        this.param = param;
    }

    public String getTag() {
        final Set<String> tags = super.getTags();
        final int tagNums = tags.size();
        // Returns the first tag, which for this class is the UUID, or an empty string when there
        // is none.
        return tagNums > 0 ? tags.iterator().next() : "";
    }

    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    protected Result onExecute() throws Throwable {
        return doExecute(param);
    }

    /**
     * @Discription: 处理执行结果
     */
    @Override
    protected void onPostExecuteNotCancelled(final Result result) {
        if (null == result) {
            Logger.error(
                    TAG,
                    getClass().getSimpleName()
                            + " onPostExecuteNotCancelled result is null");
            // A null result is logged and not posted, so subscribers never receive null.
            return;
        }

        if (null != eventBus) {
            eventBus.post(result);
        } else {
            EventBus.getDefault().post(result);
        }
    }

    protected abstract Result doExecute(Object param) throws Throwable;
}
