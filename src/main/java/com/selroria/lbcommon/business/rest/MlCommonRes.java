/*
 * Response envelope that MylubanGsonConverterFactory decodes and MlRestMethod unpacks; code 1
 * means success.
 */
package com.selroria.lbcommon.business.rest;

/**
 * 公共返回结果
 */
public class MlCommonRes {
    public int code;
    public String msg;
    public Object data;
}
