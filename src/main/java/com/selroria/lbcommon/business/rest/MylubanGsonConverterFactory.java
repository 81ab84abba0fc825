/*
 * Retrofit converter factory for MlRestMethod that decodes each response body into an MlCommonRes
 * envelope and converts its data field to the service method's declared type; request bodies go
 * out as UTF-8 JSON through Gson. Non-numeric data is first parsed as a generic Object, written
 * back to JSON and read again as the target type. Integer, Long, Float and Double targets instead
 * read holder classes whose data field already has that boxed type.
 */
package com.selroria.lbcommon.business.rest;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.Buffer;

import retrofit2.Converter;
import retrofit2.Retrofit;

/*
* 通过重写Retrofit.responseBodyConverter接口，实现结果的解析， 内部结果通过Gson解包实现
*/
public class MylubanGsonConverterFactory extends Converter.Factory{

    /**
     * Single shared instance; it holds no state.
     */
    private static final MylubanGsonConverterFactory INSTANCE = new MylubanGsonConverterFactory();

    public static MylubanGsonConverterFactory create() {
        return INSTANCE;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Claims every response type, so each body is read as an MlCommonRes envelope.
        return new MylubanResponseConverter(type);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        TypeAdapter<?> adapter = new Gson().getAdapter(TypeToken.get(type));
        // Requests are encoded with a plain Gson adapter for the parameter type.
        return new GsonRequestBodyConverter<>(new Gson(), (TypeAdapter<Object>) adapter);
    }

    static class MylubanResponseConverter implements Converter<ResponseBody, MlCommonRes> {
        private Type type;

        public MylubanResponseConverter(Type t) {
            type = t;
        }

        @Override
        public MlCommonRes convert(ResponseBody value) throws IOException {
            Gson gson = new Gson();

            MlCommonRes mlCommonRes = new MlCommonRes();
            // Numeric targets go through the typed holders so that 5 stays an Integer rather than
            // Gson's default Double 5.0.
            if (isBasicNumberType(type)) {
                BasicNumRes basicNumRes = null;
                if (type == Integer.class) {
                    basicNumRes = new Gson().fromJson(value.string(), IntegerNumRes.class);
                    mlCommonRes.data = ((IntegerNumRes) basicNumRes).data;
                } else if (type == Long.class) {
                    basicNumRes = new Gson().fromJson(value.string(), LongNumRes.class);
                    mlCommonRes.data = ((LongNumRes) basicNumRes).data;
                } else if (type == Float.class) {
                    basicNumRes = new Gson().fromJson(value.string(), FloatNumRes.class);
                    mlCommonRes.data = ((FloatNumRes) basicNumRes).data;
                } else if (type == Double.class) {
                    basicNumRes = new Gson().fromJson(value.string(), DoubleNumRes.class);
                    mlCommonRes.data = ((DoubleNumRes) basicNumRes).data;
                }

                mlCommonRes.code = basicNumRes.code;
                mlCommonRes.msg = basicNumRes.msg;
            } else {

                // Without a typed holder, data arrives in Gson's generic form: maps, lists and
                // Doubles.
                mlCommonRes = new Gson().fromJson(value.string(), MlCommonRes.class);
                // Null, Boolean and String data are left as parsed.
                if (mlCommonRes.data != null && !(mlCommonRes.data instanceof Boolean) && !(mlCommonRes.data instanceof String)) {
                    JsonElement jsonElement = gson.toJsonTree(mlCommonRes.data);
                    boolean isJsonArray = jsonElement.isJsonArray();
                    String resultData;

                    // Array, primitive and object data are all turned back into JSON text and then
                    // read as the target type, e.g. data [1,2] held as [1.0,2.0] is re-read as the
                    // declared list type.
                    if (isJsonArray) {
                        JsonArray jsonArray = gson.toJsonTree(mlCommonRes.data).getAsJsonArray();
                        resultData = gson.toJson(jsonArray);
                    } else if (jsonElement.isJsonPrimitive()) {
                        resultData = gson.toJson(jsonElement);
                    } else {
                        JsonObject jsonobject = gson.toJsonTree(mlCommonRes.data).getAsJsonObject();
                        resultData = gson.toJson(jsonobject);
                    }

                    JsonReader jsonReader = new JsonReader(new StringReader(resultData));
                    // The reader is lenient, so this intermediate text is parsed with relaxed
                    // syntax rules.
                    jsonReader.setLenient(true);
                    mlCommonRes.data = gson.fromJson(jsonReader, type);
                }

            }

            return mlCommonRes;
        }

        private boolean isBasicNumberType(Type type) {
            return type == Integer.class || type == Long.class || type == Float.class || type == Double.class;
        }

        /**
         * Code and msg are shared by the holders; each holder's data field matches the JSON key
         * data directly.
         */
        static class BasicNumRes {
            public int code;
            public String msg;
        }

        static class IntegerNumRes extends BasicNumRes {
            public Integer data;
        }

        static class LongNumRes extends BasicNumRes {
            public Long data;
        }

        static class FloatNumRes extends BasicNumRes {
            public Float data;
        }

        static class DoubleNumRes extends BasicNumRes {
            public Double data;
        }
    }

    /**
     * Buffers the JSON in okio and hands the bytes to OkHttp as an application/json body in UTF-8.
     */
    static class GsonRequestBodyConverter<T> implements Converter<T, RequestBody> {
        private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");
        private static final Charset UTF_8 = Charset.forName("UTF-8");

        private final Gson gson;
        private final TypeAdapter<T> adapter;

        GsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
            this.gson = gson;
            this.adapter = adapter;
        }


        @Override
        public RequestBody convert(T value) throws IOException {
            Buffer buffer = new Buffer();
            Writer writer = new OutputStreamWriter(buffer.outputStream(), UTF_8);
            JsonWriter jsonWriter = gson.newJsonWriter(writer);
            adapter.write(jsonWriter, value);
            // Closing flushes the OutputStreamWriter into the buffer before the bytes are read.
            jsonWriter.close();
            return RequestBody.create(MEDIA_TYPE, buffer.readByteString());
        }
    }
}
