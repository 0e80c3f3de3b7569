/*
 * Declares VPNHelper, a public class with no fields or methods.
 */
package com.lorrilio.freegate.hat;

public class VPNHelper {
}
