/*
 * Receives the paths of dropped files, as DragAndDrop passes them.
 */
package ui;

interface DragAndDropInterface {
	public void dropped(String[] filenames);
}
