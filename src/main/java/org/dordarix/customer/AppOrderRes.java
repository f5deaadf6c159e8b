/*
 * Response type adding nothing to BaseRes, so it carries only inherited fields.
 */
package org.dordarix.customer;

public class AppOrderRes extends BaseRes {
}
