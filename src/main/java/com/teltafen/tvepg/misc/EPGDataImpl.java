/*
 * Holds EPG channels and their event lists from a channel-to-events map, and answers lookups by
 * list position or by channel ID. The two lists run in parallel, so one position indexes both:
 * getChannelPosition turns an ID into the position that getEvents and getEvent take. ID lookups
 * scan the channels in order, and getChannelbyID retries with the alias ID that Config gives when
 * no channel has the requested ID.
 */
package com.teltafen.tvepg.misc;

import com.google.common.collect.Lists;
import com.teltafen.tvepg.config.Config;
import com.teltafen.tvepg.domain.EPGChannel;
import com.teltafen.tvepg.domain.EPGEvent;
import com.teltafen.tvepg.epg.EPGData;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The EPGDataImpl class implements EPGData Interface and is used to access EPG
 * data.
 * 
 */
public class EPGDataImpl implements EPGData {
	private List<EPGChannel> channels = Lists.newArrayList();
	private List<List<EPGEvent>> events = Lists.newArrayList();

	/**
	 * Both lists come from the same map, so channel i pairs with event list i as long as the map
	 * iterates its key and value views in the same order.
	 */
	public EPGDataImpl(Map<EPGChannel, List<EPGEvent>> data) {
		channels = Lists.newArrayList(data.keySet());
		events = Lists.newArrayList(data.values());
	}

	public EPGChannel getChannel(int position) {
		return channels.get(position);
	}

	/**
	 * Any exception during lookup or logging is printed, not thrown, and the channel found so far
	 * is returned, which may be null.
	 */
	public EPGChannel getChannelbyID(int channelID) {
		EPGChannel theChannel = null;
		String channel;
		try {
			theChannel = getActualChannelbyID(channelID);
			if (theChannel == null) {
				// Fall back to the channel the given ID is aliased to
				channel = Config.getInstance()
						.getAliasedChannel(new Integer(channelID).toString());
				// The alias comes back as text and is parsed here; a null or non-numeric alias
				// throws and lands in the catch below.
				theChannel = getActualChannelbyID(new Integer(channel));
				System.out
						.println("getChannelbyID got the actual channel from "
								+ "Aliased: " + channelID + "-->"
								+ theChannel.getChannelID());
			} else {
				System.out.println("getChannelbyID got the actual channel: "
						+ theChannel.getChannelID());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return theChannel;
	}

	public EPGChannel getActualChannelbyID(int channelID) {
		EPGChannel theChannel = null;
		Iterator<EPGChannel> iterator;
		EPGChannel aChannel;
		Integer aChannelID;
		try {
			iterator = channels.iterator();
			while (iterator.hasNext()) {
				aChannel = iterator.next();
				aChannelID = new Integer(aChannel.getChannelID());
				if (aChannelID == channelID) {
					theChannel = aChannel;
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return theChannel;
	}

	public List<EPGEvent> getEvents(int channelPosition) {
		return events.get(channelPosition);
	}

	public EPGEvent getEvent(int channelPosition, int programPosition) {
		EPGEvent theEvent = null;
		try {

			// Positions past the end are clamped to the last event: with 5 events, programPosition
			// 7 returns index 4. An empty list or a negative position throws, is printed, and
			// gives null.
			int maxEvent = events.get(channelPosition).size();
			if (maxEvent > programPosition) {
				theEvent = events.get(channelPosition).get(programPosition);
			} else {
				theEvent = events.get(channelPosition).get(maxEvent - 1);
			}
		} catch (Exception x) {
			x.printStackTrace();
		}

		return theEvent;

	}

	public int getChannelPosition(int channelID) {
		int count = 0;
		if (channels.size() > 0) {
			for (EPGChannel channel : channels) {
				if (new Integer(channel.getChannelID()).intValue() == channelID) {
					return count;
				}
				count++;
			}
			// No match returns the channel count, one past the last valid position; an empty list
			// returns 0.
			return count;
		} else {
			return count;
		}

	}

	public int getChannelCount() {
		return channels.size();
	}

	public boolean hasData() {
		return !channels.isEmpty();
	}

}
