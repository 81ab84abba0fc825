/*
 * Turns a file path into HTML text for an AnalyzeDocResult. doExecute forwards the job argument to
 * analyzeDoc, which reads only paths ending in "txt", in any letter case, through
 * TextFileReader.readAsHtml.
 */
package com.selroria.mylubancommon.jobs;

import android.text.TextUtils;

import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.mylubancommon.events.AnalyzeDocEvent;
import com.selroria.mylubancommon.text.TextFileReader;

/**
 * 解析txt文档
 * @see com.selroria.mylubancommon.events.AnalyzeDocEvent
 */

public class AnalyzeTxtDocJob extends ParamJob {
    public AnalyzeTxtDocJob(Object param) {
        super(param);
    }

    protected AnalyzeDocEvent.AnalyzeDocResult analyzeDoc(Object param) throws Throwable {
        AnalyzeDocEvent.AnalyzeDocResult result = new AnalyzeDocEvent.AnalyzeDocResult();

        // The job argument must be a String, or this cast throws. A null or empty path, a path
        // without the "txt" suffix, or empty HTML all leave isSucc at its default.
        String filePath = (String) param;
        if (!TextUtils.isEmpty(filePath)) {
            String htmlStr = "";
            if (filePath.toLowerCase().endsWith("txt")) {
                htmlStr = TextFileReader.readAsHtml(filePath);
                if (!TextUtils.isEmpty(htmlStr)) {
                    result.isSucc = true;
                    result.htmlStr = htmlStr;
                }
            }
        }

        return result;
    }

    @Override
    protected Object doExecute(Object eventArg) throws Throwable {
        return analyzeDoc(eventArg);
    }

}
