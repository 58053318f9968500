/*
 * Time step for series without spacing: it is not regular, has no step length and refuses to step.
 */
package nl.ixvodex.util.timeseries;

/**
 * The time step of a series whose times follow no pattern.
 */
public final class IrregularTimeStep implements TimeStep {
	/**
	 * The private constructor makes this the only instance.
	 */
	public static final IrregularTimeStep INSTANCE = new IrregularTimeStep();

	private IrregularTimeStep() {
	}

	@Override
	public boolean isRegular() {
		return false;
	}

	@Override
	public long getStepMillis() {
		return 0;
	}

	@Override
	public long getMaximumStepMillis() {
		return 0;
	}

	@Override
	public long nextTime(long time) {
		// Callers must check isRegular first; stepping with this step fails.
		throw new UnsupportedOperationException("An irregular time step has no next time");
	}

	@Override
	public long previousTime(long time) {
		throw new UnsupportedOperationException("An irregular time step has no previous time");
	}

	@Override
	public String toString() {
		return "irregular";
	}
}
