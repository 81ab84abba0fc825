/*
 * Response envelope that MLCenterGsonConverterFactory decodes and MLCenterRestMethod unpacks.
 */
package com.selroria.lbcommon.business.rest;

/**
 * 服务返回结果基本结构
 */
public class MLCenterResponse {
    public int code;
    public String msg;
    public boolean success;
    public Object result;// ArrayList或者{}
}
