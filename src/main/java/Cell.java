/**
 * Record of an item id, count, kind, level, lock flag and four costs; numbers start at -1.
 */
class Cell
{
	short itemId = -1;
	short count = -1;
	byte kind = -1;
	short level = -1;
	boolean locked = false;
	short costA = -1;
	short costB = -1;
	short costC = -1;
	short costD = -1;
}
