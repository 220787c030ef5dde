/*
 * Row holder told when a drag or swipe begins and when it ends.
 */
package app.data;

public interface ItemTouchViewHolder {

    void onItemSelected();

    void onItemCleared();
}
