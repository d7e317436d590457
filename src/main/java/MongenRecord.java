/**
 * Holds eleven public short fields that all start at zero, with a constructor that takes no
 * arguments.
 */
public class MongenRecord {
    public short shortA;
    public short shortB;
    public short shortC;
    public short shortD;
    public short shortE;
    public short shortF;
    public short shortG;
    public short shortH;
    public short shortI;
    public short shortJ;
    public short shortK;

    public MongenRecord() {
    }
}
