/*
 * A one-shot future that a producer completes with a value or an error, or that anyone may cancel,
 * while consumers block in get or register callbacks. A read-write lock guards the state fields,
 * and the write lock also owns the condition that get waits on. complete may be called once.
 * Callbacks queued by whenComplete run on the completing thread after the lock is released, and
 * callbacks added after completion run at once on the caller's thread. whenCompleteExternal hands
 * callbacks to an Executor instead.
 */
package sk.drareto.commons.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BasicCompletableFuture<TYPE> implements Future<TYPE>
{
    /**
     * Signalled by complete and cancel; it belongs to the write lock, so it is only awaited while
     * holding writeLock.
     */
    private final Condition finish_condition;

    /**
     * Callbacks registered before completion, guarded by writeLock until finished is set.
     */
    private final List<FutureCompletionHandler<TYPE>> sync_waiting;
    private final Lock readLock;
    private final Lock writeLock;

    /**
     * Kept apart from finished, so a cancelled future can still be completed, but get then reports
     * cancellation.
     */
    private boolean cancel;
    private boolean finished;

    private Throwable error;
    private TYPE result;

    public BasicCompletableFuture()
    {
        final ReadWriteLock lock = new ReentrantReadWriteLock();
        readLock = lock.readLock();
        writeLock = lock.writeLock();

        finish_condition = writeLock.newCondition();
        sync_waiting = new ArrayList<>();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning)
    {
        // Always reports success and ignores mayInterruptIfRunning; it only sets the flag and
        // wakes waiters, leaving isDone false and queued whenComplete callbacks unrun.
        writeLock.lock();
        this.cancel = true;
        finish_condition.signalAll();
        writeLock.unlock();
        return true;
    }

    @Override
    public boolean isCancelled()
    {
        readLock.lock();
        final boolean cancel = this.cancel;
        readLock.unlock();
        return cancel;
    }

    @Override
    public boolean isDone()
    {
        readLock.lock();
        final boolean finished = this.finished;
        readLock.unlock();
        return finished;
    }

    @Override
    public TYPE get() throws ExecutionException, InterruptedException
    {
        // The write lock is needed because the condition can only be awaited under its owning
        // lock; the loop re-checks after spurious wakeups.
        writeLock.lock();
        while (!finished && !cancel)
        {
            try
            {
                finish_condition.await();
            }
            catch (InterruptedException e)
            {
                // await re-acquires the lock before throwing, so it must be released before
                // rethrowing.
                writeLock.unlock();
                throw e;
            }
        }
        writeLock.unlock();
        return evaluate();
    }

    @Override
    public TYPE get(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException
    {
        writeLock.lock();
        while (!finished && !cancel)
        {
            try
            {
                // Each pass of the loop waits up to the full timeout again; a false return means
                // no signal arrived in time.
                if (!finish_condition.await(timeout, unit))
                {
                    throw new TimeoutException();
                }
            }
            catch (InterruptedException | TimeoutException e)
            {
                // The TimeoutException thrown just above lands here too, only so the lock is
                // released before it propagates.
                writeLock.unlock();
                throw e;
            }
        }
        writeLock.unlock();
        return evaluate();
    }

    private TYPE evaluate() throws ExecutionException
    {
        readLock.lock();
        // Cancellation wins over both outcomes; then a non-null error is wrapped in
        // ExecutionException; otherwise the stored result, possibly null, is returned.
        if (cancel)
        {
            readLock.unlock();
            throw new CancellationException("Operation cancelled");
        }
        final Throwable error = this.error;
        if (error != null)
        {
            readLock.unlock();
            throw new ExecutionException(error);
        }
        final TYPE result = this.result;
        readLock.unlock();
        return result;
    }

    public void complete(TYPE value)
    {
        // A null error marks success, so complete(null) finishes with a null result.
        complete(value, null);
    }

    public void completeExceptionally(Throwable ex)
    {
        // Only a non-null error marks failure, so a null ex records a success with a null result.
        complete(null, ex);
    }

    protected void complete(TYPE value, Throwable error)
    {
        writeLock.lock();
        if (this.finished)
        {
            // Cannot set this future twice...
            writeLock.unlock();
            // A second completion of either kind throws IllegalStateException and keeps the first
            // outcome.
            throw new IllegalStateException();
        }
        this.result = value;
        this.error = error;
        this.finished = true;
        this.finish_condition.signalAll();
        writeLock.unlock();

        // Handlers run after the unlock, so a slow handler does not hold up other threads calling
        // get or isDone. whenComplete queues nothing once finished is set, so the list no longer
        // changes here.
        for (FutureCompletionHandler<TYPE> sync_handler : this.sync_waiting)
        {
            // Handlers run in registration order; one that throws stops the rest and the exception
            // reaches complete's caller.
            sync_handler.onResult(value, error);
        }
    }

    public void whenComplete(FutureCompletionHandler<TYPE> callback)
    {
        // Checked and queued under the lock, so complete cannot finish in between; once finished,
        // result and error no longer change.
        writeLock.lock();
        if (this.finished)
        {
            writeLock.unlock();
            // Runs on the caller's thread, outside the lock.
            callback.onResult(result, error);
        }
        else
        {
            sync_waiting.add(callback);
            writeLock.unlock();
        }
    }

    public void whenCompleteExternal(FutureCompletionHandler<TYPE> callback, Executor executor)
    {
        // The wrapper's onResult only submits a task to executor, so callback never runs on the
        // completing thread.
        whenComplete(new ExternalFutureCompletionHandlerWrapper<>(callback, executor));
    }

    public Runnable createFutureAwaitTask(FutureCompletionHandler<TYPE> callback)
    {
        // The returned task blocks in get while running; see FutureCompletionAwaitTask.
        return new FutureCompletionAwaitTask(callback);
    }

    public Runnable createFutureAwaitTask(FutureCompletionHandler<TYPE> callback, long timeout, TimeUnit unit)
    {
        return new FutureCompletionAwaitTask(callback, timeout, unit);
    }

    /**
     * Please prefer whenCompleteExternal as this implementation adds another task wrapper layer that blocks
     * an executor task until the future completes.
     *
     * @deprecated Use whenCompleteExternal instead.
     * @param callback the callback
     * @param executor executor
     * @param period wait timeout, 0 waits without limit
     * @param unit unit of the wait timeout
     */
    @Deprecated
    public void whenCompleteAsync(FutureCompletionHandler<TYPE> callback, Executor executor, long period, TimeUnit unit)
    {
        executor.execute(createFutureAwaitTask(callback, period, unit));
    }

    /**
     * Please prefer whenCompleteExternal as this implementation adds another task wrapper layer that blocks
     * an executor task until the future completes.
     *
     * @deprecated Use whenCompleteExternal instead.
     * @param callback the callback
     * @param executor executor
     */
    @Deprecated
    public void whenCompleteAsync(FutureCompletionHandler<TYPE> callback, Executor executor)
    {
        executor.execute(createFutureAwaitTask(callback));
    }

    public static <TYPE> BasicCompletableFuture<TYPE> completedFuture(TYPE value)
    {
        // Already finished when returned, so whenComplete on it runs callbacks at once.
        final BasicCompletableFuture<TYPE> result = new BasicCompletableFuture<>();
        result.complete(value);
        return result;
    }

    public static <TYPE> BasicCompletableFuture<TYPE> failedFuture(Throwable error)
    {
        final BasicCompletableFuture<TYPE> result = new BasicCompletableFuture<>();
        result.completeExceptionally(error);
        return result;
    }

    @FunctionalInterface
    public interface FutureCompletionHandler<TYPE>
    {
        void onResult(TYPE result, Throwable throwable);
    }

    /**
     * @see BasicCompletableFuture#createFutureAwaitTask(FutureCompletionHandler)
     * @see BasicCompletableFuture#createFutureAwaitTask(FutureCompletionHandler, long, TimeUnit)
     */
    protected class FutureCompletionAwaitTask implements Runnable
    {
        /**
         * 0 means wait without limit; the one-argument constructor then leaves unit null, and it
         * goes unused.
         */
        public final long timeout;
        public final TimeUnit unit;
        public final FutureCompletionHandler<TYPE> callback;

        public FutureCompletionAwaitTask(FutureCompletionHandler<TYPE> callback, long timeout, TimeUnit unit)
        {
            this.timeout = timeout;
            this.unit = unit;
            this.callback = callback;
        }

        public FutureCompletionAwaitTask(FutureCompletionHandler<TYPE> callback)
        {
            this(callback, 0, null);
        }

        @Override
        public void run()
        {
            try
            {
                final TYPE result;
                // Example: createFutureAwaitTask(cb) sets timeout 0, so the unbounded get is used.
                if (timeout == 0)
                {
                    result = get();
                }
                else
                {
                    result = get(timeout, unit);
                }

                callback.onResult(result, null);
            }
            catch (Exception ex)
            {
                // Any failure reaches the callback as the exception from get: ExecutionException
                // wrapping the producer's error, CancellationException, TimeoutException or
                // InterruptedException.
                callback.onResult(null, ex);
            }
        }
    }

    protected static class ExternalFutureCompletionHandlerWrapper<TYPE> implements FutureCompletionHandler<TYPE>
    {
        public final FutureCompletionHandler<TYPE> delegate;
        public final Executor executor;

        public ExternalFutureCompletionHandlerWrapper(FutureCompletionHandler<TYPE> callback, Executor executor)
        {
            this.delegate = callback;
            this.executor = executor;
        }

        @Override
        public void onResult(TYPE result, Throwable throwable)
        {
            // The result and error of this completion are captured in the task the executor will
            // run.
            final ExecutorFutureCallback task = new ExecutorFutureCallback(result, throwable);
            executor.execute(task);
        }

        private class ExecutorFutureCallback implements Runnable
        {
            private final TYPE result;
            private final Throwable error;

            public ExecutorFutureCallback(TYPE result, Throwable error)
            {
                this.result = result;
                this.error = error;
            }

            @Override
            public void run()
            {
                delegate.onResult(this.result, this.error);
            }
        }
    }
}
