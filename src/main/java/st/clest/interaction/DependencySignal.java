/*
 * Collects callbacks that wait on one outcome, up to a fixed count, on the thread that built the
 * signal, and answers each one with READY, FAILED, CANCELLED or FULL. subscribe answers at once
 * when the caller is no longer live, the outcome is already known or the queue is full; otherwise
 * it queues the caller in arrival order. ready or fail records the first outcome, and close forces
 * CANCELLED. Each of these then runs invalidate, which answers dead entries with CANCELLED and
 * live ones with the outcome, or keeps live ones queued while there is no outcome yet.
 */
package st.clest.interaction;

import java.util.ArrayDeque;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Settles a bounded, ordered set of callers waiting on one async fact.
 * Closure and synchronous settlement replays retain owner-thread edges.
 */
public final class DependencySignal {
	/**
	 * Bound to the constructing thread; every method except the constructor checks it and throws
	 * on any other thread.
	 */
	private final Thread owner = Thread.currentThread();
	private final ArrayDeque<Waiting> waiting = new ArrayDeque<>();
	private final int capacity;
	/**
	 * Set while invalidate runs, so a reply that calls ready, fail, close or invalidate starts no
	 * nested drain; an outcome set that way is picked up by the outer loop's settled check, which
	 * then drains everything left.
	 */
	private boolean draining;
	private Result settled;

	public enum Result {
		READY,
		FAILED,
		CANCELLED,
		FULL
	}

	private static final class Waiting {
		final BooleanSupplier live;
		final Consumer<Result> reply;

		Waiting(BooleanSupplier live, Consumer<Result> reply) {
			this.live = live;
			this.reply = reply;
		}
	}

	public DependencySignal(int capacity) {
		if (capacity <= 0)
			throw new IllegalArgumentException("dependency capacity");
		this.capacity = capacity;
	}

	private void checkOwner() {
		if (Thread.currentThread() != owner)
			throw new IllegalStateException("incorrect dependency owner");
	}

	/**
	 * A liveness predicate that throws counts as not live, so its caller is answered with
	 * CANCELLED.
	 */
	private boolean live(Waiting waiting) {
		try {
			return waiting.live.getAsBoolean();
		} catch (RuntimeException _) {
			return false;
		}
	}

	/**
	 * Exceptions from a reply are swallowed, so one failing callback cannot stop the remaining
	 * entries from being answered during a drain.
	 */
	private void reply(Waiting waiting, Result result) {
		try {
			waiting.reply.accept(result);
		} catch (RuntimeException _) {
		}
	}

	public void subscribe(BooleanSupplier live, Consumer<Result> reply) {
		checkOwner();
		Waiting waiting = new Waiting(live, reply);
		if (!live(waiting)) {
			reply(waiting, Result.CANCELLED);
			return;
		}
		Result settled = this.settled;
		if (settled != null) {
			reply(waiting, settled);
			return;
		}
		// With capacity 2 and two entries queued, a third live subscriber gets FULL; space is
		// freed only when invalidate removes entries.
		if (this.waiting.size() >= capacity) {
			reply(waiting, Result.FULL);
			return;
		}
		this.waiting.addLast(waiting);
	}

	public void ready() {
		settle(Result.READY);
	}

	public void fail() {
		settle(Result.FAILED);
	}

	private void settle(Result result) {
		checkOwner();
		// Only the first ready or fail counts; later calls do nothing.
		if (settled != null)
			return;
		settled = result;
		invalidate();
	}

	public void close() {
		checkOwner();
		// Overwrites any earlier READY or FAILED, so callers that subscribe after close always get
		// CANCELLED.
		settled = Result.CANCELLED;
		invalidate();
	}

	public void invalidate() {
		checkOwner();
		if (draining)
			return;
		draining = true;
		try {
			// While unsettled, visits only the entries present at the start, once each, so live
			// entries put back at the tail cannot make the loop spin; once settled, drains them all.
			for (int remaining = this.waiting.size(); (remaining-- > 0 || settled != null) && !this.waiting.isEmpty();) {
				Waiting next = this.waiting.removeFirst();
				if (!live(next))
					reply(next, Result.CANCELLED);
				else if (settled != null)
					reply(next, settled);
				else
					this.waiting.addLast(next);
			}
		} finally {
			draining = false;
		}
	}

}
