/*
 * Lets an object be handed the GridCornerType where its grid starts, through one setter.
 */
package nl.ixvodex.util;

public interface GridStartPointConsumer {
	void setGridStartPoint(GridCornerType gridStartPoint);
}
