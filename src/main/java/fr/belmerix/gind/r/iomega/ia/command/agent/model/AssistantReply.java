package fr.belmerix.gind.r.iomega.ia.command.agent.model;

/**
 * Exactly one branch is filled: event and message when commandDetected is true, answer otherwise;
 * the factories never set time.
 */
public class AssistantReply {
    public boolean commandDetected;
    public MapEvent event;   // si commandDetected = true
    public String message;   // si commandDetected = true (message lisible pour l'UI)
    public String answer;    // si commandDetected = false (réponse libre de l'IA)
    public String time;

    public static AssistantReply command(MapEvent e, String msg) {
        AssistantReply r = new AssistantReply();
        r.commandDetected = true;
        r.event = e;
        r.message = msg;
        return r;
    }

    public static AssistantReply answer(String text) {
        AssistantReply r = new AssistantReply();
        r.commandDetected = false;
        r.answer = text;
        return r;
    }
}
