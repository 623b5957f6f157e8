/*
 * Stand-in for the ViewFlow widget (a horizontally paging view) of the library FlowIndicator comes
 * from: only the type and its nested ViewSwitchListener, so that FlowIndicator compiles. Nothing uses it.
 */
package org.melmelia.viewpager.widget;

public class ViewFlow {

	public interface ViewSwitchListener {
	}
}
