/*
 * Builds the application's AWT menu bar and sends every menu click through one listener that
 * dispatches on the item's label text. When Experiment.enabled is set, only a File menu with the
 * tutorial and task entries is built. Otherwise the bar gets File, Config, Demo and Help menus.
 * Config items toggle static settings held in other classes, File items open file dialogs, and any
 * unmatched label is loaded as a data file. Saving writes each model in JaliceTeddy.models as a
 * tagged text section, and loading clears the scene and rebuilds models from those sections.
 */
package ui;

import java.awt.FileDialog;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import mesh.FlipLayerMesh;
import mesh.RelaxationMesh;
import mesh.Visualizer;

public class MyMenuBar extends MenuBar implements ActionListener{
JaliceTeddy target;
MyMenuBar myMenuBar;
MyMenuBar(JaliceTeddy target){
	this.target = target;
	// This must be assigned before any MyMenuItem is built, because each item's constructor
	// registers myMenuBar as its listener.
	myMenuBar = this;
	if(Experiment.enabled){
		Menu fileMenu = new Menu("File");
		add(fileMenu);
		fileMenu.add(new MyMenuItem("tutorial"));
		fileMenu.add(new MyMenuItem("task1"));
		fileMenu.add(new MyMenuItem("task2"));
		fileMenu.add(new MyMenuItem("task3"));
		// Returning here leaves experiment mode with only the four task entries and none of the
		// menus below.
		return;
	}
	Menu fileMenu = new Menu("File");
	add(fileMenu);
	fileMenu.add(new MyMenuItem("load"));
	fileMenu.add(new MyMenuItem("save"));
	fileMenu.add(new MyMenuItem("load image"));
	fileMenu.add(new MyMenuItem("exit"));
	Menu configMenu = new Menu("Config");
	add(configMenu);
	configMenu.add(new MyMenuItem("show ground"));
	configMenu.add(new MyMenuItem("hide ground"));
	configMenu.add(new MyMenuItem("hard fold"));
	configMenu.add(new MyMenuItem("soft fold"));
	configMenu.add(new MyMenuItem("animation on"));
	configMenu.add(new MyMenuItem("animation off"));
	configMenu.add(new MyMenuItem("beam search"));
	configMenu.add(new MyMenuItem("exhaustive search"));
	configMenu.add(new MyMenuItem("visualizer"));
	Menu demoMenu = new Menu("Demo");
	add(demoMenu);
	demoMenu.add(new MyMenuItem("fig1"));
	demoMenu.add(new MyMenuItem("three"));
	demoMenu.add(new MyMenuItem("fold"));
	demoMenu.add(new MyMenuItem("fold4"));
	demoMenu.add(new MyMenuItem("spiral"));
	demoMenu.add(new MyMenuItem("scarf"));
	demoMenu.add(new MyMenuItem("tie"));
	demoMenu.add(new MyMenuItem("knot"));
	demoMenu.add(new MyMenuItem("twist"));
	demoMenu.add(new MyMenuItem("net"));
	// This item's empty label has no matching branch, so a click on it reaches the final else and
	// asks to load data/.txt.
	demoMenu.add(new MyMenuItem(""));
	demoMenu.add(new MyMenuItem("fig1b"));
	demoMenu.add(new MyMenuItem("pants"));
	demoMenu.add(new MyMenuItem("rope"));
	demoMenu.add(new MyMenuItem("rope2"));
	Menu helpMenu = new Menu("Help");
	add(helpMenu);
	helpMenu.add(new MyMenuItem("show manual"));
}
MenuItem openMenuItem = new MenuItem();
MenuItem exitMenuItem  = new MenuItem();
class MyMenuItem extends MenuItem{
	MyMenuItem(String label){
		setLabel(label);
		addActionListener(myMenuBar);
	}
}
public void actionPerformed(ActionEvent event) {
	if(event.getSource() instanceof MyMenuItem){
		String label = ((MyMenuItem)event.getSource()).getLabel();
		if(label.equals("init")){
			target.clear();
		}
		else if(label.equals("save")){
			save();
		}
		else if(label.equals("load")){
			load();
		}
		else if(label.equals("show ground")){
			// Showing the ground reattaches its vehicle under the scene root, and hiding it
			// detaches the vehicle by giving it a null parent.
			JaliceTeddy.ground.groundVehicle.setParent(JaliceFrame.scene);
		}
		else if(label.equals("hide ground")){
			JaliceTeddy.ground.groundVehicle.setParent(null);
		}
		else if(label.equals("hard fold")){
			// The fold mode is a static flag on RelaxationMesh, and relax(100) is called right
			// away so the current models are recomputed under the new mode.
			RelaxationMesh.soft_fold = false;
			JaliceTeddy.relax(100);
		}
		else if(label.equals("soft fold")){
			RelaxationMesh.soft_fold = true;
			JaliceTeddy.relax(100);
		}
		else if(label.equals("beam search")){
			FlipLayerMesh.beam_search = true;
		}
		else if(label.equals("exhaustive search")){
			FlipLayerMesh.beam_search = false;
		}
		else if(label.equals("animation on")){
			Animation.ANIMATION_ENABLED = true;
		}
		else if(label.equals("animation off")){
			Animation.ANIMATION_ENABLED = false;
		}
		else if(label.equals("visualizer")){
			Visualizer.enabled=!Visualizer.enabled;
		}
		else if(label.equals("load image")){
			// file_dialog returns null when the dialog is cancelled, so in that case no textured
			// model is created.
			String filename = file_dialog("Load background image",FileDialog.LOAD,".\\data\\","*.gif");
			if(filename == null) return;
			MeshModel model = new TexturedMeshModel(filename,JaliceFrame.scene);
			JaliceTeddy.models.add(model);
		}
		else if(label.equals("tutorial")) load("tutorial.txt");
		else if(label.equals("task1"))load("task1.txt");
		else if(label.equals("task2")) load("task2.txt");
		else if(label.equals("task3")) load("task3.txt");
		else if(label.equals("exit")){
			System.exit(0);
		}
		else if(label.equals("show manual")){
			ManualWindow.create_and_show();
		}
		else {
			// Every label not matched above, including each Demo entry, is treated as a base file
			// name under data/; for example, "spiral" loads data/spiral.txt.
			System.out.println(label+".txt");
			load("data/"+label+".txt");
		}
	}
}
public void save(){
		// The dialog opens in the current directory with a *.txt filter, and a cancelled dialog
		// returns null, so nothing is written.
		String filename = file_dialog("Save",FileDialog.SAVE,".\\","*.txt");
		if(filename == null) return;
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(filename));
			// Each model writes its own opening tag and body, and the static load recognises those
			// tags when reading the file back.
			for(Model model: JaliceTeddy.models){
				model.save(out);
			}
			out.flush();
			out.close();
		}
		catch (IOException e){
			System.out.print("IO Error "+e);
		}
}
public void load(){
	String filename = file_dialog("Load",FileDialog.LOAD,".\\data\\","*.txt");
	if(filename == null) return;
	// Uses the same static loader as the task and demo entries, once the user has picked a file.
	load(filename);
	
}
public static void load(String filename){
	try{
		BufferedReader in = new BufferedReader(new FileReader(filename));
		// Opened first, so a file that can't be read leaves the scene as it was.
		Experiment.data_filename = filename;
		// The scene is cleared only once the file has opened, and the mesh color counter is then
		// reset to zero before any model is created.
		JaliceTeddy.jaliceTeddy.clear();
		MeshModel.color_counter = 0;
		while(true){
        String line = in.readLine();
        if(line==null) break;
        // Each tag line hands the same reader to that type's loader, which reads the model's body,
        // and any other line is skipped. Meshes select tool 1 and ropes select tool 0, so the
        // active tool follows the last model read.
        if(line.equals("<texturedmesh>")){
        	TexturedMeshModel model = TexturedMeshModel.load_2(in);
        	JaliceTeddy.models.add(model);
        	JaliceTeddy.jaliceTeddy.switch_tool(1);
        }
        if(line.equals("<mesh>")){
            MeshModel model = MeshModel.load(in);
            JaliceTeddy.models.add(model);
            JaliceTeddy.jaliceTeddy.switch_tool(1);
        }
        if(line.equals("<rope>")){
            RopeModel model = RopeModel.load(in);
            JaliceTeddy.models.add(model);
            JaliceTeddy.jaliceTeddy.switch_tool(0);
        }
      }
		in.close();
	}
	catch(IOException e){e.printStackTrace();}
}
public static String file_dialog(String title,int type, String directory,String file){
	FileDialog fileDialog = new FileDialog(JaliceTeddy.jaliceFrame,title,type);
	fileDialog.setDirectory(directory);
	fileDialog.setFile(file);
	// FileDialog is modal, so this call blocks until the user confirms or cancels.
	fileDialog.setVisible(true);
	String filename = null;
	// getFile is null when the dialog was cancelled. Otherwise the chosen directory and file name
	// are joined into a single path.
	if(fileDialog.getFile() != null){
		filename = fileDialog.getDirectory() + fileDialog.getFile();//full file pathname
	}
	fileDialog.dispose();
	return filename;
}
}
