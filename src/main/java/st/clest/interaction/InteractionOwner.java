/*
 * Accepts commands tagged with a scope, numbers them from 1, and starts them in order on one owner
 * thread through the handler, reporting each step to the observer. submit from any thread counts
 * the command against capacity under the object lock and posts it to the owner executor, while an
 * owner made by onOwner takes it directly on the owner thread. Commands wait in waiting, move to
 * active when started and leave when retired, which reports the terminal outcome and frees
 * capacity. A deferred command blocks later ones until it finishes, unless it calls
 * allowIndependent and the next command is independent and in the same scope.
 */
package st.clest.interaction;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.LongPredicate;
import java.util.function.Predicate;

/**
 * Owns one ordered, scope-validated, bounded command source.
 * <p>
 * A liveness predicate governs admission and irreversible publication. The
 * handler may own compatible side effects and then relinquish queue control
 * before suspended work completes with {@link Receipt#finish(Outcome)}.
 * </p>
 */
public final class InteractionOwner<C> implements CommandPort<C> {

	/** Explicit disposition supplied by deferred command handling. */
	public interface Receipt {
		long scope();

		long id();

		boolean current();

		void defer();

		/**
		 * Releases only compatible successors of this declared independent operation.
		 */
		void allowIndependent();

		/**
		 * Marks an execution complete without terminal publication; finish(Outcome)
		 * still clears dependencies and scheduling.
		 */
		void executionCompleted();

		void finish(Outcome outcome);
	}

	public enum Outcome {
		FINISHED,
		FAILED,
		DEPENDENCY_FAILED,
		CANCELLED
	}

	public interface Observer {
		default void received(long scope, long id) {
		}

		default void started(long scope, long id) {
		}

		default void executionCompleted(long scope, long id) {
		}

		default void blocked(long scope, long id, long dependency) {
		}

		void terminal(long scope, long id, Outcome outcome);
	}

	public interface Handler<C> {
		void step(C command, Receipt receipt) throws Exception;
	}

	private final class Entry implements Receipt {
		private final long scope;
		private final long id;
		private final C command;
		private boolean started;
		private boolean deferred;
		private boolean admitsIndependent;
		private boolean executionDone;
		/**
		 * Set only by retire; it keeps the terminal report and the decrement of admitted to one
		 * per entry.
		 */
		private boolean retired;

		Entry(long scope, long id, C command) {
			this.scope = scope;
			this.id = id;
			this.command = command;
		}

		@Override
		public long scope() {
			return scope;
		}

		@Override
		public long id() {
			return id;
		}

		@Override
		public boolean current() {
			checkOwner();
			// False before advance starts the entry, after it is retired, and once live reports
			// its scope as dead.
			return started && !retired && live.test(scope);
		}

		@Override
		public void defer() {
			checkOwner();
			if (!current() || deferred)
				throw new IllegalStateException("inactive dependency");
			// Stops advance from finishing the entry when step returns; the handler must later
			// call finish itself.
			deferred = true;
		}

		@Override
		public void allowIndependent() {
			checkOwner();
			if (!current() || !deferred)
				throw new IllegalStateException("inactive dependency");
			admitsIndependent = true;
			// Lets the waiting head be reconsidered now that this entry may let it pass.
			scheduleNext();
		}

		@Override
		public void executionCompleted() {
			checkOwner();
			if (!current() || executionDone)
				return;
			if (!deferred || !admitsIndependent)
				throw new IllegalStateException("undeclared independent completion");
			// Only notifies the observer, and only once; the entry stays in active and still
			// counts in advance until finish.
			executionDone = true;
			observer.executionCompleted(scope, id);
		}

		@Override
		public void finish(Outcome outcome) {
			checkOwner();
			if (!started || retired)
				return;
			active.remove(this);
			try {
				// A scope that is no longer live turns any requested outcome into CANCELLED;
				// scheduleNext runs in finally, so a throwing observer cannot stall the queue.
				retire(this, !live.test(scope) ? Outcome.CANCELLED : outcome);
			} finally {
				scheduleNext();
			}
		}
	}

	private final Executor owner;
	private final boolean callerOwned;
	private final int capacity;
	private final LongPredicate live;
	private final Predicate<C> independent;
	private final Handler<C> handler;
	private final Observer observer;
	private final ArrayDeque<Entry> waiting = new ArrayDeque<>();
	private final ArrayDeque<Entry> active = new ArrayDeque<>();
	/**
	 * Volatile so lastIssued can read it without the lock; it is incremented under the lock in
	 * post, and on the owner thread in caller-owned mode.
	 */
	private volatile long nextId;
	/**
	 * Counts commands admitted but not yet retired; it is guarded by this object's lock because
	 * post updates it on submitting threads.
	 */
	private int admitted;
	/**
	 * Keeps at most one posted advance task pending.
	 */
	private boolean advancePosted;
	/**
	 * Bound lazily by checkOwner; in posting mode the first receive run by the owner executor
	 * fixes it.
	 */
	private Thread ownerThread;

	private InteractionOwner(Executor owner, int capacity, LongPredicate live,
			Handler<C> handler, Observer observer, Predicate<C> independent,
			boolean callerOwned) {
		this.callerOwned = callerOwned;
		this.independent = Objects.requireNonNull(independent);
		if (capacity <= 0)
			throw new IllegalArgumentException("capacity");
		this.owner = Objects.requireNonNull(owner);
		this.capacity = capacity;
		this.live = Objects.requireNonNull(live);
		this.handler = Objects.requireNonNull(handler);
		this.observer = Objects.requireNonNull(observer);
	}

	public long lastIssued() {
		return nextId;
	}

	public synchronized int outstanding() {
		return admitted;
	}

	public InteractionOwner(Executor owner, int capacity, LongPredicate live,
			Handler<C> handler, Observer observer) {
		this(owner, capacity, live, handler, observer, command -> false);
	}

	public InteractionOwner(Executor owner, int capacity, LongPredicate live,
			Handler<C> handler, Observer observer, Predicate<C> independent) {
		this(owner, capacity, live, handler, observer, independent, false);
	}

	/**
	 * Returns an owner that accepts commands on the calling thread without posting
	 * an owner task. Every other method of the returned owner must also use this thread.
	 */
	public static <C> InteractionOwner<C> onOwner(Executor owner, int capacity,
			LongPredicate live, Handler<C> handler, Observer observer) {
		return new InteractionOwner<>(owner, capacity, live, handler, observer,
				command -> false, true);
	}

	@Override
	public long submit(long scope, C command) {
		Objects.requireNonNull(command);
		if (!callerOwned)
			return post(scope, command);
		checkOwner();
		// With capacity 2 and two unretired commands, a third submit returns 0; ids start at 1, so
		// 0 always means refused.
		if (!live.test(scope) || admitted >= capacity)
			return 0L;
		Entry entry = new Entry(scope, ++nextId, command);
		++admitted;
		receive(entry);
		return entry.id;
	}

	private void receive(Entry entry) {
		checkOwner();
		// Only the head of active is checked before a dead scope triggers a full invalidate.
		if (!active.isEmpty() && !active.peekFirst().current())
			invalidate();
		waiting.addLast(entry);
		observer.received(entry.scope, entry.id);
		advance();
	}

	private long post(long scope, C command) {
		synchronized (this) {
			if (!live.test(scope) || admitted >= capacity)
				return 0L;
			long id = ++nextId;
			Entry entry = new Entry(scope, id, command);
			++admitted;
			try {
				// If the executor refuses, the id already taken is not given back, so issued ids
				// can skip numbers.
				owner.execute(() -> receive(entry));
			} catch (RejectedExecutionException _) {
				--admitted;
				return 0L;
			}
			return entry.id;
		}
	}

	private void checkOwner() {
		Thread thread = Thread.currentThread();
		if (ownerThread == null)
			ownerThread = thread;
		if (ownerThread != thread)
			throw new IllegalStateException("incorrect command owner");
	}

	/**
	 * Cancels stale work after the owning scope has changed and starts any command
	 * that has become current.
	 */
	public void invalidate() {
		checkOwner();
		active.removeIf(entry -> {
			if (live.test(entry.scope))
				return false;
			retire(entry, Outcome.CANCELLED);
			return true;
		});
		waiting.removeIf(entry -> {
			if (live.test(entry.scope))
				return false;
			retire(entry, Outcome.CANCELLED);
			return true;
		});
		scheduleNext();
	}

	private void advance() {
		Entry entry = waiting.peekFirst();
		if (entry != null) {
			try {
				// Example: if A is active, deferred, has called allowIndependent and is in scope
				// 5, a head B in scope 5 for which independent returns true starts beside A; in
				// scope 6, B is reported blocked on A.
				if (!active.isEmpty()) {
					for (Entry retained : active)
						if (!retained.admitsIndependent || retained.scope != entry.scope) {
							observer.blocked(entry.scope, entry.id, retained.id);
							return;
						}
					if (!independent.test(entry.command)) {
						observer.blocked(entry.scope, entry.id, active.peekFirst().id);
						return;
					}
				}
			} catch (Exception _) {
				waiting.removeFirst();
				retire(entry, Outcome.FAILED);
				scheduleNext();
				return;
			}
			active.addLast(entry);
			entry.started = true;
			waiting.removeFirst();
			// The scope may have died while the command waited, so it is finished as CANCELLED
			// without calling the handler.
			if (!entry.current()) {
				entry.finish(Outcome.CANCELLED);
				return;
			}
			try {
				observer.started(entry.scope, entry.id);
				handler.step(entry.command, entry);
				if (!entry.deferred)
					entry.finish(Outcome.FINISHED);
			} catch (Exception _) {
				// Also covers a handler that deferred and then threw; finish does nothing if the
				// entry was already retired.
				entry.finish(Outcome.FAILED);
			}
		}
	}

	private void scheduleNext() {
		if (!waiting.isEmpty() && !advancePosted) {
			advancePosted = true;
			try {
				owner.execute(() -> {
					// Cleared before advance runs, so a scheduleNext from inside advance can post
					// the next task.
					advancePosted = false;
					advance();
				});
			} catch (RejectedExecutionException _) {
				// With the executor refusing tasks, no waiting command could start, so all of them
				// are retired as CANCELLED.
				advancePosted = false;
				while (!waiting.isEmpty())
					retire(waiting.removeFirst(), Outcome.CANCELLED);
			}
		}
	}

	private void retire(Entry entry, Outcome outcome) {
		if (entry.retired)
			return;
		entry.retired = true;
		// The lock matches post, which reads and raises admitted from other threads.
		synchronized (this) {
			--admitted;
		}
		observer.terminal(entry.scope, entry.id, outcome);
	}

}
