/*
 * Empty public class that declares no fields, constructors or methods.
 */
package com.obvodex;

public class Product {}
