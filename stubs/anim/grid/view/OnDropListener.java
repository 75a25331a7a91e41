/*
 * Stand-in for the drop listener of the drag-and-drop grid library, whose
 * artifact no registry serves; written from the app's callers.
 */
package anim.grid.view;

public interface OnDropListener {
    /** Called when a dragged item is dropped. */
    void onDrop();
}
