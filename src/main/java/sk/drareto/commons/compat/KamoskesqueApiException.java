/*
 * Turns failed Retrofit responses into a checked exception that carries the server's error object.
 * The error body is parsed with Gson into the caller-given KamoskesqueRestObject class, and that
 * object's getError text becomes the exception message. The same converter serves both fromError
 * and RetrofitResponseFuture, which uses it as a ResponseErrorExtractor.
 */
package sk.drareto.commons.compat;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Response;

import sk.drareto.commons.net.RetrofitResponseFuture;

public class KamoskesqueApiException extends Exception
{
    public final KamoskesqueRestObject response;

    public KamoskesqueApiException(KamoskesqueRestObject response)
    {
        // The message is read from response, so a null response object fails here.
        super(response.getError());
        this.response = response;
    }

    public KamoskesqueApiException(KamoskesqueRestObject response, Throwable throwable)
    {
        super(response.getError(), throwable);
        this.response = response;
    }

    public static <TYPE extends KamoskesqueRestObject> KamoskesqueApiException fromError(Response<? extends TYPE> resp,
                                                                                         Class<TYPE> cls)
    {
        final KamoskesqueExceptionConverter conv = new KamoskesqueExceptionConverter(cls);
        try
        {
            return conv.convert(resp);
        }
        catch (IOException ex)
        {
            // An unreadable error body is rethrown unchecked, so callers of fromError never see an
            // IOException.
            throw new RuntimeException("Exception conversion failed", ex);
        }
    }

    public static String getUserErrorMessage(Context context, Throwable error, int msg_id, int default_id)
    {
        // msg_id is chosen only for this exception type, otherwise default_id; either string
        // resource gets error's message as its format argument, so error must not be null.
        int lookup_id = default_id;
        if (error instanceof KamoskesqueApiException)
        {
            lookup_id = msg_id;
        }
        return context.getString(lookup_id, error.getMessage());
    }

    public static RetrofitResponseFuture.ResponseErrorExtractor errorExtractor(Class<? extends KamoskesqueRestObject> obj_type)
    {
        return new KamoskesqueExceptionConverter(obj_type);
    }

    public static class KamoskesqueExceptionConverter implements Converter<Response<?>, KamoskesqueApiException>,
            RetrofitResponseFuture.ResponseErrorExtractor
    {
        private final Class<? extends KamoskesqueRestObject> objectClass;

        public KamoskesqueExceptionConverter(Class<? extends KamoskesqueRestObject> cls)
        {
            this.objectClass = cls;
        }

        @Override
        public KamoskesqueApiException convert(Response<?> value) throws IOException
        {
            // Only error responses carry an errorBody, so a successful response is rejected with
            // IllegalArgumentException.
            if (value.isSuccessful())
            {
                throw new IllegalArgumentException("Wtf dude...");
            }
            ResponseBody errBody = value.errorBody();
            // The error body JSON is read into objectClass, so the server's error fields must
            // match that class.
            KamoskesqueRestObject obj = new Gson().fromJson(errBody.charStream(), objectClass);
            return new KamoskesqueApiException(obj);
        }

        @Override
        public Throwable extract(Response<?> value) throws IOException
        {
            return convert(value);
        }
    }
}
