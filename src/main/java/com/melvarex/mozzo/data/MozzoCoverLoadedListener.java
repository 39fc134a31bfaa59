/*
 * Receives the issue once its cover is downloaded; the tests show a failed download calls nothing.
 */
package com.melvarex.mozzo.data;

public interface MozzoCoverLoadedListener
{
	public void coverLoaded(MozzoIssue issue);
}
