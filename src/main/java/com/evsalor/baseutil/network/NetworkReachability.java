/*
 * Holds ping's summary figures, parsed once in the constructor from the lines printed after the
 * statistics header. Each line is routed by keyword. A line containing "packet" gives counts, loss
 * and total time, one containing "ttl" gives a TTL, and one containing "rtt" gives the
 * min/avg/max/mdev figures. Other lines stay in the list but are ignored. Fields not found stay at
 * zero, and setters let callers override any of them, as ping does with the averaged TTL.
 */
package com.evsalor.baseutil.network;

import java.util.List;

public class NetworkReachability {

    /**Number of packets transmitted. */
    private int packetTransmitted;
    /**Number of packets received. */
    private int packetReceived;
    /**Total time to ping. */
    private int time;

    /** The time to live (TTL) value of an IP packet is a value in its header that is
     * used to limit the lifetime of data packets on a network.*/
    private int ttl;

    /**Network delay. */
    private double delay;
    /**Packet Loss Rate. */
    private double packetLoss;
    /**Jitter (rtt mdev) in ms. */
    private double jitter;
    /**Minimum delay (min rtt) in ms. */
    private double minRTT;
    /**Average delay (average rtt) in ms. */
    private double avgRTT;
    /**Maximum delay (max rtt) in ms. */
    private double maxRTT;

    /**
     * The raw lines as passed in; the reference is stored, not copied.
     */
    private List<String> statistics;

    public NetworkReachability(List<String> statistics) {
        this.statistics = statistics;
        // The order of checks matters: the packet line also contains "time" but is caught by
        // "packet" first, and a line matching none of the keywords is skipped.
        for (String content:
                statistics) {
            if(content.contains("packet")){
                parsePacketContent(content);
            }else if(content.contains("ttl")){
                parseTTLContent(content);
            }else if(content.contains("rtt")){
                parseRTTContent(content);
            }
        }
    }

    private void parsePacketContent(String content){
        // Splitting the example on commas leaves a leading space on later parts. " 10 received"
        // therefore has its number at index 1, the first part uses index 0, " 0% packet loss"
        // gives "0%" at index 1, and " time 74ms" gives "74ms" at index 2.
        String[] items = content.split(",");
        for(String value : items){
            //10 packets transmitted, 10 received, 0% packet loss, time 74ms
            if(value.contains("transmitted")){
                packetTransmitted = Integer.parseInt(value.split(" ")[0]);
            }else if(value.contains("received")){
                packetReceived = Integer.parseInt(value.split(" ")[1]);
            }else if(value.contains("loss")){
                packetLoss = Double.parseDouble(value.split(" ")[1].replace("%", ""));
            }else if(value.contains("time")){
                time = Integer.parseInt(value.split(" ")[2].replace("ms", ""));
            }
        }
    }

    private void parseTTLContent(String content){
        String[] items = content.split(" ");
        for(String value : items){
            if(value.contains("ttl")){
                // Takes the text after '=' in a token such as "ttl=48"; if several tokens match,
                // the last one wins.
                ttl = Integer.parseInt(value.split("=")[1]);
            }
        }
    }

    private void parseRTTContent(String content){
        //rtt min/avg/max/mdev = 47.633/56.788/74.230/8.889 ms
        String data = content.split("=")[1];
        // For the example, the part after '=' becomes "47.633/56.788/74.230/8.889" once spaces and
        // "ms" are removed. That gives min 47.633, avg 56.788, max 74.230 and mdev 8.889, in that
        // order.
        data = data.replace(" ","");
        data = data.replace("ms","");
        String[] items = data.split("/");

        minRTT = Double.parseDouble(items[0]);
        avgRTT = Double.parseDouble(items[1]);
        maxRTT = Double.parseDouble(items[2]);
        jitter = Double.parseDouble(items[3]);

        // delay is reported as the average RTT, 56.788 ms in the example.
        delay = avgRTT;
    }

    public int getPacketTransmitted() {
        return packetTransmitted;
    }

    public void setPacketTransmitted(int packetTransmitted) {
        this.packetTransmitted = packetTransmitted;
    }

    public int getPacketReceived() {
        return packetReceived;
    }

    public void setPacketReceived(int packetReceived) {
        this.packetReceived = packetReceived;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getTtl() {
        return ttl;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public double getDelay() {
        return delay;
    }

    public void setDelay(double delay) {
        this.delay = delay;
    }

    public double getPacketLoss() {
        return packetLoss;
    }

    public void setPacketLoss(double packetLoss) {
        this.packetLoss = packetLoss;
    }

    public double getJitter() {
        return jitter;
    }

    public void setJitter(double jitter) {
        this.jitter = jitter;
    }

    public double getMinRTT() {
        return minRTT;
    }

    public void setMinRTT(double minRTT) {
        this.minRTT = minRTT;
    }

    public double getAvgRTT() {
        return avgRTT;
    }

    public void setAvgRTT(double avgRTT) {
        this.avgRTT = avgRTT;
    }

    public double getMaxRTT() {
        return maxRTT;
    }

    public void setMaxRTT(double maxRTT) {
        this.maxRTT = maxRTT;
    }

    public List<String> getStatistics() {
        return statistics;
    }

    /**
     * Replacing the list does not re-parse it; the numeric fields keep their current values.
     */
    public void setStatistics(List<String> statistics) {
        this.statistics = statistics;
    }

    @Override
    public String toString() {
        // Includes every field and the raw lines; ping logs this text when it stops.
        return "NetworkReachability{" +
                "packetTransmitted=" + packetTransmitted +
                ", packetReceived=" + packetReceived +
                ", time=" + time +
                ", ttl=" + ttl +
                ", delay=" + delay +
                ", packetLoss=" + packetLoss +
                ", jitter=" + jitter +
                ", minRTT=" + minRTT +
                ", avgRTT=" + avgRTT +
                ", maxRTT=" + maxRTT +
                ", statistics=" + statistics +
                '}';
    }
}
