package fr.belmerix.gind.r.iomega.ia.command.agent;

/**
 * Plain holder for the extracted intent and optional city; either field may be null.
 */
public class CommandResult {
    public String intent; // 'zoom', 'show_map', 'hide_map', 'unknown'
    public String entity; // ex: nom de ville
}
