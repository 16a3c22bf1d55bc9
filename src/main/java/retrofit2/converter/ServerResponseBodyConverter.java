/*
 * Retrofit converter that makes a fresh instance of tClass and has it parse the whole response
 * body as a string through JsonDeserializable.deserialize, passing the target type.
 */
package retrofit2.converter;

import com.zenrovik.ads.internal.ClassUtils;
import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.model.JsonDeserializable;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;

class ServerResponseBodyConverter<T> implements Converter<ResponseBody, T> {

    private final Type type;

    private final Class<T> tClass;

    ServerResponseBodyConverter(Class<T> tClass, Type type) {
        this.tClass = tClass;
        this.type = type;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        T parser = null;
        // A null tClass or a type that is not JsonDeserializable yields null rather than an error.
        if (tClass != null && JsonDeserializable.class.isAssignableFrom(tClass)) {
            parser = ClassUtils.newInstance(tClass);
            if (parser != null) {
                try {
                    // Reads the entire body into memory; a body can be consumed only once.
                    String json = value.string();
                    ((JsonDeserializable) parser).deserialize(json, type);
                } catch (Exception e) {
                    // Read failures propagate to Retrofit, while parse errors are only logged and
                    // the instance is still returned.
                    if (e instanceof IOException) {
                        throw (IOException) e;
                    } else {
                        Log.printStackTrace(e);
                    }
                }
            }
        }
        return parser;
    }
}
