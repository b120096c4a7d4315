package st.clest.interaction;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

/**
 * Runs at most one query at a time on a background executor and delivers its
 * result on the owner executor.
 */
public final class ReadEffect<Q, R> {
	/** Performs the read away from the loop that owns mutable state. */
	public interface Reader<Q, R> {
		R read(Q query) throws Exception;
	}

	/** Receives the read's result or error on the owner executor. */
	public interface Receiver<Q, R> {
		void receive(Q query, R result, Exception error);
	}

	private final Executor background;
	private final Executor owner;
	private final Reader<Q, R> reader;
	private final Receiver<Q, R> receiver;
	private final Consumer<Q> release;
	/**
	 * Guarded by this; set by submit and cleared when the result reaches the owner or delivery is
	 * refused.
	 */
	private boolean busy;

	public ReadEffect(Executor background, Executor owner, Reader<Q, R> reader,
			Receiver<Q, R> receiver, Consumer<Q> release) {
		this.background = background;
		this.owner = owner;
		this.reader = reader;
		this.receiver = receiver;
		this.release = release;
	}

	public synchronized boolean submit(Q query) {
		if (busy)
			return false;
		busy = true;
		try {
			background.execute(() -> compute(query));
			return true;
		} catch (RejectedExecutionException _) {
			// Rolls back so a later submit can try again.
			busy = false;
			return false;
		}
	}

	private void compute(Q query) {
		R result = null;
		Exception error;
		try {
			result = reader.read(query);
			error = null;
		} catch (Exception e) {
			error = e;
		}
		R value = result;
		Exception caught = error;
		try {
			owner.execute(() -> {
				// Cleared before the receiver runs, so the receiver may submit the next query.
				clearBusy();
				try {
					receiver.receive(query, value, caught);
				} finally {
					// Runs even if the receiver throws.
					release.accept(query);
				}
			});
		} catch (RejectedExecutionException _) {
			// Refused delivery drops the result, but still frees the slot and releases the query.
			clearBusy();
			release.accept(query);
		}
	}

	private synchronized void clearBusy() {
		busy = false;
	}
}
