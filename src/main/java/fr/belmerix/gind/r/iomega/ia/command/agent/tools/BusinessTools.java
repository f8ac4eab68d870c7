/*
 * Exposes two tools the model can call, which forward free text to business ports given to the
 * constructor and wrap the outcome in a MapEvent. Solving yields a SOLUTION event, and deducing a
 * process yields PROCESS_DEDUCED or PROCESS_FAILED. Neither method lets an exception escape: any
 * exception from a port becomes an event whose text carries the exception message, so the router
 * always gets an event back.
 */
package fr.belmerix.gind.r.iomega.ia.command.agent.tools;

import dev.langchain4j.agent.tool.Tool;

import fr.belmerix.gind.r.iomega.ia.command.agent.annotation.ToolDoc;
import fr.belmerix.gind.r.iomega.ia.command.agent.model.MapEvent;

public class BusinessTools {

    // ---- Ports to the business world (dependency inversion) ----
    public interface SolutionService { String solve(String request); }
    /**
     * Result is a plain holder whose public fields may each be null. deduceProcess copies id,
     * bpmnXml and json, and uses summary as the event text.
     */
    public interface ProcessService  { Result deduce(String spec);
        class Result { public String id, bpmnXml, json, summary; } }

    private final SolutionService solutionService;
    private final ProcessService processService;

    public BusinessTools(SolutionService s, ProcessService p) {
        this.solutionService = s;
        this.processService = p;
    }

    // ------------------------------------------------------------------------
    // TOOL 1 — Trouver une solution à un problème
    // ------------------------------------------------------------------------
    @Tool("Solve a business problem from free text.")
    @ToolDoc(
            semantics = {
                    "\"find me a solution\"", "\"propose a solution\"", "\"solve this\"", "\"fix this problem\""
            },
            rules = "Pass the raw user request to solveProblem(request). Returns a SOLUTION event with text."
    )
    public MapEvent solveProblem(String request) {
        try {
            String txt = solutionService.solve(request);
            MapEvent e = MapEvent.event("SOLUTION");
            // A null or blank answer is replaced with a fixed message, so a SOLUTION event always
            // carries text.
            e.text = (txt == null || txt.isBlank()) ? "No solution produced." : txt;
            return e;
        } catch (Exception ex) {
            // Failure keeps the SOLUTION event name, so only the "Error while solving:" prefix of
            // the text sets it apart from a real answer.
            MapEvent e = MapEvent.event("SOLUTION");
            e.text = "Error while solving: " + ex.getMessage();
            return e;
        }
    }

    // ------------------------------------------------------------------------
    // TOOL 2 — Déduire un process
    // ------------------------------------------------------------------------
    @Tool("Deduce/generate a process (e.g., BPMN) from requirements.")
    @ToolDoc(
            semantics = {
                    "\"deduce a process\"", "\"generate a process\"", "\"build the workflow\"", "\"compute the process\""
            },
            rules = "Pass the raw spec to deduceProcess(spec). Returns PROCESS_DEDUCED (or PROCESS_FAILED) with artifacts if any."
    )
    public MapEvent deduceProcess(String spec) {
        try {
            ProcessService.Result r = processService.deduce(spec);
            MapEvent e = MapEvent.event("PROCESS_DEDUCED");
            // A null Result is accepted: every field then stays null, and the check below turns
            // that into PROCESS_FAILED.
            e.processId = r != null ? r.id : null;
            e.processBpmnXml = r != null ? r.bpmnXml : null;
            e.processJson = r != null ? r.json : null;
            e.text = r != null ? r.summary : null;

            // Si rien de concret n'a été produit, considérer que ça a échoué
            if (e.processBpmnXml == null && e.processJson == null && (e.text == null || e.text.isBlank())) {
                e.event = "PROCESS_FAILED";
                e.text = "No process artifact was generated.";
            }
            return e;
        } catch (Exception ex) {
            // Unlike the empty-result case, this path leaves processId and both artifacts null.
            MapEvent e = MapEvent.event("PROCESS_FAILED");
            e.text = "Error while deducing the process: " + ex.getMessage();
            return e;
        }
    }
}
