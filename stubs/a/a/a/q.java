/*
 * Stand-in for the drop listener of the drag-and-drop grid library (anim.grid.view), whose
 * artifact no registry serves; written from the app's callers.
 */
package a.a.a;

public interface q {
    /** Called when a dragged item is dropped. */
    void a();
}
