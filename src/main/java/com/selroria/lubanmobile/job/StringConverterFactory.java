/*
 * A Retrofit converter factory that reads a whole response body as a String, used when a service
 * method declares String as its body type. For any other type it declines, so later factories such
 * as Gson handle it. The factory and its converter are each shared single instances.
 */
package com.selroria.lubanmobile.job;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class StringConverterFactory extends Converter.Factory {
    public static final StringConverterFactory instance = new StringConverterFactory();
    public static Converter.Factory getFactory() { return instance; }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(final Type type, final Annotation[] annotations, Retrofit retrofit) {
        if (type == String.class) {
            return StringBodyConverter.instance;
        }
        // Returning null tells Retrofit to try the next registered converter factory.
        return null;
    }

    public static class StringBodyConverter implements Converter<ResponseBody, String> {
        public static final StringBodyConverter instance = new StringBodyConverter();

        @Override
        public String convert(ResponseBody responseBody) throws IOException {
            return convertBody(responseBody);
        }

        public String convertBody(ResponseBody responseBody) throws IOException {
            return responseBody.string();
        }
    }
}
