/*
 * Exercises BasicCompletableFuture across threads: single completion, errors, cancellation, timed
 * waits and completion handlers. A cached pool supplies the threads that block in get or complete
 * the future. Every wait across threads is bounded to two seconds, so a lost wake-up fails the
 * test instead of hanging it.
 */
package sk.drareto.commons.concurrent;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Test;

public class BasicCompletableFutureTest {
    /**
     * A cached pool creates threads on demand, so each blocking get has its own thread;
     * shutdownNow after each test interrupts any thread still waiting.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();

    @After
    public void stopPool() {
        pool.shutdownNow();
    }

    @Test
    public void completesOnlyOnceAndStaysReadable() throws Exception {
        BasicCompletableFuture<String> f = new BasicCompletableFuture<>();
        // Submitted before complete, so this get can block and must be woken by the completion.
        Future<String> blocked = pool.submit(() -> f.get());
        f.complete("a");
        assertEquals("a", blocked.get(2, SECONDS));
        assertTrue(f.isDone());
        try {
            // A second complete is refused with IllegalStateException, not allowed to replace the
            // value.
            f.complete("b");
            fail("second complete accepted");
        } catch (IllegalStateException expected) {
        }
        // the refused complete must not leave the future locked for other threads
        assertEquals("a", pool.submit(() -> f.get()).get(2, SECONDS));
    }

    @Test
    public void errorsAndCancellation() throws Exception {
        Exception boom = new Exception("boom");
        BasicCompletableFuture<String> both = new BasicCompletableFuture<>();
        // When complete is given both a value and an error, the error wins: get throws it wrapped,
        // not the value.
        both.complete("value", boom);
        // The same check runs on a failed future built by the factory method.
        for (BasicCompletableFuture<String> f : Arrays.asList(both, BasicCompletableFuture.<String>failedFuture(boom))) {
            try {
                f.get();
                fail("error not thrown");
            } catch (ExecutionException e) {
                // assertSame shows that the very exception instance is kept as the cause.
                assertSame(boom, e.getCause());
            }
        }
        for (BasicCompletableFuture<String> done : Arrays.asList(BasicCompletableFuture.completedFuture("a"),
                BasicCompletableFuture.<String>failedFuture(boom))) {
            // Cancelling a future that already has a value or an error still returns true and
            // replaces that outcome.
            assertTrue(done.cancel(false));
            try {
                done.get();
                fail("cancel lost to the outcome");
            } catch (CancellationException expected) {
            }
        }
        BasicCompletableFuture<String> pending = new BasicCompletableFuture<>();
        List<String> handled = new ArrayList<>();
        pending.whenComplete((r, e) -> handled.add(r));
        Future<String> blocked = pool.submit(() -> pending.get());
        pending.cancel(true);
        try {
            // The pooled get ends in CancellationException, which the pool's Future wraps as the
            // cause of an ExecutionException.
            blocked.get(2, SECONDS);
            fail("blocked get not woken by cancel");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof CancellationException);
        }
        assertTrue(pending.isCancelled());
        // The handler registered before cancel never ran, so cancellation calls no whenComplete
        // handler.
        assertTrue(handled.isEmpty());
    }

    @Test
    public void timedGetTimesOut() throws Exception {
        BasicCompletableFuture<String> f = new BasicCompletableFuture<>();
        try {
            // Nothing completes f, so the 20 ms wait runs out.
            f.get(20, MILLISECONDS);
            fail("no timeout");
        } catch (TimeoutException expected) {
        }
        // the timed-out get released the lock: another thread can complete it
        pool.submit(() -> f.complete("a")).get(2, SECONDS);
        // f is already complete, so this timed get returns at once.
        assertEquals("a", f.get(20, MILLISECONDS));
    }

    @Test
    public void handlersRunOnCompletion() {
        BasicCompletableFuture<String> f = new BasicCompletableFuture<>();
        List<String> seen = new ArrayList<>();
        // A plain list serves as the executor: whenCompleteExternal hands its task to add, and the
        // test runs that task by hand.
        List<Runnable> executor = new ArrayList<>();
        f.whenComplete((r, e) -> seen.add("queued " + r));
        f.whenCompleteExternal((r, e) -> seen.add("external " + r), executor::add);
        assertTrue(seen.isEmpty());
        f.complete("a");
        // Only the queued handler ran, in the completing call itself; the external one is still
        // waiting in the list.
        assertEquals(Arrays.asList("queued a"), seen);
        assertEquals(1, executor.size());
        executor.get(0).run();
        // Registered after completion, this handler runs at once in the calling thread.
        f.whenComplete((r, e) -> seen.add("late " + r));
        assertEquals(Arrays.asList("queued a", "external a", "late a"), seen);
        Exception boom = new Exception();
        // For a failed future the handler gets the error as its second argument.
        BasicCompletableFuture.<String>failedFuture(boom).whenComplete((r, e) -> assertSame(boom, e));
    }

    @Test
    public void handlerQueuedAsTheFutureCompletesStillRuns() {
        List<String> seen = new ArrayList<>();
        // the first isDone call completes the future, as another thread could right after a check
        BasicCompletableFuture<String> f = new BasicCompletableFuture<String>() {
            @Override
            public boolean isDone() {
                boolean done = super.isDone();
                if (!done) {
                    complete("a");
                }
                return done;
            }
        };
        // Whichever isDone call comes first, inside whenComplete or on the next line, completes
        // the future during the check; seen holding a exactly once shows the handler is neither
        // lost nor run twice in that window.
        f.whenComplete((r, e) -> seen.add(r));
        f.isDone();
        assertEquals(Arrays.asList("a"), seen);
    }
}
