/*
 * Holder pairing a degree value with a length, with no logic.
 */
package ctrip.android.ar.utils;

public  class TargetNode {
	     public double degree;
	     public double length;
}
