package com.cyvoria.eReader.util.bitmap;

/**
 * A width and height pair in whole units.
 */
public interface ISize {
    
    /**
     * @return width (the number of units on X axis)
     */
    int width();
    
    /**
     * @return height (the number of units on Y axis).
     */
    int height();
}
