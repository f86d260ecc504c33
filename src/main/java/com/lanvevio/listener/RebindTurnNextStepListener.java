/*
 * Callback whose single no-argument method tells the implementer to move to the next step.
 */
package com.lanvevio.listener;

public interface RebindTurnNextStepListener {

	public void turnNextStep();

}
