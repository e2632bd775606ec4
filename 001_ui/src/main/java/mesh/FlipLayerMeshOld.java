/*
 * Declares an empty public class with no members.
 */
package mesh;

public class FlipLayerMeshOld {
}
