// Stand-in for the scenegraph library's grouping node, written from the ui package's calls: a node
// that holds child nodes. Not the original library.
package scenegraph;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Container extends Node {
  // Copy-on-write, so that painting can walk the tree while the program changes it.
  final List<Node> children = new CopyOnWriteArrayList<>();
}
