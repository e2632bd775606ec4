package mesh;

/**
 * This class declares no fields or methods at all.
 */
public class FlipLayerMeshOld {
}
