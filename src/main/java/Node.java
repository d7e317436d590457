/**
 * Record of six linked ids, all starting at -1, plus two paths with cost arrays.
 */
class Node
{
  short headId = -1;
  short tailId = -1;
  short[] pathA;
  short[] pathB;
  int[] costsA;
  int[] costsB;
  short parentId = -1;
  short nextId = -1;
  short prevId = -1;
  short childId = -1;
}
