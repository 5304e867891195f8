/*
 * Runs a Callable as a Runnable and reports its outcome through its own BasicCompletableFuture,
 * which callers fetch with getCompleteFuture.
 */
package sk.drareto.commons.concurrent;

import java.util.concurrent.Callable;

public class CallableTaskWrapper<TYPE> implements Runnable
{
    private final BasicCompletableFuture<TYPE> completeFuture;
    private final Callable<TYPE> delegate;

    public CallableTaskWrapper(Callable<TYPE> delegate)
    {
        this.completeFuture = new BasicCompletableFuture<>();
        this.delegate = delegate;
    }

    public BasicCompletableFuture<TYPE> getCompleteFuture()
    {
        return completeFuture;
    }

    @Override
    public void run()
    {
        try
        {
            final TYPE result = delegate.call();
            completeFuture.complete(result);
        }
        catch (Throwable e)
        {
            // Throwable is caught, so Errors also end up as a failed future rather than escaping
            // run.
            completeFuture.completeExceptionally(e);
        }
    }
}
