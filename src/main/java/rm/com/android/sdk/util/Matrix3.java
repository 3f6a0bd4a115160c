/*
 * Holds one 3x3 grid of doubles as nine separate fields, read and written one cell at a time
 * through getters and setters that take no index. Nothing is computed here; the grid stores
 * whatever values its caller puts in.
 */
package rm.com.android.sdk.util;

/**
 * The 3x3 cells of one placement's bid timings, m00 to m22; see BidTier for which tier fills
 * which cell.
 */
public class Matrix3 {
    /**
     * Each cell reads as 0.0 until it is set.
     */
    private double m00, m01, m02, m10, m11, m12, m20, m21, m22;

    public double getM00() { return m00; }
    public double getM01() { return m01; }
    public double getM02() { return m02; }
    public double getM10() { return m10; }
    public double getM11() { return m11; }
    public double getM12() { return m12; }
    public double getM20() { return m20; }
    public double getM21() { return m21; }
    public double getM22() { return m22; }

    public void setM00(double value) { m00 = value; }
    public void setM01(double value) { m01 = value; }
    public void setM02(double value) { m02 = value; }
    public void setM10(double value) { m10 = value; }
    public void setM11(double value) { m11 = value; }
    public void setM12(double value) { m12 = value; }
    public void setM20(double value) { m20 = value; }
    public void setM21(double value) { m21 = value; }
}
