/*
 * Retrofit converter factory that decodes every response body into an MLCenterResponse envelope
 * and converts its result field to the type the service method declares; request bodies are
 * encoded as UTF-8 JSON with Gson. For non-numeric targets the body is parsed twice: first into
 * the envelope with result as a generic Object, then that Object is written back to JSON text and
 * read again as the target type. MLCenterRestMethod then copies the envelope's fields into its
 * RestResult.
 */
package com.selroria.lbcommon.business.rest;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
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
public class MLCenterGsonConverterFactory extends Converter.Factory{

    /**
     * One shared instance with no state; a new response converter is created on each
     * responseBodyConverter call.
     */
    private static final MLCenterGsonConverterFactory INSTANCE = new MLCenterGsonConverterFactory();

    public static MLCenterGsonConverterFactory create() {
        return INSTANCE;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Returned for every type, so this factory handles every response body and any converter
        // added after it is never used for responses.
        return new MLCenterResponseConverter(type);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        // Request bodies use a plain Gson adapter for the declared parameter type.
        TypeAdapter<?> adapter = new Gson().getAdapter(TypeToken.get(type));
        return new GsonRequestBodyConverter<>(new Gson(), (TypeAdapter<Object>) adapter);
    }

    static class MLCenterResponseConverter implements Converter<ResponseBody, MLCenterResponse> {
        private Type type;

        public MLCenterResponseConverter(Type t) {
            type = t;
        }

        /**
         * Numeric targets are read through typed holders so the value keeps its boxed type. Gson
         * would turn a number in an Object field into a Double, e.g. 5 into 5.0. This path reads
         * the number from the result field and does not read success.
         */
        @Override
        public MLCenterResponse convert(ResponseBody value) throws IOException {
            Gson gson = new Gson();

            MLCenterResponse mlCommproxy = new MLCenterResponse();
            if (isBasicNumberType(type)) {
                BasicNumRes basicNumRes = null;
                if (type == Integer.class) {
                    basicNumRes = new Gson().fromJson(value.string(), IntegerNumRes.class);
                    mlCommproxy.result = ((IntegerNumRes) basicNumRes).data;
                } else if (type == Long.class) {
                    basicNumRes = new Gson().fromJson(value.string(), LongNumRes.class);
                    mlCommproxy.result = ((LongNumRes) basicNumRes).data;
                } else if (type == Float.class) {
                    basicNumRes = new Gson().fromJson(value.string(), FloatNumRes.class);
                    mlCommproxy.result = ((FloatNumRes) basicNumRes).data;
                } else if (type == Double.class) {
                    basicNumRes = new Gson().fromJson(value.string(), DoubleNumRes.class);
                    mlCommproxy.result = ((DoubleNumRes) basicNumRes).data;
                }

                mlCommproxy.code = basicNumRes.code;
                mlCommproxy.msg = basicNumRes.msg;
            } else {

                // Gson reads result in generic form: objects as maps, arrays as lists, numbers as
                // Double.
                mlCommproxy = new Gson().fromJson(value.string(), MLCenterResponse.class);
                // A null, Boolean or String result is kept as parsed and not converted to the
                // target type.
                if (mlCommproxy.result != null && !(mlCommproxy.result instanceof Boolean) && !(mlCommproxy.result instanceof String)) {
                    JsonElement jsonElement = gson.toJsonTree(mlCommproxy.result);
                    boolean isJsonArray = jsonElement.isJsonArray();
                    String resultData;

                    // Arrays, primitives and objects are each written back to JSON text, e.g.
                    // {"id":3} read as a map holding 3.0 becomes {"id":3.0} before being read as
                    // the target class.
                    if (isJsonArray) {
                        JsonArray jsonArray = gson.toJsonTree(mlCommproxy.result).getAsJsonArray();
                        resultData = gson.toJson(jsonArray);
                    } else if (jsonElement.isJsonPrimitive()) {
                        resultData = gson.toJson(jsonElement);
                    } else {
                        JsonObject jsonobject = gson.toJsonTree(mlCommproxy.result).getAsJsonObject();
                        resultData = gson.toJson(jsonobject);
                    }

                    JsonReader jsonReader = new JsonReader(new StringReader(resultData));
                    // Lenient mode relaxes syntax checks on this re-serialised text before it is
                    // read as type.
                    jsonReader.setLenient(true);
                    mlCommproxy.result = gson.fromJson(jsonReader, type);
                }

            }

            return mlCommproxy;
        }

        /**
         * Only these four boxed classes match; Short, BigDecimal and other number types take the
         * generic path.
         */
        private boolean isBasicNumberType(Type type) {
            return type == Integer.class || type == Long.class || type == Float.class || type == Double.class;
        }

        /**
         * Fields shared by the typed holders; code and msg are copied into the envelope.
         */
        static class BasicNumRes {
            public int code;
            public String msg;
        }

        static class IntegerNumRes extends BasicNumRes {
            /**
             * Maps the JSON key result onto data, typed with the holder's boxed class.
             */
            @SerializedName("result")
            public Integer data;
        }

        static class LongNumRes extends BasicNumRes {
            @SerializedName("result")
            public Long data;
        }

        static class FloatNumRes extends BasicNumRes {
            @SerializedName("result")
            public Float data;
        }

        static class DoubleNumRes extends BasicNumRes {
            @SerializedName("result")
            public Double data;
        }
    }

    /**
     * Writes the value as JSON into an okio Buffer and wraps the bytes as an application/json body
     * in UTF-8.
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
            // Closing the JSON writer also closes and flushes the OutputStreamWriter; without it,
            // buffered characters would be missing from the body.
            jsonWriter.close();
            return RequestBody.create(MEDIA_TYPE, buffer.readByteString());
        }
    }
}
