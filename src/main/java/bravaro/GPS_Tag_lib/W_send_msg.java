/*
 * Declares the public class W_send_msg, which has no fields or methods.
 */
package bravaro.GPS_Tag_lib;

public class W_send_msg {
 }
