package rope;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The order search under a rope layer flip (job 23), on groups too tangled for a test scene. */
class FlipLayerRopeTest {
  static Group group(Layer... layers) {
    return new Group(new ArrayList<>(Arrays.asList(layers)));
  }

  static void border(Object... pairs) {
    for (int i = 0; i < pairs.length; i += 2) {
      if (pairs[i] instanceof Group) {
        ((Group) pairs[i]).neighbors.add((Group) pairs[i + 1]);
        ((Group) pairs[i + 1]).neighbors.add((Group) pairs[i]);
      } else {
        ((Layer) pairs[i]).neighbors.add((Layer) pairs[i + 1]);
        ((Layer) pairs[i + 1]).neighbors.add((Layer) pairs[i]);
      }
    }
  }

  @Test
  void search_extends_every_partial_order_and_may_find_none() {
    Layer a = new Layer(), b = new Layer(), c = new Layer(), d = new Layer(), e = new Layer(), f = new Layer();
    // e continues c and f continues d, so the third group follows the second's order; both
    // orders of the second cost the same in total.
    Group picked = group(a, b), second = group(c, d), third = group(f, e);
    border(picked, second, second, third, c, e, d, f);
    ArrayList<PermutatedGroups> best = FlipLayerRope.push_back2(a, b, picked, new ArrayList<>(List.of(picked, second, third)), new ArrayList<>());
    assertEquals(2, best.size());
    for (PermutatedGroups groups : best) assertEquals(2, groups.score);

    // Failing case: r and s both border p and q, so no order of them agrees with q over p.
    Layer p = new Layer(), q = new Layer(), r = new Layer(), s = new Layer();
    Group clicked = group(p, q), other = group(r, s);
    border(clicked, other, p, r, p, s, q, r, q, s);
    assertTrue(FlipLayerRope.push_back2(p, q, clicked, new ArrayList<>(List.of(clicked, other)), new ArrayList<>()).isEmpty());
  }
}
