/*
 * Plain data for a set of layers: neighbors, candidate layer permutations, area and area size.
 */
package mesh;

import java.util.ArrayList;

class Group{
	ArrayList<Group> neighbors = new ArrayList<Group>();
	ArrayList<Layer> layers = new ArrayList<Layer>();
	ArrayList<PermutatedLayers> permutations;
	double area_size;
	Area area;
	
	Group(){
		
	}
	
	Group(ArrayList<Layer> layers){
		this.layers = layers;
	}
}
