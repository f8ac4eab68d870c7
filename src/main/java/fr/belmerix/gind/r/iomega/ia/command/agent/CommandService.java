package fr.belmerix.gind.r.iomega.ia.command.agent;

import dev.langchain4j.model.openai.OpenAiChatModel;
import dev.langchain4j.service.AiServices;

import fr.belmerix.gind.launcher.Configuration;

public class CommandService {
    private String apiKey;

    private final CommandInterpreter interpreter;

    /**
     * The key comes only from the OPENAI_CHATGPT_API_KEY environment variable, and the address from
     * OPENAI_BASE_URL when set (OpenAI's otherwise); conf is not read.
     * The interpreter proxy is built once here and reused for every command.
     */
    public CommandService(Configuration conf) {
        this.apiKey = System.getenv("OPENAI_CHATGPT_API_KEY");
        OpenAiChatModel model = OpenAiChatModel.builder().apiKey(this.apiKey).baseUrl(System.getenv("OPENAI_BASE_URL")).build();
        this.interpreter = AiServices.create(CommandInterpreter.class, model);
    }

    public CommandResult processCommand(String command) {
        return interpreter.interpret(command);
    }
}
