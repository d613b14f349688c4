/*
 * Picks a random index with probability proportional to the weights passed, in order, to
 * setWeight.
 */
package com.talrevex.object.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GetWeightHit {

	private List<Integer> listWeight;
	private int totleWeight;
	
	public GetWeightHit () {
		totleWeight = 0;
		listWeight = new ArrayList<Integer>();
	}
	
	/**
	 * Each call appends exactly one entry; -1 and non-numeric strings mark the slot as excluded
	 * and add nothing to the total.
	 */
	public void setWeight(String value) {
		try {
			int v = Integer.valueOf(value);
			listWeight.add(v);
			if (v == -1) {
				return;
			}
			totleWeight += Integer.valueOf(value);
		} catch (Exception e) {
			// non-numeric weights are ignored
			listWeight.add(-1);
		}
		
	}
	
	public int getHit() {
		Random random = new Random();
		int hit = 0;
		if (totleWeight <= 0) {
			return hit;
		}
		// Example: weights 3, -1, 5 give a total of 8; a draw of 4 leaves 1 after the first weight
		// and -4 after the third, so index 2 is picked.
		int value = random.nextInt(totleWeight);
		for (int i=0; i<listWeight.size(); i++) {
			if (listWeight.get(i) == -1) {
				continue;
			}
			value -= listWeight.get(i);
			if (value < 0) {
				hit = i;
				break;
			}
		}
		return hit;
	}
}
