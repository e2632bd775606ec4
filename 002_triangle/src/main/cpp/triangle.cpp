// JNI native library for triangle.Triangle, built on CGAL: a constrained Delaunay triangulation
// of closed loops (outer boundary, then holes), optionally refined into a size-bounded mesh.
#define CGAL_NO_CDT_2_WARNING
#include <jni.h>
#include <CGAL/Exact_predicates_exact_constructions_kernel.h>
#include <CGAL/Constrained_Delaunay_triangulation_2.h>
#include <CGAL/Triangulation_vertex_base_with_info_2.h>
#include <CGAL/Triangulation_face_base_with_info_2.h>
#include <CGAL/Delaunay_mesh_face_base_2.h>
#include <CGAL/Delaunay_mesh_size_criteria_2.h>
#include <CGAL/Delaunay_mesher_2.h>
#include <cfloat>
#include <exception>
#include <list>
#include <vector>

// Exact constructions, so that crossing constraints are split exactly (Exact_intersections_tag),
// except that a refinement point (a circumcenter) is rounded to doubles: exact circumcenters of
// circumcenters would grow without bound and make the refinement very slow.
struct K : CGAL::Epeck {
  struct Construct_circumcenter_2 {
    typedef Point_2 result_type;
    Point_2 operator()(const Point_2& p, const Point_2& q, const Point_2& r) const {
      Point_2 c = CGAL::Epeck::Construct_circumcenter_2()(p, q, r);
      return Point_2(CGAL::to_double(c.x()), CGAL::to_double(c.y()));
    }
  };
  Construct_circumcenter_2 construct_circumcenter_2_object() const { return {}; }
};
struct Index { int i = -1; };  // index of a vertex in the Java arrays; -1 until assigned
typedef CGAL::Triangulation_vertex_base_with_info_2<Index, K> Vb;
typedef CGAL::Triangulation_face_base_with_info_2<int, K, CGAL::Delaunay_mesh_face_base_2<K>> Fb;
typedef CGAL::Triangulation_data_structure_2<Vb, Fb> Tds;
typedef CGAL::Constrained_Delaunay_triangulation_2<K, Tds, CGAL::Exact_intersections_tag> CDT;
typedef CDT::Face_handle Face;
typedef CDT::Point Point;

static std::vector<double> new_vertices;  // points added by the latest triangulation, x y pairs

// Floods the region of `start` (bounded by constraints) with nesting depth `depth`, queues the
// constrained edges leading out of it and, for a region outside the domain (even depth), adds
// one point strictly inside one of its finite faces to `seeds`.
static void flood(CDT& cdt, Face start, int depth, std::list<CDT::Edge>& border,
                  std::vector<Point>& seeds) {
  bool seeded = depth % 2 == 1;
  std::list<Face> queue(1, start);
  start->info() = depth;
  while (!queue.empty()) {
    Face f = queue.front();
    queue.pop_front();
    if (!seeded && !cdt.is_infinite(f)) {
      Point c = CGAL::centroid(f->vertex(0)->point(), f->vertex(1)->point(), f->vertex(2)->point());
      if (cdt.oriented_side(f, c) == CGAL::ON_POSITIVE_SIDE) { seeds.push_back(c); seeded = true; }
    }
    for (int i = 0; i < 3; i++) {
      Face n = f->neighbor(i);
      if (n->info() != -1) continue;
      if (cdt.is_constrained(CDT::Edge(f, i))) border.push_back(CDT::Edge(f, i));
      else { n->info() = depth; queue.push_back(n); }
    }
  }
}

// Sets every face's info to its nesting depth across the constraints (odd = in the domain) and
// returns seeds for the regions outside the domain.
static std::vector<Point> mark_domain(CDT& cdt) {
  std::vector<Point> seeds;
  for (Face f : cdt.all_face_handles()) f->info() = -1;
  std::list<CDT::Edge> border;
  flood(cdt, cdt.infinite_face(), 0, border, seeds);
  while (!border.empty()) {
    CDT::Edge e = border.front();
    border.pop_front();
    Face n = e.first->neighbor(e.second);
    if (n->info() == -1) flood(cdt, n, e.first->info() + 1, border, seeds);
  }
  return seeds;
}

static jintArray triangulate(JNIEnv* env, const std::vector<int>& sizes,
                             const std::vector<double>& xys, double edge_length) {
  CDT cdt;
  std::vector<CDT::Vertex_handle> v(xys.size() / 2);
  for (size_t k = 0; k < v.size(); k++) {
    v[k] = cdt.insert(Point(xys[2 * k], xys[2 * k + 1]));
    if (v[k]->info().i < 0) v[k]->info().i = (int)k;  // a repeated point keeps the first index
  }
  size_t start = 0;
  for (int m : sizes) {
    for (int j = 0; j < m; j++) {
      CDT::Vertex_handle a = v[start + j], b = v[start + (j + 1) % m];
      if (a != b) cdt.insert_constraint(a, b);  // no zero-length constraints
    }
    start += m;
  }
  if (cdt.dimension() < 2) return env->NewIntArray(0);  // no area: no triangles
  std::vector<Point> seeds = mark_domain(cdt);
  if (edge_length > 0 && edge_length < DBL_MAX) {  // 0, negative or NaN would never finish
    CGAL::refine_Delaunay_mesh_2(cdt, seeds.begin(), seeds.end(),
                                 CGAL::Delaunay_mesh_size_criteria_2<CDT>(0.125, edge_length), false);
    mark_domain(cdt);
  }
  int next = (int)v.size();
  for (CDT::Vertex_handle w : cdt.finite_vertex_handles())
    if (w->info().i < 0) {
      w->info().i = next++;
      new_vertices.push_back(CGAL::to_double(w->point().x()));
      new_vertices.push_back(CGAL::to_double(w->point().y()));
    }
  std::vector<jint> out;
  for (Face f : cdt.finite_face_handles())
    if (f->info() % 2 == 1)
      for (int i = 0; i < 3; i++) out.push_back(f->vertex(i)->info().i);  // CGAL faces are CCW
  jintArray result = env->NewIntArray((jsize)out.size());
  if (result) env->SetIntArrayRegion(result, 0, (jsize)out.size(), out.data());
  return result;
}

extern "C" {

JNIEXPORT jintArray JNICALL Java_triangle_Triangle_delaunary_1triangulation(
    JNIEnv* env, jclass, jint n_loops, jintArray n_xys, jdoubleArray xys, jdouble edge_length) {
  new_vertices.clear();
  std::vector<int> sizes(n_loops);
  env->GetIntArrayRegion(n_xys, 0, n_loops, sizes.data());
  long n = 0;
  for (int m : sizes) n += m;
  std::vector<double> points(2 * n);
  env->GetDoubleArrayRegion(xys, 0, (jsize)(2 * n), points.data());
  try {
    return triangulate(env, sizes, points, edge_length);
  } catch (const std::exception& e) {
    new_vertices.clear();
    env->ThrowNew(env->FindClass("java/lang/IllegalStateException"), e.what());
    return nullptr;
  }
}

JNIEXPORT jdoubleArray JNICALL Java_triangle_Triangle_get_1new_1vertices(JNIEnv* env, jclass) {
  jdoubleArray result = env->NewDoubleArray((jsize)new_vertices.size());
  if (result) env->SetDoubleArrayRegion(result, 0, (jsize)new_vertices.size(), new_vertices.data());
  return result;
}

}
