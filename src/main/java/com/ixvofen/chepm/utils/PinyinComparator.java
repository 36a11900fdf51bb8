/*
 * Orders area or city items by their sort letters, placing the "#" group after all letter groups.
 */
package com.ixvofen.chepm.utils;

import com.ixvofen.chepm.bean.AreaCityItem;

import java.util.Comparator;

public class PinyinComparator implements Comparator<AreaCityItem> {
	public int compare(AreaCityItem o1, AreaCityItem o2) {
        // o2 is checked first, so any pair with "#" on the right returns -1, including two "#"
        // items.
        if (o2.getSortLetters().equals("#")) {  
            // #排在右边  
            return -1;  
        } else if (o1.getSortLetters().equals("#")) {  
            // #排在右边  
            return 1;  
        } else {  
            // Plain string order, so "A" sorts before "B".
            return o1.getSortLetters().compareTo(o2.getSortLetters());  
        } 
	}
}
