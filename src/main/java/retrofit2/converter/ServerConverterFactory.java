package retrofit2.converter;

import com.zenrovik.ads.internal.model.JsonDeserializable;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Reads JsonDeserializable response types through ServerResponseBodyConverter. Other types, such
 * as the ResponseBody of a download, are left to Retrofit's built-in converters.
 */
public class ServerConverterFactory extends Converter.Factory {

    public static ServerConverterFactory create() {
        return new ServerConverterFactory();
    }

    private ServerConverterFactory() {
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        Class<?> rawType = getRawType(type);
        if (JsonDeserializable.class.isAssignableFrom(rawType)) {
            return new ServerResponseBodyConverter<>(rawType, type);
        }
        return null;
    }
}
