/*
 * Builds BusinessTools with lambdas in place of its two AI services and checks the events it gives
 * for blank, empty, throwing and normal service results, with no model or network involved.
 */
package fr.belmerix.gind.r.iomega.ia.command.agent.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.belmerix.gind.r.iomega.ia.command.agent.model.MapEvent;

import org.junit.jupiter.api.Test;

class BusinessToolsTest {

    @Test
    void failuresAndEmptyResultsBecomeEvents() {
        BusinessTools.ProcessService.Result empty = new BusinessTools.ProcessService.Result();
        BusinessTools.ProcessService.Result summary = new BusinessTools.ProcessService.Result();
        summary.summary = "Two steps: review, approve.";

        // A blank solution text and a Result whose summary is null are the empty cases.
        BusinessTools blank = new BusinessTools(request -> " ", spec -> empty);
        assertEquals("No solution produced.", blank.solveProblem("fix it").text);
        MapEvent failed = blank.deduceProcess("onboarding");
        assertEquals("PROCESS_FAILED", failed.event);
        assertEquals("No process artifact was generated.", failed.text);

        // Each exception's message is appended to a fixed prefix; solveProblem still reports
        // SOLUTION, while deduceProcess reports PROCESS_FAILED.
        BusinessTools throwing = new BusinessTools(
                request -> { throw new IllegalStateException("model down"); },
                spec -> { throw new IllegalStateException("model down"); });
        MapEvent solution = throwing.solveProblem("fix it");
        assertEquals("SOLUTION", solution.event);
        assertEquals("Error while solving: model down", solution.text);
        MapEvent process = throwing.deduceProcess("onboarding");
        assertEquals("PROCESS_FAILED", process.event);
        assertEquals("Error while deducing the process: model down", process.text);

        // Once a summary is set, deduceProcess reports PROCESS_DEDUCED with the summary as its
        // text.
        MapEvent deduced = new BusinessTools(request -> "done", spec -> summary).deduceProcess("onboarding");
        assertEquals("PROCESS_DEDUCED", deduced.event);
        assertEquals("Two steps: review, approve.", deduced.text);
    }
}
