/*
 * Times a user session in experiment mode, which enabled also switches on in Buttons and Cursors.
 * start resets the counters and the clock and sets running. paint shows whether a run is in
 * progress. end asks for a file and writes the data file name, the swap and undo counts and the
 * elapsed milliseconds. running is cleared only after the log is written.
 */
package ui;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Graphics;
import java.io.BufferedWriter;
import java.io.FileWriter;

public class Experiment
{
	public static boolean enabled = false;

	static int swap_count = 0;
	static int undo_count = 0;
	static long start_t = 0;
	static String data_filename = "";
	static boolean running = false;

	static void start()
	{
		start_t = System.currentTimeMillis();
		swap_count = 0;
		undo_count = 0;
		running = true;
		JaliceTeddy.jaliceFrame.repaint();
	}

	static void paint(Graphics g)
	{
		if(!enabled) return;

		String message = running?"Running":"Presss 'start' to start.";
		g.setColor(Color.red);
		g.setFont(new Font("Helvetica", 40, 40));
		g.drawString(message, 40, 60);
	}

	static void end()
	{
		long end_t = System.currentTimeMillis();

		// The dialog opens in a results folder with a .txt filter. If the user cancels, this
		// returns null and the run keeps going.
		String log_filename = file_dialog("Save", java.awt.FileDialog.SAVE, ".\\results\\", "*.txt");
		if(log_filename==null) return;

		try{
			BufferedWriter out = new BufferedWriter(new FileWriter(log_filename));
			out.write(data_filename);
			out.newLine();
			out.write("swaps "+swap_count);
			out.newLine();
			out.write("undos "+undo_count);
			out.newLine();
			// The end time is read before the dialog opens, so time spent choosing a file is not
			// counted.
			out.write("time "+(end_t-start_t));
			out.newLine();
			out.flush();
			out.close();
		}catch(Exception e){
			e.printStackTrace();
			// Not written: the run keeps going, so end can be chosen again.
			return;
		}
		running = false;
		JaliceTeddy.jaliceFrame.repaint();
	}

	public static String file_dialog(String title, int type, String directory, String file)
	{
		FileDialog fileDialog = new FileDialog(JaliceTeddy.jaliceFrame,title,type);
		fileDialog.setDirectory(directory);
		fileDialog.setFile(file);
		fileDialog.setVisible(true);
		String filename = null;
		// getFile is null when the dialog is cancelled, and the method then returns null.
		if(fileDialog.getFile()!=null){
			filename = fileDialog.getDirectory()+fileDialog.getFile();
		}
		fileDialog.dispose();
		return filename;
	}
}
