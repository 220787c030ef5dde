/*
 * Receives an item move as from and to adapter positions, and a removal by position.
 */
package app.data;

public interface ItemActionListener {

    void onItemMoved(int fromPosition, int toPosition);

    void onItemRemoved(int position);
}
