package com.teltafen.tvepg.epg;

import com.teltafen.tvepg.domain.EPGChannel;
import com.teltafen.tvepg.domain.EPGEvent;

import java.util.List;

/**
 * The guide's channels and their events, by position in channel order.
 */
public interface EPGData {

	EPGChannel getChannel(int position);

	EPGChannel getChannelbyID(int channelID);

	List<EPGEvent> getEvents(int channelPosition);

	/**
	 * Positions follow getChannel's order; programPosition indexes the list that getEvents
	 * returns.
	 */
	EPGEvent getEvent(int channelPosition, int programPosition);

	int getChannelPosition(int channelID);

	int getChannelCount();

	boolean hasData();
}
