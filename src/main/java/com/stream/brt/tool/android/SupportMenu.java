/*
 * Masks and shifts that split an int into a high 16-bit category part and a low 16-bit user part.
 */
package com.stream.brt.tool.android;

public interface SupportMenu
{
   static final int CATEGORY_MASK = 0xFFFF0000;
   static final int USER_MASK = 0x0000FFFF;
   static final int CATEGORY_SHIFT = 16;
   static final int USER_SHIFT = 0;
}
