/*
 * Wraps a Callable so that each subscriber hears the outcome on the calling thread before call
 * returns or rethrows. On failure subscribers get a null result and the exception, which is then
 * rethrown; on success they get the result and a null error.
 */
package sk.drareto.commons.concurrent;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class SyncCallbackWrapper<TYPE> implements Callable<TYPE>
{
    public final Callable<TYPE> delegate;
    private final List<BasicCompletableFuture.FutureCompletionHandler<TYPE>> subscribers;

    public SyncCallbackWrapper(Callable<TYPE> delegate)
    {
        this.delegate = delegate;
        this.subscribers = new LinkedList<>();
    }

    public void addSubscriber(BasicCompletableFuture.FutureCompletionHandler<TYPE> subscriber)
    {
        this.subscribers.add(subscriber);
    }

    @Override
    public TYPE call() throws Exception
    {
        final TYPE result;
        try
        {
            result = delegate.call();
        }
        catch (Exception ex)
        {
            // Only Exceptions are caught, so an Error from the delegate reaches no subscriber.
            for (BasicCompletableFuture.FutureCompletionHandler<TYPE> subscr : subscribers)
            {
                subscr.onResult(null, ex);
            }
            throw ex;
        }
        // Outside the try, so a subscriber that throws does not make the others hear of an error too.
        for (BasicCompletableFuture.FutureCompletionHandler<TYPE> subscr : subscribers)
        {
            subscr.onResult(result, null);
        }
        return result;
    }
}
