package com.miviria.divestory.services.utils;

/**
 * Supplies the polling interval and minimum distance a location listener should request, and is
 * told how long it waited without any update.
 */
public interface LocationListenerPolicy {
	  public long getDesiredPollingInterval();
	  /** Returns the minimum distance. */
	  public int getMinDistance();
	  /** Informs the policy handler about the time we waited without receiving an update. */
	  public void updateIdleTime(long timeDiff);
}
