/*
 * Holds the states reported in the agent's status; callers change the returned set directly.
 */
package org.ap.models;

import java.util.EnumSet;
import java.util.Set;

public class Status {
	
	public enum State { Running, Warning, Error }
	
	private Set<State> states = EnumSet.noneOf(State.class);
	
	public Set<State> getStates() { return states; }
}
