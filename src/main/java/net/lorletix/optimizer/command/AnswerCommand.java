/*
 * Handles the hidden command behind the chat Yes/No buttons. It passes the sender, a prompt token
 * and the answer to the core's prompt, and prints the expired message when the token is missing or
 * the prompt rejects the answer.
 */
package net.lorletix.optimizer.command;

import java.util.List;

import net.lorletix.optimizer.OptimizerCore;
import net.lorletix.optimizer.core.command.CommandCtx;
import net.lorletix.optimizer.core.command.ShadowCommand;

/** Handler dei pulsanti "Sì / No" del prompt. */
public final class AnswerCommand extends ShadowCommand {

    public AnswerCommand(OptimizerCore core) {
        super(core, "soptanswer");
        description("Answers a ShadowOptimizer question (used by the chat buttons)");
    }

    @Override
    protected void run(CommandCtx ctx) {
        String token = ctx.str(0);
        // A missing second argument counts as no, and so does any word other than "yes" in any
        // letter case.
        boolean yes = "yes".equalsIgnoreCase(ctx.str(1, "no"));
        if (token == null || !core.prompt().answer(ctx.sender(), token, yes))
            ctx.msg("common.answer-expired");
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) { return List.of(); }
}
