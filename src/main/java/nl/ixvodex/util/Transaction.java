package nl.ixvodex.util;

import java.io.IOException;
import java.util.ArrayList;

import nl.ixvodex.util.function.Runnable;

/**
 * Groups changes that take effect together: on close, after {@link #commit()}, every change is
 * completed, otherwise every change is undone.
 * {@code try (Transaction t = new Transaction(); OutputStream out = FileUtils.newOutputStream(file, t)) {...; t.commit();}}
 */
public final class Transaction implements AutoCloseable {
	private final ArrayList<Runnable<IOException>> commitActions = new ArrayList<>();
	private final ArrayList<Runnable<IOException>> rollbackActions = new ArrayList<>();
	private boolean committed = false;

	/**
	 * Adds a change: commitAction completes it, rollbackAction undoes it.
	 */
	void add(Runnable<IOException> commitAction, Runnable<IOException> rollbackAction) {
		commitActions.add(commitAction);
		rollbackActions.add(rollbackAction);
	}

	/**
	 * The changes are completed on close.
	 */
	public void commit() {
		committed = true;
	}

	@Override
	public void close() throws IOException {
		for (Runnable<IOException> action : committed ? commitActions : rollbackActions) action.run();
		commitActions.clear();
		rollbackActions.clear();
	}
}
