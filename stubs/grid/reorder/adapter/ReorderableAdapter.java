/*
 * Stand-in for the adapter contract of the drag-and-drop grid library (anim.grid.view), whose
 * artifact no registry serves; written from the app's callers.
 */
package grid.reorder.adapter;

public interface ReorderableAdapter {

    void moveItem(int fromPosition, int toPosition);

    int getColumnCount();

    boolean isItemMovable(int position);
}
