/*
 * Hands out up to parallelism Permits at a time, in request order, to callers on the thread that
 * built the gate, and queues other requests up to capacity. acquire answers at once with REVOKED
 * or FULL, or queues the request and runs drain, which grants from the head while slots remain and
 * revokes dead heads. Permit.close and the gate's close may be called from any thread; both route
 * their work through dispatch onto the owner executor, and the steps that touch running or waiting
 * check the owner thread.
 */
package st.clest.interaction;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Owner-thread gate that maintains one ordered liveness-filtered queue
 * around a bounded set of advisory execution permits.
 * <p>
 * Capacity limits queued entries. When a waiter's
 * liveness predicate reports false, it completes with {@link Status#REVOKED}.
 * </p>
 */
public final class ExecutionGate implements AutoCloseable {
	public enum Status {
		GRANTED,
		REVOKED,
		FULL
	}

	/**
	 * Owns at most one active execution slot and releases it only on the gate's
	 * owner loop. Closing early never increases the gate capacity.
	 */
	public final class Permit implements AutoCloseable {
		/**
		 * Volatile because current() may be read from any thread; it is set only by release on the
		 * owner thread.
		 */
		private volatile boolean released;

		private Permit() {
		}

		public boolean current() {
			return !released && !closed;
		}

		@Override
		public void close() {
			// Runs release directly on the owner thread and otherwise posts it to the owner
			// executor; repeated closes release only once because release checks released.
			dispatch(() -> release(this));
		}
	}

	public static final class Acquisition {
		public final Status status;
		public final Permit permit;

		private Acquisition(Status status, Permit permit) {
			this.status = status;
			this.permit = permit;
		}
	}

	private static final class Request {
		final BooleanSupplier live;
		final Consumer<Acquisition> reply;

		Request(BooleanSupplier live, Consumer<Acquisition> reply) {
			this.live = live;
			this.reply = reply;
		}
	}

	private final Executor owner;
	private final Thread ownerThread = Thread.currentThread();
	private final int parallelism;
	private final int capacity;
	private final ArrayDeque<Request> waiting = new ArrayDeque<>();
	/**
	 * Volatile because close may run on any thread and Permit.current reads it without a lock.
	 */
	private volatile boolean closed;
	private boolean draining;
	private int running;

	/**
	 * @param parallelism maximum simultaneous permits
	 * @param capacity maximum queued waiters
	 */
	public ExecutionGate(Executor owner, int parallelism, int capacity) {
		this.owner = Objects.requireNonNull(owner);
		if (parallelism <= 0 || capacity < 0)
			throw new IllegalArgumentException("resource capacity");
		this.parallelism = parallelism;
		this.capacity = capacity;
	}

	public void acquire(BooleanSupplier live, Consumer<Acquisition> reply) {
		checkOwner();
		Request request = new Request(Objects.requireNonNull(live),
				Objects.requireNonNull(reply));
		if (closed || !live(request)) {
			deliver(request, Status.REVOKED, null);
			return;
		}
		// A request may bypass capacity only when a slot is free and nobody is queued; with
		// parallelism 1 and capacity 0, the first acquire is queued and granted at once, and a
		// second acquire made while it runs gets FULL.
		if (running < parallelism && waiting.isEmpty() || waiting.size() < capacity) {
			waiting.addLast(request);
			drain();
			return;
		}
		deliver(request, Status.FULL, null);
	}

	public int inUse() {
		checkOwner();
		return running;
	}

	public int queued() {
		checkOwner();
		return waiting.size();
	}

	private void checkOwner() {
		if (Thread.currentThread() != ownerThread)
			throw new IllegalStateException("incorrect resource owner");
	}

	private boolean live(Request request) {
		try {
			return request.live.getAsBoolean();
		} catch (RuntimeException _) {
			return false;
		}
	}

	private void dispatch(Runnable action) {
		if (Thread.currentThread() == ownerThread) {
			action.run();
			return;
		}
		try {
			owner.execute(action);
		} catch (RejectedExecutionException _) {
		}
	}

	private void release(Permit permit) {
		checkOwner();
		if (permit.released)
			return;
		permit.released = true;
		--running;
		drain();
	}

	private void deliver(Request request, Status status, Permit permit) {
		try {
			request.reply.accept(new Acquisition(status, permit));
		} catch (RuntimeException _) {
			// A throwing reply hands the slot back; because drain is already running, release only
			// lowers running, and the outer drain loop then grants the freed slot to the next
			// request.
			if (permit != null)
				permit.close();
		}
	}

	private void drain() {
		checkOwner();
		if (draining)
			return;
		draining = true;
		try {
			while (!waiting.isEmpty()) {
				Request head = waiting.peekFirst();
				if (closed || !live(head)) {
					waiting.removeFirst();
					deliver(head, Status.REVOKED, null);
					continue;
				}
				// A live head that cannot be granted blocks every later request, which keeps
				// grants in arrival order.
				if (running >= parallelism)
					return;
				waiting.removeFirst();
				++running;
				deliver(head, Status.GRANTED, new Permit());
			}
		} finally {
			draining = false;
		}
	}

	@Override
	public void close() {
		// Set before dispatching, so every Permit reports not current at once; drain then revokes
		// all queued requests, while already granted permits keep their slots until closed.
		closed = true;
		dispatch(this::drain);
	}
}
