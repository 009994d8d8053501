/*
 * Declares no fields or methods; the class body is empty.
 */
package com.galderia.sellbase;

public class SellConfiguration {

}
