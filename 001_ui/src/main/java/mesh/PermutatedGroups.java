/*
 * Maps each group to a chosen layer permutation and keeps a total score; concatenate extends a
 * mapping and get_all_groups rebuilds groups from it.
 */
package mesh;

import java.util.ArrayList;
import java.util.HashMap;

class PermutatedGroups{
	double score;
	public HashMap<Group, PermutatedLayers> hashmap = new HashMap<Group, PermutatedLayers>();

	/**
	 * Copies the input's map, adds or replaces the entry for group, and adds the permutation's
	 * score to the input's total.
	 */
	static PermutatedGroups concatenate(PermutatedGroups permutatedgroups, Group group, PermutatedLayers permutation){
		PermutatedGroups new_permutatedgroups = new PermutatedGroups();
		new_permutatedgroups.hashmap.putAll(permutatedgroups.hashmap);
		new_permutatedgroups.hashmap.put(group, permutation);
		new_permutatedgroups.score = permutatedgroups.score + permutation.score;
		return new_permutatedgroups;
	}

	ArrayList<Group> get_all_groups(){
		ArrayList<Group> groups = new ArrayList<Group>();
		for(Group group:hashmap.keySet()){
			groups.add(new Group(hashmap.get(group).layers));
		}
		return groups;
	}
}
