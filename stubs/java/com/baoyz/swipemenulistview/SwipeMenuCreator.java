/* Stand-in for the SwipeMenuListView library's SwipeMenuCreator: fills the swipe menu of one list row. */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
