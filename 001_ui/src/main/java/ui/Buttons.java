/*
 * A light-grey panel of command buttons, whose set depends on Experiment.enabled. Each button
 * passes its own label to buttonPressed, so a label is also the command name. buttonPressed
 * matches the label against fixed strings and calls the matching JaliceTeddy, Experiment or frame
 * action. A label with no matching branch does nothing.
 */
package ui;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import teddy.Mesh;
import teddy.Rope;
import teddy.Vector3D;
import teddy.Vertex;

public class Buttons extends Panel{
	public static Applet applet;
	JaliceTeddy target;
	TextField filename;
	public static Font font = new Font("Helvetica", Font.PLAIN, 12);

	public Buttons(JaliceTeddy target){
		this.target = target;
		setLayout(new FlowLayout());
		setBackground(Color.lightGray);

		if(Experiment.enabled){
			add(new MyButton("undo"));
			add(new MyButton("start"));
			add(new MyButton("end"));
		}else{
			add(new MyButton("init"));
			add(new MyButton("relax"));
			add(new MyButton("style"));
			add(new MyButton("undo"));
			add(new MyButton("center"));
		}
	}

	/**
	 * Labels are compared by exact, case-sensitive text, so a renamed button must also be renamed
	 * here.
	 */
	public void buttonPressed(String name){
		if(name.equals("init")){
			target.clear();

		}else if(name.equals("start")){
			Experiment.start();

		}else if(name.equals("end")){
			Experiment.end();

		}else if(name.equals("relax")){
			JaliceTeddy.relax(10);

		}else if(name.equals("style")){
			// One press flips both the tube display and MeshModel's debug flag, so the two always
			// change together.
			JaliceTeddy.show_tube = !JaliceTeddy.show_tube;
			MeshModel.DEBUG = !MeshModel.DEBUG;
			JaliceTeddy.update();

		}else if(name.equals("undo")){
			target.popUndo();

		}else if(name.equals("center")){
			// center position
			Vector3D center = new Vector3D();
			// Averages the positions of all rope and mesh vertices, then moves every vertex by
			// that mean, so the shape is centred in x and y. For example, vertices at x=0 and x=4
			// give a mean of 2 and end up at -2 and 2.
			int count = 0;
			for(Rope rope:JaliceTeddy.get_ropes()){
				for(Vertex v:rope.vertices){
					center.add_self(v.position);
					count++;
				}
			}
			for(Mesh mesh:JaliceTeddy.get_meshes()){
				for(Vertex v:mesh.vertices){
					center.add_self(v.position);
					count++;
				}
			}
			// With no vertices the count stays 0 and the scale is infinite, but the loops below
			// then have nothing to move.
			center.multiple_self(1.0/count);
			// Zeroing z keeps each vertex's depth and recentres only across the screen.
			center.z=0;
			for(Rope rope:JaliceTeddy.get_ropes()){
				for(Vertex v:rope.vertices){
					v.position.subtract_self(center);
				}
			}
			for(Mesh mesh:JaliceTeddy.get_meshes()){
				for(Vertex v:mesh.vertices){
					v.position.subtract_self(center);
				}
			}
			JaliceTeddy.update();

		}
	}

	public void paint(Graphics g){
		Rectangle r = getBounds();
		g.setColor(Color.lightGray);
		g.draw3DRect(0,0,r.width,r.height,false);
	}

	class MyButton extends Button
	{
		MyButton(String label)
		{
			setFont(font);
			setLabel(label);
			addMouseListener(new MouseAdapter()
				{
					public void mouseReleased(MouseEvent e)
					{
						// The command fires on mouse release, with the label the button shows at
						// that moment.
						buttonPressed(getLabel());
					}
				}
			);
		}
	}

	class ToggleButton extends Button implements MouseListener
	{
		String label1, label2;

		ToggleButton(String label1, String label2)
		{
			this.label1 = label1;
			this.label2 = label2;
			setFont(font);
			setLabel(label1);
			addMouseListener(this);
		}

		/**
		 * Sends the current label first and then swaps to the other label, so presses alternate
		 * between the two commands.
		 */
		public void mousePressed(MouseEvent e)
		{
			buttonPressed(getLabel());
			if(getLabel()==label1)
				setLabel(label2);
			else
				setLabel(label1);
		}

		public void mouseReleased(MouseEvent e){}
		public void mouseClicked(MouseEvent e){}
		public void mouseEntered(MouseEvent e){}
		public void mouseExited(MouseEvent e){}
	}

}
