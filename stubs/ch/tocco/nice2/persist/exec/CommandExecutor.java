// Stand-in for the host application: runs commands against the persistence context.
package ch.tocco.nice2.persist.exec;

import ch.tocco.nice2.persist.Context;

import java.util.function.Consumer;

public class CommandExecutor {
    private final Context context;

    public CommandExecutor(Context context) {
        this.context = context;
    }

    public void execute(Consumer<CommandContext> command) {
        command.accept(new CommandContext(context));
    }
}
