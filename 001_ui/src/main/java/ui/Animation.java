/*
 * Plays an undo as a short animation. start takes the newest undo-stack entry as the starting pose
 * and copies of the current models as the end pose. Each tick then blends every current model
 * between the two by elapsed time over duration milliseconds and repaints, until the end pose is
 * reached.
 */
package ui;

import java.util.ArrayList;

/**
 * アンデゥ時のアニメーション
 *
 *
 */
public class Animation {
	static boolean ANIMATION_ENABLED = true;

	static boolean active = false;
	static long start_t;
	static int duration = 400; // at ms
	static ArrayList<Model> prev_models;
	static ArrayList<Model> next_models;

	public static void start(){
		// undoStack current -> next
		// undoStack prev 		 -> next -> current
		prev_models = JaliceTeddy.undoStack.get(JaliceTeddy.undoStack.size()-1);
		next_models = new ArrayList<Model>();
		for(Model model:JaliceTeddy.models)
			next_models.add(model.get_duplicated());
		start_t = System.currentTimeMillis();
		active = true;
	}

	public static void tick(){
		if(!active) return;

		double t = 1.0*(System.currentTimeMillis()-start_t)/duration;
		if(t>1.0) t = 1.0;

		ArrayList<Model> current_models = JaliceTeddy.models;
		for(int i=0; i<current_models.size(); i++){
			Model current_model = current_models.get(i);
			// Models are paired by list index, so the undo entry and the current model list must
			// have the same length and order.
			Model prev_model = prev_models.get(i);
			Model next_model = next_models.get(i);
			current_model.interpolate(prev_model, next_model, t);
			current_model.update();
		}
		if(t==1.0) active = false;
		JaliceTeddy.jaliceFrame.repaint();
	}
}
