/*
 * Accepts files dropped onto a component. Each path has the working directory removed before the
 * names go to a DragAndDropInterface callback. enable_drag_and_drop attaches the listener. drop
 * reads only Java file lists, builds the name array and always reports completion to the drag
 * source.
 */
package ui;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DragAndDrop implements DropTargetListener{

	DragAndDropInterface target;

	DragAndDrop(DragAndDropInterface target){
		this.target = target;
	}

	// strips the current directory from the path
	private String toRelativePath(String path)
	{
		// replace removes every occurrence, not just a leading one, and a file outside the
		// directory keeps its absolute path. For example, with the directory /home/u/app, the path
		// /home/u/app/data/a.obj becomes data/a.obj.
		return path.replace(currentDirectory,"");
	}



	/**
	 * The parent of the absolute "." file is the working directory itself. The separator is
	 * appended so that stripped paths do not start with one.
	 */
	private static String currentDirectory = (!new File(".").getAbsoluteFile().getParent().endsWith(File.separator))?
		new File(".").getAbsoluteFile().getParent()+File.separator:
		new File(".").getAbsoluteFile().getParent();

	private static int dndAction = DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY;
	public void drop(DropTargetDropEvent e){

		// The drop is accepted before its content is checked, and success is reported separately
		// through dropComplete.
		e.acceptDrop(dndAction);
		Transferable tr = e.getTransferable();

		boolean success = false;
		try{
			String[] filenames = null;
			if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			{
				List<File> files = (List<File>)tr.getTransferData(DataFlavor.javaFileListFlavor);
				// An empty list leaves filenames null, so the callback is not called and the drop
				// completes as failed.
				if(files.size() > 0)
				{
					ArrayList<String> ary = new ArrayList<String>();
					for (File file : files) {
						String filename = toRelativePath(file.getAbsolutePath());

						ary.add(filename);
					}

					if (ary.size()>0)
					{
						filenames = ary.toArray(new String[0]);
					}
				}
			}

			if(filenames!=null){
				success = true;
				target.dropped(filenames);
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			// Reporting in finally means the drag source gets an answer even when reading the data
			// throws.
			e.dropComplete(success);
		}
	}

	int index = 1;
	public void dragEnter(DropTargetDragEvent e){}
	public void dragExit(DropTargetEvent e){}
	public void dragOver(DropTargetDragEvent e){}
	public void dropActionChanged(DropTargetDragEvent e){}

	static void enable_drag_and_drop(Component component, DragAndDropInterface target){
		// The DropTarget constructor registers itself with the component, so no reference needs to
		// be kept.
		new DropTarget(component,dndAction, new DragAndDrop(target));
	}
}
