/*
 * Abstract callback whose single method receives a string message.
 */
package org.dordarix.abstr;

public abstract class AbTabletoFrag {
	public abstract void run(String msg);
}
