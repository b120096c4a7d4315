package st.clest.interaction;

/**
 * Submits a command within a scope and returns its id.
 */
public interface CommandPort<C> {
	/**
	 * InteractionOwner returns 0 here when the command is not admitted.
	 */
	long submit(long scope, C command);
}
