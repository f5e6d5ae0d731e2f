/*
 * Models one distance reading or a shape built from readings, and works out the shape's result
 * from its children. Readings enter the children list through addChild as copies, or through
 * setChildren as a copied list. measure then runs compute, which reads the children at fixed
 * indexes, converts them from meters to feet when not metric, and writes the label and value back
 * into this same object. Equality and hashing depend only on createdTime and fixed, and ordering
 * depends on createdTime alone, so value, type and children never affect them.
 */
package com.vallalor.tti.tools.ldm;

import com.vallalor.tti.utils.AppUtilities;

import java.io.Serializable;
import java.util.ArrayList;

public class Measurement implements Cloneable, Serializable, Comparable<Measurement> {

    public enum ShapeType {
        LINE, SQUARE, CUBE, TRIANGLE, NONE;
    }

    ShapeType type;
    String label;
    /**
     * Holds either a reading set through setValue or the last result written by compute. It starts
     * at 0.
     */
    float value = 0;
    /**
     * additive is read only by the LINE case, where it switches the result from a difference to a
     * sum.
     */
    boolean selected, additive = false;
    /**
     * Stays null until addChild or setChildren runs. childCount reports null as 0, and measure
     * returns 0 for null.
     */
    ArrayList<Measurement> children;
    /**
     * Stamped in milliseconds at construction. Two measurements built in the same millisecond with
     * the same fixed flag count as equal.
     */
    long createdTime;
    boolean fixed;

    public Measurement(ShapeType type) {
        super();
        this.type = type;
        createdTime = System.currentTimeMillis();
    }


    private void compute(boolean metric) {
        ArrayList<Measurement> measurementElements = getChildren();
        switch (getType()) {
            case CUBE:
                // CUBE reads its three children in reverse: index 2 is length, 1 is width and 0 is
                // height. For example, sides of 2, 3 and 4 give 24. When metric is false, each
                // side is converted before multiplying, so the volume comes out in cubic feet.
                float length = measurementElements.get(2).getValue();
                float width = measurementElements.get(1).getValue();
                float height = measurementElements.get(0).getValue();
                if (!metric) {
                    length = (float) AppUtilities.metersToFeet(length);
                    width = (float) AppUtilities.metersToFeet(width);
                    height = (float) AppUtilities.metersToFeet(height);
                }
                setLabel(LDMActivity.cubeParts[3]);
                setValue(AppUtilities.roundFloat(length * width * height, 2));
                break;
            case LINE:
                float derivedSideA = measurementElements.get(1).getValue();
                float derivedSideB = measurementElements.get(0).getValue();
                if (!metric) {
                    derivedSideA = (float) AppUtilities.metersToFeet(derivedSideA);
                    derivedSideB = (float) AppUtilities.metersToFeet(derivedSideB);
                }
                setLabel(LDMActivity.lineParts[0]);
                // Child 1 minus child 0, or their sum when additive. For example, 2.5 and 4.0 give
                // 1.5, or 6.5 when additive. The difference is negative when child 0 is larger,
                // which is what isReversed reports.
                setValue(AppUtilities.roundFloat(additive ? (derivedSideA + derivedSideB) : (derivedSideA - derivedSideB), 2));
                break;
            case SQUARE:
                float derivedlength = measurementElements.get(1).getValue();
                float derivedwidth = measurementElements.get(0).getValue();
                if (!metric) {
                    derivedlength = (float) AppUtilities.metersToFeet(derivedlength);
                    derivedwidth = (float) AppUtilities.metersToFeet(derivedwidth);
                }
                setLabel(LDMActivity.squareParts[2]);
                // SQUARE multiplies its two children, so the area follows the unit chosen above.
                setValue(AppUtilities.roundFloat(derivedlength * derivedwidth, 2));
                break;
            case TRIANGLE:
                float lengthA = measurementElements.get(1).getValue();
                float lengthB = measurementElements.get(0).getValue();
                if (!metric) {
                    lengthA = (float) AppUtilities.metersToFeet(lengthA);
                    lengthB = (float) AppUtilities.metersToFeet(lengthB);
                }
                setLabel(LDMActivity.triangleParts[2]);
                // Child 1 acts as the hypotenuse and child 0 as the known leg, so 5 and 3 give
                // sqrt(25 - 9) = 4. A leg longer than the hypotenuse stores Float.MAX_VALUE as a
                // marker instead of a length.
                if (lengthB > lengthA) {
                    setValue(Float.MAX_VALUE);
                } else {
                    setValue(AppUtilities.roundFloat((float) Math.sqrt(Math.abs(Math.pow(lengthA, 2) - Math.pow(lengthB, 2))), 2));
                }

                break;

            // NONE leaves the label and value as they were.
            default:
                break;
        }


    }

    public void setChildren(ArrayList<Measurement> children) {
        // ArrayList.clone copies the list but not its elements. Later adds or removes on the
        // caller's list leave this one unchanged, but the Measurement objects themselves are
        // shared.
        this.children = (ArrayList<Measurement>) children.clone();
    }

    public void clearChildren() {
        if (children != null)
            this.children.clear();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone is shallow, so the copy shares the children list with the original, and
        // clearChildren on either one empties both.
        return super.clone();
    }

    public ArrayList<Measurement> getChildren() {
        return children;
    }

    public int childCount() {
        return children != null ? children.size() : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;
        Measurement other = (Measurement) o;
        if (fixed != other.fixed)
            return false;
        if (createdTime != other.createdTime)
            return false;
        return true;
    }


    /**
     * compute indexes children directly, so callers should check isValid first. A list that is
     * non-null but short, for example after clearChildren, fails on the index lookup.
     */
    public float measure(boolean metric) {
        if (children == null) {
            return 0;
        }
        compute(metric);

        return getValue();
    }


    /** Orders by creation time, oldest first: the order in which the readings were taken. */
    @Override
    public int compareTo(Measurement other) {
        return Long.compare(createdTime, other.createdTime);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (fixed ? 1231 : 1237);
        result = prime * result + (int) (createdTime ^ (createdTime >>> 32));
        return result;
    }

    public String getLabel() {
        return label;
    }

    public float getValue() {
        return value;
    }

    public ShapeType getType() {
        return type;
    }

    /**
     * Valid only with the exact child count for the type: LINE, SQUARE and TRIANGLE 2, CUBE 3;
     * NONE is never valid.
     */
    public boolean isValid() {
        int total = childCount();
        if (((getType() == ShapeType.SQUARE || getType() == ShapeType.TRIANGLE) && total == 2) || (getType() == ShapeType.CUBE && total == 3) || (getType() == ShapeType.LINE && total == 2)) {
            return true;
        }
        return false;
    }

    /**
     * Compares the same pair that LINE subtracts, and is true exactly when a non-additive LINE
     * would come out negative. It needs at least two children.
     */
    public boolean isReversed() {
        return (getChildren().get(1).getValue() < getChildren().get(0).getValue());
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void addChild(Measurement measurement) {
        if (children == null)
            children = new ArrayList<Measurement>();

        try {
            // Stores a copy, so later changes to the passed reading's value or label do not alter
            // the stored child. Measurement implements Cloneable, so Object.clone does not throw
            // here.
            children.add((Measurement) measurement.clone());
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }


    public void setValue(float value) {
        this.value = value;
    }

    public void setAdditive(boolean additive) {
        this.additive = additive;
    }

    /**
     * fixed takes part in equals and hashCode, so set it before the object goes into a hash-based
     * collection.
     */
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public void setType(ShapeType type) {
        this.type = type;
    }
}
