/*
 * Demultiplexes MPEG transport stream packets by PID, reassembles the PAT, PMT, NIT, SDT/BAT, EIT,
 * TSDT and TDT/TOT sections, and folds them into a list of channels with carriers and programme
 * guide entries. parse routes each packet to a per-table handler, which feeds a Table until
 * buildTable reports a finished section; a process method then decodes that section. The first PAT
 * after nextCarrier creates the Carrier that SDT and NIT channels point to. SDT and NIT processing
 * return early until a PAT exists. The tuner fields must be set before that PAT arrives, because
 * they are copied into the Carrier at that point.
 */
package com.teltafen.exoplayer.channelparser;

import com.teltafen.exoplayer.channelparser.descriptors.Descriptor;
import com.teltafen.exoplayer.channelparser.descriptors.ExtendedEvent;
import com.teltafen.exoplayer.channelparser.descriptors.NetworkName;
import com.teltafen.exoplayer.channelparser.descriptors.ParentalRating;
import com.teltafen.exoplayer.channelparser.descriptors.ServiceDescriptor;
import com.teltafen.exoplayer.channelparser.descriptors.ServiceList;
import com.teltafen.exoplayer.channelparser.descriptors.ShortEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class TsPacketParser {
    static final int tsPacketSize = 188;

    //MHz
    public double workingCarrierFreqencyMHz = 0;
    /**
     * Bandwidth and the three statistics below, like the frequency above, are copied into the
     * Carrier when the first PAT after nextCarrier is processed; -1 means the statistic was not
     * supplied. Frequency and bandwidth also build each SDT channel's tune URL.
     */
    public double workingBandwidthMHz = 8;
    public long bitErrorRate = -1;
    public long droppedUsbFps = -1;
    public long rfStrengthPercentage = -1;

    /**
     * Null until the first PAT on the current carrier; SDT and NIT sections are ignored while it
     * is null.
     */
    public Pat pat;
    public Pmt pmt;

    /**
     * Only packets on this PID are routed to handlePmt; it stays 256 unless a caller changes it.
     */
    public Integer pmtPid = 256;

    /**
     * Each working table collects one section for its PID. It is null between a finished section
     * and the next packet with payload_unit_start set, so packets in that gap are dropped.
     */
    Table workingPatTable;
    Table workingPmtTable;
    Table workingEitTable;
    Table workingTsdtTable;
    Table workingSdtBatTable;
    Table workingNitTable;
    Table workingTdtTotTable;

    /**
     * Created on the first PAT after nextCarrier and shared by reference among the channels found
     * on this carrier, so later NIT updates to it show in all of them.
     */
    private Carrier workingCarrier;

    /**
     * Last SDT version handled for each transport stream id. nextCarrier does not clear it, so the
     * same id and version seen on another carrier is skipped.
     */
    Map<Integer, Integer> transportStreamIds = new HashMap<Integer, Integer>();

    /**
     * Four-byte value read from the last NIT processed; a NIT with the same value is skipped.
     * nextCarrier does not reset it.
     */
    int currentNitChecksum = 0;

    /**
     * Every PID seen so far, used to log each new PID once; the lookup is a linear scan.
     */
    ArrayList<Integer> pids = new ArrayList<Integer>();

    /**
     * Result list: SDT and NIT sections merge into it using Channel.equals, and EIT sections find
     * their channel in it by service id, transport stream id and original network id.
     */
    public ArrayList<Channel> channels = new ArrayList<Channel>();

    /**
     * Refreshed by startScan and nextCarrier, by a changed PAT or PMT, and whenever a new EIT, SDT
     * or NIT section is decoded.
     */
    public long timeOfLastUpdate = System.currentTimeMillis();

    private boolean scanInProgress = false;

    public void startScan() {
        scanInProgress = true;
        timeOfLastUpdate = System.currentTimeMillis();
    }

    public void scanComplete() {
        scanInProgress = false;
    }

    /**
     * Clearing pat makes the next PAT build a fresh Pat and Carrier. Until it arrives, SDT and NIT
     * sections are ignored, while EIT sections still match existing channels.
     */
    public void nextCarrier() {
        pat = null;
        workingCarrier = null;
        timeOfLastUpdate = System.currentTimeMillis();
    }

    /// Parse a single transport stream packet; returns its PID or -1 if the sync byte is missing
    public int parse(byte[] packet, int offset) {
        int pid = TsUtils.getPid(packet, offset);
        if (pid == -1)
            return pid;

        if (!pids.contains(pid)) {
            System.out.println("Saw new pid: " + pid);
            pids.add(pid);
        }

        // Fixed DVB PIDs: 0x0000 PAT, 0x0002 TSDT, 0x0010 NIT, 0x0011 SDT/BAT, 0x0012 EIT and
        // 0x0014 TDT/TOT. Any other PID is compared with pmtPid.
        switch (pid) {
            case 0x0000: handlePat(packet, offset); break;
            case 0x0002: handleTsdt(packet, offset); break;
            case 0x0010: handleNit(packet, offset); break;
            case 0x0011: handleSdtBat(packet, offset); break;
            case 0x0012: handleEit(packet, offset); break;
            case 0x0014: handleTdtTot(packet, offset); break;
            default:
                if (pid == pmtPid)
                    handlePmt(packet, offset);
                break;
        }

        return pid;
    }

    private void handlePat(byte[] packet, int offset) {
        // On a packet that starts a new section, the pending table first receives this same
        // packet, which may finish it, and is then replaced by an empty Table. The packet is then
        // fed to the current table. A true result from buildTable is treated as a finished
        // section, which is processed before the table is set to null. The other handle methods
        // follow the same steps.
        if (TsUtils.getPUSI(packet, offset)) {
            if (workingPatTable != null) {
                if (workingPatTable.buildTable(packet, offset)) {
                    processPat();
                }
            }
            workingPatTable = new Table();
        }
        if (workingPatTable != null) {
            if (workingPatTable.buildTable(packet, offset)) {
                processPat();
                workingPatTable = null;
            }
        }
    }

    /**
     * The first PAT builds the Pat and a new Carrier from the tuner fields. A later PAT replaces
     * pat only when its transport stream id or version differs and its current_next bit is set;
     * the Carrier is kept.
     */
    private void processPat() {
        if (pat == null) {
            pat = new Pat(workingPatTable);
            pat.printDescription("");
            workingCarrier = new Carrier();
            workingCarrier.transportStreamId = pat.transportStreamId;
            workingCarrier.centerFrequencyMHz = workingCarrierFreqencyMHz;
            workingCarrier.bandwidthMHz = workingBandwidthMHz;
            workingCarrier.bitErrorRate = bitErrorRate;
            workingCarrier.droppedUsbFps = droppedUsbFps;
            workingCarrier.rfStrengthPercentage = rfStrengthPercentage;
        } else {
            // Bytes 3-4 hold the transport stream id, and byte 5 holds the version in bits 1-5 and
            // current_next in bit 0. Example: byte 5 = 0xC3 gives version (0xC3 >> 1) & 0x1F = 1
            // and current true. The mask also strips the sign extension of the byte.
            int offset = 3;
            int transportStreamId = ((workingPatTable.bytes[offset++] << 8) & 0xFF00);
            transportStreamId |= workingPatTable.bytes[offset++] & 0xFF;
            boolean current = ((workingPatTable.bytes[offset] & 0x01) == 0x01);
            int version = ((workingPatTable.bytes[offset++] >> 1) & 0x1F);
            if ((transportStreamId != pat.transportStreamId) || (version != pat.version)) {
                if (current) {
                    pat = new Pat(workingPatTable);
                    pat.printDescription("");
                    timeOfLastUpdate = System.currentTimeMillis();
                }
            }
        }
    }

    private void handlePmt(byte[] packet, int offset) {
        if (TsUtils.getPUSI(packet, offset)) {
            if (workingPmtTable != null) {
                if (workingPmtTable.buildTable(packet, offset)) {
                    processPmt();
                }
            }
            workingPmtTable = new Table();
        }
        if (workingPmtTable != null) {
            if (workingPmtTable.buildTable(packet, offset)) {
                processPmt();
                workingPmtTable = null;
            }
        }
    }

    /**
     * Same rule as processPat, except that bytes 3-4 hold the program number in place of the
     * transport stream id.
     */
    private void processPmt() {
        if (pmt == null) {
            pmt = new Pmt(workingPmtTable);
            pmt.printDescription("");
        } else {
            int offset = 3;
            int program = ((workingPmtTable.bytes[offset++] << 8) & 0xFF00);
            program |= workingPmtTable.bytes[offset++] & 0xFF;
            int version = ((workingPmtTable.bytes[offset] >> 1) & 0x1F);
            boolean current = ((workingPmtTable.bytes[offset++] & 0x01) == 0x01);
            if ((program != pmt.program) || (version != pmt.version)) {
                if (current) {
                    timeOfLastUpdate = System.currentTimeMillis();
                    pmt = new Pmt(workingPmtTable);
                    pmt.printDescription("");
                }
            }
        }
    }

    private void handleEit(byte[] packet, int offset) {
        if (TsUtils.getPUSI(packet, offset)) {
            if (workingEitTable != null) {
                if (workingEitTable.buildTable(packet, offset)) {
                    processEit();
                }
            }
            workingEitTable = new Table();
        }
        if (workingEitTable != null) {
            if (workingEitTable.buildTable(packet, offset)) {
                // An EIT section is processed only when the finished table also holds bytes.
                if (workingEitTable.bytes != null) {
                    processEit();
                    workingEitTable = null;
                }
            }
        }
    }

    private void processEit() {
        int offset = 3;

        // Bytes 3-13 hold, in order: service id, version, section number, last section number,
        // transport stream id, original network id, segment last section number and last table id.
        // The 16-bit fields are read big-endian.
        int serviceId = ((workingEitTable.bytes[offset++] << 8) & 0xFF00);
        serviceId |= workingEitTable.bytes[offset++] & 0xFF;
        int versionNumber = (workingEitTable.bytes[offset++] >> 1) & 0x1F;
        int sectionNumber = workingEitTable.bytes[offset++] & 0xFF;
        int lastSectionNumber = workingEitTable.bytes[offset++] & 0xFF;
        int transportStreamId = ((workingEitTable.bytes[offset++] << 8) & 0xFF00);
        transportStreamId |= workingEitTable.bytes[offset++] & 0xFF;
        int originalNetworkId = ((workingEitTable.bytes[offset++] << 8) & 0xFF00);
        originalNetworkId |= workingEitTable.bytes[offset++] & 0xFF;
        int segmentLastSectionNumber = workingEitTable.bytes[offset++] & 0xFF;
        int lastTableId = workingEitTable.bytes[offset++] & 0xFF;

        //Find the channel for this table
        Channel entityChannel = null;
        // A section is used only when an SDT or NIT has already created a channel with the same
        // service id, transport stream id and original network id; otherwise it is dropped.
        for (Channel c : channels) {
            if (c.serviceId == serviceId) {
                if (c.transportStreamId == transportStreamId) {
                    if (c.originalNetworkId == originalNetworkId) {
                        entityChannel = c;
                        break;
                    }
                }
            }
        }

        if (entityChannel == null)
            return;

        boolean pfBeingProcessed = false;
        // Table ids 0x4E and 0x4F are present/following. A new version clears both section flags.
        // With the same version, the section is skipped once section 0 is done and either the
        // table has a single section or section 1 is done too.
        if ((workingEitTable.tableId == 0x4E) || (workingEitTable.tableId == 0x4F)) {
            pfBeingProcessed = true;
            if (versionNumber != entityChannel.pfCurrentVersion) {
                entityChannel.pfCurrentVersion = versionNumber;
                entityChannel.pfSection0Processed = false;
                entityChannel.pfSection1Processed = false;
            } else {
                if (entityChannel.pfSection0Processed) {
                    if ((lastSectionNumber == 0) || (entityChannel.pfSection1Processed)) {
                        return;
                    }
                }
            }
        } else {
            // Schedule tables record the handled section numbers per channel. A new version starts
            // an empty set, and a section already in the set is skipped.
            if (versionNumber != entityChannel.sCurrentVersion) {
                //Reset processed sections set for this new version number
                entityChannel.sCurrentVersion = versionNumber;
                entityChannel.sProcessedSection = new HashSet<Integer>(lastSectionNumber + 1);
            } else {
                if (entityChannel.sProcessedSection == null) {
                    entityChannel.sProcessedSection = new HashSet<Integer>(lastSectionNumber + 1);
                }

                if (entityChannel.sProcessedSection.contains(sectionNumber)) {
                    return;
                }
            }
            entityChannel.sProcessedSection.add(sectionNumber);
        }

        // Any section that passed the checks above counts as an update, even with no events, and
        // its section number is already recorded.
        Eit eit = new Eit(workingEitTable);
        timeOfLastUpdate = System.currentTimeMillis();
        if (eit.events.size() == 0)
            return;

        ArrayList<GuideEntry> eitGuideEntries = new ArrayList<GuideEntry>();
        for (Eit.Event e : eit.events) {
            // languageMap gives each language code its index in g.descriptions, so short and
            // extended descriptors in the same language fill one Description.
            int languageIndex = 0;
            Map<String, Integer> languageMap = new HashMap<String, Integer>();
            GuideEntry g = new GuideEntry();
            g.eventId = e.eventId;
            g.startTime = e.startTime;
            g.durationSeconds = e.durationSeconds;
            g.caEnabled = !e.freeCA;

            // Extended text parts for each description index, stored at their descriptor number so
            // they can be joined in order after all descriptors are read.
            Map<Integer, String[]> extended = new HashMap<Integer, String[]>();

            for (Descriptor d : e.descriptors) {
                if (d.descriptorTag == 0x4D) {
                    //Short event descriptor
                    ShortEvent se = (ShortEvent) d;
                    GuideEntry.Description gd;
                    if (languageMap.containsKey(se.languageCode)) {
                        gd = g.descriptions.get(languageMap.get(se.languageCode));
                    } else {
                        languageMap.put(se.languageCode, languageIndex++);
                        gd = g.new Description();
                        g.descriptions.add(gd);
                    }
                    gd.languageCode = se.languageCode;
                    gd.eventName = se.eventName;
                    gd.shortText = se.text;
                }

                if (d.descriptorTag == 0x4E) {
                    //Extended event descriptor
                    ExtendedEvent ee = (ExtendedEvent) d;
                    GuideEntry.Description gd;
                    int descriptionNumber;
                    if (languageMap.containsKey(ee.languageCode)) {
                        descriptionNumber = languageMap.get(ee.languageCode);
                        gd = g.descriptions.get(descriptionNumber);
                    } else {
                        languageMap.put(ee.languageCode, languageIndex++);
                        gd = g.new Description();
                        descriptionNumber = languageMap.get(ee.languageCode);
                        g.descriptions.add(gd);
                    }

                    gd.languageCode = ee.languageCode;
                    String[] descriptions = extended.get(descriptionNumber);
                    if (descriptions == null) {
                        // Sized from lastDescriptorNumber and grown when a part's number lies
                        // beyond it. Example: lastDescriptorNumber 2 gives three slots, so parts
                        // 0, 1 and 2 fill slots 0-2, and a part numbered 4 grows the array to
                        // five.
                        descriptions = new String[Math.max(ee.lastDescriptorNumber + 1, 0)];
                        extended.put(descriptionNumber, descriptions);
                    }
                    // Parts with a negative descriptor number are not stored.
                    if (ee.descriptorNumber >= 0) {
                        if (ee.descriptorNumber >= descriptions.length) {
                            descriptions = Arrays.copyOf(descriptions, ee.descriptorNumber + 1);
                            extended.put(descriptionNumber, descriptions);
                        }
                        descriptions[ee.descriptorNumber] = ee.text;
                    }
                }

                if (d.descriptorTag == 0x55) {
                    //Parental rating descriptor
                    GuideEntry.ParentalRating gpr = g.new ParentalRating();
                    ParentalRating pr = (ParentalRating) d;
                    gpr.countryCode = pr.countryCode;
                    gpr.rating = pr.rating;
                    g.parentalRatings.add(gpr);
                }
            }

            // Description i matches extended key i because both take their index from
            // languageIndex in insertion order. The parts are appended to longText in slot order,
            // and empty slots are skipped.
            int descriptionNumber = 0;
            for (GuideEntry.Description gd : g.descriptions) {
                String[] texts = extended.get(descriptionNumber++);
                //Descriptions with only a short event have no extended text
                if (texts == null)
                    continue;
                for (String text : texts) {
                    if (text != null)
                        gd.longText = gd.longText + text;
                }
            }
            eitGuideEntries.add(g);
        }

        //Update guide data
        if (pfBeingProcessed) {
            // Section 0 sets present from its first event and following from its second, if there
            // is one. Section 1 sets following from its first event. A table whose last section
            // number is 0 also marks section 1 as done.
            if (sectionNumber == 0) {
                entityChannel.pfSection0Processed = true;
                try {
                    entityChannel.presentGuideEntry = eitGuideEntries.get(0);
                } catch (Exception e) {
                    entityChannel.presentGuideEntry = null;
                }
                // If section 0 has a single event, the earlier following entry is kept.
                try {
                    entityChannel.followingGuideEntry = eitGuideEntries.get(1);
                } catch (Exception e) {

                }
            }
            if ((lastSectionNumber == 0) || (sectionNumber == 1)) {
                entityChannel.pfSection1Processed = true;
            }
            if (sectionNumber == 1) {
                try {
                    entityChannel.followingGuideEntry = eitGuideEntries.get(0);
                } catch (Exception e) {
                    entityChannel.followingGuideEntry = null;
                }
            }
        } else {
            // Schedule entries are appended at the end of the list. Each new entry is checked
            // against existing ones only up to the first one that starts later than it. A matching
            // event id before that point means the event is already held, so it is not added.
            if (eitGuideEntries.size() != 0) {
                for (GuideEntry newEntry : eitGuideEntries) {
                    boolean add = true;
                    for (GuideEntry scheduledEntry : entityChannel.scheduledGuideEntries) {
                        if (scheduledEntry.startTime.compareTo(newEntry.startTime) > 0)
                            break;
                        if (scheduledEntry.eventId == newEntry.eventId) {
                            add = false;
                            break;
                        }
                    }
                    if (add) {
                        entityChannel.scheduledGuideEntries.add(newEntry);
                    }
                }
            }
        }
    }

    private void handleTsdt(byte[] packet, int offset) {
        if (TsUtils.getPUSI(packet, offset)) {
            if (workingTsdtTable != null) {
                if (workingTsdtTable.buildTable(packet, offset)) {
                    processTsdt();
                }
            }
            workingTsdtTable = new Table();
        }
        if (workingTsdtTable != null) {
            if (workingTsdtTable.buildTable(packet, offset)) {
                processTsdt();
                workingTsdtTable = null;
            }
        }
    }

    /**
     * The decoded TSDT is not kept; only its construction runs, and the log line marks that one
     * was seen.
     */
    private void processTsdt() {
        new Tsdt(workingTsdtTable);
        System.out.println("******* Saw TSDT *******");
    }

    private void handleSdtBat(byte[] packet, int offset) {
        if (TsUtils.getPUSI(packet, offset)) {
            if (workingSdtBatTable != null) {
                if (workingSdtBatTable.buildTable(packet, offset)) {
                    processSdtBat();
                }
            }
            workingSdtBatTable = new Table();
        }
        if (workingSdtBatTable != null) {

            if (workingSdtBatTable.buildTable(packet, offset)) {
                processSdtBat();
                workingSdtBatTable = null;
            }
        }
    }

    private void processSdtBat() {
        // Channels point to workingCarrier, which only the first PAT creates, so nothing is done
        // before a PAT.
        if (pat == null)
            return;

        // 0x42 is the SDT for the actual transport stream, 0x46 the SDT for another one, and 0x4A
        // a BAT.
        if ((workingSdtBatTable.tableId == 0x42) || (workingSdtBatTable.tableId == 0x46)) {
            //SDT
            int offset = 3;
            int transportStreamId = ((workingSdtBatTable.bytes[offset++] << 8) & 0xFF00);
            transportStreamId |= workingSdtBatTable.bytes[offset++] & 0xFF;
            int version  = (workingSdtBatTable.bytes[offset++] >> 1) & 0x1F;
            // A transport stream id already seen with the same version is skipped. 0x46 sections
            // stop before their version is recorded, so only actual SDTs build channels.
            if (transportStreamIds.containsKey(transportStreamId)) {
                if (transportStreamIds.get(transportStreamId) == version)
                    return;
            }

            if (workingSdtBatTable.tableId != 0x42)
                return;

            transportStreamIds.put(transportStreamId, version);
            Sdt sdt = new Sdt(workingSdtBatTable);
            timeOfLastUpdate = System.currentTimeMillis();
            sdt.printDescription("");
            int originalNetworkId = sdt.originalNetworkId;
            boolean actual = sdt.actual;
            ArrayList<Channel> sdtChannels = new ArrayList<>();
            // One Channel per service, named from its service descriptor (tag 0x48) and tied to
            // the current carrier.
            for (Service s : sdt.services) {
                Channel c = new Channel(s.serviceId);
                c.transportStreamId = transportStreamId;
                c.originalNetworkId = originalNetworkId;
                c.presentFollowingPGAvailable = s.eitPFPresent;
                c.scheduledPGAvailable = s.eitSchedulePresent;
                c.currentSdtVersion = sdt.version;
                for (Descriptor d : s.descriptors) {
                    if (d.descriptorTag == 0x48) {
                        ServiceDescriptor sd = (ServiceDescriptor)d;
                        c.name = sd.serviceName;
                        c.serviceProviderName = sd.serviceProviderName;
                    }
                }
                c.carriers.add(workingCarrier);
                sdtChannels.add(c);
            }

            for (Channel sdtChannel : sdtChannels) {
                //Create tune URL
                long frequencyHz = ((long)workingCarrierFreqencyMHz) * 1000 * 1000;
                long bandwidthHz = ((long)workingBandwidthMHz) * 1000000;
                sdtChannel.tuneUrl = String.format("dvb://dvb?frequency=%d&bandwidth=%d&system=DVBT&pgmNumber=%d",
                        frequencyHz,
                        bandwidthHz,
                        sdtChannel.serviceId);
                boolean foundIt = false;
                // Every existing channel equal to the new one takes its name, URL, provider and
                // guide flags. The loop does not stop at the first match.
                for (Channel c : channels) {
                    if (c.equals(sdtChannel)) {
                        foundIt = true;
                        c.name = sdtChannel.name;
                        c.tuneUrl = sdtChannel.tuneUrl;
                        c.serviceProviderName = sdtChannel.serviceProviderName;
                        c.presentFollowingPGAvailable = sdtChannel.presentFollowingPGAvailable;
                        c.scheduledPGAvailable = sdtChannel.scheduledPGAvailable;
                        boolean carrierFound = false;
                        for (Carrier carrier : c.carriers) {
                            // A carrier counts as already listed when its centre frequency equals
                            // that of the current carrier.
                            if (carrier.centerFrequencyMHz == workingCarrier.centerFrequencyMHz) {
                                carrierFound = true;
                                break;
                            }
                        }
                        if (!carrierFound) {
                            // Only an actual SDT adds the carrier, and it fills an empty network
                            // name from the service provider name.
                            if (actual) {
                                if (workingCarrier.networkName.equals("")) {
                                    if (!c.serviceProviderName.equals("")) {
                                        workingCarrier.networkName = sdtChannel.serviceProviderName;
                                    }
                                }
                                c.carriers.add(workingCarrier);
                            }
                        }
                    }
                }

                // A service that no existing channel matched is appended.
                if (!foundIt)
                    channels.add(sdtChannel);
            }
        } else if (workingSdtBatTable.tableId == 0x4A) {
            //BAT
            System.out.println("Processing BAT");
        } else {
            System.out.println("Table ID Value mismatch for SDT/BAT");
        }
    }

    private void handleNit(byte[] packet, int offset) {
        if (TsUtils.getPUSI(packet, offset)) {
            if (workingNitTable != null) {
                if (workingNitTable.buildTable(packet, offset)) {
                    processNit();
                }
            }

            workingNitTable = new Table();
        }
        if (workingNitTable != null) {
            if (workingNitTable.buildTable(packet, offset)) {
                processNit();
                workingNitTable = null;
            }
        }
    }

    private void processNit() {
        if (pat == null)
            return;

        // Reads the four bytes starting five from the end as a big-endian int. If it equals the
        // value from the previous NIT, this NIT is skipped.
        int cChecksum = workingNitTable.bytes.length - 5;
        int checkSum = ((int)workingNitTable.bytes[cChecksum++] << 24) & ~0x00FFFFFF;
        checkSum |= ((int)workingNitTable.bytes[cChecksum++] << 16) & 0x00FF0000;
        checkSum |= ((int)workingNitTable.bytes[cChecksum++] << 8) & 0x0000FF00;
        checkSum |= ((int)workingNitTable.bytes[cChecksum++] & 0x000000FF);
        if (checkSum == currentNitChecksum) {
            return;
        } else {
            currentNitChecksum = checkSum;
        }

        Nit nit = new Nit(workingNitTable);
        timeOfLastUpdate = System.currentTimeMillis();
        nit.printDescription("");
        int networkId = nit.networkId;
        String networkName = "";
        // The last network name descriptor (tag 0x40) wins; the name stays empty if there is none.
        for (Descriptor d : nit.networkDescriptors) {
            if (d.descriptorTag == 0x40) {
                NetworkName nd = (NetworkName)d;
                networkName = nd.networkName;
            }
        }

        for (Nit.TsLoop tsLoop : nit.tsLoops) {
            int transportStreamId = tsLoop.transportStreamId;
            int originalNetworkId = tsLoop.originalNetworkId;
            ArrayList<Channel> channelList = new ArrayList<Channel>();
            for (Descriptor descriptor : tsLoop.descriptors) {
                // A terrestrial delivery system descriptor (0x5A) for the current carrier's
                // transport stream sets its network id, original network id and network name;
                // processSdtBat later reads the name.
                if (descriptor.descriptorTag == 0x5A) {
                    //Update current carrier with info about network ID, Network Name and original network ID
                    if (workingCarrier != null) {
                        if (workingCarrier.transportStreamId == transportStreamId) {
                            workingCarrier.networkId = networkId;
                            workingCarrier.originalNetworkId = originalNetworkId;
                            workingCarrier.networkName = networkName;
                        }
                    }
                }

                // Service list descriptor (0x41): serviceIds and serviceTypes are parallel lists.
                // A Channel is built only for entries in the current carrier's transport stream.
                if (descriptor.descriptorTag == 0x41) {
                    ServiceList sl = (ServiceList) descriptor;
                    for (int i=0; i<sl.serviceIds.size(); i++) {
                        int serviceId = sl.serviceIds.get(i);
                        int serviceType = sl.serviceTypes.get(i);

                        // Only services carried on the current carrier
                        if (transportStreamId == workingCarrier.transportStreamId) {
                            Channel c = new Channel(serviceId);
                            c.originalNetworkId = originalNetworkId;
                            c.transportStreamId = transportStreamId;
                            c.serviceType = serviceType;
                            c.carriers.add(workingCarrier);
                            channelList.add(c);
                        }
                    }
                }
            }

            // A matching existing channel gains this carrier if its frequency is new and takes the
            // NIT service type, and then the search stops; an unmatched channel is appended.
            for (Channel nitChannel : channelList) {
                boolean channelFound = false;
                for (Channel c : channels) {
                    if (c.equals(nitChannel)) {
                        boolean carrierFound = false;
                        for (Carrier carrier : c.carriers) {
                            if (carrier.centerFrequencyMHz == workingCarrier.centerFrequencyMHz) {
                                carrierFound = true;
                                break;
                            }
                        }
                        if (!carrierFound) {
                            c.carriers.add(workingCarrier);
                        }
                        c.serviceType = nitChannel.serviceType;
                        channelFound = true;
                        break;
                    }
                }

                if (!channelFound)
                    channels.add(nitChannel);
            }
        }
    }

    private void handleTdtTot(byte[] packet, int offset) {
        if (TsUtils.getPUSI(packet, offset)) {
            if (workingTdtTotTable != null) {
                if (workingTdtTotTable.buildTable(packet, offset)) {
                    processTdtTot();
                }
            }

            workingTdtTotTable = new Table();
        }

        if (workingTdtTotTable != null) {
            if (workingTdtTotTable.buildTable(packet, offset)) {
                processTdtTot();
                workingTdtTotTable = null;
            }
        }
    }

    /**
     * The section is decoded and discarded; nothing from a TDT or TOT is stored.
     */
    private void processTdtTot() {
        new TdtTot(workingTdtTotTable);
    }
}
