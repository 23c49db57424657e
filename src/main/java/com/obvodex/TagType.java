/*
 * Integer codes that the agents' getType methods return, one for each agent class.
 */
package com.obvodex;

public class TagType {
    
    public static int NULL = 0;
    public static int NTAG213 = 213;
    public static int SLIX2 = 300;
    public static int EM4423 = 4423;
}
