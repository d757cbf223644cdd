/*
 * Declares an empty class with no fields or methods.
 */
package com.belretia.android.ui;

public class OrderProcessStrategy {
}
