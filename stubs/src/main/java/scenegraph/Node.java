// Stand-in base of every node in the scenegraph library's tree, written from the ui package's
// calls: a node has at most one parent, and setParent(null) detaches it. Not the original library.
package scenegraph;

import javax.vecmath.Matrix4d;

public abstract class Node {
  private Container parent;

  /** Moves this node under parent (null: detached). Setting the same parent again changes nothing. */
  public void setParent(Container parent) {
    if (parent == this.parent) return;
    for (Node n = parent; n != null; n = n.parent) {
      if (n == this) throw new IllegalArgumentException("a node cannot go under itself");
    }
    if (this.parent != null) this.parent.children.remove(this);
    this.parent = parent;
    if (parent != null) parent.children.add(this);
    RenderTarget.changed();
  }

  public Container getParent() {
    return parent;
  }

  /** Maps this node's coordinates to its root's; a node that is not a frame uses its parent's. */
  Matrix4d toRoot() {
    if (parent != null) return parent.toRoot();
    Matrix4d m = new Matrix4d();
    m.setIdentity();
    return m;
  }

  /** The frame that an "as seen by" argument names: the frame itself, or for null the parent. */
  Matrix4d seenBy(ReferenceFrame frame) {
    if (frame != null) return frame.toRoot();
    if (parent != null) return parent.toRoot();
    Matrix4d m = new Matrix4d();
    m.setIdentity();
    return m;
  }

  Node root() {
    Node n = this;
    while (n.parent != null) n = n.parent;
    return n;
  }
}
