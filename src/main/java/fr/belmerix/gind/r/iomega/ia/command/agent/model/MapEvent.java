/*
 * Single reply shape for every tool. The event field names the outcome, such as ZOOM or UNKNOWN,
 * and only the fields that outcome uses are set; boxed types let the others stay null.
 */
package fr.belmerix.gind.r.iomega.ia.command.agent.model;

import java.util.List;

public class MapEvent {
    public String event;
    public String city;
    public Double lat;
    public Double lng;
    public Integer zoom;
    public String personName;
    public List<String> candidates;
    public String text;
    public String processId;
    public String processBpmnXml;
    public String processJson;

    public static MapEvent event(String name) {
        MapEvent e = new MapEvent();
        e.event = name;
        return e;
    }
}
