/*
 * Forwards a future's completion to the Android main thread by posting it to a Handler on the
 * context's main looper, optionally after a delay. By default the delegate receives the result
 * there. Subclasses built with the protected constructor have no delegate and override
 * onMainThreadResult instead.
 */
package sk.drareto.commons.concurrent;

import android.content.Context;
import android.os.Handler;

/**
 * @deprecated Use BasicCompletableFuture.whenCompleteExternal
 * @see BasicCompletableFuture#whenCompleteExternal(BasicCompletableFuture.FutureCompletionHandler, java.util.concurrent.Executor)
 */
@Deprecated
public class MainThreadFutureHandlerWrapper<TYPE> implements BasicCompletableFuture.FutureCompletionHandler<TYPE>
{
    public final BasicCompletableFuture.FutureCompletionHandler<TYPE> delegate;
    public final Context ctx;

    /**
     * Milliseconds passed to postDelayed; 0 or less posts without delay.
     */
    private int delay;

    public MainThreadFutureHandlerWrapper(BasicCompletableFuture.FutureCompletionHandler<TYPE> delegate, Context ctx)
    {
        this.delegate = delegate;
        this.ctx = ctx;
        this.delay = 0;
    }

    protected MainThreadFutureHandlerWrapper(Context ctx)
    {
        this(null, ctx);
    }

    public void setDelay(int delay)
    {
        this.delay = delay;
    }

    protected void onMainThreadResult(TYPE result, Throwable throwable)
    {
        // With a null delegate this throws unless a subclass overrides it.
        delegate.onResult(result, throwable);
    }

    @Override
    public void onResult(TYPE data, Throwable throwable)
    {
        // A new Handler per result; the delay read here, at completion time, is the one used.
        final Handler hnd = new Handler(ctx.getMainLooper());
        final HandlerCallback callback = new HandlerCallback(data, throwable);
        if (delay > 0)
        {
            hnd.postDelayed(callback, delay);
        }
        else
        {
            hnd.post(callback);
        }
    }

    private class HandlerCallback implements Runnable
    {
        public final TYPE result;
        public final Throwable error;

        public HandlerCallback(TYPE data, Throwable ex)
        {
            this.result = data;
            this.error = ex;
        }

        @Override
        public void run()
        {
            onMainThreadResult(this.result, this.error);
        }
    }
}
