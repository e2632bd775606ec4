/*
 * Combines one chosen layer ordering per group into a candidate whose score is the sum of its
 * parts.
 */
package rope;

import java.util.ArrayList;
import java.util.HashMap;

class PermutatedGroups {
  double score;
  public HashMap<Group, PermutatedLayers> hashmap = new HashMap<Group, PermutatedLayers>();
  /**
   * Builds a new candidate from a copy of the map plus this group's ordering, leaving the argument
   * unchanged.
   */
  static PermutatedGroups concatenate(PermutatedGroups permutatedgroups, Group group, PermutatedLayers permutation) {
    PermutatedGroups new_permutatedgroups = new PermutatedGroups();
    new_permutatedgroups.hashmap.putAll(permutatedgroups.hashmap);
    new_permutatedgroups.hashmap.put(group, permutation);
    new_permutatedgroups.score = permutatedgroups.score + permutation.score;
    return new_permutatedgroups;
  }
  ArrayList<Group> get_all_groups() {
    ArrayList<Group> groups = new ArrayList<Group>();
    for (Group group : hashmap.keySet()) {
      groups.add(new Group(hashmap.get(group).layers));
    }
    return groups;
  }
}
