/*
 * Declares an empty class with no fields or methods.
 */
package com.galderia.sellbase.data;

public class SellJob {
}
