package org.melmelia.viewpager.widget;

/**
 * Basic interface for a FlowIndicator.
 * 
 * It is the responsibility of the implementation to register the switch
 * listener.
 */
public interface FlowIndicator extends ViewFlow.ViewSwitchListener {

	/**
	 * Set the viewflow. E.g. to register on page change events.
	 * 
	 * @param view
	 */
	public void setViewFlow(ViewFlow view);

	/**
	 * The flow is off the screen and has been moved by the delta x and y.
	 * 
	 * @param h
	 *            delta of position moved horizontal
	 * @param v
	 *            delta of position moved vertical
	 * @param oldh
	 *            old delta of position moved horizontal
	 * @param oldv
	 *            old delta of position moved vertical
	 */
	public abstract void onScrolled(int h, int v, int oldh, int oldv);

}
