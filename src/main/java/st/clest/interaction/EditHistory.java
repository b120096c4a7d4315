/*
 * Holds one undo value and one redo value for a single scope as an immutable View with a version
 * counter, bound to the first thread that calls it. record, reset and replace swap in a new View,
 * and the version rises only when the scope or either value changes by reference. select returns a
 * value only for the matching scope, and consume takes it once by clearing both values.
 */
package st.clest.interaction;

/**
 * One undo/redo slot reset by an operation scope, an undo and a redo.
 */
public final class EditHistory<T> {
	/**
	 * Bound lazily on the first call, unlike the other owner-checked classes, which bind at
	 * construction.
	 */
	private Thread owner;

	public static final class View<T> {
		public final long version;
		public final long scope;
		public final T undo;
		public final T redo;

		private View(long version, long scope, T undo, T redo) {
			this.version = version;
			this.scope = scope;
			this.undo = undo;
			this.redo = redo;
		}
	}

	private View<T> view = new View<>(0L, -1L, null, null);

	private void checkOwner() {
		if (owner == null)
			owner = Thread.currentThread();
		if (owner != Thread.currentThread())
			throw new IllegalStateException("incorrect history owner");
	}

	public View<T> view() {
		checkOwner();
		return view;
	}

	public View<T> reset(long scope) {
		checkOwner();
		return replace(scope, null, null);
	}

	public View<T> record(long scope, T undo) {
		checkOwner();
		return replace(scope, undo, null);
	}

	public View<T> replace(long scope, T undo, T redo) {
		checkOwner();
		// Reference comparison: equal but distinct values still produce a new View and a higher
		// version.
		if (view.scope == scope && view.undo == undo && view.redo == redo)
			return view;
		if (view.version == Long.MAX_VALUE)
			throw new IllegalStateException("history version exhausted");
		return view = new View<>(view.version + 1, scope, undo, redo);
	}

	public T select(long scope, boolean redo) {
		checkOwner();
		if (view.scope != scope)
			return null;
		return redo ? view.redo : view.undo;
	}

	public boolean consume(long scope, boolean redo, T expected) {
		checkOwner();
		// Matching is by identity, and a successful consume clears redo as well as undo.
		if (expected == null || select(scope, redo) != expected)
			return false;
		reset(scope);
		return true;
	}
}
