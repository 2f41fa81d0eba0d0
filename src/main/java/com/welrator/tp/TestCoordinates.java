/*
 * Builds a chain of four groups with offsets (10,10) through (13,13), each added to the previous
 * one, and prints (0,0) converted between every pair through convertTo.
 */
package com.welrator.tp;

import com.welrator.tp.comp.Point;

public class TestCoordinates {
	
	
	
	
	
	public TestCoordinates() {
		
		
		
	}
	
	
	
	public static void main(String[] args) {
		
		AbstractTpGroup c0 = new AbstractTpGroup();
		
		c0.setOffset(new Point(10, 10));
		
		
		
		AbstractTpGroup c1 = new AbstractTpGroup();
		
		c1.setOffset(new Point(11, 11));
		
		c0.add(c1);
		
		
		
		AbstractTpGroup c2 = new AbstractTpGroup();
		
		c2.setOffset(new Point(12, 12));
		
		c1.add(c2);
		
		
		
		AbstractTpGroup c3 = new AbstractTpGroup();
		
		
		c3.setOffset(new Point(13, 13));
		
		c2.add(c3);
		
		
		
		// With each group's parent being the one it was added to, the root c0's offset never
		// counts: C3->C0 gives 13+12+11 = (36,36), C1->C0 gives (11,11), C0->C3 gives (-36,-36),
		// and each self-conversion returns (0,0) directly.
		Point p = new Point(0, 0);
		
		System.out.println("Convert C0->C0: " + c0.convertTo(p, c0));
		System.out.println("Convert C1->C0: " + c1.convertTo(p, c0));
		System.out.println("Convert C2->C0: " + c2.convertTo(p, c0));
		System.out.println("Convert C3->C0: " + c3.convertTo(p, c0));
		
		System.out.println("========================================");
		
		// Converting to c1 subtracts its 11: C0->C1 is (-11,-11), C2->C1 is (12,12), C3->C1 is
		// 13+12 = (25,25).
		System.out.println("Convert C0->C1: " + c0.convertTo(p, c1));
		System.out.println("Convert C1->C1: " + c1.convertTo(p, c1));
		System.out.println("Convert C2->C1: " + c2.convertTo(p, c1));
		System.out.println("Convert C3->C1: " + c3.convertTo(p, c1));
		
		System.out.println("========================================");
		
		System.out.println("Convert C0->C2: " + c0.convertTo(p, c2));
		System.out.println("Convert C1->C2: " + c1.convertTo(p, c2));
		System.out.println("Convert C2->C2: " + c2.convertTo(p, c2));
		System.out.println("Convert C3->C2: " + c3.convertTo(p, c2));
		
		System.out.println("========================================");
		
		System.out.println("Convert C0->C3: " + c0.convertTo(p, c3));
		System.out.println("Convert C1->C3: " + c1.convertTo(p, c3));
		System.out.println("Convert C2->C3: " + c2.convertTo(p, c3));
		System.out.println("Convert C3->C3: " + c3.convertTo(p, c3));
		
		System.out.println("========================================");
		
	
	}
	
	
	
	
	

}
