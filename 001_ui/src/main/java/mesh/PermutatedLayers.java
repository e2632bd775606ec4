/*
 * One scored ordering of a group's layers; the constructor copies the given list into its own.
 */
package mesh;

import java.util.ArrayList;

class PermutatedLayers{
	double score;
	Group group;
	ArrayList<Layer> layers = new ArrayList<Layer>();
	
	PermutatedLayers(Group group, ArrayList<Layer> layers, double score){
		this.group = group;
		this.layers.addAll(layers);
		this.score = score;
	}

}
