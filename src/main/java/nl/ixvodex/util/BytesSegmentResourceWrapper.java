package nl.ixvodex.util;

/**
 * Resource that adds behaviour to another resource it wraps.
 */
public abstract class BytesSegmentResourceWrapper implements BytesSegmentResource {
	private final BytesSegmentResource resource;

	protected BytesSegmentResourceWrapper(BytesSegmentResource resource) {
		this.resource = resource;
	}

	/**
	 * The wrapped resource.
	 */
	public BytesSegmentResource getResource() {
		return resource;
	}
}
